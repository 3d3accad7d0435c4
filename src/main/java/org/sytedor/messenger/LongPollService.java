/*
 * Keeps a background thread long-polling the messages server while VK reports a login, and passes
 * each batch of updates to MessagesController on the UI thread. On each (re)connect the thread
 * runs the bundled long_poll script through the execute method to get server, key and ts. It saves
 * ts in the "longPoll" preferences and then polls the server with the current ts, advancing it
 * from each reply. A saved ts found at (re)connect makes getLongPollHistory fetch missed messages,
 * rewrite their messages and dialogs rows, and feed the event history to parseUpdate. Connection
 * state goes out as AppCenter status events.
 */
package org.sytedor.messenger;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import juli.kondr.kdondr.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.ui.UI;

public class LongPollService extends Service {
    /**
     * Each constant is a distinct bit, so several can be combined in one int and tested with &;
     * for example MSG_UNREAD | MSG_OUTBOX is 3.
     */
    public static final int MSG_UNREAD = 1;
    public static final int MSG_OUTBOX = 2;
    public static final int MSG_REPLIED = 4;
    public static final int MSG_IMPORTANT = 8;
    public static final int MSG_CHAT = 16;
    public static final int MSG_FRIENDS = 32;
    public static final int MSG_SPAM = 64;
    public static final int MSG_DELETED = 128;
    public static final int MSG_FIXED = 256;
    public static final int MSG_MEDIA = 512;

    /**
     * Values passed through sendStatus as the payload of the updateHistoryStatus event.
     */
    public static final int STATUS_UPDATING = 1;
    public static final int STATUS_DEFAULT = 2;
    public static final int STATUS_CONNECTION = 3;

    private LongPoll longPoll;
    /**
     * Poll cursor; 0 makes the next loop pass fetch a new server, key and ts through execute
     * before polling. Written by the poll thread and saved under "ts" after each reply.
     */
    private int ts = 0;
    private OkHttpClient client;
    /**
     * Server and key come from the last execute reply and are used only to build the poll URL.
     */
    private String server;
    private String key;
    private SharedPreferences preferences;
    /**
     * Unix time in seconds after which account.setOnline may be sent again; 0 lets the first
     * eligible pass send it.
     */
    private long nextSetOnline;

