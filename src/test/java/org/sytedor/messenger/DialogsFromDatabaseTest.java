/*
 * Checks that a dialog kept only in the database comes back through getDialogs. api.host points at
 * an unreachable address, and a row for peer 777 is inserted on a worker thread. An updateDialogs
 * observer then waits until dialogIds holds 777, and the body is checked.
 */
package org.sytedor.messenger;

import android.content.ContentValues;

import org.junit.Test;
import org.sytedor.AppTestCase;

import static org.junit.Assert.assertTrue;

public class DialogsFromDatabaseTest extends AppTestCase {

    @Test
    public void storedDialogsComeBackWithTheUpdateEvent() {
        // no API is reachable here: only the database can answer
        System.setProperty("api.host", "https://127.0.0.1:1");
        // Per onWorker, the app's database calls are allowed off the main thread, so the row is
        // written there.
        onWorker(() -> {
            ContentValues values = new ContentValues();
            values.put("peer_id", 777);
            values.put("json", "{\"id\":5,\"date\":1700000000,\"peer_id\":777,\"from_id\":777,\"out\":0,\"body\":\"hello\"}");
            values.put("unix_date", 1700000000);
            values.put("status", 5);
            values.put("msg_id", 5);
            values.put("unread", 1);
            SQLiteDatabaseFixed.getInstance().insertOrReplace("dialogs", values);
        });
        final boolean[] seen = {false};
        // The observer is registered before getDialogs, so an early event cannot be missed.
        AppCenter.getInstance().addObserver((id, args) -> {
            if (MessagesController.getInstance().dialogIds.contains(777)) {
                seen[0] = true;
            }
        }, AppCenter.updateDialogs);
        MessagesController.getInstance().getDialogs(0, false);
        await("the stored dialog", 5000, () -> seen[0]);
        assertTrue(MessagesController.getInstance().dialogs.get(777).body.equals("hello"));
    }
}
