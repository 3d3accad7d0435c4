/*
 * Exercises the share sheet opened from a feed post: share waits until dialogIds includes
 * 2000000001, taps the post cell's share counter, and returns the sheet's GridView. Tiles sit at
 * fixed positions: the wall at 0, the community at 1, and then one per dialog in
 * MessagesController's dialogIds order, which is how tile maps an id to a position. A message
 * dialog then takes the text, and a toast confirms the send. The tests then poll the test server's
 * store, under its lock, for the messages or the repost it recorded.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share counter of a feed post: its sheet has the tiles "На стену" and "В группу", then the
 * user's dialogs.
 */
public class ShareDialogTest extends ScreenTestCase {

    /** Taps the feed post's share counter and returns the sheet's grid. */
    private static GridView share(LaunchActivity activity, String post) {
        // tile turns ids into positions through dialogIds, so that list must be loaded before the
        // sheet is used.
        await("the dialogs", 20000, () -> MessagesController.getInstance().dialogIds.contains(2000000001));
        // Child 2 of the cell's counters is the share counter that opens the sheet.
        FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), post).counters.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ShareDialog && sheet.isShowing());
        return find(sheet.getWindow().getDecorView(), GridView.class);
    }

    /** Taps the grid's tile for the owner or peer (3 the wall, 4 a community). */
    private static void tile(GridView grid, int id) {
        // Example: with id 2 at index 0 of dialogIds, the position is 2 + 0 = 2. An id missing
        // from dialogIds gives 2 + (-1) = 1, the community tile.
        int position = id == 3 ? 0 : id == 4 ? 1 : 2 + MessagesController.getInstance().dialogIds.indexOf(id);
        // getChildAt indexes laid-out children, so it equals the adapter position only while the
        // grid is not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the text into the message dialog and taps "Отправить". */
    private static void message(String text) {
        // The dialog's title is checked first, so the text goes into the message dialog and not
        // into some other AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сообщение", shadowOf(dialog).getTitle().toString());
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast shows only after the positive button's send has gone through on the main
        // looper.
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostIsSharedToThePickedDialogsAndToTheWall() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        GridView grid = share(activity, "-127135082_1");
        tile(grid, 2);
        tile(grid, 2000000001);
        // The send button's label counts the picked dialogs, here 2.
        TextView send = shown(grid.getRootView(), "Отправить (2)");
        send.performClick();
        message("Смотри");
        List<String> sent = new ArrayList<>();
        await("the post in both dialogs", 20000, () -> {
            sent.clear();
            synchronized (server.store) {
                for (JSONObject m : server.store.messages.values()) {
                    // Messages without attachments give null here, so the equals check fails
                    // without a NullPointerException. A match means the first attachment is the
                    // shared post.
                    if ("wall-127135082_1".equals(m.optJSONArray("attachments") == null ? null : m.optJSONArray("attachments").optString(0))) {
                        // Each match is recorded as "peer text", which the assertion below
                        // compares.
                        sent.add(m.optInt("peer_id") + " " + m.optString("text"));
                    }
                }
            }
            return sent.size() == 2;
        });
        // The list is compared in order, so the store's iteration must give peer 2 before
        // 2000000001.
        assertEquals(Arrays.asList("2 Смотри", "2000000001 Смотри"), sent);
        // Мария's chat shows the message with the post
        FragmentBase.openFragment(ChatFragment.newInstance(2, false));
        // The chat's list must show the shared post's text, which proves the attachment is
        // rendered and not only stored.
        await("the post in the chat", 20000, () -> top(activity) instanceof ChatFragment
                && shown(top(activity).getView(), "Добро пожаловать в сообщество Sytedor!") != null);
        // Closing the chat returns to the feed for the second share.
        top(activity).finish();

        // Tile 3, the wall, goes straight to the message dialog, with no send button.
        tile(share(activity, "-127135082_2"), 3);
        message("Советую");
        // A one-element array lets the lambda store the match it finds.
        final JSONObject[] repost = {null};
        await("the repost on the user's wall", 20000, () -> {
            synchronized (server.store) {
                for (JSONObject post : server.store.posts.values()) {
                    // A repost is a post on server.store.me's wall that has "copy". If several
                    // match, the last one in iteration order is kept.
                    if (post.optInt("owner_id") == server.store.me && post.has("copy")) repost[0] = post;
                }
            }
            return repost[0] != null;
        });
        assertEquals("-127135082_2", repost[0].optString("copy"));
        assertEquals("Советую", repost[0].optString("text"));
    }

    @Test
    public void theCommunityTileAndSendWithNothingPickedDoNothing() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        GridView grid = share(activity, "-127135082_1");
        // The community tile changes nothing, so Send still has no pick.
        tile(grid, 4);
        shown(grid.getRootView(), "Отправить").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet stays open. A null latest AlertDialog shows that no message dialog was created
        // in this test.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
