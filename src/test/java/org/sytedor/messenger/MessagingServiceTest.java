/*
 * Hands Firebase RemoteMessage pushes straight to MessagingService.onMessageReceived.
 * Robolectric's notification manager shadow then shows which notifications were posted and what
 * their content intents open. Notifications are looked up by peer id, one per dialog or chat.
 */
package org.sytedor.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.sytedor.api.VK;
import org.sytedor.ui.ChatFragment;
import org.sytedor.ui.LaunchActivity;
import org.sytedor.ui.ScreenTestCase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes handed to the app's Firebase service as Firebase would, against the stand-in's data,
 * where Елена (4) is a member of the chat "Друзья" (2000000001).
 */
public class MessagingServiceTest extends ScreenTestCase {

    /**
     * JUnit creates a new instance for each test method, so each test gets a freshly created
     * service and shadow.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) Application.context.getSystemService(Context.NOTIFICATION_SERVICE));

    /** A push of a message, and the wait for the worker that the service starts for it. */
    private void push(int peer, int messageId, String text) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        data.put("type", "msg");
        data.put("uid", String.valueOf(peer));
        data.put("msg_id", String.valueOf(messageId));
        data.put("text", text);
        // The set of live threads is taken before the push, so the threads the service starts for
        // it can be picked out afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.onMessageReceived(new RemoteMessage(data));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" name prefix are joined, each for at most
            // 20 seconds, so the push's work is done before the next step.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        }
    }

    @Test
    public void aPushFromAChatIsNotifiedAndItsNotificationOpensTheChat() throws Exception {
        startMessages();
        // The message is put in the store first, so the pushed id refers to a message the service
        // can find.
        int id = server.store.deliver(4, 2000000001, "Я за!");
        push(2000000001, id, "Я за!");
        await("the notification", 20000, () -> notifications.getNotification(2000000001) != null);
        Notification notification = notifications.getNotification(2000000001);
        assertEquals("Друзья", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Елена Смирнова: Я за!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        AppSettings.getInstance().setBoolean("go_play", false);
        // Sending the content intent records the activity start, and LaunchActivity is built from
        // that exact intent, so its extras decide which screen opens.
        notification.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, open).setup().get();
        // The wait requires exactly two fragments, with a ChatFragment on top that already shows a
        // message from the chat.
        await("the chat", 20000, () -> activity.getFragments().size() == 2 && activity.getFragments().get(1) instanceof ChatFragment
                && shown(activity.getFragments().get(1).getView(), "Кто идёт в кино?") != null);
        assertEquals(2000000001, activity.getFragments().get(1).getArguments().getInt("peer_id"));
    }

    @Test
    public void eachPeersNotificationOpensItsOwnPeer() throws Exception {
        startMessages();
        push(2, 4, "Вечером созвонимся?");
        int id = server.store.deliver(4, 2000000001, "Я за!");
        push(2000000001, id, "Я за!");
        await("both notifications", 20000, () -> notifications.getNotification(2) != null && notifications.getNotification(2000000001) != null);
        // getSavedIntent reads the intent inside each PendingIntent; distinct peer_id extras show
        // that the second notification did not overwrite the first one's intent.
        assertEquals(2, shadowOf(notifications.getNotification(2).contentIntent).getSavedIntent().getIntExtra("peer_id", 0));
        assertEquals(2000000001, shadowOf(notifications.getNotification(2000000001).contentIntent).getSavedIntent().getIntExtra("peer_id", 0));
    }

    @Test
    public void noNotificationWhileLoggedOutForAMutedPeerOrWhileChatsAreOff() throws Exception {
        MessagesController controller = startMessages();
        // muted as the chat screen's menu does
        controller.setSilenceMode(3, false);
        drain(controller);
        // Three pushes follow, one while logged out, one for the muted peer 3, and one after
        // disturb_chat is set to -1 for chats, and none of them should notify.
        VK.getInstance().logout();
        push(4, 11, "Смотри стикер");
        login();
        push(3, 6, "Спасибо!");
        AppSettings.getInstance().setLong("disturb_chat", -1);
        push(2000000001, 9, "Кто идёт в кино?");

        // The final push to peer 2 is the only one awaited. Because push joins each earlier
        // worker, a size of 1 shows that the three earlier pushes posted nothing.
        push(2, 4, "Вечером созвонимся?");
        await("the notification of the dialog with sound", 20000, () -> notifications.getNotification(2) != null);
        assertEquals(1, notifications.size());
    }
}
