/*
 * Tests the friends screens. It covers the drawer's friends list with its order, letter headers
 * and search, and checks that the adapter applies search results only when the main thread runs.
 * It also covers the friend picker, used both for a new chat and for invitations. pick serves
 * those last two tests: it opens a picker from the side menu, taps the given rows and confirms
 * with the toolbar's right view.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.ui.Adapters.FriendsAdapter;
import org.sytedor.ui.Cells.FriendCell;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.SearchView;
import org.sytedor.ui.Components.ToolBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsFragmentTest extends ScreenTestCase {

    /**
     * Collects the user id of each row, in row order.
     */
    private static List<Integer> ids(FriendsAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getItem(i).id);
        return ids;
    }

    @Test
    public void theDrawerSectionListsAndSearchesFriendsAndATapOpensAProfile() throws Exception {
        // names that begin with a small letter
        server.store.users.get(10).put("first_name", "алексей");
        server.store.users.get(6).put("first_name", "анна");
        LaunchActivity activity = launch(BaseFragment.DRAWER_FRIENDS);
        final RecyclerListView[] list = {null};
        await("the friends", 20000, () -> {
            Fragment section = section(activity);
            list[0] = section == null || section.getView() == null ? null : find(section.getView(), RecyclerListView.class);
            return list[0] != null && list[0].getAdapter().getItemCount() > 0;
        });
        // the five closest (those the user writes with most) in the server's order, then the rest by name
        assertEquals(Arrays.asList(2, 3, 4, 7, 5, 10, 6), ids((FriendsAdapter) list[0].getAdapter()));
        // the second of the two names under the letter А has no header of its own
        list[0].scrollToPosition(6);
        // Idling lays out row 6 so its view can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((FriendCell) list[0].getLayoutManager().findViewByPosition(6)).type.getText().toString());
        // the search keeps the friends whose names hold the text
        ToolBar toolBar = find(activity.getFragments().get(0).getView(), ToolBar.class, bar -> bar.getRightView().getVisibility() == View.VISIBLE);
        toolBar.getRightView().performClick();
        find(toolBar, SearchView.class).setText("иван");
        // Only one friend matches the text, and tapping that row opens owner 2.
        await("the search", 5000, () -> list[0].getAdapter().getItemCount() == 1);
        tap(list[0], 0);
        assertTrue(top(activity) instanceof OwnerFragment);
        assertEquals(2, top(activity).getArguments().getInt("owner_id"));
    }

    @Test
    public void theSearchChangesTheListOnlyWhenTheListIsTold() throws Exception {
        FriendsAdapter adapter = new FriendsAdapter(FriendsFragment.FRIENDS, null);
        // Friends 2 and 3 become the rows, and the idle delivers that change before the search
        // starts.
        adapter.setItems(new ArrayList<>(Arrays.asList(2, 3)));
        shadowOf(Looper.getMainLooper()).idle();
        adapter.search("мария");
        // the rows stay as they are while the main thread, where the list is told, does not run
        for (int i = 0; i < 100; i++, Thread.sleep(5)) assertEquals(2, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, no friend matches, so the count drops to 0.
        assertEquals(0, adapter.getItemCount());
    }

    /** Opens the picker from the side menu and picks the friends at the rows. */
    private FriendsFragment pick(LaunchActivity activity, int item, int... rows) {
        drawer(activity, item);
        FriendsFragment picker = (FriendsFragment) top(activity);
        RecyclerListView list = find(picker.getView(), RecyclerListView.class);
        await("the friends", 20000, () -> list.getAdapter().getItemCount() > 0);
        // Each tap toggles a row. Rows 0, 2, 2 and 4 leave row 2 unpicked, so friends 2 and 5 are
        // picked, and with the user 1 they make the three members asserted below.
        for (int row : rows) tap(list, row);
        find(picker.getView(), ToolBar.class).getRightView().performClick();
        return picker;
    }

    @Test
    public void aNewChatIsMadeOfThePickedFriendsAndOpened() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        FriendsFragment picker = pick(activity, BaseFragment.DRAWER_NEW_CHAT, 0, 2, 2, 4);
        // the row tapped twice keeps its one selection box
        RecyclerListView list = find(picker.getView(), RecyclerListView.class);
        assertEquals(1, ((FriendCell) list.getLayoutManager().findViewByPosition(2)).other.getChildCount());
        // The latest dialog asks for the chat title, prefilled with the picked names joined by a
        // comma.
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Мария Иванова, Павел Морозов", ((EditText) find(title.getWindow().getDecorView(), EditText.class)).getText().toString());
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the new chat", 20000, () -> top(activity) instanceof ChatFragment);
        // Chat 2 on the server is opened as peer 2000000002, which is 2000000000 plus the chat id.
        assertEquals(2000000002, top(activity).getArguments().getInt("peer_id"));
        JSONObject chat = server.store.chats.get(2);
        assertEquals("Мария Иванова, Павел Морозов", chat.getString("title"));
        assertEquals("[{\"id\":1,\"invited_by\":1},{\"id\":2,\"invited_by\":1},{\"id\":5,\"invited_by\":1}]", chat.getJSONArray("members").toString());
    }

    @Test
    public void anInvitationGoesToEachPickedFriend() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // The key of the last message before the invitations; both invitations must come after it.
        int last = server.store.messages.lastKey();
        FriendsFragment picker = pick(activity, BaseFragment.DRAWER_INVITE, 1, 3);
        // Rows 1 and 3 hold friends 3 and 7, so two messages must follow last, one to each of
        // them, in that order.
        await("the invitations", 20000, () -> server.store.messages.lastKey() >= last + 2);
        List<Integer> peers = new ArrayList<>();
        // tailMap with false leaves out the message at last itself.
        for (JSONObject message : server.store.messages.tailMap(last, false).values()) {
            assertTrue(message.getString("text").contains("play.google.com"));
            peers.add(message.getInt("peer_id"));
        }
        assertEquals(Arrays.asList(3, 7), peers);
        // The picker closes on its own once the invitations are sent.
        await("the picker closed", 5000, () -> !picker.isAdded());
    }
}
