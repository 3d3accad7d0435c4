/*
 * Wraps one shared SQLiteDatabase, taken from BaseStorage, behind a lazily created singleton.
 * Every data method first checks whether it runs on the looper thread of Application.handler. If
 * so, it returns null, -1 or 0 without touching the database. Errors are caught and end in those
 * same empty results. checkOpen reopens the database when needed, a read-write lock guards some
 * reads and the insert, and a flag keeps startTransaction from nesting.
 */
package org.sytedor.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SQLiteDatabaseFixed {

    /**
     * Static, so every instance and thread shares one connection, which checkOpen replaces when it
     * is missing or closed.
     */
    private static SQLiteDatabase db = null;
    private static volatile SQLiteDatabaseFixed Instance = null;

    private boolean isTransaction = false;

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    public SQLiteDatabaseFixed() {
        checkOpen();
    }

    public Cursor rawQuery(String inquiry) {
        Cursor cursor = null;

        // database access is skipped on the main thread
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return null;
        }

        try {
            checkOpen();
            cursor = db.rawQuery(inquiry, null);
        } catch (Throwable ignore) {
        }
        return cursor;
    }

    public Cursor rawQuery(String inquiry, String[] params) {
        Cursor cursor = null;

        if (Thread.currentThread() == Application.handler.getLooper().getThread())
            return null;

        readLock.lock();
        try {
            checkOpen();
            readLock.unlock();
            cursor = db.rawQuery(inquiry, params);
        } catch (Throwable ignore) {
        }
        return cursor;
    }

    public Cursor query(String table, String[] values, String selection, String[] selectionArgs, String sort) {
        Cursor cursor = null;

        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return null;
        }

        readLock.lock();
        checkOpen();

        try {
            cursor = db.query(table, values, selection, selectionArgs, null, null, sort);
        } catch (Throwable ignore) {

        }

        // A failed first query is retried once on the same handle; a second failure returns null.
        if (cursor == null) {
            try {
                cursor = db.query(table, values, selection, selectionArgs, null, null, sort);
            } catch (Throwable ignore) {

            }
        }

        readLock.unlock();

        return cursor;
    }

    public synchronized void startTransaction() {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return;
        }

        // A second startTransaction before endTransaction does nothing, so this object keeps at
        // most one transaction open.
        if(isTransaction) return;

        isTransaction = true;
        checkOpen();

        try {
            db.beginTransaction();
        } catch (Throwable ignore) {

        }
    }

    public synchronized void endTransaction() {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return;
        }

        if(!isTransaction) return;

        checkOpen();

        try {
            // Only the thread that began the transaction can end it; a call from another thread
            // leaves it open for that thread.
            if (!db.inTransaction()) return;
            isTransaction = false;
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Throwable ignore) {

        }
    }

    public long insertOrReplace(String table, ContentValues values) {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return -1;
        }
        writeLock.lock();
        long id = -1;

        try {
            // replace returns -1 on failure. Throwing sends that case to the plain insert below,
            // so -1 comes back only when both fail.
            id = db.replace(table,null, values);
            if (id == -1)
                throw new Throwable("Insert failed. Return id: " + id);
        } catch (Throwable e) {
            try {
                id = db.insert(table, null, values);
            }
            catch (Throwable e1) {
            }
        }

        writeLock.unlock();

        return id;
    }

    public long delete(String table, String selection, String[] args) {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return 0;
        }
        long count = 0;
        try {
            count = db.delete(table, selection, args);
        } catch (Throwable ignore) {

        }
        return count;
    }

    public long delete(String table) {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return 0;
        }
        long count = 0;
        try {
            checkOpen();
            count = db.delete(table, null, null);
        } catch (Throwable ignore) {

        }
        return count;
    }

    public long update(String table, ContentValues values, String selection, String[] args) {
        if (Thread.currentThread() == Application.handler.getLooper().getThread()) {
            return 0;
        }
        long count = 0;
        try {
            checkOpen();
            count = db.update(table, values, selection, args);
        } catch (Throwable ignore) {

        }
        return count;
    }

    public void close() {
        try {
            // An open transaction is ended through endTransaction, which marks it successful
            // before ending it.
            if (isTransaction || (db != null && db.inTransaction())) {
                endTransaction();
            }
            if (db != null && db.isOpen()) {
            }
        } catch (Throwable ignore) {

        }
    }

    private void checkOpen() {
        try {
            if (db == null || !db.isOpen()) {
                db = BaseStorage.getInstance().getWritableDatabase();
                db.execSQL("PRAGMA read_uncommitted = true;");
                db.execSQL("PRAGMA synchronous = OFF");
            }
        } catch (Throwable ignore) {

        }
    }

    /**
     * Double-checked locking: the volatile field is read outside the lock and again inside it, so
     * at most one instance is built even when threads race.
     */
    public static SQLiteDatabaseFixed getInstance() {
        SQLiteDatabaseFixed localInstance = Instance;
        if (localInstance == null) {
            synchronized (SQLiteDatabaseFixed.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new SQLiteDatabaseFixed();
                }
            }
        }
        return localInstance;
    }
}
