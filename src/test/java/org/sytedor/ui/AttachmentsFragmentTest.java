/*
 * Drives the attachments screen through LaunchActivity. The first test opens a chat from the
 * dialogs list and picks the toolbar menu entry for attachments. It then checks the photo grid and
 * the viewer's start size, switches the type popup to an empty type and to documents, and opens a
 * document page. The second test breaks a video's data and expects a failure toast with the
 * spinner stopped. choose taps popup menu items by title.
 */
package org.sytedor.ui;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.ToolBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentsFragmentTest extends ScreenTestCase {

    @Test
    public void theChatsPhotosOpenInTheViewerAnEmptyTypeSaysSoAndADocumentOpensItsPage() throws Exception {
        // Мария's photo comes with the user's report
        server.store.messages.get(3).put("attachments", new JSONArray().put("photo2_31").put("doc1_41"));
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Вечером созвонимся?") != null);
        // The toolbar's right view opens the chat's menu, from which choose picks the attachments
        // entry.
        find(top(activity).getView(), ToolBar.class).getRightView().performClick();
        choose("Показать вложения");
        await("the attachments", 5000, () -> top(activity) instanceof AttachmentsFragment);
        View screen = top(activity).getView();

        GridView photos = find(screen, GridView.class);
        await("the photos", 20000, () -> photos.getAdapter().getCount() == 1);
        // Idling lays out the grid, so getChildAt(0) returns the laid-out cell with its real size.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = photos.getChildAt(0);
        photos.performItemClick(cell, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoViewer);
        // the photo grows from the tapped cell
        View zoom = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SimpleDraweeView.class, view -> view.getParent() instanceof FixedFrameLayout);
        assertEquals(cell.getWidth(), zoom.getLayoutParams().width);
        assertEquals(cell.getHeight(), zoom.getLayoutParams().height);
        ShadowDialog.getLatestDialog().dismiss();

        TextView type = shown(screen, "Фотографии");
        type.performClick();
        choose("Аудио");
        // The audio type has no items in this data, so the screen must show its empty-list text.
        await("the empty list", 20000, () -> shown(screen, "Список пуст") != null);
        type.performClick();
        choose("Документы");
        await("the documents", 20000, () -> shown(screen, "Отчёт.pdf") != null);
        tap(shown(screen, "Отчёт.pdf"));
        assertTrue(top(activity) instanceof WebViewFragment);
        // The page URL is built from the server's base URL and the document's key, so it points at
        // this server.
        assertEquals(server.url + "/img/doc1_41.pdf", top(activity).getArguments().getString("url"));
    }

    @Test
    public void aListThatCannotBeReadStopsItsSpinnerAndSaysSo() throws Exception {
        // a video without its view count
        server.store.messages.get(5).put("attachments", new JSONArray().put("video1_61"));
        // Removing views leaves the video unreadable, so loading the video list fails.
        server.store.videos.get("1_61").remove("views");
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        FragmentBase.openFragment(AttachmentsFragment.newInstance(3));
        shadowOf(Looper.getMainLooper()).idle();
        View screen = top(activity).getView();
        SwipeRefreshLayout refresh = find(screen, SwipeRefreshLayout.class);
        // The photo load must finish first, so the spinner checked later reflects only the video
        // load.
        await("the photos", 20000, () -> !refresh.isRefreshing());
        shown(screen, "Фотографии").performClick();
        choose("Видео");
        await("the failure", 20000, () -> "Не удалось загрузить список".equals(ShadowToast.getTextOfLatestToast()));
        await("the spinner stopped", 5000, () -> !refresh.isRefreshing());
    }

    /** Taps the item of the popup menu that is open. */
    private static void choose(String item) {
        // Idling first lets the popup open before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        assertNotNull(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares the String with the menu item's CharSequence title.
            if (item.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // The item is clicked with its child view, position and id, so the list's listener
                // gets what a real tap would give.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test instead of tapping nothing.
        throw new AssertionError("no menu item " + item);
    }
}
