/*
 * Turns incoming Firebase data messages into Android notifications for new messages.
 * onMessageReceived does nothing unless VK reports a login. Otherwise it passes the payload to a
 * new thread, which reads the peer and message ids and honors the user and chat do-not-disturb
 * settings. That thread then resolves who wrote the message, requests owner data when it is empty,
 * and calls pushNotification. pushNotification downloads the peer photo on that thread, then posts
 * a runnable through UI.post that builds and shows the notification from MessagesController unread
 * counts and AppSettings choices.
 */
package org.sytedor.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.LaunchActivity;
import org.sytedor.ui.UI;

public class MessagingService extends FirebaseMessagingService {



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (VK.getInstance().isLogin()) {
            final Map<String, String> values = remoteMessage.getData();

            // Each message gets its own thread, so owner lookups, the owner request and the photo
            // download stay off the thread that called onMessageReceived. A payload without a
            // "type" key, or with a type other than "msg", is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(values.containsKey("type")) {
                        String type = values.get("type");
                        if(type.equals("msg")) {
                            int uid = Helper.parseInt(values.get("uid"));
                            int msg_id = Helper.parseInt(values.get("msg_id"));

                            // Both owners start as the same object; only a chat peer can later be
                            // given a different sender.
                            VKOwner fromOwner, peerOwner = VK.getInstance().getOwner(uid);
                            fromOwner = peerOwner;

                            String key = "disturb_user";
                            if(peerOwner.type == VKOwner.CHAT)
                                key = "disturb_chat";

                            // A stored -1 mutes this kind of peer with no end, and a value later
                            // than Helper.getUnix() mutes it until then. The default 0 never
                            // mutes. Returning here drops the message with no notification.
                            long disable_time = AppSettings.getInstance().getLong(key, 0);
                            if(disable_time == -1 || disable_time > Helper.getUnix())
                                return;

                            // For a chat the peer is the chat itself, so the sender is taken from
                            // the locally known message. If that message is not found, the chat
                            // also stands as the sender.
                            if(peerOwner.type == VKOwner.CHAT) {
                                VKMessage message = MessagesController.getInstance().messageById(msg_id);
                                if(message != null)
                                    fromOwner = VK.getInstance().getOwner(message.from_id);
                            }

                            if(!TextUtils.isEmpty(values.get("text"))) {
                                final String text = values.get("text");
                                String short_text = text;

                                // Brackets are stripped only when the text both starts and ends
                                // with one, and then every bracket goes: "[a][b]" becomes "ab",
                                // while "a[b]" stays as is.
                                if (short_text.startsWith("[") && short_text.endsWith("]")) {
                                    short_text = short_text.replace("[", "");
                                    short_text = short_text.replace("]", "");
                                }

                                // Only owners with no data yet have their ids sorted into the
                                // three lists, so a single request covers them.
                                if(peerOwner.isEmpty() || fromOwner.isEmpty()) {
                                    ArrayList<Integer> users = new ArrayList<>();
                                    ArrayList<Integer> groups = new ArrayList<>();
                                    ArrayList<Integer> chats = new ArrayList<>();

                                    // Worked example: id 2000000007 passes the range test and, if
                                    // empty and of type CHAT, adds chat 7. Id -15, if empty and
                                    // not CHAT, adds group 15. Id 42 falls to the else and is
                                    // added to users even when not empty.
                                    if (peerOwner.id < 0 || 2000000000 < peerOwner.id) {
                                        if (peerOwner.isEmpty()) {
                                            if (peerOwner.type == VKOwner.CHAT)
                                                chats.add(Math.abs(peerOwner.id - 2000000000));
                                            else
                                                groups.add(Math.abs(peerOwner.id));
                                        }
                                    } else
                                        users.add(peerOwner.id);

                                    if (fromOwner.id < 0 || 2000000000 < fromOwner.id) {
                                        if (fromOwner.isEmpty()) {
                                            if (fromOwner.type == VKOwner.CHAT)
                                                chats.add(Math.abs(fromOwner.id - 2000000000));
                                            else
                                                groups.add(Math.abs(fromOwner.id));
                                        }
                                    } else
                                        users.add(fromOwner.id);

                                    // The request sends the script from R.raw.owners with the
                                    // three comma-joined id lists. An empty list goes as an empty
                                    // string.
                                    VK.Params params = new VK.Params("execute");
                                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                                    params.put("code", Helper.getRaw(R.raw.owners));
                                    params.put("users", TextUtils.join(",", users));
                                    params.put("groups", TextUtils.join(",", groups));
                                    params.put("chats", TextUtils.join(",", chats));

                                    VK.getInstance().get(params);
                                }

                                pushNotification(peerOwner, fromOwner, short_text);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Nothing is shown unless the peer's notificationSound flag is set. The photo is fetched here,
     * before posting, so the posted runnable only builds and shows the notification.
     */
    private void pushNotification(final VKOwner peer, final VKOwner from, final  String body) {
        if(peer.notificationSound) {
            final Bitmap photo = peer.isPhoto() ? Helper.getBitmapFromURL(peer.photoBig) : null;

            UI.post(new Runnable() {
                @Override
                public void run() {
                    // The unread count comes from the cached dialog for this peer. A missing
                    // dialog or any error while reading it leaves 0, which is raised to 1, so the
                    // number set is never below one.
                    int count = 0;

                    try {
                        VKDialog dialog = MessagesController.getInstance().dialogs.get(peer.id);
                        count = dialog.unread;
                    } catch (Throwable ignore) {

                    }

                    if (count == 0) {
                        count = 1;
                    }

                    // CLEAR_TASK with CLEAR_TOP starts LaunchActivity in a fresh task, carrying
                    // the custom action and the peer id as an extra.
                    Intent intent = new Intent(MessagingService.this, LaunchActivity.class);
                    intent.setAction("org.sytedor.messenger.open");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("peer_id", peer.id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ONE_SHOT lets the PendingIntent fire only once. The peer's id as the
                    // request code keeps each peer's intent, with its own extras, apart.
                    PendingIntent pIntent = PendingIntent.getActivity(MessagingService.this, peer.id, intent, PendingIntent.FLAG_ONE_SHOT);

                    final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(MessagingService.this)
                            .setSmallIcon(R.drawable.ic_message_notification)
                            .setContentTitle(peer.name)
                            .setAutoCancel(true)
                            .setNumber(count)
                            .setColor(AppTheme.colorPrimary())
                            .setContentIntent(pIntent);

                    if (photo != null) {
                        nBuilder.setLargeIcon(photo);
                    }

                    // A stored URI of "not_ringtone" means no sound is set; any other value is
                    // parsed as the sound URI. Chats and direct peers each have their own setting.
                    if (peer.type == VKOwner.CHAT) {
                        if (!AppSettings.getInstance().getSoundChatURI().equals("not_ringtone")) {
                            nBuilder.setSound(Uri.parse(AppSettings.getInstance().getSoundChatURI()));
                        }
                    } else if (!AppSettings.getInstance().getSoundURI().equals("not_ringtone")) {
                        nBuilder.setSound(Uri.parse(AppSettings.getInstance().getSoundURI()));
                    }

                    // When chat text is shown, the body is prefixed with the sender's name;
                    // otherwise a fixed generic line replaces it. Vibration is on by default for
                    // both kinds of peer unless turned off.
                    if (peer.type == VKOwner.CHAT) {
                        if (AppSettings.getInstance().getBoolean("notification_chat_text", true)) {
                            if (peer.type == VKOwner.CHAT) {
                                nBuilder.setContentText(from.name + ": " + body);
                            }
                            else {
                                nBuilder.setContentText(body);
                            }
                        }
                        else {
                            nBuilder.setContentText("Новое сообщение");
                        }
                        if (AppSettings.getInstance().getBoolean("notification_chat_vibro", true)) {
                            nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    } else {
                        if (AppSettings.getInstance().getBoolean("notification_user_text", true)) {
                            nBuilder.setContentText(body);
                        }
                        else {
                            nBuilder.setContentText("Новое сообщение");
                        }
                        if (AppSettings.getInstance().getBoolean("notification_user_vibro", true)) {
                            nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                    }

                    // Using peer.id as the notification id means a newer message from the same
                    // peer replaces its earlier notification instead of adding another.
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.notify(peer.id, nBuilder.build());
                }
            });
        }
    }
}
