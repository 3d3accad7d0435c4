package org.sytedor;

import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.sytedor.api.Sytedor;
import org.sytedor.api.VK;
import org.sytedor.messenger.LongPollService;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.SQLiteDatabaseFixed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.vk.VKServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the servers: one stand-in (stubs/server) serves them all, the
 * app's api.host points at it before the app's VK is made, and each test starts from a fresh copy
 * of the data file. server.store is the other side: its data, and what it does to the user
 * (deliver a message, type, come online, revoke the token, demand a captcha).
 */
public abstract class ServerTestCase extends AppTestCase {

    /**
     * Static: one server for all tests in the run, made lazily under the class lock.
     */
    protected static VKServer server;
    /**
     * The long-poll threads started in this test, ended in stopPolls.
     */
    private final List<Thread> polls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        synchronized (ServerTestCase.class) {
            if (server == null) server = new VKServer();
        }
        // Reset before each test, so one test's changes to the data never reach the next.
        server.reset(VKServer.DIR + "/data.json");
        // Set on every test because other tests set their own host, for example an unreachable
        // one.
        System.setProperty("api.host", server.url);
        // the clients read the host when they are made: any made before this are made again
        for (Class<?> client : new Class<?>[]{VK.class, Sytedor.class}) {
            Field field = client.getDeclaredField("Instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Logs the app in as the data file's user, with a token the stand-in has issued. */
    protected int login() {
        // The token comes from the server's store, so requests pass its token check.
        VK.getInstance().setLogin(server.store.issueToken(server.store.me), server.store.me);
        return server.store.me;
    }

    /**
     * Logs in and starts the messages controller as the main screen does, waiting until its first
     * load of dialogs (and the sticker sync) is over.
     */
    protected MessagesController startMessages() {
        login();
        MessagesController controller = MessagesController.getInstance();
        controller.start();
        drain(controller);
        return controller;
    }

    /** Waits until the messages thread has run what is queued, handing the app's events on. */
    protected static void drain(MessagesController controller) {
        final boolean[] done = {false};
        // The marker runs only after everything queued on the thread before it.
        controller.thread.postRunnable(() -> done[0] = true);
        await("the messages thread", 20000, () -> done[0]);
        // Then the main looper runs what the thread posted there, such as observer events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of a query on the app's database, as text. */
    protected static List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // The join in onWorker makes rows complete before it is returned.
        onWorker(() -> {
            Cursor cursor = SQLiteDatabaseFixed.getInstance().rawQuery(sql, args);
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
            cursor.close();
        });
        return rows;
    }

    /** Starts the app's long-poll service, as MessagesController.start asks the system to. */
    protected LongPollService startLongPoll() throws Exception {
        LongPollService service = Robolectric.buildService(LongPollService.class).create().get();
        Field field = LongPollService.class.getDeclaredField("longPoll");
        field.setAccessible(true);
        // The service keeps its loop thread in the private field "longPoll".
        polls.add((Thread) field.get(service));
        return service;
    }

    /** Ends the long-poll loops: logged out, and their held requests answered. */
    @After
    public void stopPolls() throws Exception {
        // Only tests that started a poll need to log out here.
        if (polls.isEmpty()) return;
        VK.getInstance().logout();
        for (Thread thread : polls) {
            // Repeats until the thread ends, with no overall limit: answer held requests,
            // interrupt, wait 100 ms.
            while (thread.isAlive()) {
                server.store.releasePolls();
                thread.interrupt();
                thread.join(100);
            }
        }
    }
}
