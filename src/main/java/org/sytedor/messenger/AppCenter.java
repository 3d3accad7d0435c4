package org.sytedor.messenger;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * App-wide event bus: listeners register for an event id and sendEvent calls them at once, on the
 * caller's thread. Senders on worker threads wrap sendEvent in UI.post themselves.
 */
public class AppCenter {

    public interface AppListener {
        void onEvent(int id, Object... args);
    }

    private static int totalEvents = 1;

    public static final int updateDialogs = totalEvents++;
    public static final int updateOwner = totalEvents++;
    public static final int updateCounter = totalEvents++;
    public static final int updateHistoryStatus = totalEvents++;
    public static final int updateMyChats = totalEvents++;
    public static final int updateStickers = totalEvents++;
    public static final int messagesLoaded = totalEvents++;
    public static final int newMessage = totalEvents++;
    public static final int readMessages = totalEvents++;
    public static final int deleteMessages = totalEvents++;
    public static final int restoreMessage = totalEvents++;
    public static final int errorMessage = totalEvents++;
    public static final int dialogDeleted = totalEvents++;
    public static final int chatUpdate = totalEvents++;
    public static final int uploadPhoto = totalEvents++;
    public static final int photosLoaded = totalEvents++;
    public static final int addAttachments = totalEvents++;
    public static final int addFragment = totalEvents++;
    public static final int callBack = totalEvents++;
    public static final int reInit = totalEvents++;
    public static final int showDrawer = totalEvents++;
    public static final int wallpaperUpdate = totalEvents++;

    private static volatile AppCenter Instance = null;

    private final SparseArray<ArrayList<AppListener>> observers = new SparseArray<>();

    public static AppCenter getInstance() {
        AppCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppCenter();
                }
            }
        }
        return localInstance;
    }

    public synchronized void addObserver(AppListener listener, int id) {
        ArrayList<AppListener> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeObserver(AppListener listener, int id) {
        ArrayList<AppListener> list = observers.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Listeners are called from a copy of the list, so one may add or remove observers while it
     * handles the event.
     */
    public void sendEvent(int id, Object... args) {
        ArrayList<AppListener> copy;
        synchronized (this) {
            ArrayList<AppListener> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (AppListener listener : copy) {
            listener.onEvent(id, args);
        }
    }
}
