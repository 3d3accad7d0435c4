/*
 * Drives the feed section against the server's posts: paging, the post menu, the saved scroll
 * position, the cache across restarts, a failed refresh and a like. The helpers are shared across
 * tests. feed waits for the section's RecyclerView to reach an exact row count, cell scrolls a
 * post into view and returns its PostCell, and menu opens a cell's popup and clicks an item by
 * index. Each action that posts to the main looper is followed by an idle, so views are laid out
 * before they are read.
 */
package org.sytedor.ui;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.FeedAdapter;
import org.sytedor.ui.Cells.PostCell;
import org.sytedor.ui.Components.OverlayTextView;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.vk.VKStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news feed of the side menu, where the user (1) sees the posts of the friends and of the
 * community Sytedor: 3_1 (a repost of -127135082_2), -127135082_2, 2_1 (liked by the user) and
 * -127135082_1, newest first.
 */
public class FeedFragmentTest extends ScreenTestCase {

    /** The feed's list, once it shows the number of rows. */
    static RecyclerView feed(LaunchActivity activity, int rows) {
        // A one-element array so the await lambda can hand back the list it found. The list is
        // looked up again on every check because the section or its view may not exist yet.
        final RecyclerView[] list = {null};
        await("the feed", 20000, () -> {
            Fragment section = section(activity);
            list[0] = section instanceof FeedFragment && section.getView() != null ? find(section.getView(), RecyclerView.class) : null;
            // The count must match exactly, so waiting for 54 rows does not pass at 50; this is
            // how the tests tell that a second page has arrived.
            return list[0] != null && list[0].getAdapter().getItemCount() == rows;
        });
        return list[0];
    }

    /** The cell of the post ("owner_id"), scrolled into view. */
    static PostCell cell(RecyclerView list, String post) {
        // Scrolling and idling make the layout manager create the row's view; otherwise
        // findViewByPosition returns null for a row that is off screen.
        int position = ((FeedAdapter) list.getAdapter()).getPositionPost(post);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (PostCell) list.getLayoutManager().findViewByPosition(position);
    }

