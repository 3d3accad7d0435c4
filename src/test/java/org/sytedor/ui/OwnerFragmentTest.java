/*
 * Opens owner pages from the feed, the drawer or FragmentBase.openFragment, and checks the rows
 * OwnerAdapter gives them, wall paging, the message and friend buttons, the menu's copy-link item,
 * status editing, pull to refresh, and pages that are blocked, deleted or fail to load. page polls
 * until the top fragment (or the current drawer section) is an OwnerFragment for the given owner,
 * whose adapter has left its ProgressAdapter and holds exactly the expected number of rows. Exact
 * row counts encode the layout each test expects, so the next page of a wall shows up as a one-row
 * increase. Wall posts are added to server.store before the request that should return them.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKBlockInfo;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.OwnerAdapter;
import org.sytedor.ui.Adapters.ProgressAdapter;
import org.sytedor.ui.Cells.PostCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ToolBar;

import stubs.vk.VKStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Owner pages: Мария (2) with her status, 3 friends of whom 2 are the user's, a photo and the post
 * 2_1; the user's own page (1) with the status "На связи".
 */
public class OwnerFragmentTest extends ScreenTestCase {

    /** The list of the owner's page once it has its rows. */
    private static RecyclerView page(LaunchActivity activity, int owner, int rows) {
        // A one-element array carries the found list out of the lambda.
        final RecyclerView[] list = {null};
        await("the page", 20000, () -> {
            // Owner pages opened from the drawer are sections rather than pushed screens, so
            // section(activity) is checked when the top one isn't an owner page.
            Fragment page = top(activity) instanceof OwnerFragment ? top(activity)
                    : section(activity);
            boolean shown = page instanceof OwnerFragment && page.getView() != null && page.getArguments().getInt("owner_id") == owner;
            list[0] = shown ? find(page.getView(), RecyclerView.class) : null;
            // Passes only once loading is over and the row count matches exactly, so a count that
            // is too high also keeps waiting until the time limit.
            return list[0] != null && !(list[0].getAdapter() instanceof ProgressAdapter) && list[0].getAdapter().getItemCount() == rows;
        });
        return list[0];
    }

