package org.sytedor;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytedor.messenger.MessagesController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app's process-wide singletons are dropped after each test, so the next
 * test's Application starts them anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[][] SINGLETONS = {
            {"org.sytedor.api.VK", "Instance"},
            {"org.sytedor.api.VKStorage", "Instance"},
            {"org.sytedor.api.Sytedor", "Instance"},
            {"org.sytedor.messenger.AppSettings", "Instance"},
            {"org.sytedor.messenger.AppCenter", "Instance"},
            {"org.sytedor.messenger.MessagesController", "Instance"},
            {"org.sytedor.messenger.MediaController", "Instance"},
            {"org.sytedor.messenger.BaseStorage", "Instance"},
            {"org.sytedor.messenger.SQLiteDatabaseFixed", "Instance"},
            {"org.sytedor.messenger.SQLiteDatabaseFixed", "db"},
    };

    /**
     * The database handles only, a subset of SINGLETONS.
     */
    private static final String[][] DATABASE = {
            {"org.sytedor.messenger.BaseStorage", "Instance"},
            {"org.sytedor.messenger.SQLiteDatabaseFixed", "Instance"},
            {"org.sytedor.messenger.SQLiteDatabaseFixed", "db"},
    };

    /**
     * Robolectric ends each test's Application with onTerminate, which opens the database again
     * after dropSingletons: that handle on the old test's file is dropped before the next test.
     */
    @Before
    public void dropDatabase() throws Exception {
        // JUnit runs this before the subclasses' @Before methods, such as
        // ServerTestCase.startServer.
        drop(DATABASE);
    }

    @After
    public void dropSingletons() throws Exception {
        // Must come before drop, which clears the Instance field it reads.
        finishMessagesThread();
        drop(SINGLETONS);
    }

    /**
     * Lets the messages thread finish what the test queued there, so that none of it reaches the
     * next test's singletons.
     */
    private static void finishMessagesThread() throws Exception {
        Field field = MessagesController.class.getDeclaredField("Instance");
        field.setAccessible(true);
        MessagesController controller = (MessagesController) field.get(null);
        // No controller was made in this test, so nothing was queued.
        if (controller == null) return;
        CountDownLatch done = new CountDownLatch(1);
        controller.thread.postRunnable(done::countDown);
        // The result is ignored: after 20 s the singletons are dropped regardless.
        done.await(20, TimeUnit.SECONDS);
    }

    private static void drop(String[][] singletons) throws Exception {
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // A null target because the fields are static.
            field.set(null, null);
        }
    }

    /**
     * Runs the main looper until the condition holds, as the app's main thread would, with its
     * clock going on so that the app's delayed posts run too.
     */
    public static void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked first, so one that already holds returns without running the
        // looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the looper's clock by 10 ms and sleeps 10 ms, so other threads move
            // on too. The timeout is measured in wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs work off the main thread, where the app's database calls are allowed, and waits for it.
     */
    public static void onWorker(Runnable work) {
        Thread thread = new Thread(work);
        thread.start();
        try {
            // Waits with no time limit.
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
