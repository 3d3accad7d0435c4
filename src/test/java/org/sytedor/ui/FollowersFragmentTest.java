package org.sytedor.ui;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.ui.Components.RecyclerListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FollowersFragmentTest extends ScreenTestCase {

    @Test
    public void theProfilesFollowersRowListsThemPageByPageAndATapOpensOne() throws Exception {
        // Ольга and 120 more followers: two pages of the 100 that get_followers asks for
        JSONArray followers = server.store.followers.get(server.store.me);
        for (int id = 1001; id <= 1120; id++) {
            server.store.users.put(id, new JSONObject().put("id", id).put("first_name", "Читатель").put("last_name", String.valueOf(id)));
            followers.put(id);
        }
        LaunchActivity activity = launch(BaseFragment.DRAWER_PROFILE);
        await("the followers row", 20000, () -> shown(decor(activity), "121 подписчик") != null);
        tap(shown(decor(activity), "121 подписчик"));
        await("the followers", 20000, () -> top(activity) instanceof FollowersFragment);
        RecyclerListView list = find(top(activity).getView(), RecyclerListView.class);
        await("the first page", 20000, () -> list.getAdapter().getItemCount() == 100);
        // the end of the page asks for the next
        list.scrollToPosition(99);
        await("the second page", 20000, () -> list.getAdapter().getItemCount() == 121);

        tap(list, 0);
        assertTrue(top(activity) instanceof OwnerFragment);
        assertEquals(8, top(activity).getArguments().getInt("owner_id"));
    }
}
