/*
 * Launches the main activity, opens one chat and drives its message actions through real taps,
 * long presses, list dialogs and popup menus. Each outcome is checked on up to three sides: the
 * views, the test server's store, and the local messages table read through rows. openChat is the
 * common entry and leaves the activity field pointing at the launched activity, which top and the
 * await lambdas read. Sends are confirmed by polling the server's store under its lock in
 * awaitSent, and deletions and restores made on the server reach the open chat only through a
 * running long poll session.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.LongPollService;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Cells.DialogCell;
import org.sytedor.ui.Components.ChatContainer;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FlowLayout;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.Components.ToolBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat screen does with its messages: reply, forward (through the dialog picker),
 * delete and mute, against the stand-in's data, where Мария (2) wrote "Привет!" (1) and
 * "Вечером созвонимся?" (4), and the user answered "Привет, как дела?" (2).
 */
public class ChatActionsTest extends ScreenTestCase {

    /**
     * Set by openChat or the paging case and read from the await lambdas; every test launches its
     * own activity.
     */
    private LaunchActivity activity;

    @Test
    public void twoSelectedMessagesAreSentAsAReply() throws Exception {
        View chat = openChat();
        // the history: "Привет!", "Привет, как дела?", the unread mark, 3 and 4
        RecyclerListView list = find(chat, RecyclerListView.class);
        // Scrolling to the first row and idling gives the layout manager a view at position 0
        // before the long press starts the selection.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        // A tap while selecting adds the second message, so the action bar shows the count 2,
        // which is how that bar is told apart from the chat's header bar.
        tap(list, 1);
        ToolBar actions = find(chat, ToolBar.class, bar -> shown(bar, "2") != null);
        // the action bar's icons: reply, forward, delete
        action(actions, 0).performClick();
        // A visible strip means the selected messages are held for sending with the next message.
        assertEquals(View.VISIBLE, strip(chat).getVisibility());

        input(chat).setText("Вот это");
        send(chat).performClick();
        JSONObject sent = awaitSent(2, "Вот это");
        // The reply carries ids 1 and 2, and the strip hides once they have gone.
        assertEquals("[1,2]", sent.getJSONArray("fwd").toString());
        assertEquals(View.GONE, strip(chat).getVisibility());
    }

    @Test
    public void aForwardedMessageGoesToTheDialogPickedInThePicker() throws Exception {
        View chat = openChat();
        tap(shown(chat, "Вечером созвонимся?"));
        // the options: Ответить, Копировать, Переслать, Удалить
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Waiting for a known dialog row makes sure the picker's list has loaded before the tap.
        await("the picker", 5000, () -> top(activity) instanceof DialogsFragment && shown(top(activity).getView(), "Спасибо!") != null);
        assertNotNull(shown(top(activity).getView(), "Выберите диалог"));

        tap(shown(top(activity).getView(), "Спасибо!"));
        // The stack is then three screens: dialogs, the first chat, and the chat opened from the
        // picker.
        await("the chat with Дмитрий", 20000, () -> activity.getFragments().size() == 3 && top(activity) instanceof ChatFragment);
        View target = top(activity).getView();
        assertEquals(3, top(activity).getArguments().getInt("peer_id"));
        assertEquals(View.VISIBLE, strip(target).getVisibility());

        // Send works with an empty text because the strip holds the forwarded message; awaitSent
        // matches the empty text.
        send(target).performClick();
        JSONObject sent = awaitSent(3, "");
        assertEquals("[4]", sent.getJSONArray("fwd").toString());
    }

    @Test
    public void aPhotoSharedFromTheViewerIsAttachedInThePickedDialog() throws Exception {
        View chat = openChat();
        // Мария's photo in her message 3
        find(chat, FlowLayout.class).getChildAt(0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof PhotoViewer);
        // The viewer's right tool bar view opens the popup menu that holds Поделиться.
        find(viewer.getWindow().getDecorView(), ToolBar.class).getRightView().performClick();
        popup("Поделиться");
        await("the picker", 5000, () -> top(activity) instanceof DialogsFragment && shown(top(activity).getView(), "Спасибо!") != null);

        tap(shown(top(activity).getView(), "Спасибо!"));
        await("the chat with Дмитрий", 20000, () -> top(activity) instanceof ChatFragment && top(activity).getArguments().getInt("peer_id") == 3);
        View target = top(activity).getView();
        input(target).setText("Фото от Марии");
        send(target).performClick();
        JSONObject sent = awaitSent(3, "Фото от Марии");
        // The photo reaches the picked chat as an attachment id, not as a forward.
        assertEquals("[\"photo2_31\"]", sent.getJSONArray("attachments").toString());
    }

