package org.sytedor.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.FlowLayout;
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
        View photo = find(top(activity).getView(), FlowLayout.class).getChildAt(1);

        photo.performClick();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(shown(viewer, "2 из 2"));
        assertNotNull(shown(viewer, "Аватар"));
        assertNotNull(shown(viewer, Helper.dateForFeed(1700000100L)));
        // ⋮ "Сохранить": the largest size goes to the download manager
        menu(viewer, 0);
        DownloadManager downloads = (DownloadManager) Application.context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(server.url + "/img/photo1_11_1280.jpg", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // ⋮ "Поделиться": the dialogs to send the photo into
        menu(viewer, 1);
        await("the dialogs to share into", 5000, () -> top(activity) instanceof DialogsFragment);
        assertEquals(2, top(activity).getArguments().getInt("type"));
        assertTrue(top(activity).getArguments().getStringArrayList("photos").get(0).contains("\"id\":11"));
        activity.onBackPressed();
        await("the chat again", 5000, () -> top(activity) instanceof ChatFragment);

        // the bottom bar opens the author's profile
        photo.performClick();
        viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) shown(viewer, "Андрей Соколов").getParent()).performClick();
        await("the author's profile", 5000, () -> top(activity) instanceof OwnerFragment);
        assertEquals(1, top(activity).getArguments().getInt("owner_id"));
    }

    /** Opens the viewer's ⋮ menu and picks the item at the position. */
    private static void menu(View viewer, int position) {
        find(viewer, ToolBar.class).getRightView().performClick();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(items.getChildAt(position), position, position);
    }
}
