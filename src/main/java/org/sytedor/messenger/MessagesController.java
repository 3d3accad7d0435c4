/*
 * Keeps the messenger's dialog list and per-peer message history in memory, mirrors both into the
 * local SQLite tables, and exchanges them with the VK API. Callers reach one shared controller
 * through getInstance(), and results go back to listeners as AppCenter events, mostly posted to
 * the UI thread through UI.post. Many network and database jobs run on the DispatchQueue `thread`,
 * while some public methods do their network calls on the caller's thread. parseUpdate turns
 * long-poll update arrays into new messages, deletions, read marks, presence, typing and
 * notification changes, most of which end in addMessage, readMessages or removeMessages. start()
 * must run before addMessage, getDialogs or addImage, because it creates the typings map, the
 * product list and the photo queue that they use.
 */
package org.sytedor.messenger;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.HTTPFileUploadTask;
import org.sytedor.api.VK;
import org.sytedor.api.VKStorage;
import org.sytedor.api.Sytedor;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKProduct;
import org.sytedor.ui.UI;

/**
 * Obtain the shared controller through getInstance(); the public constructor only builds empty
 * caches and starts no loading.
 */
public class MessagesController {

    private final String LOG_TAG = MessagesController.class.getSimpleName();
    /**
     * Upload phase codes, sent as the second argument of AppCenter.uploadPhoto events and stored
     * in statusUpload; UPLOAD_DEFAULT marks the idle state between images.
     */
    public static final int UPLOAD_DEFAULT = 0;
    public static final int UPLOAD_START = 1;
    public static final int UPLOAD_PROGRESS = 2;
    public static final int UPLOAD_SAVE = 3;
    public static final int UPLOAD_FINISH = 4;
    public static final int UPLOAD_ERROR = 5;
    /**
     * True while a getDialogs job runs, from before it reads local storage until after the network
     * page has been merged.
     */
    public static boolean isLoading = false;
    /**
     * Peer id of the chat the UI has open; addMessage sends the newMessage event only for messages
     * whose peer_id equals it.
     */
    public static int selectChatId = 0;
    /**
     * Percentage of the image being uploaded, 0 to 100: set by the progress callback, 100 once the
     * file is on the server, 0 after the last failed attempt.
     */
    public static int currentProgressUpload = 0;
    private int statusUpload;
    /**
     * Dialogs keyed by peer_id; dialogIds holds the same peers in display order, and the methods
     * here change both together so every id in the list has an entry in the map.
     */
    public ConcurrentHashMap<Integer, VKDialog> dialogs;
    /**
     * History per peer id, oldest message first; getMessages throws the whole cache away once it
     * holds more than 20 peers.
     */
    private ConcurrentHashMap<Integer, ArrayList<VKMessage>> messages;
    /**
     * Volatile so the double-checked locking in getInstance() never hands out a partly built
     * controller.
     */
    private static volatile MessagesController Instance = null;
    /**
     * Queue that most network and database jobs here are posted to; start() raises its thread
     * priority.
     */
    public DispatchQueue thread = new DispatchQueue("MessagesController");
    public ArrayList<Integer> dialogIds;
    /**
     * Set while getMessages has a fetch in flight; a call arriving during that time returns
     * without fetching and is not queued.
     */
    private boolean messagesLoading;
    private UploadPhoto uploadPhoto;
    /**
     * True while an UploadPhoto thread is draining attachmentsImage; read and written only while
     * holding the controller's monitor.
     */
    private boolean isPhotoUpload;
    /**
     * Images waiting for upload, first in first out: addImage appends and go() removes from index
     * 0.
     */
    private ArrayList<MediaController.Image> attachmentsImage;
    /**
     * Sticker products loaded once by getDialogs on a first page while the list is still empty.
     */
    public ArrayList<VKProduct> products;
    /**
     * Typing entries keyed by peer or sender id; addMessage drops both keys once a message from
     * that dialog arrives.
     */
    private HashMap<Integer, Integer> typings;

    /**
     * Only the dialog maps, the message cache and the two flags are set up here; typings, products
     * and the upload queue stay null until start().
     */
    public MessagesController() {
        dialogs = new ConcurrentHashMap<>();
        messages = new ConcurrentHashMap<>();
        messagesLoading = false;
        isPhotoUpload = false;
        dialogIds = new ArrayList<>();
    }

    /**
     * Shows the support placeholder if the list is empty, creates the per-session collections,
     * starts LongPollService and queues a first dialog load, which reads stored dialogs before
     * asking the network.
     */
    public void start() {
        // On a first start the list is empty, so the placeholder dialog appears before anything
        // has been loaded.
        if (dialogIds.size() == 0) setDefaultDialog();
        typings = new HashMap<>();
        products = new ArrayList<>();
        uploadPhoto = null;
        attachmentsImage = new ArrayList<>();
        statusUpload = UPLOAD_DEFAULT;
        Application.context.startService(new Intent(Application.context, LongPollService.class));
        thread.setPriority(Thread.MAX_PRIORITY);
        getDialogs(0, false);
    }

