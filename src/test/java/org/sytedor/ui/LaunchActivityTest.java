package org.sytedor.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.ServerTestCase;
import org.sytedor.api.models.VKMessage;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.LongPollService;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.MessagesAdapter;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as LaunchActivity joins its screens, against the stand-in and its data file, where the
 * user (1) has a dialog with Мария (2) whose last message is "Вечером созвонимся?".
 */
public class LaunchActivityTest extends ServerTestCase {

    private ActivityController<LaunchActivity> launch;

    @Test
    public void aColdStartShowsTheLoginScreenAndTheWebSignInLandsOnTheDialogs() throws Exception {
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertNotNull(shown(decor(), "Войти через ВК"));
        shown(decor(), "Веб авторизация").performClick();

        ShadowActivity.IntentForResult signIn = shadowOf(launch.get()).getNextStartedActivityForResult();
        assertEquals(VKLoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        VKLoginActivity login = Robolectric.buildActivity(VKLoginActivity.class, signIn.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // the WebView loads nothing here: the page is asked for as the WebView would
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        shadowOf(launch.get()).receiveResult(signIn.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        waitFor("the dialogs", () -> shown(decor(), "Вечером созвонимся?") != null && shown(decor(), "Кто идёт в кино?") != null);
        assertTrue(launch.get().getFragments().get(0) instanceof BaseFragment);
        assertNull(shown(decor(), "Веб авторизация"));
        // a sign-in is no cold start: no rating prompt
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aChatOpenedFromTheDialogsShowsItsHistory() {
        startSignedIn();
        View chat = openChat();
        MessagesAdapter adapter = (MessagesAdapter) find(chat, RecyclerListView.class).get(0).getAdapter();
        List<String> history = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // -33 is the "new messages" separator before the two unread ones
            if (adapter.getMessage(i).id != -33) history.add(adapter.getMessage(i).body);
        }
        assertEquals(Arrays.asList("Привет!", "Привет, как дела?", "Отлично. Смотри, какое фото", "Вечером созвонимся?"), history);
        assertEquals(-33, adapter.getMessage(2).id);
        // the list ends at the newest message
        assertNotNull(shown(chat, "Вечером созвонимся?"));
    }

    @Test
    public void aTextSentFromTheInputBarReachesTheStandInAndShowsAsSent() throws Exception {
        startSignedIn();
        View chat = openChat();
        input(chat).setText("Давай в восемь");
        send(chat).performClick();

        waitFor("the message at the stand-in", () -> sentToMaria().contains("Давай в восемь"));
        MessagesAdapter adapter = (MessagesAdapter) find(chat, RecyclerListView.class).get(0).getAdapter();
        VKMessage last = adapter.getMessage(adapter.getItemCount() - 1);
        waitFor("the message shown as sent", () -> last.status == 5 && shown(chat, "Давай в восемь") != null);
        assertEquals("Давай в восемь", last.body);
        assertEquals(server.store.messages.lastKey().intValue(), last.id);
    }

    @Test
    public void anEmptyOrBlankTextIsNotSent() {
        startSignedIn();
        View chat = openChat();
        int before = server.store.messages.size();
        RecyclerListView list = find(chat, RecyclerListView.class).get(0);
        int shownBefore = list.getAdapter().getItemCount();

        send(chat).performClick();
        input(chat).setText("   \n ");
        send(chat).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drain(MessagesController.getInstance());
        assertEquals(before, server.store.messages.size());
        assertEquals(shownBefore, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessageThatArrivesByLongPollAppearsInTheOpenChat() throws Exception {
        final int[] status = {0};
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        startSignedIn();
        View chat = openChat();
        // the system starts the service MessagesController.start asked for
        startLongPoll();
        waitFor("the long poll session", () -> status[0] == LongPollService.STATUS_DEFAULT);

        server.store.deliver(2, 2, "Я уже выхожу");
        waitFor("the new message in the chat", () -> shown(chat, "Я уже выхожу") != null);
    }

    /**
     * Signed in before the start: the cold start's rating prompt, answered as a user would, then
     * the drawer's dialogs.
     */
    private void startSignedIn() {
        login();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Привет", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the dialogs", () -> shown(decor(), "Вечером созвонимся?") != null);
    }

    /**
     * Taps Мария's dialog and waits for its history; returns the chat screen's view.
     */
    private View openChat() {
        tap(shown(decor(), "Вечером созвонимся?"));
        waitFor("the chat", () -> top() instanceof ChatFragment && shown(top().getView(), "Привет, как дела?") != null);
        return top().getView();
    }

    private FragmentBase top() {
        List<FragmentBase> fragments = launch.get().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private View decor() {
        return launch.get().getWindow().getDecorView();
    }

    /**
     * The texts of the user's messages to Мария at the stand-in.
     */
    private List<String> sentToMaria() {
        List<String> texts = new ArrayList<>();
        synchronized (server.store) {
            for (JSONObject message : server.store.messages.values()) {
                if (message.optInt("peer_id") == 2 && message.optInt("from_id") == server.store.me) {
                    texts.add(message.optString("text"));
                }
            }
        }
        return texts;
    }

    /**
     * The input bar's last row is attach, text, emoji and send.
     */
    private static EditText input(View chat) {
        ChatInputText bar = find(chat, ChatInputText.class).get(0);
        return (EditText) ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(1);
    }

    private static View send(View chat) {
        ChatInputText bar = find(chat, ChatInputText.class).get(0);
        return ((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(3);
    }

    /**
     * A finger's tap on the list row that holds the view.
     */
    private static void tap(View view) {
        View row = view;
        while (!(row.getParent() instanceof RecyclerListView)) {
            row = (View) row.getParent();
        }
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Waits while time passes on the main looper, so that the app's delayed posts run too.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The shown TextView with exactly this text.
     */
    private static TextView shown(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
