/*
 * Opens a group chat's profile from the dialogs list, then clears the chat's history and leaves
 * it. Each step is checked both on screen and in the server's store. decs reads the description
 * text of the ProfileInfoCell at an adapter position. It returns an empty string when that row is
 * not laid out, so awaits can poll it without null checks. confirm taps a row and presses the
 * positive button of the alert dialog it raises.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.DialogsAdapter;
import org.sytedor.ui.Cells.ProfileInfoCell;
import org.sytedor.ui.Components.ChatContainer;
import org.sytedor.ui.Components.RecyclerListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileFragmentTest extends ScreenTestCase {

    private static String decs(RecyclerView list, int row) {
        ProfileInfoCell cell = (ProfileInfoCell) list.getLayoutManager().findViewByPosition(row);
        return cell == null ? "" : cell.decs.getText().toString();
    }

    private static void confirm(RecyclerListView list, int row) {
        tap(list, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aGroupChatsProfileShowsItsMembersAndIsClearedAndLeft() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // Picks the first fragment's RecyclerListView whose adapter is a DialogsAdapter, skipping
        // any other list in that view.
        RecyclerListView dialogs = find(activity.getFragments().get(0).getView(), RecyclerListView.class, list -> list.getAdapter() instanceof DialogsAdapter);
        await("the dialogs", 20000, () -> MessagesController.getInstance().dialogIds.contains(2000000001) && dialogs.getAdapter().getItemCount() > 0);
        // Taps the position equal to the chat's index in MessagesController's dialogIds, which
        // relies on the adapter listing dialogs in that order.
        tap(dialogs, MessagesController.getInstance().dialogIds.indexOf(2000000001));
        // Clicking the ChatContainer in the chat's view opens its profile.
        find(top(activity).getView(), ChatContainer.class).performClick();
        await("the chat's profile", 5000, () -> top(activity) instanceof ProfileFragment);

        RecyclerListView list = find(top(activity).getView(), RecyclerListView.class);
        // The awaited count is written as 3 + 4; once the rows are laid out, row 0 reports four
        // members.
        await("the members", 20000, () -> list.getAdapter().getItemCount() == 3 + 4);
        // Idling lays out the rows, so findViewByPosition can return row 0's cell instead of null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 участника", decs(list, 0));

        confirm(list, 1);
        await("the history cleared", 20000, () -> "История очищена".equals(ShadowToast.getTextOfLatestToast()));
        // Every message of this chat in the store must be flagged deleted; messages of other peers
        // are not checked.
        for (JSONObject message : server.store.messages.values()) {
            if (message.getInt("peer_id") == 2000000001) assertTrue(message.optBoolean("deleted"));
        }

        confirm(list, 2);
        // Row 2's description changes to the left-chat text once the leave has gone through.
        await("the chat left", 20000, () -> "Вы вышли из чата".equals(decs(list, 2)));
        JSONArray members = server.store.chats.get(1).getJSONArray("members");
        // The user's own id must no longer appear among the chat's members.
        for (int i = 0; i < members.length(); i++) assertTrue(members.getJSONObject(i).getInt("id") != server.store.me);
    }
}
