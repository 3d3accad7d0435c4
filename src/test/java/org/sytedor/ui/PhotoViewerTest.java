/*
 * Drives the photo viewer and its loading drawable under Robolectric, using the launch, await,
 * shown, find and tap helpers inherited from ScreenTestCase. The first two tests open a chat from
 * the dialogs list and click a photo inside the message's FlowLayout. They then work on the viewer
 * dialog's decor view, taken from ShadowDialog.getLatestDialog. The menu helper clicks the viewer
 * toolbar's right view, finds the popup Robolectric recorded last, and clicks one of its list
 * rows. The third test draws a RadialProgressDrawable straight onto a recording Canvas, with no
 * view attached.
 */
package org.sytedor.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.FlowLayout;
import org.sytedor.ui.Components.RadialProgressDrawable;
import org.sytedor.ui.Components.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoViewerTest extends ScreenTestCase {

    @Test
    public void aMessagesPhotoOpensInTheViewerWhichSavesSharesAndOpensTheAuthor() throws Exception {
        // Мария's photo message carries a second photo, the user's own
        server.store.messages.get(3).put("attachments", new JSONArray().put("photo2_31").put("photo1_11"));
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the photos", 20000, () -> top(activity) instanceof ChatFragment && find(top(activity).getView(), FlowLayout.class) != null);
        // Child 1 is the second attachment, photo1_11, so the viewer opens on the second of the
        // two photos, which is why the counter below must read "2 из 2".
        View photo = find(top(activity).getView(), FlowLayout.class).getChildAt(1);

        photo.performClick();
        // The viewer is a dialog, so texts and the toolbar are searched from its window's decor
        // view rather than from the activity.
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shown(viewer, "2 из 2"));
        assertNotNull(shown(viewer, "Аватар"));
        // The expected date comes from Helper.dateForFeed instead of a literal string, so the
        // check follows whatever format that helper produces.
        assertNotNull(shown(viewer, Helper.dateForFeed(1700000100L)));
        // ⋮ "Сохранить": the largest size goes to the download manager
        menu(viewer, 0);
        DownloadManager downloads = (DownloadManager) Application.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric's shadow DownloadManager keeps each enqueued request, and request 0 is the
        // first one. Its URI must be the _1280 file of photo1_11 under the server's url.
        assertEquals(server.url + "/img/photo1_11_1280.jpg", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // ⋮ "Поделиться": the dialogs to send the photo into
        menu(viewer, 1);
        await("the dialogs to share into", 5000, () -> top(activity) instanceof DialogsFragment);
        // The photo passed to the picker is a JSON string in the "photos" list, so its id is
        // checked by substring against 11, the photo on screen.
        assertEquals(2, top(activity).getArguments().getInt("type"));
        assertTrue(top(activity).getArguments().getStringArrayList("photos").get(0).contains("\"id\":11"));
        // Back leaves the picker; the photo view is clicked again below to reopen the viewer
        // before checking the author link.
        activity.onBackPressed();
        await("the chat again", 5000, () -> top(activity) instanceof ChatFragment);

        // the bottom bar opens the author's profile
        photo.performClick();
        // Fetched again because getLatestDialog now returns the dialog shown by this second click.
        viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) shown(viewer, "Андрей Соколов").getParent()).performClick();
        await("the author's profile", 5000, () -> top(activity) instanceof OwnerFragment);
        // The profile must be opened for owner id 1, the author named in the viewer's bottom bar.
        assertEquals(1, top(activity).getArguments().getInt("owner_id"));
    }

    @Test
    public void aTapOnThePhotoHidesTheViewersBar() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the photo", 20000, () -> top(activity) instanceof ChatFragment && find(top(activity).getView(), FlowLayout.class) != null);
        // The first photo of the message is enough here; only the bar's reaction to a tap on the
        // page is tested.
        find(top(activity).getView(), FlowLayout.class).getChildAt(0).performClick();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewPager pager = find(viewer, ViewPager.class);
        // The click is sent only once the pager reports VISIBLE, so the tap lands on a shown page.
        await("the photo's page", 5000, () -> pager.getVisibility() == View.VISIBLE);
        ToolBar bar = find(viewer, ToolBar.class);
        pager.performClick();
        // One click on the pager must take the toolbar all the way to GONE.
        await("the bar hidden", 5000, () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void theLoadingArcFillsAtTheFullLevelAndThenRests() {
        RadialProgressDrawable progress = new RadialProgressDrawable();
        // Single-element arrays let the anonymous Canvas and Callback write results back, since
        // captured locals must be effectively final.
        float[] sweep = {0};
        int[] redraws = {0};
        // Records only the sweepAngle of the latest drawArc call; every other drawing call goes to
        // the plain Canvas.
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweep[0] = sweepAngle;
            }
        };
        // Takes the place of a host view: each invalidateDrawable call is counted, and scheduling
        // is ignored.
        progress.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { redraws[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        // the image fully loaded; the arc's growth takes 300 ms
        progress.setLevel(10000);
        // Drawing continuously for 350 ms, longer than the 300 ms growth, lets the arc reach its
        // end.
        progress.start();
        long end = System.currentTimeMillis() + 350;
        while (System.currentTimeMillis() < end) progress.draw(canvas);
        // One more draw records the settled frame. The redraw count is then sampled, and the next
        // draw must not raise it, which shows the drawable stopped invalidating itself.
        progress.draw(canvas);
        int before = redraws[0];
        progress.draw(canvas);
        // Level 10000 is Drawable's maximum, so the full arc is 360 degrees; the delta of 0
        // demands exactly that.
        assertEquals(360, sweep[0], 0);
        assertEquals(before, redraws[0]);
    }

    /** Opens the viewer's ⋮ menu and picks the item at the position. */
    private static void menu(View viewer, int position) {
        // The toolbar's right view is the ⋮ button that opens the popup menu.
        find(viewer, ToolBar.class).getRightView().performClick();
        // The shadow application keeps the last popup window shown; the menu's ListView is
        // searched inside its content view.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The position is passed as both position and id; performItemClick runs the list's item
        // listener as a tap would.
        items.performItemClick(items.getChildAt(position), position, position);
    }
}
