package org.sytedor.messenger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A named worker thread that starts itself and runs the posted tasks one after another, in the
 * order they were posted.
 */
public class DispatchQueue extends Thread {

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    public DispatchQueue(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    public void postRunnable(Runnable runnable) {
        queue.add(runnable);
    }

    /**
     * Drops a task that has not started yet; a running task goes on.
     */
    public void cancelRunnable(Runnable runnable) {
        queue.remove(runnable);
    }

    @Override
    public void run() {
        while (true) {
            Runnable runnable;
            try {
                runnable = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable e) {
                android.util.Log.e("DispatchQueue", getName() + ": task failed", e);
            }
        }
    }
}