    /**
     * Posted to the UI thread so AppCenter listeners get the status there, not on the poll thread.
     */
    private void sendStatus(final int status) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.updateHistoryStatus, status);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nextSetOnline = 0;
        // The 40-second timeouts are longer than the wait=25 the poll URL asks for, so an idle
        // poll can return before the read times out.
        client = new OkHttpClient.Builder()
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();
        preferences = getSharedPreferences("longPoll", MODE_PRIVATE);
        longPoll = null;
        ts = 0;
        startLongPoll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A poll thread blocked in Thread.sleep then gets InterruptedException, calls setOffline
        // and returns.
        longPoll.interrupt();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void getLongPollHistory(final int ts) {
        // The work runs on the MessagesController thread, not on the caller's thread, because it
        // queries the database and makes a blocking API call.
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Загружаем события с последнего сообщения, найденного в базе

                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.getInstance();
                    int maxMessage = 0;
                    // The order is msg_id DESC with LIMIT 1, so at most one row is read and
                    // maxMessage becomes the highest stored id; an empty table leaves it 0 and
                    // max_msg_id is then not sent.
                    Cursor cursor = database.query("messages", new String[]{"msg_id"}, null, null, "msg_id DESC LIMIT 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("msg_id");
                        do {
                            maxMessage = cursor.getInt(index);
                        } while (cursor.moveToNext());
                        cursor.close();
                    }

                    VK.Params params = new VK.Params("messages.getLongPollHistory");
                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                    params.put("msgs_limit", 200);
                    params.put("events_limit", 1000);
                    params.put("ts", ts);
                    if (maxMessage != 0) {
                        params.put("max_msg_id", maxMessage);
                    }

                    JSONObject history = VK.getInstance().get(params);
                    if (history.has("messages")) {
                        // Keyed by peer_id, so a later item for the same peer replaces an earlier
                        // one and each peer keeps the last message in response order.
                        HashMap<Integer, VKMessage> lastMsg = new HashMap<>();
                        JSONArray items = history.getJSONObject("messages").getJSONArray("items");
                        VKMessage message;
                        if (items.length() != 0) {
                            database.startTransaction();
                            for (int a = 0; a < items.length(); a++) {
                                message = new VKMessage(items.getJSONObject(a));
                                if (message.id != 0) {
                                    // Removes the row with this server id before the insert; for
                                    // an id of 0 nothing is deleted and msg_id falls back to
                                    // random_id, e.g. id 0 with random_id 77 stores msg_id 77.
                                    database.delete("messages", "msg_id = ?", new String[]{String.valueOf(message.id)});
                                }
                                lastMsg.put(message.peer_id, message);
                                ContentValues valuesToInsert = new ContentValues();
                                valuesToInsert.put("unix_date", message.date);
                                valuesToInsert.put("json", String.valueOf(message));
                                valuesToInsert.put("peer_id", message.peer_id);
                                valuesToInsert.put("msg_id", message.id == 0 ? message.random_id : message.id);
                                valuesToInsert.put("random_id", message.random_id);
                                valuesToInsert.put("status", message.status);
                                database.insertOrReplace("messages", valuesToInsert);
                            }

                            for (Map.Entry<Integer, VKMessage> entry : lastMsg.entrySet()) {
                                message = entry.getValue();
                                VKDialog dialog = MessagesController.getInstance().toDialog(message);
                                MessagesController.getInstance().dialogs.put(dialog.peer_id, dialog);
                                // A peer with no dialog yet is added to the list, which sort orders.
                                if (!MessagesController.getInstance().dialogIds.contains(dialog.peer_id))
                                    MessagesController.getInstance().dialogIds.add(0, dialog.peer_id);
                                // Each peer's dialog row is replaced: the old row is deleted and a
                                // new one is written with the last message's id, date, status and
                                // unread count.
                                database.delete("dialogs", "peer_id = ?", new String[]{String.valueOf(dialog.peer_id)});
                                ContentValues valuesToInsert = new ContentValues();
                                valuesToInsert.put("peer_id", dialog.peer_id);
                                valuesToInsert.put("json", String.valueOf(dialog));
                                valuesToInsert.put("unix_date", dialog.date);
                                valuesToInsert.put("status", dialog.status);
                                valuesToInsert.put("msg_id", dialog.last_msg_id);
                                valuesToInsert.put("unread", dialog.unread);
                                database.insertOrReplace("dialogs", valuesToInsert);
                            }

                            database.endTransaction();
                        }
                    }

                    // The event history is parsed only after both tables have been written for
                    // this response.
                    if (history.has("history")) {
                        JSONArray longPollHistory = history.getJSONArray("history");
                        MessagesController.getInstance().parseUpdate(longPollHistory);
                    }
                } catch (Throwable e) {
                    Log.e("LongPoll", String.valueOf(e));
                }
                // Reached after success and after a caught failure alike, so the database is
                // closed either way.
                if (database != null) {
                    database.close();
                }
                // Runs even when the request failed, so the dialog list is re-sorted after any
                // peers inserted at index 0 above.
                MessagesController.getInstance().sort(true);
            }
        });
    }

    private void setOffline() {
        VK.getInstance().get(new VK.Params("account.setOffline"));
    }

    private void startLongPoll() {
        // A previous thread that is still alive is interrupted so it exits at its next sleep
        // instead of polling beside the new one.
        if (longPoll != null && longPoll.getState() != Thread.State.TERMINATED) {
            longPoll.interrupt();
        }
        longPoll = new LongPoll();
        longPoll.start();
    }

    /**
     * Each pass either reconnects, when ts is 0, or makes one long-poll request and advances ts
     * from the reply.
     */
    class LongPoll extends Thread {
        @Override
        public void run() {
            while (VK.getInstance().isLogin()) {
                try {
                    if (ts == 0) {
                        // After a restart the saved ts is read back; a non-zero value asks
                        // getLongPollHistory for everything since that ts before the execute call
                        // below replaces ts.
                        ts = preferences.getInt("ts", 0);
                        if (ts != 0) {
                            // ts is overwritten by the execute reply, so the saved value is copied
                            // for the posted runnable.
                            final int savedTs = ts;
                            UI.post(new Runnable() {
                                @Override
                                public void run() {
                                    getLongPollHistory(savedTs);
                                }
                            });
                        }
                        sendStatus(STATUS_CONNECTION);
                        VK.Params params = new VK.Params("execute");
                        params.put("code", Helper.getRaw(R.raw.long_poll));
                        params.put("push_token", FirebaseInstanceId.getInstance().getToken());
                        // The device id is "phone" followed by the user id, e.g. user 123 gives
                        // "phone123".
                        params.put("device_id", "phone" + VK.getInstance().userId);
                        params.put("push_settings", "{\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"friend_found\":\"on\",\"friend_accepted\":\"on\",\"birthday\":\"on\"}");
                        JSONObject res = VK.getInstance().get(params);

                        // With no reply the pass waits 30 seconds and the loop starts over.
                        if (res == null) {
                            Thread.sleep(30000);
                            continue;
                        }
                        ts = res.getInt("ts");
                        preferences.edit().putInt("ts", ts).apply();

                        server = res.getString("server");
                        key = res.getString("key");

                        VK.getInstance().setCounter(res.getInt("messages"));
                        sendStatus(STATUS_DEFAULT);
                    }
                    // ts is sent with each request, and the ts in the reply becomes the value for
                    // the next request.
                    String url = "https://" + server +
                            "?act=a_check&key=" + key + "&ts=" + ts + "&wait=25&mode=202&version=1";

                    JSONObject result = connect(url);
                    if (result == null) {
                        Thread.sleep(30000);
                        continue;
                    }

                    // A reply without ts sets ts to 0, so the next pass asks execute for a new
                    // server, key and ts.
                    if (!result.has("ts")) {
                        ts = 0;
                        continue;
                    }

                    ts = result.getInt("ts");
                    if (result.has("updates") && result.getJSONArray("updates").length() != 0) {
                        // The final copy lets the UI-thread runnable pass the same array to
                        // parseUpdate after this thread moves on.
                        final JSONArray updates = result.getJSONArray("updates");
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                MessagesController.getInstance().parseUpdate(updates);
                            }
                        });
                    }
                    // Saved after every reply so a restart resumes from this ts through
                    // getLongPollHistory.
                    preferences.edit().putInt("ts", ts).apply();
                    // account.setOnline is sent at most once per 840 seconds (14 minutes), and
                    // only when the app is visible and not set offline; e.g. a call at 1000 blocks
                    // the next one until after 1840.
                    if (!AppSettings.isOffline && Application.activityVisible && Helper.getUnix() > nextSetOnline) {
                        nextSetOnline = Helper.getUnix() + 840;
                        VK.getInstance().get(new VK.Params("account.setOnline"));
                    }
                } catch (IOException | JSONException e) {
                    // On a network or parse failure the account is set offline and the connecting
                    // status is shown. After a 30-second wait ts becomes 0, so the next pass
                    // reconnects; an interrupt during the wait ends the thread.
                    setOffline();
                    Log.e("LongPoll", String.valueOf(e));
                    sendStatus(STATUS_CONNECTION);
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ignore) {
                        return;
                    }
                    ts = 0;
                } catch (InterruptedException e) {
                    setOffline();
                    Log.e("LongPoll", String.valueOf(e));
                    return;
                }
            }
            // Reached only when the loop ends because the login is gone.
            interrupt();
        }
    }

    /**
     * Makes one blocking GET and parses the whole body as a JSON object; a body that is not JSON
     * throws JSONException, which the poll loop handles.
     */
    private JSONObject connect(String url) throws IOException, InterruptedException, JSONException {
        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "VKAndroidApp/4.3-849 (Android 5.1; SDK 22; x64; Galaxy Note 5 - 5.1 - API 22 - 2560x1440; ru)");
        Response response = client.newCall(request.build()).execute();
        return new JSONObject(response.body().string());
    }
}