    @Test
    public void theForwardStripGoesWithNothingToForward() throws Exception {
        View chat = openChat();
        // a selection undone at once: its bar is still there while it fades out
        RecyclerListView list = find(chat, RecyclerListView.class);
        // Position 4 is message 4, the last row of the history.
        View message = list.getLayoutManager().findViewByPosition(4);
        message.performLongClick();
        // Idling only 100 ms runs part of the selection animation, so the tap that undoes the
        // selection lands while the bar is still on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        message.performClick();
        ToolBar actions = find(chat, ToolBar.class, bar -> shown(bar, "1") != null);
        // Reply with nothing selected shows an error toast and leaves the strip hidden.
        action(actions, 0).performClick();
        assertEquals("Ошибка при прикреплении сообщений.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, strip(chat).getVisibility());

        // the strip's close icon takes back what it would forward
        tap(list, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(View.VISIBLE, strip(chat).getVisibility());
        ((ViewGroup) strip(chat)).getChildAt(3).performClick();
        assertEquals(View.GONE, strip(chat).getVisibility());
        input(chat).setText("Без пересылки");
        send(chat).performClick();
        // The message goes out with no fwd field once the strip was closed.
        assertFalse(awaitSent(2, "Без пересылки").has("fwd"));
    }

    @Test
    public void aDeletedMessageLeavesTheChatTheDatabaseAndTheServer() throws Exception {
        View chat = openChat();
        tap(shown(chat, "Вечером созвонимся?"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the count of messages to delete.
        assertEquals("Вы действительно хотите удалить 1 сообщение ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for the server's deleted flag first, then drains the controller so the view and
        // database updates that follow the server's reply have run.
        await("the deletion at the stand-in", 20000, () -> server.store.messages.get(4).optBoolean("deleted"));
        drain(MessagesController.getInstance());
        assertNull(shown(chat, "Вечером созвонимся?"));
        assertNotNull(shown(chat, "Отлично. Смотри, какое фото"));
        // Only rows 1 to 3 remain in the local table for peer 2.
        assertEquals(Arrays.asList("1", "2", "3"), rows("SELECT msg_id FROM messages WHERE peer_id = 2 ORDER BY msg_id"));
    }

    @Test
    public void aMessageDeletedOrRestoredElsewhereLeavesOrComesBackToTheOpenChat() throws Exception {
        final int[] status = {0};
        // The observer records the last history status the app reports.
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        View chat = openChat();
        startLongPoll();
        // Changing the server only after the status is STATUS_DEFAULT means the edits come after
        // the long poll session is up.
        await("the long poll session", 20000, () -> status[0] == LongPollService.STATUS_DEFAULT);

        // Both changes are made on the server alone, so the chat can learn of them only through
        // long poll events.
        server.store.delete(server.store.messages.get(4));
        await("the message gone", 20000, () -> shown(chat, "Вечером созвонимся?") == null);
        server.store.restore(4);
        await("the message back", 20000, () -> shown(chat, "Вечером созвонимся?") != null);
        // The restored message is back in the local table as well, in msg_id order.
        assertEquals(Arrays.asList("1", "2", "3", "4"), rows("SELECT msg_id FROM messages WHERE peer_id = 2 ORDER BY msg_id"));
    }

    @Test
    public void aMutedChatShowsTheMutedIconInItsHeaderAndDialogRow() throws Exception {
        View chat = openChat();
        find(chat, ToolBar.class).getRightView().performClick();
        popup("Отключить уведомления");
        // The mute icon is read from the private rightDrawable field of the header's title.
        await("the muted header", 20000, () -> icon(find(find(chat, ChatContainer.class), SimpleTextView.class)) != null);
        // The server's silence entry for peer 2 must be -1.
        await("the setting at the stand-in", 20000, () -> Integer.valueOf(-1).equals(server.store.silence.get(2)));
        // The dialog row is matched by the text of its last message.
        DialogCell row = find(activity.getFragments().get(0).getView(), DialogCell.class, cell -> "Вечером созвонимся?".contentEquals(cell.text.getText()));
        assertNotNull(icon(row.title));
    }

    @Test
    public void theHeaderShowsOnlyTheLastSetOwnersStatus() throws Exception {
        // Built alone, outside any screen; the subtitle is the second child of the header's second
        // child.
        ChatContainer header = new ChatContainer(RuntimeEnvironment.getApplication());
        SimpleTextView subtitle = (SimpleTextView) ((ViewGroup) header.getChildAt(1)).getChildAt(1);
        // online from a phone, then from a computer
        header.setOwner(owner(VKOwner.USER, new Object[]{1, 0, 1}));
        assertNotNull(icon(subtitle));
        header.setOwner(owner(VKOwner.USER, new Object[]{7, 0, 2}));
        // The second status clears the icon that the first owner's status set.
        assertNull(icon(subtitle));
        // a user with no status yet after the phone
        header.setOwner(owner(VKOwner.USER, new Object[]{1, 0, 1}));
        header.setOwner(owner(VKOwner.USER, null));
        // A null status must clear both the icon and the text left from before.
        assertNull(icon(subtitle));
        assertEquals("", label(subtitle));
        // a community after the phone
        header.setOwner(owner(VKOwner.USER, new Object[]{1, 0, 1}));
        header.setOwner(owner(VKOwner.GROUP, null));
        // A community owner also clears the icon left by a user.
        assertNull(icon(subtitle));
    }

    /**
     * Only type and status vary between the owners built here; id and name stay fixed.
     */
    private static VKOwner owner(int type, Object status) {
        VKOwner owner = new VKOwner();
        owner.id = 5;
        owner.name = "Имя";
        owner.type = type;
        owner.object = status;
        return owner;
    }

    /** The text the label shows. */
    private static String label(SimpleTextView label) throws Exception {
        // Reads the private text field; String.valueOf turns a null field into "null".
        Field field = SimpleTextView.class.getDeclaredField("text");
        field.setAccessible(true);
        return String.valueOf(field.get(label));
    }

    public void theTopOfALongChatAsksForEachOlderPageOnce() throws Exception {
        // Adds 70 read messages, ids 100 to 169, to peer 3 with dates one second apart, so id 169,
        // Сообщение 69, is the newest and previews the dialog.
        for (int i = 0; i < 70; i++) {
            server.store.messages.put(100 + i, new JSONObject().put("id", 100 + i).put("peer_id", 3).put("from_id", 3).put("date", 1700004000 + i).put("text", "Сообщение " + i).put("read", 1));
        }
        activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Сообщение 69") != null);
        tap(shown(decor(activity), "Сообщение 69"));
        // The chat's first page holds 60 items.
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment && find(top(activity).getView(), RecyclerListView.class).getAdapter().getItemCount() == 60);
        RecyclerListView list = find(top(activity).getView(), RecyclerListView.class);
        // the top brings the older page, and then the empty one after it
        toTop(list);
        toTop(list);
        // After the older page the count is 72; a third pull to the top must then raise no
        // messagesLoaded event.
        assertEquals(72, list.getAdapter().getItemCount());
        final int[] loads = {0};
        AppCenter.getInstance().addObserver((id, args) -> loads[0]++, AppCenter.messagesLoaded);
        toTop(list);
        assertEquals(0, loads[0]);
    }

    /** A finger's scroll down a little and then up to the list's top, and what that loaded. */
    private static void toTop(RecyclerListView list) {
        // Scrolling down first makes the upward scroll a movement toward the top; the drain lets
        // any page load it started finish.
        list.scrollBy(0, 300);
        list.scrollBy(0, -100000);
        drain(MessagesController.getInstance());
    }

    /** Starts on the dialogs, taps Мария's and waits for her history; returns the chat's view. */
    private View openChat() {
        activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Привет, как дела?") != null);
        // the chat marks itself read when it opens, and lays its rows out again with that mark
        drain(MessagesController.getInstance());
        return top(activity).getView();
    }

    /** The icon drawn right of the label's text, or null. */
    private static Object icon(SimpleTextView label) {
        // A reflection failure becomes an AssertionError, so callers inside await lambdas need no
        // checked exception.
        try {
            Field field = SimpleTextView.class.getDeclaredField("rightDrawable");
            field.setAccessible(true);
            return field.get(label);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the item of the popup menu that shows. */
    private static void popup(String item) {
        // Items are matched by their string form and every match is clicked; idling then runs the
        // menu's posted work.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(window.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) items.performItemClick(items.getChildAt(i), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action icon of a tool bar, by its place. */
    private static View action(ToolBar toolBar, int index) {
        // The bar's first child holds the icons in a nested LinearLayout; the predicate excludes
        // bar itself, so the match is the inner row.
        ViewGroup bar = (ViewGroup) toolBar.getChildAt(0);
        return ((ViewGroup) find(bar, LinearLayout.class, view -> view != bar)).getChildAt(index);
    }

    /** The user's message to the peer with this text at the stand-in, once it is there. */
    private static JSONObject awaitSent(int peer, String text) {
        // Holds the store's lock while scanning, since the server writes the same map; of several
        // matches, the last in iteration order wins.
        final JSONObject[] sent = {null};
        await("the message at the stand-in", 20000, () -> {
            synchronized (server.store) {
                for (JSONObject message : server.store.messages.values()) {
                    if (message.optInt("peer_id") == peer && message.optInt("from_id") == server.store.me && text.equals(message.optString("text"))) sent[0] = message;
                }
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    /** The input bar's rows: separator, forward strip, line, attachments, line, then the input row. */
    private static View strip(View chat) {
        // Child 1 of the input bar is the forward strip.
        return find(chat, ChatInputText.class).getChildAt(1);
    }
}
