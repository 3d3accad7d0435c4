/*
 * Writes owner records into an "owners" table, keyed by owner_id, on a dedicated high-priority
 * dispatch queue unless the caller says it is already running there. The instance is a lazily
 * created double-checked singleton, and its constructor sets up that queue.
 */
package org.sytedor.api;

import android.content.ContentValues;

import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.DispatchQueue;
import org.sytedor.messenger.SQLiteDatabaseFixed;

public class VKStorage {
    private static volatile VKStorage Instance = null;
    private DispatchQueue thread = null;

    public VKStorage() {
        thread = new DispatchQueue("VKStorage");
        thread.setPriority(Thread.MAX_PRIORITY);
    }

    public void getOwners() {

    }

    /**
     * With isThisThread false, the call reposts itself onto the queue with true, so the database
     * write always runs there. The owner is stored as its string form in the json column. The
     * database is closed after the attempt whether or not the insert threw.
     */
    public void replaceOwner(final VKOwner owner, boolean isThisThread) {
        if (isThisThread) {
            SQLiteDatabaseFixed database = null;
            try {
                database = SQLiteDatabaseFixed.getInstance();
                ContentValues values = new ContentValues();
                values.put("json", String.valueOf(owner));
                values.put("owner_id", owner.id);
                database.insertOrReplace("owners", values);
            } catch (Throwable e) {

            }
            if (database != null) database.close();
        } else {
            thread.postRunnable(new Runnable() {
                @Override
                public void run() {
                    replaceOwner(owner, true);
                }
            });
        }
    }

    /**
     * Reads the volatile field once into a local and locks only when it is null. It checks again
     * under the lock so that two threads cannot both construct an instance.
     */
    public static VKStorage getInstance() {
        VKStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKStorage.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKStorage();
                }
            }
        }
        return localInstance;
    }
}
