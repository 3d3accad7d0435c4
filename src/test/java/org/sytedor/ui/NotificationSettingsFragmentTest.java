/*
 * Sets private messages to do not disturb in the notification settings screen and checks that a
 * push from a private dialog then makes no notification, while a push from a group chat still
 * does. The settings screen is reached through SettingsFragmentTest's helpers from the drawer's
 * settings section. push wraps a data map in a RemoteMessage, which is handed straight to a
 * MessagingService that was built and created without the system.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.MessagingService;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notification ids are peer ids here, so getNotification looks up a peer's notification directly.
 */
public class NotificationSettingsFragmentTest extends ScreenTestCase {

    /** A push of a new message, as Firebase hands it to the service. */
    private static RemoteMessage push(int peer, int messageId, String text) {
        // The keys type, uid, msg_id and text make up a new-message push; every value is a string,
        // as in a RemoteMessage data map.
        Map<String, String> data = new HashMap<>();
        data.put("type", "msg");
        data.put("uid", String.valueOf(peer));
        data.put("msg_id", String.valueOf(messageId));
        data.put("text", text);
        return new RemoteMessage(data);
    }

    @Test
    public void doNotDisturbForPrivateMessagesDropsTheirPushesButNotTheChats() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_SETTINGS);
        // Drain before navigating, so work the controller queued at launch has run first.
        drain(MessagesController.getInstance());
        SettingsFragmentTest.tapRow(SettingsFragmentTest.settings(activity), "Уведомления");
        assertTrue(top(activity) instanceof NotificationSettingsFragment);
        RecyclerView list = find(top(activity).getView(), RecyclerView.class);
        // the first "Не беспокоить" is the private messages'
        SettingsFragmentTest.tapRow(list, "Не беспокоить");
        // The fourth option of the dialog is chosen; afterwards the row shows "Выкл." and
        // disturb_user holds -1.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(list, "Выкл."));
        assertEquals(-1, AppSettings.getInstance().getLong("disturb_user", 0));

        // The service is created through Robolectric and called directly, without Firebase
        // delivering anything.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(push(2, 4, "Вечером созвонимся?"));
        // The second push is for peer 2000000001, the group chat.
        service.onMessageReceived(push(2000000001, 9, "Кто идёт в кино?"));
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // Waiting for any notification at all; the private push, if shown, would have come first.
        await("the chat's notification", 20000, () -> notifications.size() > 0);
        Notification chat = notifications.getNotification(2000000001);
        // The chat's notification is titled with the chat name "Друзья".
        assertEquals("Друзья", shadowOf(chat).getContentTitle().toString());
        // Peer 2's push must leave no notification.
        assertNull(notifications.getNotification(2));
    }
}
