/*
 * Checks MessagesAdapter's ordering when a message is restored, and how it treats unsent messages,
 * which have id 0 and differ only by random_id.
 */
package org.sytedor.ui.Adapters;

import android.os.Looper;

import org.junit.Test;
import org.sytedor.AppTestCase;
import org.sytedor.api.models.VKMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagesAdapterTest extends AppTestCase {

    private static VKMessage message(int id, int randomId, int date) {
        VKMessage message = new VKMessage();
        message.id = id;
        message.random_id = randomId;
        message.date = date;
        message.out = true;
        // A message with id 0 has not been confirmed by the server and gets status 3; confirmed
        // ones get 4.
        message.status = id == 0 ? 3 : 4;
        return message;
    }

    @Test
    public void aRestoredMessageTakesItsPlaceByDateAlongWithOneAddedMeanwhile() {
        MessagesAdapter adapter = new MessagesAdapter(false, null);
        adapter.addItems(new ArrayList<>(Arrays.asList(message(1, 0, 100), message(3, 0, 300))), false);
        // restored, and another message added before the list is told
        adapter.restoreMessage(message(2, 0, 200));
        adapter.addItem(message(4, 0, 400));
        // Right after the calls only the added message is counted, giving 3; the restored one
        // appears once the main looper runs.
        assertEquals(3, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms, ids 1 to 4 sit at positions 0 to 3, so the restored message with date 200
        // went between dates 100 and 300.
        for (int i = 0; i < 4; i++) assertEquals(i, adapter.getPosition(i + 1));
    }

    @Test
    public void messagesStillBeingSentKeepTheirOwnIdsAndTheirSendingMark() {
        MessagesAdapter adapter = new MessagesAdapter(false, null);
        adapter.addItem(message(1, 0, 100));
        adapter.addItem(message(0, -10001, 200));
        adapter.addItem(message(0, -10002, 200));
        // Both unsent messages have id 0, so distinct item ids must come from their random_id
        // values.
        assertNotEquals(adapter.getItemId(1), adapter.getItemId(2));
        // the read mark of the message before them
        adapter.readMessages(1);
        // Marking position 1 read leaves the unsent message's status at 3, so its sending mark
        // stays.
        assertEquals(3, adapter.getMessage(1).status);
    }
}
