/*
 * Checks the main screen's back stack and LaunchActivity's routing of permission answers and
 * activity results to the screen that asked. openChat waits for the dialogs and pushes peer 2's
 * chat, and attach digs the attach button out of the input bar. answer takes the permission
 * request the activity started and returns it with the names and results extras the system's reply
 * carries. The tests show that back is offered to the top screen first, that only the first
 * permission answer opens the attach sheet, and that a second result for one request is ignored.
 */
package org.sytedor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.ui.Adapters.MessagesAdapter;
import org.sytedor.ui.Cells.MessageInCell;
import org.sytedor.ui.Components.AttachDialog;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.RecyclerListView;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens pushed on the main screen and taken off, and what LaunchActivity asks the system for on
 * a screen's behalf (a permission, another app's result) and hands back to it.
 */
public class NavigationTest extends ScreenTestCase {

    /** Taps Мария's dialog: her chat is pushed on the main screen. */
    private static ChatFragment openChat(LaunchActivity activity) {
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment
                && find(top(activity).getView(), RecyclerListView.class).getAdapter() instanceof MessagesAdapter);
        return (ChatFragment) top(activity);
    }

    private static View attach(ChatFragment chat) {
        ChatInputText bar = find(chat.getView(), ChatInputText.class);
        // The button is the first child of the input bar's last child, so a change to the bar's
        // layout breaks this helper.
        return ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0);
    }

    /** The user's answer to the permissions the activity asked for, as the system hands it back. */
    private static void answer(LaunchActivity activity, int... results) {
        // The permission request shows up as an activity started for result; its intent is reused
        // so receiveResult matches the request.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Names come from the last request and results follow them in the same order, one per
        // permission.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void aPushedScreenIsTakenOffByBackUnlessItTakesThePressItself() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        ChatFragment chat = openChat(activity);
        // The main screen plus the pushed chat.
        assertEquals(2, activity.getFragments().size());

        // a long press selects a message: back only clears the selection
        MessagesAdapter adapter = (MessagesAdapter) find(chat.getView(), RecyclerListView.class).getAdapter();
        // The long-pressed cell is the first MessageInCell found in the chat.
        find(chat.getView(), MessageInCell.class).performLongClick();
        assertEquals(1, adapter.selectIds.size());
        activity.onBackPressed();
        // Idling a second lets any posted work or animation finish before checking that the chat
        // stayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(chat.isAdded());
        assertEquals(0, adapter.selectIds.size());

        activity.onBackPressed();
        // The second back removes the chat; removal is awaited because it happens after the press
        // returns.
        await("the chat taken off", 5000, () -> !chat.isAdded());
        assertEquals(1, activity.getFragments().size());
        assertTrue(top(activity) instanceof BaseFragment);
        // Going back to the main screen must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onlyTheFirstPermissionAnswerCountsAndAResultReachesItsAskerOnce() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        ChatFragment chat = openChat(activity);
        attach(chat).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // the storage permission is asked together with reading and documents
        assertEquals(1, ask.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MANAGE_DOCUMENTS}, ask.requestedPermissions);
        // The write permission is denied and the other two granted, so no dialog may open.
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertNull(ShadowDialog.getLatestDialog());

        // Second try: the write permission is granted in the app and answered granted while the
        // other two are denied, and now the sheet opens, so the first answer decides.
        attach(chat).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        AttachDialog sheet = (AttachDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());

        // the gallery is left with nothing picked; a later result finds no asker waiting
        sheet.getWindow().getDecorView().findViewWithTag(2).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel, then an OK for the same intent; once the cancel has reached the asker, the OK
        // must attach nothing.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "photo.png"))));
        assertEquals(0, find(chat.getView(), ChatInputText.class).getAttachmentsSize());
    }
}
