/*
 * Tests the groups section. It checks that a later start reads the list from the database even
 * after the server's membership has changed, that a tap opens the community, and that a
 * pull-to-refresh does not double the rows. groups waits for the section's list to fill, and ids
 * reads each row's id; communities appear with negative ids.
 */
package org.sytedor.ui;

import android.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.sytedor.ui.Adapters.OwnersAdapter;
import org.sytedor.ui.Components.RecyclerListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GroupsFragmentTest extends ScreenTestCase {

    @Test
    public void theGroupsAreKeptInTheDatabaseForTheNextStartAndATapOpensOne() throws Exception {
        assertEquals(Arrays.asList(-127135082, -129032474), ids(groups(launch(BaseFragment.DRAWER_GROUPS))));

        // the user has left a community since, but the next start reads the kept list
        server.store.groups.get(129032474).put("members", new JSONArray());
        LaunchActivity activity = launch(BaseFragment.DRAWER_GROUPS);
        RecyclerListView list = groups(activity);
        assertEquals(Arrays.asList(-127135082, -129032474), ids(list));

        // Row 0 is -127135082, which opens as an OwnerFragment with that owner_id.
        tap(list, 0);
        assertTrue(top(activity) instanceof OwnerFragment);
        assertEquals(-127135082, top(activity).getArguments().getInt("owner_id"));
    }

    @Test
    public void aPullToRefreshShowsTheGroupsOnce() throws Exception {
        RecyclerListView list = groups(launch(BaseFragment.DRAWER_GROUPS));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        pull(refresh);
        await("the refresh", 20000, () -> !refresh.isRefreshing());
        // The same two ids after the refresh, so its result replaced the rows instead of adding to
        // them.
        assertEquals(Arrays.asList(-127135082, -129032474), ids(list));
    }

    /** The groups section's list, once it is filled. */
    private static RecyclerListView groups(LaunchActivity activity) {
        final RecyclerListView[] list = {null};
        await("the groups", 20000, () -> {
            Fragment section = section(activity);
            // The section or its view may be null while the activity starts, so each check looks
            // again.
            list[0] = section == null || section.getView() == null ? null : find(section.getView(), RecyclerListView.class);
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        });
        return list[0];
    }

    private static List<Integer> ids(RecyclerListView list) {
        List<Integer> ids = new ArrayList<>();
        OwnersAdapter adapter = (OwnersAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getIdByItem(i));
        return ids;
    }
}