    private static String info(OwnerAdapter adapter, int position) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((VKBlockInfo) adapter.getItem(position)).text);
    }

    @Test
    public void aPostsOwnerOpensTheirPageWithItsBlocksAndPagedWallAndAMessageButton() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        PostCell cell = FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), "2_1");
        // Fifty more posts, 2_100 to 2_149, with dates rising by one second each.
        for (int i = 0; i < 50; i++) {
            server.store.posts.put("2_" + (100 + i), new JSONObject().put("owner_id", 2).put("id", 100 + i).put("from_id", 2).put("date", 1600000000 + i).put("text", "Запись " + i));
        }
        cell.ownerBlock.performClick();
        // header photo, buttons, status, friends, a shadow, photos, a shadow, then 50 posts
        RecyclerView list = page(activity, 2, 7 + 50);
        OwnerAdapter adapter = (OwnerAdapter) list.getAdapter();
        assertEquals("Люблю путешествия", info(adapter, 2));
        assertEquals("3 друга 2 общих", info(adapter, 3));
        // Row 7 is the first post, 2_1.
        assertEquals("2_1", ((VKPost) adapter.getItem(7)).getItemId());
        list.scrollToPosition(56);
        // Scrolling near the end loads the next page, which adds one row: 2_100 at position 57.
        page(activity, 2, 7 + 51);
        assertEquals("2_100", ((VKPost) adapter.getItem(57)).getItemId());

        list.scrollToPosition(1);
        // Scrolling back to row 1 and idling binds the buttons row, so its "Сообщение" view can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        shown(list, "Сообщение").performClick();
        await("the chat", 5000, () -> top(activity) instanceof ChatFragment);
        // The chat must be opened for peer 2.
        assertEquals(2, top(activity).getArguments().getInt("peer_id"));
    }

    @Test
    public void theMenuOfAUsersPageCopiesTheLinkToIt() throws Exception {
        // a screen name other than the fallback "id2"
        server.store.users.get(2).put("screen_name", "maria.travels");
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        FragmentBase.openFragment(OwnerFragment.newInstance(2, 1));
        // Eight rows for this page as opened here.
        page(activity, 2, 8);
        // The toolbar's right view opens the menu as a popup window.
        find(top(activity).getView(), ToolBar.class).getRightView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The first menu item copies the page link.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is built from screen_name.
        assertEquals("https://m.vk.com/maria.travels", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theFriendButtonSendsARequestAndItsMenuWithdrawsIt() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        // Ольга (8) is not among the user's friends
        FragmentBase.openFragment(OwnerFragment.newInstance(8, 1));
        await("the page", 20000, () -> shown(decor(activity), "Добавить в друзья") != null);
        // The friend button's label tells the state: "Добавить в друзья" before a request, "Заявка
        // отправлена" after it.
        shown(decor(activity), "Добавить в друзья").performClick();
        await("the request", 10000, () -> shown(decor(activity), "Заявка отправлена") != null);
        // The server's friend data for the user must now contain 8.
        assertTrue(VKStore.contains(server.store.friends.get(1), 8));

        // Tapping the sent-request button opens a popup menu whose first item withdraws the
        // request.
        shown(decor(activity), "Заявка отправлена").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        await("the request withdrawn", 10000, () -> shown(decor(activity), "Добавить в друзья") != null);
        // The withdrawal must also reach the server.
        assertFalse(VKStore.contains(server.store.friends.get(1), 8));
    }

    @Test
    public void aDeletedPageAndOneThatBlacklistedTheUserShowOnlyWhy() throws Exception {
        // The flag is set before launch, so the page is built with it.
        server.store.users.get(3).put("blacklisted_by_me", 1);
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), "3_1").ownerBlock.performClick();
        // A page of a single row, the reason text, with no wall.
        RecyclerView list = page(activity, 3, 1);
        assertNotNull(shown(list, "Вы добавлены в черный список"));
        // finish() removes the page, so the next one opens on the same stack.
        top(activity).finish();

        FragmentBase.openFragment(OwnerFragment.newInstance(9, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Owner 9 must show only the deleted-page text.
        assertNotNull(shown(page(activity, 9, 1), "Страница удалена"));
    }

    @Test
    public void theOwnStatusIsEditedFromTheProfileSection() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_PROFILE);
        // header photo, status, friends, followers, a shadow, photos, a shadow, then the post 1_1
        RecyclerView list = page(activity, 1, 8);
        OwnerAdapter adapter = (OwnerAdapter) list.getAdapter();
        // Row 1 holds the current status.
        assertEquals("На связи", info(adapter, 1));
        // Tapping the status row opens the "Статус" dialog.
        tap(list, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Статус", shadowOf(dialog).getTitle().toString());
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("В отпуске");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new status shows in the list as soon as the dialog closes, before the server
        // replies.
        assertNotNull(shown(list, "В отпуске"));
        await("the status at the stand-in", 10000, () -> "В отпуске".equals(server.store.users.get(1).optString("status")));
        // After the server has the status and the controller's queue is drained, both the
        // in-memory user and the cached owners row must hold it.
        drain(MessagesController.getInstance());
        assertEquals("В отпуске", VK.getInstance().user.status);
        assertTrue(rows("SELECT json FROM owners WHERE owner_id = 1").get(0).contains("В отпуске"));
    }

    @Test
    public void aRefreshBringsTheWallAgainAndAPageThatCannotBeLoadedSaysSo() throws Exception {
        // Twenty more posts make a wall of 21, longer than the screen.
        for (int i = 0; i < 20; i++) {
            server.store.posts.put("2_" + (100 + i), new JSONObject().put("owner_id", 2).put("id", 100 + i).put("from_id", 2).put("date", 1600000000 + i).put("text", "Запись " + i));
        }
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        FragmentBase.openFragment(OwnerFragment.newInstance(2, 1));
        // the top of a wall page longer than the screen
        RecyclerView list = page(activity, 2, 7 + 21);
        // A newer post is added only after the first load, so only a refresh can bring it.
        server.store.posts.put("2_120", new JSONObject().put("owner_id", 2).put("id", 120).put("from_id", 2).put("date", 1600000100).put("text", "Новая"));
        // The list's parent must be the SwipeRefreshLayout, or the cast fails.
        pull((SwipeRefreshLayout) list.getParent());
        // The refreshed page must show one more row, the new post.
        page(activity, 2, 7 + 22);
        top(activity).finish();

        FragmentBase.openFragment(OwnerFragment.newInstance(777, 1));
        // Owner 777's page cannot be loaded, so its single row must say so.
        assertNotNull(shown(page(activity, 777, 1), "Не удалось загрузить страницу"));
    }
}
