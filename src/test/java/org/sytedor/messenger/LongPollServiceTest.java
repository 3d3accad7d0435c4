/*
 * Runs the long-poll service end to end against the server held by ServerTestCase. Each test
 * starts the messages controller and registers AppCenter observers that copy event arguments into
 * one-element arrays or lists. It then starts the long poll, changes the server's store, and waits
 * with await for the resulting status or event. Observers are added before startLongPoll so that
 * no early status or event is missed. The saved "ts" preference and the controller's thread queue
 * let the tests set where the event stream resumes and when the catch-up runs.
 */
package org.sytedor.messenger;

import org.junit.Test;
import org.sytedor.ServerTestCase;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LongPollServiceTest extends ServerTestCase {

    @Test
    public void aMessageToTheUserArrivesInTheOpenChatAndTheDialogs() throws Exception {
        MessagesController controller = startMessages();
        // Making chat 3 the selected chat means the new message is expected to reach the open chat
        // as well as the dialogs list.
        MessagesController.selectChatId = 3;
        // The one-element arrays let the observer lambdas, which may only capture effectively
        // final locals, hand their results to the test thread.
        final int[] status = {0};
        final VKMessage[] arrived = {null};
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        AppCenter.getInstance().addObserver((id, args) -> arrived[0] = (VKMessage) args[0], AppCenter.newMessage);
        startLongPoll();
        // The message is delivered only after the status observer sees STATUS_DEFAULT, so it
        // arrives through the running session's events.
        await("the long poll session", 10000, () -> status[0] == LongPollService.STATUS_DEFAULT);

        int id = server.store.deliver(3, 3, "Ты где?");
        // The wait also requires VK.counterDialogs to reach 3, so the dialog counter update
        // finishes before the dialogs list is checked.
        await("the new message", 10000, () -> arrived[0] != null && VK.counterDialogs == 3);
        assertEquals(id, arrived[0].id);
        assertEquals("Ты где?", arrived[0].body);
        assertFalse(arrived[0].out);
        // Peer 3 moves to the head of dialogIds, and its unread count is 1 for the single
        // delivered message.
        assertEquals(3, (int) controller.dialogIds.get(0));
        assertEquals(1, controller.dialogs.get(3).unread);
    }

    @Test
    public void eventsMissedWhileAwayAreCaughtUpIntoTheDialogsList() throws Exception {
        MessagesController controller = startMessages();
        // the previous run saved its place in the event stream; then a message came in from Павел
        // (5), who had no dialog with the user yet
        Application.context.getSharedPreferences("longPoll", 0).edit().putInt("ts", server.store.ts()).commit();
        int id = server.store.deliver(5, 5, "Ты пропустил это");
        startLongPoll();
        await("the missed message", 10000, () -> controller.dialogs.containsKey(5));
        // drain lets the controller's queued work finish, so the dialog fields and table rows
        // below are written.
        drain(controller);
        assertEquals("Ты пропустил это", controller.dialogs.get(5).body);
        assertEquals(1, controller.dialogs.get(5).unread);
        assertEquals(5, (int) controller.dialogIds.get(0));
        // Each query expects exactly one row carrying the new id: the missed message is stored
        // once in messages and once as the dialog's last message.
        assertEquals(Arrays.asList(String.valueOf(id)), rows("SELECT msg_id FROM messages WHERE peer_id = 5"));
        assertEquals(Arrays.asList(String.valueOf(id)), rows("SELECT msg_id FROM dialogs WHERE peer_id = 5"));
    }

    @Test
    public void theCatchUpAsksFromTheSavedPlaceEvenAfterTheNewSessionStarted() throws Exception {
        MessagesController controller = startMessages();
        // while away, a message was deleted from another device: only the events tell of it
        Application.context.getSharedPreferences("longPoll", 0).edit().putInt("ts", server.store.ts()).commit();
        // The deletion happens after ts is saved, so it exists only as an event after that place.
        server.store.delete(server.store.messages.get(6));
        final int[] status = {0};
        final List<Integer> removed = new ArrayList<>();
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        AppCenter.getInstance().addObserver((id, args) -> removed.addAll((ArrayList<Integer>) args[0]), AppCenter.deleteMessages);
        // the catch-up runs only once the new session has its ts
        CountDownLatch session = new CountDownLatch(1);
        // The posted runnable blocks the controller's thread on the latch, holding back later work
        // on that thread until the session reports STATUS_DEFAULT; countDown then releases it, so
        // the catch-up must still ask from the saved ts.
        controller.thread.postRunnable(() -> {
            try {
                session.await();
            } catch (InterruptedException ignored) {
            }
        });
        startLongPoll();
        await("the long poll session", 10000, () -> status[0] == LongPollService.STATUS_DEFAULT);
        session.countDown();
        await("the missed deletion", 10000, () -> removed.contains(6));
        drain(controller);
    }

    @Test
    public void aDestroyedServiceStopsItsLoop() throws Exception {
        startMessages();
        final int[] status = {0};
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        LongPollService service = startLongPoll();
        await("the long poll session", 10000, () -> status[0] == LongPollService.STATUS_DEFAULT);
        // Reflection reads the private longPoll field to get the loop's thread, so the test can
        // join it after onDestroy.
        Field field = LongPollService.class.getDeclaredField("longPoll");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(service);
        service.onDestroy();
        // the held request ends, as it does when its wait is over
        server.store.releasePolls();
        // join waits at most 10 seconds; isAlive being false shows the loop ended after its held
        // request instead of starting another.
        loop.join(10000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void aMemberLeavingAChatBringsTheChatsNewTitle() throws Exception {
        MessagesController controller = startMessages();
        final int[] status = {0};
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        startLongPoll();
        await("the long poll session", 10000, () -> status[0] == LongPollService.STATUS_DEFAULT);

        // the chat renamed elsewhere, then Елена (4) leaving it: a member action
        server.store.chats.get(1).put("title", "Кино в субботу");
        // The title is changed in the store before the kick, so the title the client picks up for
        // the member event is the new one.
        server.store.kick(4, 1, 4);
        // The check reads owner 2000000001, the id this test expects the chat stored under key 1
        // to have.
        await("the chat's new title", 10000, () -> "Кино в субботу".equals(VK.getInstance().getOwner(2000000001).name));
        drain(controller);
    }
}
