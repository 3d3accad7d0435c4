/*
 * Checks SQLiteDatabaseFixed's rules for failed queries and transactions. A single-thread executor
 * acts as the thread that owns the transaction: begin starts it there, and endStillOpen ends it
 * there and reports whether the writable database is still in a transaction. The transaction tests
 * call close on the main thread, or start and end on another worker, and then expect the owner's
 * own end to leave no transaction open.
 */
package org.sytedor.messenger;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.sytedor.AppTestCase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SQLiteDatabaseFixedTest extends AppTestCase {

    /** The thread that begins the transaction, as the messages thread does. */
    private final ExecutorService owner = Executors.newSingleThreadExecutor();

    @After
    public void stopOwner() {
        // The executor is shut down after each test so that its thread does not outlive the test.
        owner.shutdown();
    }

    private void begin() throws Exception {
        // get blocks until the transaction has started and rethrows anything thrown on the owner
        // thread.
        owner.submit(() -> SQLiteDatabaseFixed.getInstance().startTransaction()).get();
    }

    /** Ends the transaction on the thread that began it; true while it is still open there. */
    private boolean endStillOpen() throws Exception {
        return owner.submit(() -> {
            SQLiteDatabaseFixed.getInstance().endTransaction();
            // The check runs on the owner thread, the same thread that began and ended the
            // transaction.
            return BaseStorage.getInstance().getWritableDatabase().inTransaction();
        }).get();
    }

    @Test
    public void aQueryThatFailsReturnsNull() {
        final Cursor[] cursor = {null};
        final boolean[] returned = {false};
        onWorker(() -> {
            // The table does not exist; returned being true shows that no exception escaped, and
            // the null cursor is the failure result.
            cursor[0] = SQLiteDatabaseFixed.getInstance().rawQuery("SELECT id FROM nowhere", new String[0]);
            returned[0] = true;
        });
        assertTrue(returned[0]);
        assertNull(cursor[0]);
    }

    @Test
    public void closingOnTheMainThreadLeavesTheTransactionToItsThread() throws Exception {
        begin();
        SQLiteDatabaseFixed.getInstance().close();
        assertFalse(endStillOpen());
    }

    @Test
    public void anotherThreadsEndLeavesTheTransactionToItsThread() throws Exception {
        begin();
        onWorker(() -> {
            SQLiteDatabaseFixed.getInstance().startTransaction();
            SQLiteDatabaseFixed.getInstance().endTransaction();
        });
        assertFalse(endStillOpen());
    }
}
