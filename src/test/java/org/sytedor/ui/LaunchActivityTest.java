/*
 * Drives LaunchActivity through Robolectric against the local server whose data sits in
 * server.store: a cold start through web sign-in, the dialogs list, opening a chat, sending or
 * refusing a text, and a message arriving by long poll. Each test first assigns the shared launch
 * controller, either directly or through startSignedIn, and the await lambdas read launch.get() on
 * every poll. openChat must follow startSignedIn, because it taps a row that only exists once the
 * dialogs are shown. Loading runs off the main thread, so every check of loaded data waits through
 * await with a time limit instead of asserting at once.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.LongPollService;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.MessagesAdapter;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.RecyclerListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as LaunchActivity joins its screens, against the stand-in and its data file, where the
 * user (1) has a dialog with Мария (2) whose last message is "Вечером созвонимся?".
 */
public class LaunchActivityTest extends ScreenTestCase {

    /**
     * Controller of the activity under test; it must be assigned before any helper or lambda calls
     * launch.get(), or they fail with a NullPointerException.
     */
    private ActivityController<LaunchActivity> launch;

    @Test
    public void aColdStartShowsTheLoginScreenAndTheWebSignInLandsOnTheDialogs() throws Exception {
        // setup() runs create, start and resume; no login() call comes first in this test, so the
        // first screen must be the login one.
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertNotNull(shown(decor(launch.get()), "Войти через ВК"));
        shown(decor(launch.get()), "Веб авторизация").performClick();

        // The started intent is kept because receiveResult later needs this same intent to route
        // the result back to the request that started it.
        ShadowActivity.IntentForResult signIn = shadowOf(launch.get()).getNextStartedActivityForResult();
        assertEquals(VKLoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        VKLoginActivity login = Robolectric.buildActivity(VKLoginActivity.class, signIn.intent).setup().get();
        // The WebView is taken as the first child of the content view, so the cast breaks if the
        // login screen's layout changes.
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // the WebView loads nothing here: the page is asked for as the WebView would
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // With redirects off, the server's redirect target stays in the Location header; it is
        // passed to the page client as the next page start, after which the login screen has its
        // result set.
        connection.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageStarted(page, connection.getHeaderField("Location"), null);
        // Hands the login screen's result code and intent back to LaunchActivity as the system
        // would when that screen finishes.
        shadowOf(launch.get()).receiveResult(signIn.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // Both last messages (peer 2's and the group chat's) must be visible, so the wait proves
        // the full list loaded and not just one row.
        await("the dialogs", 20000, () -> shown(decor(launch.get()), "Вечером созвонимся?") != null && shown(decor(launch.get()), "Кто идёт в кино?") != null);
        // The first fragment on the stack is the main drawer screen, not a login screen.
        assertTrue(launch.get().getFragments().get(0) instanceof BaseFragment);
        assertNull(shown(decor(launch.get()), "Веб авторизация"));
        // a sign-in is no cold start: no rating prompt
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the account is kept with the token the stand-in issued
        drain(MessagesController.getInstance());
        // The draining comes before the query so that work queued on the controller has run;
        // exactly one row must exist for this user id, holding the same token the login screen
        // returned.
        assertEquals(Arrays.asList(shadowOf(login).getResultIntent().getStringExtra("access_token")),
                rows("SELECT access_token FROM accounts WHERE user_id = ?", String.valueOf(server.store.me)));
    }

    @Test
    public void aChatOpenedFromTheDialogsShowsItsHistory() {
        // Signs in through the database and answers the start-up prompt before any tapping.
        startSignedIn();
        View chat = openChat();
        MessagesAdapter adapter = (MessagesAdapter) find(chat, RecyclerListView.class).getAdapter();
        List<String> history = new ArrayList<>();
        // Walks every adapter position; the separator row is skipped because its body is not a
        // message text.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // -33 is the "new messages" separator, shown before the unread ones while they are unread
            if (adapter.getMessage(i).id != -33) history.add(adapter.getMessage(i).body);
        }
        // History must come oldest first, and the separator must not change the order of the real
        // messages.
        assertEquals(Arrays.asList("Привет!", "Привет, как дела?", "Отлично. Смотри, какое фото", "Вечером созвонимся?"), history);
        // the list ends at the newest message
        assertNotNull(shown(chat, "Вечером созвонимся?"));
    }

    @Test
    public void aTextSentFromTheInputBarReachesTheStandInAndShowsAsSent() throws Exception {
        startSignedIn();
        View chat = openChat();
        // The text goes straight into the input field, so the send path is tested without the
        // keyboard.
        input(chat).setText("Давай в восемь");
        send(chat).performClick();

        // Polls the server's message map until a message from the user to peer 2 carries this
        // text.
        await("the message at the stand-in", 20000, () -> sentToMaria().contains("Давай в восемь"));
        MessagesAdapter adapter = (MessagesAdapter) find(chat, RecyclerListView.class).getAdapter();
        // The last adapter item is read once; the next await reads last.status on each poll, so it
        // passes only if the adapter updates this very object in place.
        VKMessage last = adapter.getMessage(adapter.getItemCount() - 1);
        // Waits for status 5 and for the text to be visible, both on the same item.
        await("the message shown as sent", 20000, () -> last.status == 5 && shown(chat, "Давай в восемь") != null);
        assertEquals("Давай в восемь", last.body);
        // messages is a sorted map keyed by id, so lastKey() is the newest message on the server;
        // the shown item must carry that server id.
        assertEquals(server.store.messages.lastKey().intValue(), last.id);
    }

    @Test
    public void anEmptyOrBlankTextIsNotSent() {
        startSignedIn();
        View chat = openChat();
        // Server and adapter counts are taken before the clicks so that any stray send or local
        // echo would change them.
        int before = server.store.messages.size();
        RecyclerListView list = find(chat, RecyclerListView.class);
        int shownBefore = list.getAdapter().getItemCount();

        // First click with the input still empty.
        send(chat).performClick();
        // Second click with only spaces and a newline, which must count as blank.
        input(chat).setText("   \n ");
        send(chat).performClick();

        // Advancing the main looper 500 ms runs any delayed posts a send would have scheduled, so
        // a false pass from unrun work is unlikely.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        drain(MessagesController.getInstance());
        assertEquals(before, server.store.messages.size());
        // The list must not gain a pending row either.
        assertEquals(shownBefore, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessageThatArrivesByLongPollAppearsInTheOpenChat() throws Exception {
        // A one-element array lets the lambda write the latest status, since captured locals must
        // be effectively final.
        final int[] status = {0};
        // The observer is registered before the start, so no status event fired during sign-in or
        // chat opening is missed.
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        startSignedIn();
        View chat = openChat();
        // the system starts the service MessagesController.start asked for
        startLongPoll();
        // Delivery is only meaningful once the long poll session reports STATUS_DEFAULT.
        await("the long poll session", 20000, () -> status[0] == LongPollService.STATUS_DEFAULT);

        // The server records a new message; the test passes only if the long poll carries it into
        // the already open chat view.
        server.store.deliver(2, 2, "Я уже выхожу");
        await("the new message in the chat", 20000, () -> shown(chat, "Я уже выхожу") != null);
    }

    /**
     * Signed in before the start: the cold start's rating prompt, answered as a user would, then
     * the drawer's dialogs.
     */
    private void startSignedIn() {
        // login() stores an account before the activity exists, so setup() takes the signed-in
        // path and shows the prompt instead of the login screen.
        login();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog must be the prompt titled "Привет"; the cast fails if no
        // AlertDialog was shown.
        assertEquals("Привет", shadowOf(prompt).getTitle().toString());
        // The positive button dismisses the prompt so that the drawer's dialogs can be tapped.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the dialogs", 20000, () -> shown(decor(launch.get()), "Вечером созвонимся?") != null);
    }

    /**
     * Taps Мария's dialog and waits for its history; returns the chat screen's view.
     */
    private View openChat() {
        // The row is found by its last message text, so the tap lands on peer 2's dialog.
        tap(shown(decor(launch.get()), "Вечером созвонимся?"));
        // The chat counts as open only when it is the top fragment and its history shows the
        // second message.
        await("the chat", 20000, () -> top(launch.get()) instanceof ChatFragment && shown(top(launch.get()).getView(), "Привет, как дела?") != null);
        return top(launch.get()).getView();
    }

    /**
     * The texts of the user's messages to Мария at the stand-in.
     */
    private List<String> sentToMaria() {
        List<String> texts = new ArrayList<>();
        // The lock on server.store keeps the server thread from changing the map while it is
        // iterated.
        synchronized (server.store) {
            for (JSONObject message : server.store.messages.values()) {
                // Only messages in peer 2's conversation sent by the user's own id are counted.
                if (message.optInt("peer_id") == 2 && message.optInt("from_id") == server.store.me) {
                    texts.add(message.optString("text"));
                }
            }
        }
        return texts;
    }
}
