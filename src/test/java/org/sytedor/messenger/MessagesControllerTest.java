/*
 * Checks MessagesController's API-backed operations. Each test starts the controller, calls one
 * operation, and drains the controller's thread with drain. It then compares the controller's
 * in-memory dialogs, the SQLite rows read by rows, AppCenter events and the server's store.
 * outgoing builds a message as the chat screen does before sending, which sendMessage then fills
 * with the server's id and status. The expectations rest on the fixed data in the server's store,
 * such as five dialogs and four messages with peer 2.
 */
package org.sytedor.messenger;

import android.content.ContentValues;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.ServerTestCase;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKProduct;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MessagesControllerTest extends ServerTestCase {

    /** A message as the chat screen builds it before sending. */
    private static VKMessage outgoing(int peer, String text) {
        VKMessage message = new VKMessage();
        message.body = text;
        message.peer_id = peer;
        message.from_id = VK.getInstance().userId;
        message.random_id = Helper.rand();
        message.date = Helper.getUnix();
        message.out = true;
        // Status 3 is the value these tests give a message the server has not yet confirmed; the
        // send test expects it to become STATUS_UNREAD.
        message.status = 3;
        return message;
    }

    @Test
    public void dialogsComeFromTheApiIntoTheTableWithTheEvent() {
        login();
        MessagesController controller = MessagesController.getInstance();
        final List<List<Integer>> seen = new ArrayList<>();
        // The observer copies dialogIds at each updateDialogs event, so the last copy shows the
        // order after the final update and is not changed by later mutation.
        AppCenter.getInstance().addObserver((id, args) -> seen.add(new ArrayList<>(controller.dialogIds)), AppCenter.updateDialogs);
        controller.start();
        drain(controller);
        List<Integer> newestFirst = Arrays.asList(4, -129032474, 2000000001, 3, 2);
        assertEquals(newestFirst, seen.get(seen.size() - 1));
        assertEquals(2, controller.dialogs.get(2).unread);
        assertEquals("Вечером созвонимся?", controller.dialogs.get(2).body);
        // ORDER BY peer_id sorts numerically, so the negative id comes first here, unlike the
        // newest-first order above.
        assertEquals(Arrays.asList("-129032474", "2", "3", "4", "2000000001"), rows("SELECT peer_id FROM dialogs ORDER BY peer_id"));
        assertEquals("Мария Иванова", VK.getInstance().getOwner(2).name);
        assertEquals("Друзья", VK.getInstance().getOwner(2000000001).name);
    }

    @Test
    public void historyComesOldestFirstAndIsStored() {
        MessagesController controller = startMessages();
        final List<VKMessage> loaded = new ArrayList<>();
        // Every messagesLoaded list is appended, so if several pages arrive they are checked as
        // one sequence.
        AppCenter.getInstance().addObserver((id, args) -> loaded.addAll((ArrayList<VKMessage>) args[0]), AppCenter.messagesLoaded);
        controller.getMessages(2, 0, false);
        drain(controller);
        List<Integer> ids = new ArrayList<>();
        for (VKMessage message : loaded) ids.add(message.id);
        assertEquals(Arrays.asList(1, 2, 3, 4), ids);
        assertTrue(loaded.get(1).out);
        assertTrue(loaded.get(2).attachments.media.get(0) instanceof VKPhoto);
        // Only the fourth message is expected unread; it is the one that still counts toward the
        // dialog's unread total.
        assertEquals(VKMessage.STATUS_UNREAD, loaded.get(3).status);
        assertEquals(Arrays.asList("1", "2", "3", "4"), rows("SELECT msg_id FROM messages WHERE peer_id = 2 ORDER BY msg_id"));
    }

    @Test
    public void theStoredPageShownFirstIsNotAppendedTo() {
        MessagesController controller = startMessages();
        // onWorker writes 30 rows straight into messages, with ids 101 to 130 and status 5, as a
        // stored page the server does not have.
        onWorker(() -> {
            for (int i = 1; i <= 30; i++) {
                VKMessage message = outgoing(2, "Раньше " + i);
                message.id = 100 + i;
                ContentValues values = new ContentValues();
                values.put("msg_id", message.id);
                values.put("peer_id", 2);
                values.put("json", String.valueOf(message));
                values.put("unix_date", message.date);
                values.put("status", 5);
                SQLiteDatabaseFixed.getInstance().insertOrReplace("messages", values);
            }
        });
        final List<ArrayList<VKMessage>> loaded = new ArrayList<>();
        AppCenter.getInstance().addObserver((id, args) -> loaded.add((ArrayList<VKMessage>) args[0]), AppCenter.messagesLoaded);
        controller.getMessages(2, 0, false);
        drain(controller);
        // The first event carries the 30 stored rows and the second carries the server's four
        // messages as a separate list, so the stored page is shown and not added to.
        assertEquals(30, loaded.get(0).size());
        assertEquals(4, loaded.get(1).size());
    }

    @Test
    public void aSentMessageGetsItsIdFromTheServer() throws Exception {
        MessagesController controller = startMessages();
        VKMessage message = outgoing(3, "Договорились");
        controller.sendMessage(message, 3, message.body, "", "", 0, message.random_id);
        drain(controller);
        // The store's messages map is sorted by id, so lastEntry is the message just sent, and its
        // random_id must match the local one.
        JSONObject sent = server.store.messages.lastEntry().getValue();
        assertEquals("Договорились", sent.getString("text"));
        assertEquals(message.random_id, sent.getInt("random_id"));
        assertEquals(sent.getInt("id"), message.id);
        assertEquals(VKMessage.STATUS_UNREAD, message.status);
        // The row is looked up by random_id, which ties the locally created message to the id the
        // server returned.
        assertEquals(Arrays.asList(String.valueOf(message.id)), rows("SELECT msg_id FROM messages WHERE random_id = ?", String.valueOf(message.random_id)));
        assertEquals(3, (int) controller.dialogIds.get(0));
    }

    @Test
    public void markingReadReachesTheServerTheDialogAndTheChat() throws Exception {
        MessagesController controller = startMessages();
        final int[] read = {0, 0};
        AppCenter.getInstance().addObserver((id, args) -> {
            read[0] = (int) args[0];
            read[1] = (int) args[1];
        }, AppCenter.readMessages);
        // After setRead(4, 2), messages 3 and 4 are expected read in the store, and the dialog's
        // unread count becomes 0 with status 4. readMessages must carry the same two arguments.
        controller.setRead(4, 2);
        drain(controller);
        assertEquals(1, server.store.messages.get(3).getInt("read"));
        assertEquals(1, server.store.messages.get(4).getInt("read"));
        assertEquals(0, controller.dialogs.get(2).unread);
        assertEquals(Arrays.asList("4"), rows("SELECT status FROM dialogs WHERE peer_id = 2"));
        assertArrayEquals(new int[]{4, 2}, read);
    }

    /**
     * Comparing through Arrays.toString compares the int arrays by content and prints both values
     * on failure.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void deletedMessagesLeaveTheServerAndTheChat() throws Exception {
        MessagesController controller = startMessages();
        // Loading the history first puts messages 1 to 4 in the table, so the effect of the
        // deletion on the rows can be seen.
        controller.getMessages(2, 0, false);
        drain(controller);
        final List<Integer> removed = new ArrayList<>();
        AppCenter.getInstance().addObserver((id, args) -> removed.addAll((ArrayList<Integer>) args[0]), AppCenter.deleteMessages);
        // A mutable ArrayList is passed in, since deleteMessages takes an ArrayList.
        controller.deleteMessages(new ArrayList<>(Arrays.asList(2)));
        drain(controller);
        assertTrue(server.store.messages.get(2).optBoolean("deleted"));
        assertEquals(Arrays.asList(2), removed);
        assertEquals(Arrays.asList("1", "3", "4"), rows("SELECT msg_id FROM messages WHERE peer_id = 2 ORDER BY msg_id"));
    }

    @Test
    public void mutingTurnsTheSoundOffHereAndOnTheServer() {
        MessagesController controller = startMessages();
        assertTrue(VK.getInstance().getOwner(3).notificationSound);
        // Passing false turns the sound off; the store records -1 for peer 3 as its muted state.
        controller.setSilenceMode(3, false);
        drain(controller);
        assertFalse(VK.getInstance().getOwner(3).notificationSound);
        assertEquals(-1, (int) server.store.silence.get(3));
    }

    @Test
    public void anUploadedPhotoIsSentAsAnAttachment() throws Exception {
        MessagesController controller = startMessages();
        // A real 40 by 30 PNG is written to the cache directory so the upload has a file, and the
        // stored width can be checked against 40.
        File file = new File(Application.context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaController.Image image = new MediaController.Image();
        image.path = file.getAbsolutePath();
        image.id = 7;
        image.forPeerId = 2;
        final VKPhoto[] uploaded = {null};
        AppCenter.getInstance().addObserver((id, args) -> {
            // Only UPLOAD_FINISH events carry the photo, at args[4]; progress and other events are
            // ignored.
            if ((int) args[0] == MessagesController.UPLOAD_FINISH) uploaded[0] = (VKPhoto) args[4];
        }, AppCenter.uploadPhoto);
        controller.addImage(image);
        await("the upload", 20000, () -> uploaded[0] != null);
        assertEquals(VK.getInstance().userId, uploaded[0].owner_id);
        // The store keys photos as owner_id + "_" + id, so this finds the uploaded photo and its
        // recorded width.
        assertEquals(40, server.store.photos.get(uploaded[0].owner_id + "_" + uploaded[0].id).getInt("width"));

        VKMessage message = outgoing(2, "");
        controller.sendMessage(message, 2, "", uploaded[0].getItemId(), "", 0, message.random_id);
        drain(controller);
        final VKMessage[] fetched = {null};
        // messageById reads the sent message back on a worker to prove that the attachment was
        // stored with it.
        onWorker(() -> fetched[0] = controller.messageById(message.id));
        assertEquals(uploaded[0].id, ((VKPhoto) fetched[0].attachments.media.get(0)).id);
    }

    @Test
    public void stickerPacksComeFromTheBackendAndTheStore() {
        MessagesController controller = startMessages();
        List<String> titles = new ArrayList<>();
        // The " (VK)" suffix marks fromVK products, so one list checks both title and source;
        // backend packs are expected first, then store packs.
        for (VKProduct product : controller.products) titles.add(product.title + (product.fromVK ? " (VK)" : ""));
        assertEquals(Arrays.asList("Мемы", "Собачки", "Спотти (VK)", "Персик (VK)"), titles);
        assertEquals(Arrays.asList("0", "0", "1", "1"), rows("SELECT from_vk FROM stickers ORDER BY position"));
    }
}