    /** Picks the item of the post's ⋮ menu. */
    private static void menu(PostCell cell, int item) {
        cell.more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the ⋮ menu is the application's latest popup window and that its
        // content is a ListView.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The child at the item index is passed as the clicked view, with the index used as both
        // position and id.
        menu.performItemClick(menu.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFeedPagesOnAndAPostMarkedNotInterestingLeavesIt() throws Exception {
        // 54 posts in all with 50 rows to a page. The first page holds the 4 existing posts and
        // then 4_149 down to 4_104; the next page adds 4_103 down to 4_100, so row 53 is 4_100.
        for (int i = 0; i < 50; i++) {
            server.store.posts.put("4_" + (100 + i), new JSONObject().put("owner_id", 4).put("id", 100 + i).put("from_id", 4).put("date", 1600000000 + i).put("text", "Запись " + i));
        }
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        RecyclerView list = feed(activity, 50);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertEquals("-127135082_1", ((VKPost) adapter.getItem(3)).getItemId());
        // the end of the first page asks for the next one
        list.scrollToPosition(49);
        feed(activity, 54);
        assertEquals("4_100", ((VKPost) adapter.getItem(53)).getItemId());

        // Item 0 copies the post's link to the clipboard and item 1 marks the post not
        // interesting, as the assertions below show.
        menu(cell(list, "2_1"), 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://m.vk.com/wall2_1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(cell(list, "2_1"), 1);
        // 2_1 was row 2. Removing it leaves 53 rows and moves -127135082_1 up from row 3 to row 2.
        assertEquals(53, adapter.getItemCount());
        assertEquals("-127135082_1", ((VKPost) adapter.getItem(2)).getItemId());
        // the ids kept in step with the rows: the row removed by its id is its own
        adapter.removeItem("-127135082_1".hashCode());
        // After that second removal, row 2 holds the next post, 4_149, the newest of the added
        // ones.
        assertEquals("4_149", ((VKPost) adapter.getItem(2)).getItemId());
        // The ignore request reaches the server asynchronously, so it is awaited rather than
        // asserted.
        await("the post ignored at the stand-in", 10000, () -> server.store.ignoredPosts.contains("2_1"));
    }

    @Test
    public void leavingTheFeedWithNoPostShownOpensTheChosenSectionAndSavesNoPosition() {
        // With no posts the feed shows 0 rows, so there is no post whose position could be saved
        // under feed_scroll_post.
        server.store.posts.clear();
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        feed(activity, 0);
        drawer(activity, BaseFragment.DRAWER_DIALOGS);
        assertTrue(section(activity) instanceof DialogsFragment);
        assertEquals("", AppSettings.getInstance().getString("feed_scroll_post", ""));
    }

    @Test
    public void itemsAddedAtTheTopAreReportedAsManyAsWereAdded() {
        FeedAdapter adapter = new FeedAdapter(true);
        int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        adapter.addItems(new ArrayList<>(Arrays.asList("a", "b")), false);
        // one new item and one already shown
        adapter.addItems(new ArrayList<>(Arrays.asList("c", "b")), true);
        assertEquals(3, adapter.getItemCount());
        // Only c is new, so one insertion is reported although two items were given. b is not
        // added twice, which leaves 3 items.
        assertEquals(1, inserted[0]);
    }

    @Test
    public void theFeedStartedAgainComesFromTheCacheAndOffersTheNewPosts() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        feed(activity, 4);
        // Dated a minute ahead of now, so it is newer than every cached post.
        server.store.posts.put("5_1", new JSONObject().put("owner_id", 5).put("id", 1).put("from_id", 5)
                .put("date", System.currentTimeMillis() / 1000 + 60).put("text", "Только что"));
        // started again: the feed shows the cached posts, then asks for the newer ones
        activity.finish();
        LaunchActivity again = launch(BaseFragment.DRAWER_FEED);
        feed(again, 5);
        View button = shown(decor(again), "Новые записи");
        assertNotNull(button);
        button.performClick();
        // The click hides the button, and the posts table then holds 5 feed rows, the new post
        // included.
        assertFalse(button.isShown());
        assertEquals(5, rows("SELECT item_id FROM posts WHERE list_id = 'feed'").size());
    }

    @Test
    public void theFeedStartedAgainFromTheCachePagesOnAndKeepsEveryPage() throws Exception {
        for (int i = 0; i < 50; i++) {
            server.store.posts.put("4_" + (100 + i), new JSONObject().put("owner_id", 4).put("id", 100 + i).put("from_id", 4).put("date", 1600000000 + i).put("text", "Запись " + i));
        }
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        feed(activity, 50);
        activity.finish();
        // started again from the cached first page, whose end asks for the next one
        LaunchActivity again = launch(BaseFragment.DRAWER_FEED);
        RecyclerView list = feed(again, 50);
        // Both the refresh indicator and MessagesController.isLoading must be clear before the
        // scroll to the end asks for the next page.
        await("the cached feed", 20000, () -> !((SwipeRefreshLayout) list.getParent()).isRefreshing() && !MessagesController.isLoading);
        list.scrollToPosition(49);
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the messages controller lets the page request finish before the count is
        // checked.
        drain(MessagesController.getInstance());
        assertEquals(54, list.getAdapter().getItemCount());
        assertEquals("4_100", ((VKPost) ((FeedAdapter) list.getAdapter()).getItem(53)).getItemId());
        // and started once more, from both pages
        again.finish();
        // A third start must show 54 rows, which means both pages were kept in the cache.
        feed(launch(BaseFragment.DRAWER_FEED), 54);
    }

    @Test
    public void aRefreshThatFailedKeepsThePostsShown() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        RecyclerView list = feed(activity, 4);
        // a post without its author: the stand-in fails newsfeed.get
        server.store.posts.put("4_100", new JSONObject().put("owner_id", 4).put("id", 100).put("date", 1600000000));
        pull((SwipeRefreshLayout) list.getParent());
        drain(MessagesController.getInstance());
        // After the failed refresh, the same 4 rows remain.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void aLikeOnAPostShowsAtOnceAndReachesTheCacheAndTheStandIn() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        RecyclerView list = feed(activity, 4);
        PostCell cell = cell(list, "-127135082_2");
        // The first child of counters is taken as the like button, and its first child as the text
        // holding the count.
        cell.counters.getChildAt(0).performClick();
        OverlayTextView like = (OverlayTextView) ((ViewGroup) cell.counters.getChildAt(0)).getChildAt(0);
        // The count shows 1 (after two leading spaces) straight away, without waiting for the
        // server.
        assertEquals("  1", like.getText().toString());
        assertTrue(like.isSelected());
        // The server's likes list for the post must come to include the user, and the cached JSON
        // must then record user_likes as 1.
        await("the like at the stand-in", 10000, () -> VKStore.contains(server.store.post(-127135082, 2).optJSONArray("likes"), server.store.me));
        String json = rows("SELECT json FROM posts WHERE item_id = ?", "-127135082_2").get(0);
        assertEquals(1, new JSONObject(json).getJSONObject("likes").getInt("user_likes"));
    }
}
