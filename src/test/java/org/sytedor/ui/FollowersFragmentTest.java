/*
 * Tests the followers list: paging through it from the profile, and a pull-to-refresh made while
 * the next page is still loading. addFollowers adds 120 users to the one follower already there,
 * 121 in all, which makes a page of 100 and then one of 21. The second test blocks the messages
 * thread with two semaphores to fix the order in which the page answer and the refresh run.
 */
package org.sytedor.ui;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.messenger.DispatchQueue;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;

import java.time.Duration;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowersFragmentTest extends ScreenTestCase {

    /** 120 more followers of the user after Ольга: two pages of the 100 that get_followers asks for. */
    private static void addFollowers() throws Exception {
        JSONArray followers = server.store.followers.get(server.store.me);
        // Ids 1001 to 1120 inclusive, which is 120 new users.
        for (int id = 1001; id <= 1120; id++) {
            server.store.users.put(id, new JSONObject().put("id", id).put("first_name", "Читатель").put("last_name", String.valueOf(id)));
            followers.put(id);
        }
    }

    @Test
    public void theProfilesFollowersRowListsThemPageByPageAndATapOpensOne() throws Exception {
        addFollowers();
        LaunchActivity activity = launch(BaseFragment.DRAWER_PROFILE);
        // 121 is the 120 added followers plus the one already there.
        await("the followers row", 20000, () -> shown(decor(activity), "121 подписчик") != null);
        tap(shown(decor(activity), "121 подписчик"));
        await("the followers", 20000, () -> top(activity) instanceof FollowersFragment);
        RecyclerListView list = find(top(activity).getView(), RecyclerListView.class);
        await("the first page", 20000, () -> list.getAdapter().getItemCount() == 100);
        // the end of the page asks for the next
        list.scrollToPosition(99);
        await("the second page", 20000, () -> list.getAdapter().getItemCount() == 121);

        // Row 0 is the follower who was already there, owner 8, listed ahead of the added ones.
        tap(list, 0);
        assertTrue(top(activity) instanceof OwnerFragment);
        assertEquals(8, top(activity).getArguments().getInt("owner_id"));
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsLeavesThatPageOut() throws Exception {
        addFollowers();
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        FragmentBase.openFragment(FollowersFragment.newInstance(server.store.me));
        await("the followers", 20000, () -> top(activity) instanceof FollowersFragment);
        RecyclerListView list = find(top(activity).getView(), RecyclerListView.class);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        await("the first page", 20000, () -> list.getAdapter().getItemCount() == 100 && !refresh.isRefreshing());
        // the messages thread held before the second page and again before the refresh
        DispatchQueue thread = MessagesController.getInstance().thread;
        Semaphore page = new Semaphore(0), fresh = new Semaphore(0);
        boolean[] answered = {false};
        try {
            // This task blocks the thread until page is released, so the next-page request that
            // the scroll queues behind it cannot run yet.
            thread.postRunnable(page::acquireUninterruptibly);
            list.scrollToPosition(99);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Queued after the page request and before the refresh. It sets answered once the page
            // request has run, then blocks, so the refresh stays queued.
            thread.postRunnable(() -> {
                answered[0] = true;
                fresh.acquireUninterruptibly();
            });
            pull(refresh);
            page.release();
            await("the second page's answer", 20000, () -> answered[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The page's answer arrived after the refresh began, so its 21 rows are left out and
            // the list stays at 100 while the refresh waits.
            assertEquals(100, list.getAdapter().getItemCount());
            assertTrue(refresh.isRefreshing());
        } finally {
            // Releasing both semaphores here means a failed assertion cannot leave the messages
            // thread blocked; an extra release only adds a permit.
            page.release();
            fresh.release();
        }
        await("the first page anew", 20000, () -> !refresh.isRefreshing());
        // Once free, the refresh loads the first page again, which gives 100 rows.
        assertEquals(100, list.getAdapter().getItemCount());
    }
}