    /**
     * Loads one page of a peer's history and reports it through messagesLoaded events, possibly
     * twice: once from local storage when enough is stored, then again after the network reply. A
     * first page not forced from the API is served from the in-memory cache when present. For
     * offset 0 the network page replaces the peer's stored rows and the result is read back from
     * the database; later pages come straight from the response.
     */
    public void getMessages(final int peerId, final int offset, final boolean fromAPI) {
        // Cache hit: a first page requested without fromAPI and a non-empty cached list for this
        // peer.
        if (offset == 0 && !fromAPI && messages.containsKey(peerId) && messages.get(peerId).size() != 0) {
            ArrayList<VKMessage> items = messages.get(peerId);
            // Sent directly on the calling thread, not through UI.post as messagesLoaded does.
            AppCenter.getInstance().sendEvent(AppCenter.messagesLoaded, items, peerId, offset);
            messagesLoading = false;
            return;
        }
        // One fetch at a time: a second call during a fetch is dropped, so the caller must ask
        // again after the messagesLoaded event.
        if (messagesLoading) return;
        messagesLoading = true;
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayList<VKMessage> items;
                // Only a first page not forced from the API looks at local storage; other pages
                // start from an empty list and use the network alone.
                if (offset == 0 && !fromAPI) {
                    items = BaseStorage.getInstance().getMessages(peerId);
                }
                else items = new ArrayList<>();

                // With 30 or more stored messages the UI gets them at once and the network reply
                // follows as a second event; with fewer, the UI waits for the network.
                if (items.size() >= 30) {
                    messagesLoaded(items, peerId, offset);
                    // Bounds the cache: with more than 20 peers cached, every entry is dropped
                    // before this peer's list is added.
                    if (messages.size() > 20) {
                        messages.clear();
                        messages = new ConcurrentHashMap<>();
                    }
                    messages.put(peerId, items);
                    // The list just handed to the UI and the cache is left as it is: the API
                    // messages below go into a copy.
                    items = new ArrayList<>(items);
                }
                // A single execute call runs the server-side script from R.raw.get_messages,
                // asking for 60 messages at the given offset with the listed profile fields for
                // their owners.
                VK.Params params = new VK.Params("execute");
                params.put("peer_id", peerId);
                params.put("count", 60);
                params.put("offset", offset);
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                params.put("code", Helper.getRaw(R.raw.get_messages));
                JSONArray array = VK.getInstance().list(params);
                SQLiteDatabaseFixed db = null;
                ArrayList<Integer> ownerIds = new ArrayList<>();
                try {
                    // For the first page the peer's stored rows are deleted first, so afterwards
                    // the table holds only what this response contains for that peer.
                    if (offset == 0) {
                        db = SQLiteDatabaseFixed.getInstance();
                        db.delete("messages", "peer_id = ?", new String[]{String.valueOf(peerId)});
                        db.startTransaction();
                    }

                    VKMessage message;
                    ContentValues values;
                    // Walks the response from its last element to its first, so items receives the
                    // messages in reverse of the response order.
                    for (int i = array.length() - 1; i >= 0; i--) {
                        message = new VKMessage(array.getJSONObject(i));
                        items.add(message);
                        ownerIds.add(message.peer_id);
                        ownerIds.add(message.from_id);
                        // A non-zero action_mid names a second user in a service message; that id
                        // is collected too so the user can be resolved for display.
                        if (message.action_mid != 0) ownerIds.add(message.action_mid);
                        if (offset == 0) {
                            values = new ContentValues();
                            values.put("unix_date", message.date);
                            values.put("json", String.valueOf(message));
                            values.put("peer_id", peerId);
                            // Rows are keyed by the server message id; status and random_id are
                            // stored beside the JSON form so later read marks and send results can
                            // find the row.
                            values.put("msg_id", message.id);
                            values.put("status", message.status);
                            values.put("random_id", message.random_id);
                            db.insertOrReplace("messages", values);
                        }
                    }
                    if (offset == 0) db.endTransaction();
                } catch (Throwable e) {
                    // A parse or database error stops the loop; whatever was added to items before
                    // it is still cached and delivered below.
                    Log.e(LOG_TAG, String.valueOf(e));
                }
                if (db != null) db.close();
                // Ids are handed to BaseStorage.getOwners as collected, duplicates included, since
                // peer and sender are often the same.
                BaseStorage.getInstance().getOwners(ownerIds);
                if (messages.size() > 20) {
                    messages.clear();
                    messages = new ConcurrentHashMap<>();
                }
                // A first page is read back from the database so the UI and later cache hits see
                // the stored order; if nothing was stored, the network items are sorted by date
                // instead.
                if (offset == 0) {
                    ArrayList<VKMessage> sqlItems = BaseStorage.getInstance().getMessages(peerId);
                    if (sqlItems.size() != 0) {
                        items = new ArrayList<>();
                        for (VKMessage message : sqlItems) items.add(message);
                    } else {
                        // The comparator puts newer dates first and the reverse below turns that
                        // into oldest first: dates 10, 30, 20 sort to 30, 20, 10 and end as 10,
                        // 20, 30.
                        Collections.sort(items, new Comparator<VKMessage>() {
                            @Override
                            public int compare(VKMessage lhs, VKMessage rhs) {
                                return lhs.date < rhs.date ? 1 : (lhs.date == rhs.date ? 0 : -1);
                            }
                        });
                        Collections.reverse(items);
                    }
                    messages.put(peerId, items);
                }
                else {
                    // Older pages were appended in reverse; reversing again restores the response
                    // order.
                    Collections.reverse(items);
                }
                // The event carries the offset so listeners can tell a first page from an older
                // page being prepended.
                messagesLoaded(items, peerId, offset);
                messagesLoading = false;
            }
        });
    }

    /**
     * Posts the messagesLoaded event to the UI thread with the list as given; callers must not
     * change that list afterwards.
     */
    private void messagesLoaded(final ArrayList<VKMessage> messages, final int peerId, final int offset) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.messagesLoaded, messages, peerId, offset);
            }
        });
    }

    /**
     * Adds a placeholder dialog for VK.supportId, dated now, unread with one unread message and no
     * last message id, unless that peer is already listed. It is put into both dialogs and
     * dialogIds so the two stay in step.
     */
    private void setDefaultDialog() {
        if (dialogIds.indexOf(VK.supportId) != -1) return;

        VKDialog dialog = new VKDialog();
        dialog.status = VKMessage.STATUS_UNREAD;
        dialog.last_msg_id = 0;
        dialog.unread = 1;
        dialog.media_type = 100;
        dialog.date = Helper.getUnix();
        dialog.emoji = false;
        dialog.from_id = VK.supportId;
        dialog.peer_id = VK.supportId;
        dialog.in_read = 0;
        dialog.out = false;
        dialog.out_read = 0;
        dialogs.put(dialog.peer_id, dialog);
        dialogIds.add(dialog.peer_id);
    }

    /**
     * Applies one conversation's notification setting from a JSON item with peer_id and an
     * optional disabled_until. Sound stays on unless disabled_until is exactly -1: setSilenceMode
     * passes 0 when its flag is true, which turns sound on, and -1 when false, which turns it off.
     * The owner is updated in memory, the dialog list and owner listeners are signalled, and the
     * owner row is rewritten.
     */
    public void setNotificationSetting(JSONObject item) {
        SQLiteDatabaseFixed db = null;
        try {
            final VKOwner owner = VK.getInstance().getOwner(item.getInt("peer_id"));
            // Only owners already known in memory are changed; for an unknown peer nothing is
            // stored and no event is sent.
            if (owner.isEmpty()) return;

            db = SQLiteDatabaseFixed.getInstance();
            owner.notificationSound = !item.has("disabled_until") || item.getInt("disabled_until") != -1;
            VK.getInstance().pushOwner(owner);
            updateDialogs();

            UI.post(new Runnable() {
                @Override
                public void run() {
                    AppCenter.getInstance().sendEvent(AppCenter.updateOwner, owner.id, owner);
                }
            });

            ContentValues values = new ContentValues();
            values.put("json", String.valueOf(owner));
            values.put("owner_id", owner.id);
            // Failures are swallowed; the database handle is closed below whether or not this
            // insert ran.
            db.insertOrReplace("owners", values);
        } catch (Throwable ignored) {
        }
        if (db != null) db.close();
    }

    /**
     * Marks every message of the peer with an id up to endMsgId as read in the messages and
     * dialogs tables, in the matching in-memory dialog and in the cached history, then sends
     * readMessages. With endMsgId 120, messages 118, 119 and 120 become read and 121 keeps its
     * status.
     */
    public void readMessages(final int endMsgId, final int peerId) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            ContentValues values = new ContentValues();
            values.put("status", VKMessage.STATUS_READ);
            db.update("messages", values, "msg_id <= ? AND peer_id = ?", new String[]{String.valueOf(endMsgId), String.valueOf(peerId)});
            db.update("dialogs", values, "msg_id <= ? AND peer_id = ?", new String[]{String.valueOf(endMsgId), String.valueOf(peerId)});

            // Scans all dialogs but only touches the one for this peer, and only when its last
            // message is not newer than endMsgId: a dialog whose last message is 121 stays unread
            // after a read mark up to 120.
            for (Map.Entry<Integer, VKDialog> entry : dialogs.entrySet()) {
                VKDialog value = entry.getValue();
                if (value.peer_id == peerId && value.last_msg_id <= endMsgId) {
                    dialogs.get(value.peer_id).unread = 0;
                    dialogs.get(value.peer_id).status = VKMessage.STATUS_READ;
                    updateDialogs();
                }
            }

            // Cached messages are changed in place, so lists already handed to the UI show the new
            // status too.
            if (messages.containsKey(peerId)) {
                for (int i = 0; i < messages.get(peerId).size(); i++) {
                    if (messages.get(peerId).get(i).id <= endMsgId) messages.get(peerId).get(i).status = VKMessage.STATUS_READ;
                }
            }
        } catch (Throwable ignored) {}
        if (db != null) db.close();
        // The event is sent even when the database update failed.
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.readMessages, endMsgId, peerId);
            }
        });
    }

    /**
     * On the queue, removes the dialog from memory and from both tables first, then runs the
     * delete_dialog script and sends dialogDeleted. The script call repeats while the response
     * reports a non-zero count, and ends on 0 or on any error, including a missing response.
     */
    public void deleteDialog(final int peerId) {
        getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (dialogs.containsKey(peerId)) dialogs.remove(peerId);
                int position = dialogIds.indexOf(peerId);
                if (position != -1) dialogIds.remove(position);
                SQLiteDatabaseFixed db = null;
                try {
                    db = SQLiteDatabaseFixed.getInstance();
                    db.delete("dialogs", "peer_id = ?", new String[]{String.valueOf(peerId)});
                    db.delete("messages", "peer_id = ?", new String[]{String.valueOf(peerId)});
                } catch (Throwable ignored) {
                }
                if (db != null) db.close();
                VK.Params params = new VK.Params("execute");
                params.put("code", Helper.getRaw(R.raw.delete_dialog));
                params.put("peer_id", peerId);
                try {
                    int count;
                    do {
                        // Each pass sends the same parameters; the loop relies on the server
                        // reporting how many messages remain.
                        count = VK.getInstance().get(params).getInt("count");
                    } while (count != 0);
                } catch (Throwable ignored) {}
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.dialogDeleted, peerId);
                    }
                });
                updateDialogs();
            }
        });
    }

    /**
     * Removes a user from a chat on the queue. When the user is the current account, the chat's
     * owner is marked with screenName "left", stored and pushed before the server call, so the UI
     * can show the chat as left whatever the server answers.
     */
    public void removeUserChat(final int chatId, final int userId) {
        getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (userId == VK.getInstance().userId) {
                    // Chat peer ids are the chat id plus 2000000000: chat 5 becomes peer
                    // 2000000005.
                    int peerId = chatId + 2000000000;
                    VK.getInstance().getOwner(peerId).screenName = "left";
                    VKOwner chatOwner = VK.getInstance().getOwner(peerId);
                    VKStorage.getInstance().replaceOwner(chatOwner, true);
                    VK.getInstance().pushOwner(chatOwner);
                }
                VK.Params params = new VK.Params("messages.removeChatUser");
                params.put("chat_id", chatId);
                params.put("user_id", userId);
                VK.getInstance().get(params);
            }
        });
    }

    /**
     * Fetches the message by id from the API on the caller's thread, writes its row back and sends
     * restoreMessage; when the fetch fails nothing is stored and no event is sent.
     */
    public void restoreMessages(final int id) {
        final VKMessage message = messageById(id);
        if (message == null) return;
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            ContentValues values = new ContentValues();
            values.put("unix_date", message.date);
            values.put("json", String.valueOf(message));
            values.put("peer_id", message.peer_id);
            values.put("msg_id", message.id);
            values.put("status", message.status);
            values.put("random_id", message.random_id);
            db.insertOrReplace("messages", values);
        } catch (Throwable ignored) {
        }
        if (db != null) db.close();
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.restoreMessage, message);
            }
        });
    }

    /**
     * Deletes on the server, then locally; the local removal runs whatever the server call
     * returned.
     */
    public void deleteMessages(final ArrayList<Integer> ids) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("messages.delete");
                // Ids are sent as one comma-separated string, for example 11,12,13.
                params.put("message_ids", TextUtils.join(",", ids));
                VK.getInstance().get(params);
                removeMessages(ids);
            }
        });
    }

    /**
     * Deletes each id from the messages table, on the caller's thread, without touching the server
     * or the in-memory cache, then sends deleteMessages. Rows are matched by msg_id only, without
     * a peer filter.
     */
    public void removeMessages(final ArrayList<Integer> ids) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            for (Integer id : ids) {
                db.delete("messages", "msg_id = ?", new String[]{String.valueOf(id)});
            }
        } catch (Throwable ignored) {}
        if (db != null) db.close();
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.deleteMessages, ids);
            }
        });
    }

    /**
     * Orders dialogIds by each dialog's date, newest first, and optionally signals the UI. An
     * empty list, or any exception, such as an id with no entry in dialogs making the comparator
     * fail, leads to a full getDialogs(0, false) reload instead, posted through the UI thread.
     */
    public void sort(boolean update) {
        try {
            if (dialogIds.size() == 0) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        getDialogs(0, false);
                    }
                });
            } else {
                Collections.sort(dialogIds, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        long l = dialogs.get(lhs).date;
                        long r = dialogs.get(rhs).date;
                        // Descending order: dates 100 and 200 compare as 1, so the dialog dated
                        // 200 comes first.
                        return l < r ? 1 : (l == r ? 0 : -1);
                    }
                });
                if (update) updateDialogs();
            }
        } catch (Throwable ex) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    getDialogs(0, false);
                }
            });
        }
    }

    /**
     * Appends the image and, if no uploader is draining the queue, starts a new UploadPhoto
     * thread. Being synchronized on the controller, this pairs with the block in UploadPhoto.run,
     * so an image is either seen by the running thread or starts a new one. A previous thread
     * object that has not terminated is interrupted before being replaced.
     */
    public synchronized void addImage(MediaController.Image image) {
        attachmentsImage.add(image);
        if (!isPhotoUpload) {
            isPhotoUpload = true;
            if (uploadPhoto != null && uploadPhoto.getState() != Thread.State.TERMINATED)
                uploadPhoto.interrupt();
            uploadPhoto = new UploadPhoto();
            uploadPhoto.start();
        }
    }

    /**
     * Returns the dialog for the message's peer, updated to show that message. An existing dialog
     * is changed in place, so the map entry already reflects it; an unknown peer gets a new
     * dialog, and its owner is fetched from the API on this thread if not known. The unread
     * counter grows only for incoming unread messages: unread 2 becomes 3 for such a message and
     * stays 2 for an outgoing one.
     */
    public VKDialog toDialog(VKMessage message) {
        VKDialog dialog;
        if (dialogs.containsKey(message.peer_id)) {
            dialog = dialogs.get(message.peer_id);
        }
        else {
            dialog = new VKDialog();
            dialog.peer_id = message.peer_id;
            if (!VK.getInstance().isOwner(dialog.peer_id))
                getOwnerFromAPI(dialog.peer_id);
            dialog.in_read = 0;
            dialog.out_read = 0;
            dialog.typing = false;
        }

        dialog.status = message.status;
        dialog.out = message.out;
        if (!dialog.out && dialog.status == VKMessage.STATUS_UNREAD)
            dialog.unread++;

        dialog.action = message.action;
        dialog.action_mid = message.action_mid;
        dialog.action_text = message.action_text;
        dialog.emoji = message.emoji;
        dialog.date = message.date;
        dialog.body = message.body;
        dialog.from_id = message.from_id;
        dialog.last_msg_id = message.id;
        // media_type is reset each time, so a text message following a photo no longer shows the
        // photo's type.
        dialog.media_type = 0;
        if (message.attachments != null)
            dialog.media_type = message.attachments.type;
        return dialog;
    }

    /**
     * On the queue, applies the setting locally through setNotificationSetting, then sends
     * account.setSilenceMode with this device's Firebase instance id. true sends time 0 and
     * disabled_until 0; false sends -1 for both, which setNotificationSetting reads as sound off.
     */
    public void setSilenceMode(final int peerId, final boolean is) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject item = new JSONObject();
                    item.put("peer_id", peerId);
                    item.put("sound", 1);
                    item.put("disabled_until", is ? 0 : -1);
                    setNotificationSetting(item);
                } catch (Throwable ignored) {}
                VK.Params params = new VK.Params("account.setSilenceMode");
                params.put("peer_id", peerId);
                params.put("time", !is ? -1 : 0);
                params.put("device_id", FirebaseInstanceId.getInstance().getId());
                VK.getInstance().get(params);
            }
        });
    }

    /**
     * Processes a batch of long-poll updates on the queue. Each update is a JSON array whose
     * element 0 selects the case below. Ids of messages flagged deleted are gathered and removed
     * together after the loop. The whole batch shares one try block, so an exception in one update
     * skips every update after it.
     */
    public void parseUpdate(final JSONArray updates) {
        getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray update;
                    ArrayList<Integer> deleteMessages = new ArrayList<>();
                    for (int i = 0; i < updates.length(); i++) {
                        update = updates.getJSONArray(i);
                        switch (update.getInt(0)) {
                            // Element 1 is the message id and element 2 the flags; only updates
                            // with the MSG_DELETED bit are acted on.
                            case 2:
                                int msgId = update.getInt(1);
                                int flag = update.getInt(2);
                                if ((flag & LongPollService.MSG_DELETED) != 0) deleteMessages.add(msgId);
                                Log.e("LongPollEvent", "2:" + update);
                                break;
                            // A cleared MSG_DELETED bit brings the message back; otherwise a
                            // cleared MSG_UNREAD bit marks messages read up to element 1, with
                            // element 3 passed on when present and 0 otherwise.
                            case 3:
                                int msgId_f = update.getInt(1);
                                int flag_f = update.getInt(2);
                                if ((flag_f & LongPollService.MSG_DELETED) != 0) {
                                    getInstance().restoreMessages(msgId_f);
                                } else if ((flag_f & LongPollService.MSG_UNREAD) != 0) {
                                    int startMsgId = 0;
                                    if (update.length() >= 4) startMsgId = update.getInt(3);
                                    getInstance().readMessages(msgId_f, startMsgId);
                                }
                                Log.e("LongPollEvent", "3:" + update);
                                break;
                            // New message. Updates with four or fewer elements are skipped;
                            // element 7, when present, is an object of extra fields and is
                            // otherwise treated as empty.
                            case 4:
                                if (update.length() > 4) {
                                    Log.e("NewMessageVK", "longPoll");
                                    VKMessage message = new VKMessage();
                                    JSONObject attachments = new JSONObject();
                                    if (update.length() > 7) {
                                        attachments = update.getJSONObject(7);
                                    }
                                    message.id = update.getInt(1);
                                    message.status = VKMessage.STATUS_UNREAD;
                                    Log.e("LongPollVK", String.valueOf(update));
                                    // With attachments, forwards or geo present the full message
                                    // is fetched from the API instead of being built from the
                                    // update; if that fetch fails, continue moves on to the next
                                    // update in the batch.
                                    if (attachments.has("attach1_kind") || attachments.has("attach1") || attachments.has("fwd") || attachments.has("geo")) {
                                        message = getInstance().messageById(message.id);

                                        if (message == null) continue;

                                        if (!VK.getInstance().isOwner(message.peer_id))
                                            getInstance().getOwnerFromAPI(message.peer_id);
                                        // For a chat photo change, the first attachment, when it
                                        // is a photo, becomes the chat owner's small and large
                                        // photo and is stored and broadcast.
                                        if (message.action != null && message.action.equals("chat_photo_update")) {
                                            if (message.attachments != null && message.attachments.media != null && message.attachments.media.size() != 0 && message.attachments.media.get(0) instanceof VKPhoto) {
                                                VKPhoto photo = (VKPhoto) message.attachments.media.get(0);
                                                final VKOwner owner = VK.getInstance().getOwner(message.peer_id);
                                                owner.photo = photo.photo_75;
                                                owner.photoBig = photo.photo_130;
                                                owner.isPhoto = true;
                                                UI.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, owner.id, owner);
                                                    }
                                                });
                                                VKStorage.getInstance().replaceOwner(owner, true);
                                                VK.getInstance().pushOwner(owner);
                                            }
                                        }
                                    } else {
                                        // Plain messages are built from the update itself: element
                                        // 3 is the peer, element 4 the date, element 6 the text
                                        // and element 2 the flags, whose MSG_OUTBOX bit marks
                                        // outgoing messages.
                                        message.peer_id = update.getInt(3);
                                        if (!VK.getInstance().isOwner(message.peer_id))
                                            getInstance().getOwnerFromAPI(message.peer_id);

                                        message.date = update.getInt(4);
                                        message.body = update.getString(6);
                                        message.out = (update.getInt(2) & LongPollService.MSG_OUTBOX) != 0;

                                        // A "from" field gives the sender, as in chats; without it
                                        // the sender is the current user for outgoing messages and
                                        // the peer for incoming ones.
                                        if (attachments.has("from"))
                                            message.from_id = Helper.parseInt(attachments.getString("from"));
                                        else message.from_id = message.out ? VK.getInstance().userId : message.peer_id;

                                        // A source_act field makes this a system message; title
                                        // changes and photo removals are also applied to the chat
                                        // owner at once.
                                        if (attachments.has("source_act")) {
                                            message.type = VKMessage.TYPE_SYSTEM;
                                            message.action = attachments.getString("source_act");
                                            if (attachments.has("source_text")) {
                                                message.action_text = attachments.getString("source_text");
                                            }
                                            if (message.action.equals("chat_title_update")) {
                                                final VKOwner owner = VK.getInstance().getOwner(message.peer_id);
                                                owner.name = attachments.getString("source_text");
                                                UI.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, owner.id, owner);
                                                    }
                                                });
                                                VKStorage.getInstance().replaceOwner(owner, true);
                                                VK.getInstance().pushOwner(owner);
                                            } else if (message.action.equals("chat_photo_remove")) {
                                                final VKOwner owner = VK.getInstance().getOwner(message.peer_id);
                                                owner.photo = "";
                                                owner.photoBig = "";
                                                owner.isPhoto = false;
                                                UI.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, owner.id, owner);
                                                    }
                                                });
                                                VKStorage.getInstance().replaceOwner(owner, true);
                                                VK.getInstance().pushOwner(owner);
                                            }
                                        }
                                        // A source_mid names the user the action concerns. The
                                        // user is fetched if unknown; a kick removes the
                                        // chat_users row, and an invite adds one, or reloads the
                                        // chat's users through updateChat when the user could not
                                        // be loaded. The chat number is the peer minus 2000000000:
                                        // peer 2000000007 gives chat 7.
                                        if (attachments.has("source_mid")) {
                                            Log.e("UpdateChat", "update: " + update);
                                            Log.e("UpdateChat", "attachments: " + attachments);
                                            message.action_mid = Helper.parseInt(attachments.getString("source_mid"));
                                            Log.e("UpdateChat", "action_mid: " + message.action_mid);
                                            boolean ownerFailed = false;
                                            VKOwner owner = null;
                                            if (!VK.getInstance().isOwner(message.action_mid)) {
                                                try {
                                                    VK.Params params = new VK.Params("users.get");
                                                    params.put("user_ids", message.action_mid);
                                                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen");
                                                    owner = VKOwner.parse(VK.getInstance().list(params).getJSONObject(0));
                                                    VKStorage.getInstance().replaceOwner(owner, true);
                                                    VK.getInstance().pushOwner(owner);
                                                } catch (Throwable e) {
                                                    ownerFailed = true;
                                                }
                                            } else owner = VK.getInstance().getOwner(message.action_mid);
                                            if (ownerFailed) owner = null;
                                            try {
                                                if (message.action.equals("chat_kick_user"))
                                                    getInstance().removeUserFromChat(Math.abs(message.peer_id - 2000000000), message.action_mid);
                                                else if (message.action.equals("chat_invite_user"))
                                                    if (owner == null)
                                                        getInstance().updateChat(message.peer_id);
                                                    else
                                                        getInstance().addUserForChat(Math.abs(message.peer_id - 2000000000), owner.id, message.action_mid);
                                            } catch (Throwable e) {
                                                getInstance().updateChat(message.peer_id);
                                            }
                                            // The chat is then fetched again and both chatUpdate
                                            // and updateOwner are sent, even if that fetch failed.
                                            final int peerId = message.peer_id;
                                            try {
                                                VK.Params params = new VK.Params("messages.getChat");
                                                params.put("chat_ids", Math.abs(message.peer_id - 2000000000));
                                                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                                                VKOwner chatOwner = VKOwner.parse(VK.getInstance().list(params).getJSONObject(0));
                                                VKStorage.getInstance().replaceOwner(chatOwner, true);
                                                VK.getInstance().pushOwner(chatOwner);
                                            } catch (Throwable ignored) {
                                            }
                                            UI.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppCenter.getInstance().sendEvent(AppCenter.chatUpdate, peerId);
                                                    AppCenter.getInstance().sendEvent(AppCenter.updateOwner, peerId, VK.getInstance().getOwner(peerId));
                                                }
                                            });
                                        }
                                    }
                                    // Element 8, when present, is the random id; addMessage uses
                                    // it to replace the row stored for a message sent from this
                                    // device.
                                    if (update.length() > 8) {
                                        message.random_id = update.getInt(8);
                                    } else {
                                        message.random_id = 0;
                                    }
                                    message.emoji = attachments.has("emoji");
                                    Log.e("NewMessageVK", "to Controller");
                                    // Both ways of building the message end here, where the
                                    // dialog, cache and database are updated.
                                    getInstance().addMessage(message);
                                }
                                break;
                            // Presence on: the owner is abs(element 1), and the low 8 bits of
                            // element 2 give the status, so 0x104 gives 4. The owner's object
                            // becomes status, current time and 1 for the statuses listed below, 2
                            // for the others.
                            case 8:
                                final VKOwner ownerVK = VK.getInstance().getOwner(Math.abs(update.getInt(1)));
                                ownerVK.object = new Object[]{
                                        update.getInt(2) & 0xFF,
                                        Helper.getUnix(),
                                        1
                                };
                                switch ((int) ((Object[]) ownerVK.object)[0]) {
                                    case VK.ONLINE_MOBILE:
                                    case VK.ONLINE_IPHONE:
                                    case VK.ONLINE_ANDROID:
                                    case VK.ONLINE_WINDOWS_PHONE:
                                    case VK.ONLINE_WINDOWS:
                                        ((Object[]) ownerVK.object)[2] = 1;
                                        break;
                                    default:
                                        ((Object[]) ownerVK.object)[2] = 2;
                                }
                                VK.getInstance().pushOwner(ownerVK);
                                VKStorage.getInstance().replaceOwner(ownerVK, true);
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, ownerVK.id, ownerVK);
                                    }
                                });
                                break;
                            // Presence off: the owner's object becomes offline, current time and
                            // 2.
                            case 9:
                                final VKOwner owner = VK.getInstance().getOwner(Math.abs(update.getInt(1)));
                                owner.object = new Object[]{
                                        VK.OFFLINE,
                                        Helper.getUnix(),
                                        2
                                };
                                VK.getInstance().pushOwner(owner);
                                VKStorage.getInstance().replaceOwner(owner, true);
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, owner.id, owner);
                                    }
                                });
                                break;
                            // Typing in a one-to-one dialog: element 1 is used as both peer and
                            // sender.
                            case 61:
                                getInstance().setTyping(update.getInt(1), update.getInt(1));
                                break;
                            // Typing in a chat: the peer is element 2 plus 2000000000 and the
                            // sender is element 1.
                            case 62:
                                getInstance().setTyping(update.getInt(2) + 2000000000, update.getInt(1));
                                break;
                            // Element 1 is passed to VK.setCounter.
                            case 80:
                                VK.getInstance().setCounter(update.getInt(1));
                                break;
                            // Element 1 is the object read by setNotificationSetting.
                            case 114:
                                getInstance().setNotificationSetting(update.getJSONObject(1));
                                break;
                            default:
                                Log.e("LongPollEvent", "default:" + update);
                                break;
                        }
                    }
                    // Deletions from the whole batch go to the database in one removeMessages call
                    // and one event.
                    if (deleteMessages.size() != 0) {
                        getInstance().removeMessages(deleteMessages);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Folds a message into the dialog list, cache and database. The dialog's typing state is
     * cleared, it moves to the top of the list, and the open chat gets a newMessage event. Missing
     * peer or sender owners are requested through the owners script. The stored row uses the
     * server id, or the random id while the id is still 0. sendMessage calls this twice: random id
     * 555 with id 0 is stored as msg_id 555, then after sending with id 9001 the row with
     * random_id 555 is deleted and msg_id 9001 is written.
     */
    public void addMessage(final VKMessage message) {
        VKDialog dialog = toDialog(message);
        dialog.typing = false;
        // typings is created in start(); calling this before start() fails here.
        if (typings.containsKey(dialog.peer_id)) typings.remove(dialog.peer_id);
        if (typings.containsKey(dialog.from_id)) typings.remove(dialog.from_id);
        if (message.peer_id == selectChatId) {
            UI.post(new Runnable() {
                @Override
                public void run() {
                    AppCenter.getInstance().sendEvent(AppCenter.newMessage, message);
                }
            });
        }
        // Removing the peer before inserting it at index 0 keeps exactly one entry per peer in the
        // display order.
        int position = dialogIds.indexOf(dialog.peer_id);
        if (position != -1) dialogIds.remove(position);
        dialogs.put(dialog.peer_id, dialog);
        dialogIds.add(0, dialog.peer_id);
        updateDialogs();
        // Only a peer whose history is cached gets the message appended; every incoming message
        // already cached for that peer is marked read at the same time.
        if (messages.containsKey(message.peer_id)) {
            for (int i = 0; i < messages.get(message.peer_id).size(); i++) {
                if (!messages.get(message.peer_id).get(i).out)
                    messages.get(message.peer_id).get(i).status = VKMessage.STATUS_READ;
            }
            messages.get(message.peer_id).add(message);
        }
        VKOwner ownerPeer = VK.getInstance().getOwner(message.peer_id);
        VKOwner ownerFrom = VK.getInstance().getOwner(message.from_id);
        // Lists are filled by owner type: users by id, groups by absolute id, chats by chat
        // number. The response to the owners script is not read here.
        if (ownerPeer.isEmpty() || ownerFrom.isEmpty()) {
            ArrayList<Integer> emptyUsers = new ArrayList<>();
            ArrayList<Integer> emptyGroups = new ArrayList<>();
            ArrayList<Integer> emptyChats = new ArrayList<>();
            switch (ownerPeer.type) {
                case VKOwner.USER:
                    emptyUsers.add(ownerPeer.id);
                    break;
                case VKOwner.GROUP:
                    emptyGroups.add(Math.abs(ownerPeer.id));
                    break;
                case VKOwner.CHAT:
                    emptyChats.add(Math.abs(ownerPeer.id - 2000000000));
                    break;
                default:

            }
            switch (ownerFrom.type) {
                case VKOwner.USER:
                    emptyUsers.add(ownerFrom.id);
                    break;
                case VKOwner.GROUP:
                    emptyGroups.add(Math.abs(ownerFrom.id));
                    break;
                case VKOwner.CHAT:
                    emptyChats.add(Math.abs(ownerFrom.id - 2000000000));
                    break;
                default:

            }
            if (emptyUsers.size() != 0 || emptyGroups.size() != 0 || emptyChats.size() != 0) {
                VK.Params params = new VK.Params("execute");
                params.put("code", Helper.getRaw(R.raw.owners));
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                params.put("users", TextUtils.join(",", emptyUsers));
                params.put("groups", TextUtils.join(",", emptyGroups));
                params.put("chats", TextUtils.join(",", emptyChats));
                VK.getInstance().get(params);
            }
        }
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            // Earlier rows for the same random id or server id are deleted first, so a message
            // sent from here is stored once, not once as pending and once as sent.
            if (message.random_id != 0) db.delete("messages", "random_id = ?", new String[]{String.valueOf(message.random_id)});
            if (message.id != 0) db.delete("messages", "msg_id = ?", new String[]{String.valueOf(message.id)});
            db.startTransaction();
            ContentValues values = new ContentValues();
            values.put("unix_date", message.date);
            values.put("json", String.valueOf(message));
            values.put("peer_id", message.peer_id);
            values.put("msg_id", message.id == 0 ? message.random_id : message.id);
            values.put("random_id", message.random_id);
            values.put("status", message.status);
            db.insertOrReplace("messages", values);

            // The dialog row is replaced as a whole with the dialog's current state, unread count
            // included.
            db.delete("dialogs", "peer_id = ?", new String[]{String.valueOf(dialog.peer_id)});
            ContentValues dialogValues = new ContentValues();
            dialogValues.put("peer_id", dialog.peer_id);
            dialogValues.put("json", String.valueOf(dialog));
            dialogValues.put("unix_date", dialog.date);
            dialogValues.put("status", dialog.status);
            dialogValues.put("msg_id", dialog.last_msg_id);
            dialogValues.put("unread", dialog.unread);
            db.insertOrReplace("dialogs", dialogValues);
            db.endTransaction();
        } catch (Throwable ignored) {}
        if (db != null) db.close();
    }

    /**
     * Fetches one message with messages.getById on the caller's thread; any failure, including an
     * empty response, yields null.
     */
    public VKMessage messageById(int id) {
        VK.Params params = new VK.Params("messages.getById");
        params.put("message_ids", id);
        VKMessage message = null;
        try {
            message = new VKMessage(VK.getInstance().list(params).getJSONObject(0));
        } catch (Throwable ignored) {}
        return message;
    }

    /**
     * Loads an owner by id range: negative ids are groups, so -42 asks groups.getById for 42; ids
     * above 2000000000 are chats, so 2000000003 asks messages.getChat for 3 and also stores each
     * member; other ids, including exactly 2000000000, are users. On failure the new VKOwner(id)
     * made first is returned.
     */
    public VKOwner getOwnerFromAPI(int id) {
        VKOwner owner = new VKOwner(id);
        try {
            if (id < 0) {
                VK.Params params = new VK.Params("groups.getById");
                params.put("group_ids", Math.abs(id));
                params.put("fields", "photo_50,photo_100,verified,has_photo");
                owner = VKOwner.parse(VK.getInstance().list(params).getJSONObject(0));
            } else if (2000000000 < id) {
                VK.Params params = new VK.Params("messages.getChat");
                params.put("chat_ids", Math.abs(id - 2000000000));
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen");
                JSONObject chat = VK.getInstance().list(params).getJSONObject(0);
                owner = VKOwner.parse(chat);
                if (chat.has("users")) {
                    JSONObject item;
                    JSONArray users = chat.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        item = users.getJSONObject(i);
                        final VKOwner vkOwner = VKOwner.parse(item);
                        VK.getInstance().pushOwner(vkOwner);
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                AppCenter.getInstance().sendEvent(AppCenter.updateOwner, vkOwner.id, vkOwner);
                            }
                        });
                        VKStorage.getInstance().replaceOwner(vkOwner, true);
                    }
                }
            } else {
                VK.Params params = new VK.Params("users.get");
                params.put("user_ids", id);
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen");
                owner = VKOwner.parse(VK.getInstance().list(params).getJSONObject(0));
            }
            // Only owners with content are cached, broadcast and stored; an empty result is
            // returned without being cached.
            if (owner != null && !owner.isEmpty()) {
                VK.getInstance().pushOwner(owner);
                final VKOwner vkOwner = owner;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.updateOwner, vkOwner.id, vkOwner);
                    }
                });
                VKStorage.getInstance().replaceOwner(vkOwner, true);
            }
        } catch (Throwable ignored) {}
        return owner;
    }

    /**
     * Marks a dialog as typing only when neither peer nor sender is the current user, the dialog
     * is already listed and the peer is below 2000000000, so chat typing events never set the
     * flag.
     */
    public void setTyping(int peerId, int fromId) {
        if (peerId != VK.getInstance().userId && fromId != VK.getInstance().userId) {
            if (dialogs.containsKey(peerId) && peerId < 2000000000) {
                dialogs.get(peerId).typing = true;
                dialogs.get(peerId).out = false;
                updateDialogs();
            }
        }
    }

    /**
     * On the queue, shows the message through addMessage before sending, then sends it with the
     * given random id, leaving out empty text, attachment, forward and sticker values. A reply id
     * is stored and the message added again as sent; a missing response or id 0 counts as failure,
     * which marks the message and the dialog as failed in memory and in both tables and sends
     * errorMessage with the random id.
     */
    public void sendMessage(final VKMessage messageObject, final int peer_id, final String message, final String attachments, final String forward_messages, final int sticker_id, final int random_id) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                addMessage(messageObject);
                VK.Params params = new VK.Params("messages.send");
                params.put("peer_id", peer_id);
                if (!TextUtils.isEmpty(message)) params.put("message", message);
                if (!TextUtils.isEmpty(attachments)) params.put("attachment", attachments);
                if (!TextUtils.isEmpty(forward_messages))
                    params.put("forward_messages", forward_messages);
                if (sticker_id != 0) params.put("sticker_id", sticker_id);
                params.put("random_id", random_id);
                try {
                    messageObject.id = VK.getInstance().get(params).getInt("id");
                    if (messageObject.id == 0) throw new Throwable();
                    messageObject.status = VKMessage.STATUS_UNREAD;
                    addMessage(messageObject);
                } catch (Throwable e) {
                    messageObject.status = VKMessage.STATUS_ERROR;
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.errorMessage, random_id);
                        }
                    });
                    SQLiteDatabaseFixed db = null;
                    try {
                        db = SQLiteDatabaseFixed.getInstance();
                        ContentValues values = new ContentValues();
                        values.put("status", VKMessage.STATUS_ERROR);
                        db.update("messages", values, "msg_id = ? OR random_id = ?", new String[]{String.valueOf(random_id), String.valueOf(random_id)});
                        // The dialog row is matched by the random id or by peer, so the peer's
                        // dialog is marked failed even when its msg_id differs.
                        db.update("dialogs", values, "msg_id = ? OR peer_id = ?", new String[]{String.valueOf(random_id), String.valueOf(peer_id)});
                        if (dialogs.containsKey(peer_id)) {
                            dialogs.get(peer_id).status = VKMessage.STATUS_ERROR;
                            updateDialogs();
                        }
                    } catch (Throwable ignored) {
                    }
                    if (db != null) db.close();
                }
            }
        });
    }

    /**
     * Runs the onlines script for the given user ids and this device, then applies two parts of
     * the reply in separate transactions: conversations set each known owner's notification sound,
     * onlines set each known owner's presence. A failure in the first part does not skip the
     * second, and each non-empty part ends with an updateDialogs event.
     */
    private void syncOwners(ArrayList<Integer> userIds) {
        SQLiteDatabaseFixed db = SQLiteDatabaseFixed.getInstance();
        JSONObject result;
        VK.Params params = new VK.Params("execute");
        params.put("code", Helper.getRaw(R.raw.onlines));
        params.put("users_ids", TextUtils.join(",", userIds));
        params.put("device_id", FirebaseInstanceId.getInstance().getId());
        result = VK.getInstance().get(params);
        // No reply means nothing to apply; the handle opened above is closed before returning.
        if (result == null) {
            db.close();
            return;
        }
        JSONArray array = null;
        JSONObject item;
        VKOwner owner;
        try {
            array = result.getJSONArray("conversations");
            db.startTransaction();
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                owner = VK.getInstance().getOwner(item.getInt("peer_id"));
                if (owner.isEmpty()) continue;
                owner.notificationSound = !item.has("disabled_until") || item.getInt("disabled_until") != -1;
                VK.getInstance().pushOwner(owner);
                ContentValues values = new ContentValues();
                values.put("json", String.valueOf(owner));
                values.put("owner_id", owner.id);
                db.insertOrReplace("owners", values);
            }
            db.endTransaction();
            if (array.length() != 0) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.updateDialogs);
                    }
                });
            }
        } catch (Throwable ignored) {}

        try {
            array = result.getJSONArray("onlines");
            db.startTransaction();
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                owner = VK.getInstance().getOwner(item.getInt("id"));
                if (owner.isEmpty()) continue;
                // Presence here is offline, last_time and last_platform; last_time is read as a
                // long whether the JSON holds it as a Long or an Integer.
                owner.object = new Object[]{
                        VK.OFFLINE,
                        item.get("last_time") instanceof Long ? item.getLong("last_time") : (long) item.getInt("last_time"),
                        item.getInt("last_platform")
                };
                // online equal to 1 gives site presence, which a recognised online_app value below
                // replaces.
                if (item.has("online") && item.getInt("online") == 1)
                    ((Object[]) owner.object)[0] = VK.ONLINE_SITE;
                if (item.has("online_app")) {
                    // map the app id the user is online from to an online status
                    switch ((int)Helper.parseInt(String.valueOf(item.get("online_app")))) {
                        case 3140623:
                        case 3087106:
                            ((Object[]) owner.object)[0] = VK.ONLINE_IPHONE;
                            break;
                        case 3682744:
                            ((Object[]) owner.object)[0] = VK.ONLINE_IPAD;
                            break;
                        case 2274003:
                        case 4996844:
                        case 2685278:
                            ((Object[]) owner.object)[0] = VK.ONLINE_ANDROID;
                            break;
                        case 3502561:
                            ((Object[]) owner.object)[0] = VK.ONLINE_WINDOWS_PHONE;
                            break;
                        case 3697615:
                            ((Object[]) owner.object)[0] = VK.ONLINE_WINDOWS;
                            break;
                        default:
                            // Any other app id counts as Android when it equals VK.appId,
                            // otherwise as mobile when online_mobile is present, and as site in
                            // all remaining cases.
                            if (VK.appId == (int) Helper.parseInt(String.valueOf(item.get("online_app")))) {
                                ((Object[]) owner.object)[0] = VK.ONLINE_ANDROID;
                            } else if (item.has("online_mobile")) {
                                ((Object[]) owner.object)[0] = VK.ONLINE_MOBILE;
                            } else ((Object[]) owner.object)[0] = VK.ONLINE_SITE;
                    }
                }
                VK.getInstance().pushOwner(owner);
                ContentValues values = new ContentValues();
                values.put("json", String.valueOf(owner));
                values.put("owner_id", owner.id);
                db.insertOrReplace("owners", values);
            }
            db.endTransaction();
            if (array.length() != 0) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.updateDialogs);
                    }
                });
            }
        } catch (Throwable ignored) {}
        db.close();
    }

    /**
     * On the queue, marks the message read on the server, then applies the read mark locally
     * whatever the server returned.
     */
    public void setRead(final int msgId, final int peerId) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("messages.markAsRead");
                params.put("message_ids", msgId);
                params.put("peer_id", peerId);
                VK.getInstance().get(params);
                readMessages(msgId, peerId);
            }
        });
    }

    /**
     * Deletes the chat_users row for this chat number and user, on the caller's thread; errors are
     * swallowed.
     */
    public void removeUserFromChat(int chatId, int userId) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            db.delete("chat_users", "chat_id = ? AND vk_id = ?", new String[]{String.valueOf(chatId), String.valueOf(userId)});
        } catch (Throwable ignored) {
        }
        if (db != null) db.close();
    }

    /**
     * Writes a chat_users row recording the user, the chat number and the invited_by id; errors
     * are swallowed.
     */
    public void addUserForChat(int chatId, int userId, int invited_by) {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            ContentValues values = new ContentValues();
            values.put("vk_id", userId);
            values.put("invited_by", invited_by);
            values.put("chat_id", chatId);
            db.insertOrReplace("chat_users", values);
        } catch (Throwable ignored) {
        }
        if (db != null) db.close();
    }

    /**
     * Reloads a chat's users through the chat_users script, accepting a peer id or a chat number:
     * 2000000012 becomes 12. The reply is not read here, and the chatUpdate event carries the chat
     * number, whereas parseUpdate sends the peer id.
     */
    public void updateChat(int _chatId) {
        if (_chatId > 2000000000) _chatId = Math.abs(_chatId - 2000000000);
        VK.Params params = new VK.Params("execute");
        params.put("code", Helper.getRaw(R.raw.chat_users));
        params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
        params.put("chat_id", _chatId);
        VK.getInstance().get(params);
        final int chatId = _chatId;
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.chatUpdate, chatId);
            }
        });
    }

    /**
     * Loads dialogs on the queue. A first page not forced from the API first rebuilds the list
     * from local storage, requests missing owners, syncs presence and stickers and pauses 300 ms.
     * Then a page of 20 is fetched at the given offset. For offset 0 the dialogs table and the
     * in-memory list are rebuilt from that page, and sticker products are loaded if none are held;
     * other offsets append.
     */
    public void getDialogs(final int offset, final boolean fromAPI) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (offset == 0 && !fromAPI) {
                    // The placeholder is shown at once only when nothing was listed before, so a
                    // refresh does not flash it over a filled list.
                    final int prevSize = dialogIds.size();
                    dialogIds = new ArrayList<>();
                    dialogs = new ConcurrentHashMap<>();
                    if (prevSize == 0) {
                        setDefaultDialog();
                        updateDialogs();
                    }

                }
                isLoading = true;

                if (offset == 0 && !fromAPI) {
                    final ArrayList<VKDialog> dialogs = BaseStorage.getInstance().getDialogs();
                    VKDialog dialog;
                    ArrayList<Integer> emptyUsers = new ArrayList<>();
                    ArrayList<Integer> emptyGroups = new ArrayList<>();
                    ArrayList<Integer> emptyChats = new ArrayList<>();
                    if (dialogs.size() != 0) {
                        ArrayList<Integer> usersIds = new ArrayList<>();
                        VKOwner owner;
                        for (int i = 0; i < dialogs.size(); i++) {
                            dialog = dialogs.get(i);
                            MessagesController.this.dialogs.put(dialog.peer_id, dialog);
                            dialogIds.add(dialog.peer_id);
                            owner = VK.getInstance().getOwner(dialog.peer_id);
                            // Peers below 0 or above 2000000000 are groups or chats, told apart by
                            // the owner's type; other peers are users, which are also collected
                            // for the presence sync.
                            if (dialog.peer_id < 0 || 2000000000 < dialog.peer_id) {
                                if (owner.isEmpty()) {
                                    if (owner.type == VKOwner.CHAT)
                                        emptyChats.add(Math.abs(dialog.peer_id - 2000000000));
                                    else emptyGroups.add(Math.abs(dialog.peer_id));
                                }
                            } else {
                                usersIds.add(dialog.peer_id);
                                if (owner.isEmpty()) emptyUsers.add(dialog.peer_id);
                            }
                        }
                        if (emptyUsers.size() != 0 || emptyGroups.size() != 0 || emptyChats.size() != 0) {
                            VK.Params params = new VK.Params("execute");
                            params.put("code", Helper.getRaw(R.raw.owners));
                            params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                            params.put("users", TextUtils.join(",", emptyUsers));
                            params.put("groups", TextUtils.join(",", emptyGroups));
                            params.put("chats", TextUtils.join(",", emptyChats));
                            VK.getInstance().get(params);
                        }
                        updateDialogs();
                        syncOwners(usersIds);
                        BaseStorage.getInstance().getStickers();
                        try {
                            // Stored dialogs have already been published; the job pauses 300 ms
                            // before the network request.
                            Thread.sleep(300);
                        } catch (Throwable ignored) {}
                    }
                }
                VK.Params params = new VK.Params("execute");
                params.put("code", Helper.getRaw(R.raw.dialogs));
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                params.put("count", 20);
                params.put("offset", offset);
                JSONArray array = VK.getInstance().list(params);
                SQLiteDatabaseFixed db = null;
                try {
                    // The first page replaces the table and both collections, dropping what
                    // storage supplied, so a dialog missing from this page disappears until a
                    // later page brings it back.
                    if (offset == 0) {
                        db = SQLiteDatabaseFixed.getInstance();
                        db.delete("dialogs");
                        db.startTransaction();
                        dialogs = new ConcurrentHashMap<>();
                        dialogIds = new ArrayList<>();
                    }

                    VKDialog dialog;
                    ContentValues values;
                    for (int i = 0; i < array.length(); i++) {
                        dialog = new VKDialog(array.getJSONObject(i));
                        dialogs.put(dialog.peer_id, dialog);
                        dialogIds.add(dialog.peer_id);
                        if (offset == 0) {
                            values = new ContentValues();
                            values.put("status", dialog.status);
                            values.put("peer_id", dialog.peer_id);
                            values.put("msg_id", dialog.last_msg_id);
                            values.put("unread", dialog.unread);
                            values.put("json", String.valueOf(dialog));
                            values.put("unix_date", dialog.date);
                            db.insertOrReplace("dialogs", values);
                        }
                    }
                    if (offset == 0) {
                        // Products are loaded only while the list is empty: first the app's own
                        // set, stored with from_vk 0, then active VK store sticker packs, stored
                        // with from_vk 1. The stickers table is rewritten in the same transaction
                        // as the dialogs.
                        if (products.size() == 0) {
                            updateDialogs();
                            db.delete("stickers");

                            VKProduct product;
                            array = Sytedor.getInstance().list(new VK.Params("my"));
                            for (int i = 0; i < array.length(); i++) {
                                product = new VKProduct(array.getJSONObject(i));
                                products.add(product);
                                ContentValues stickerValues = new ContentValues();
                                stickerValues.put("from_vk", 0);
                                stickerValues.put("json", String.valueOf(product));
                                db.insertOrReplace("stickers", stickerValues);
                            }

                            VK.Params storeParams = new VK.Params("store.getProducts");
                            storeParams.put("filters", "active");
                            storeParams.put("type", "stickers");
                            storeParams.put("extended", 1);
                            array = VK.getInstance().list(storeParams);
                            for (int i = 0; i < array.length(); i++) {
                                product = new VKProduct(array.getJSONObject(i));
                                products.add(product);
                                ContentValues stickerValues = new ContentValues();
                                stickerValues.put("from_vk", 1);
                                stickerValues.put("json", String.valueOf(product));
                                db.insertOrReplace("stickers", stickerValues);
                            }
                        }
                        db.endTransaction();
                    }
                } catch (Throwable ignored) {
                }
                if (db != null) db.close();

                isLoading = false;
                // If nothing was loaded, the placeholder keeps the list from being empty.
                if (dialogIds.size() == 0) setDefaultDialog();
                updateDialogs();
            }
        });
    }

    /**
     * Only signals a change; listeners read dialogs and dialogIds themselves.
     */
    private void updateDialogs() {
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.updateDialogs);
            }
        });
    }

    /**
     * Thread that drains attachmentsImage, uploading one image at a time and reporting each phase
     * as an uploadPhoto event.
     */
    private class UploadPhoto extends Thread {

        @Override
        public void run() {
            boolean queued;
            do {
                go();
                // The flag is cleared under addImage's lock and only with the queue empty, so an
                // image added after go() found it empty is still uploaded here.
                synchronized (MessagesController.this) {
                    queued = attachmentsImage.size() != 0;
                    isPhotoUpload = queued;
                }
            } while (queued);
        }

        /**
         * Takes the first queued image and tries it up to five times, sending START, then FINISH
         * with the saved photo or, after the fifth failure, ERROR. Then it calls itself for the
         * next image before returning, so one call can empty the queue. These events are sent from
         * this thread, not through UI.post.
         */
        private void go() {
            if (attachmentsImage.size() != 0) {
                VKPhoto photo;
                statusUpload = UPLOAD_START;
                final MediaController.Image image = attachmentsImage.remove(0);
                AppCenter.getInstance().sendEvent(AppCenter.uploadPhoto, UPLOAD_START, image.forPeerId, image.id, 0, null);
                // Attempts run for i from 0 to 4; a failure with i equal to 4 is the fifth and
                // last.
                for (int i = 0; i < 5; i++) {
                    photo = upload(image);
                    if (photo != null) {
                        currentProgressUpload = 100;
                        AppCenter.getInstance().sendEvent(AppCenter.uploadPhoto, UPLOAD_FINISH, image.forPeerId, image.id, 100, photo);
                        go();
                        statusUpload = UPLOAD_DEFAULT;
                        break;
                    } else if (i == 4) {
                        currentProgressUpload = 0;
                        AppCenter.getInstance().sendEvent(AppCenter.uploadPhoto, UPLOAD_ERROR, image.forPeerId, image.id, 0, null);
                        go();
                        statusUpload = UPLOAD_DEFAULT;
                        break;
                    }
                }
            } else statusUpload = UPLOAD_DEFAULT;
        }

        /**
         * Gets an upload server, sends the file as the "photo" field while reporting progress,
         * then saves the result using the photo, server and hash the upload returned. The wall
         * methods are used when forPeerId exceeds 2100000000 or forItemId is set, with the fixed
         * group id when forItemId is 0 and abs(forPeerId) otherwise. Any failure returns null,
         * which go() counts as a failed attempt.
         */
        private VKPhoto upload(final MediaController.Image image) {
            VKPhoto photo = null;
            try {
                statusUpload = UPLOAD_START;
                VK.Params params;
                if (image.forPeerId > 2100000000 || image.forItemId != 0) {
                    params = new VK.Params("photos.getWallUploadServer");
                    params.put("group_id", image.forItemId == 0 ? 127135082 : Math.abs(image.forPeerId));
                } else params = new VK.Params("photos.getMessagesUploadServer");
                String upload_url = VK.getInstance().get(params).getString("upload_url");

                File file = new File(image.path);

                JSONObject upload = new HTTPFileUploadTask(new VK.APIUploadProgress() {
                    @Override
                    public void onUploadProgress(int progress) {
                        currentProgressUpload = progress;
                        statusUpload = UPLOAD_START;
                        AppCenter.getInstance().sendEvent(AppCenter.uploadPhoto, UPLOAD_PROGRESS, image.forPeerId, image.id, progress, null);
                    }
                }).doUpload(file.getAbsolutePath(), upload_url, "photo");

                Log.e("UploadImageVK", "upload: " + upload);


                // A missing upload reply counts as a failed attempt instead of reaching the save
                // step with no data.
                if (upload == null) throw new Throwable();
                currentProgressUpload = 100;
                statusUpload = UPLOAD_SAVE;
                AppCenter.getInstance().sendEvent(AppCenter.uploadPhoto, UPLOAD_SAVE, image.forPeerId, image.id, 100, null);
                if (image.forPeerId > 2100000000 || image.forItemId != 0) {
                    params = new VK.Params("photos.saveWallPhoto");
                    params.put("group_id", image.forItemId == 0 ? 127135082 : Math.abs(image.forPeerId));
                } else params = new VK.Params("photos.saveMessagesPhoto");
                params.put("photo", upload.getString("photo"));
                params.put("server", upload.getString("server"));
                params.put("hash", upload.getString("hash"));
                photo = VKPhoto.parse(VK.getInstance().list(params).getJSONObject(0));
            } catch (Throwable ignored) {}
            return photo;
        }
    }

    /**
     * Double-checked locking: the volatile field is read once into a local, and the lock is taken
     * only while no instance exists, so concurrent first calls create one controller.
     */
    public static MessagesController getInstance() {
        MessagesController localInstance = MessagesController.Instance;
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = MessagesController.Instance;
                if (localInstance == null) {
                    MessagesController.Instance = localInstance = new MessagesController();
                }
            }
        }
        return localInstance;
    }
}
