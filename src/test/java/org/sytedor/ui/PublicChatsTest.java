/*
 * Covers public chats, the board topics of one community. A DialogsFragment section lists them,
 * the AllChatsFragment catalogue switches them on or off, and a topic opens as a ChatFragment. The
 * chosen topics are set through VK.setMyChats, and leaving the catalogue writes them to the "vk"
 * shared preferences under my_chats. The helpers wait on exact row counts instead of sleeping,
 * because pages load in the background. scroll also idles the main looper and drains
 * MessagesController at each position so queued page requests can complete. Tests that edit topics
 * while the app runs hold the store's lock, the same lock comments takes when reading.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.DialogsAdapter;
import org.sytedor.ui.Adapters.MessagesAdapter;
import org.sytedor.ui.Cells.StickerCell;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Public chats: the board topics of the app's community (127135082, where the user is an admin)
 * as chats, the catalogue of them, and a topic's conversation.
 */
public class PublicChatsTest extends ScreenTestCase {

    /** The public chats section's list, once it shows the number of rows. */
    private static RecyclerListView chats(LaunchActivity activity, int rows) {
        // A one-element array lets the lambda hand the found list back. The list is looked up
        // again on each poll, since the section or its view may still be null.
        final RecyclerListView[] list = {null};
        await("the public chats", 20000, () -> {
            DialogsFragment section = (DialogsFragment) section(activity);
            list[0] = section == null || section.getView() == null ? null : find(section.getView(), RecyclerListView.class);
            // A match needs a DialogsAdapter with exactly rows items; any other count keeps
            // waiting, so callers pass the count they expect after paging.
            return list[0] != null && list[0].getAdapter() instanceof DialogsAdapter && list[0].getAdapter().getItemCount() == rows;
        });
        return list[0];
    }

    private static List<String> titles(RecyclerListView list) {
        List<String> titles = new ArrayList<>();
        // Each row's action_text holds the topic title that the tests compare.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(((DialogsAdapter) list.getAdapter()).getDialog(i).action_text);
        return titles;
    }

    /** Opens the topic at the row of the list and waits for its comments. */
    private static ChatFragment open(LaunchActivity activity, RecyclerListView list, int row, String shows) {
        tap(list, row);
        // Waits for both the ChatFragment and a known comment text, so the returned fragment
        // already shows its messages.
        await("the topic", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), shows) != null);
        return (ChatFragment) top(activity);
    }

    /** The section's right icon: the catalogue of all public chats, once it lists the rows. */
    private static AllChatsFragment catalogue(LaunchActivity activity, RecyclerListView chats, int rows) {
        // The toolbar whose right view is shown is the section's own, and its right icon opens the
        // catalogue.
        find(chats.getRootView(), ToolBar.class, bar -> bar.getRightView().isShown()).getRightView().performClick();
        // The catalogue is returned only once its list holds exactly rows items.
        await("the catalogue", 20000, () -> top(activity) instanceof AllChatsFragment && find(top(activity).getView(), RecyclerListView.class).getAdapter().getItemCount() == rows);
        return (AllChatsFragment) top(activity);
    }

    /** More topics of the community at the stand-in, older than the data file's; their ids. */
    private static List<Integer> topics(int count) throws Exception {
        // For count 22 the ids run from 40000000 to 40000021, each with title Тема i and one
        // opening comment from owner 1.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ids.add(40000000 + i);
            server.store.topics.put(40000000 + i, new JSONObject().put("group_id", 127135082).put("id", 40000000 + i).put("title", "Тема " + i)
                    .put("created", 1600000000 + i).put("created_by", 1).put("comments", new JSONArray().put(new JSONObject()
                            .put("id", 5000 + i).put("from_id", 1).put("date", 1600000000 + i).put("text", "Начало"))));
        }
        return ids;
    }

    /** The list scrolled to its top and then to the row, and the pages that asked for loaded. */
    private static void scroll(RecyclerListView list, int row) {
        // Visits the top, then the row twice. Each visit is followed by 100 ms of main-looper time
        // and a drain, so a page asked for on the first visit can arrive before the second.
        for (int position : new int[]{0, row, row}) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drain(MessagesController.getInstance());
        }
    }

    private static StickerCell row(AllChatsFragment catalogue, int position) {
        return (StickerCell) find(catalogue.getView(), RecyclerListView.class).getLayoutManager().findViewByPosition(position);
    }

    /** Leaves the catalogue with back and waits for the public chats reloaded. */
    private static void leave(LaunchActivity activity, AllChatsFragment catalogue, List<String> reloaded) {
        activity.onBackPressed();
        // The catalogue must be detached, and the section must show exactly the reloaded titles in
        // that order.
        await("the public chats reloaded", 20000, () -> !catalogue.isAdded() && titles(chats(activity, reloaded.size())).equals(reloaded));
    }

    /** The comments of the topic at the stand-in, as "author: text". */
    private static List<String> comments(int topic) {
        List<String> comments = new ArrayList<>();
        // Read under the store's lock, which the tests also hold while editing topics.
        synchronized (server.store) {
            JSONArray all = server.store.topics.get(topic).optJSONArray("comments");
            // Each entry is from_id, a colon and the text, for example "3: Привет!".
            for (int i = 0; i < all.length(); i++) comments.add(all.optJSONObject(i).optInt("from_id") + ": " + all.optJSONObject(i).optString("text"));
        }
        return comments;
    }

    /** Taps the comment with the text and answers its options with the one titled so. */
    private static void choose(ChatFragment chat, String comment, String option, String... options) {
        tap(shown(chat.getView(), comment));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (CharSequence title : shadowOf(dialog).getItems()) titles.add(title.toString());
        // The dialog's items must match the expected options in order before one is clicked, so a
        // changed menu fails here.
        assertEquals(Arrays.asList(options), titles);
        shadowOf(dialog).clickOnItem(titles.indexOf(option));
    }

    @Test
    public void publicChatsInTheSideMenuListMyTopicsNewestFirstAndATapOpensOne() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // Set after launch but before the section is opened through the drawer, so the section
        // loads these two topics.
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34619558, 34620601)));
        drawer(activity, BaseFragment.DRAWER_PUBLIC_CHATS);
        RecyclerListView list = chats(activity, 2);
        assertEquals(Arrays.asList("Флудилка", "Общий чат"), titles(list));
        assertNotNull(shown(list, "Есть кто?"));

        ChatFragment chat = open(activity, list, 0, "Есть кто?");
        // Row 0 is Флудилка per the titles above; the chat's peer id and the type of the owner
        // registered for it are checked as fixed values.
        assertEquals(2134620601, chat.getArguments().getInt("peer_id"));
        assertEquals(5, VK.getInstance().getOwner(2134620601).type);
    }

    @Test
    public void aChatSwitchedOnInTheCatalogueIsSavedOnLeavingAndTheListReloads() {
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34619558)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        AllChatsFragment catalogue = catalogue(activity, chats(activity, 1), 3);
        List<String> rows = new ArrayList<>();
        // Each row is its title plus " +" when its switch is checked, so one list states both
        // order and switch state.
        for (int i = 0; i < 3; i++) rows.add(row(catalogue, i).title.getText() + (row(catalogue, i).switchCompat.isChecked() ? " +" : ""));
        // every topic of the community, latest activity first; mine switched on
        assertEquals(Arrays.asList("Помощь новичкам", "Флудилка", "Общий чат +"), rows);

        // Row 1 is Флудилка; clicking switchView turns its switchCompat on.
        row(catalogue, 1).switchView.performClick();
        assertTrue(row(catalogue, 1).switchCompat.isChecked());
        leave(activity, catalogue, Arrays.asList("Флудилка", "Общий чат"));
        // Leaving saves both ids, comma-separated, and the section reloads with both topics.
        assertEquals("34619558,34620601", activity.getSharedPreferences("vk", 0).getString("my_chats", ""));
    }

    @Test
    public void noChatLeftSwitchedOnSavesTheDefaultOne() {
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34620601)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        AllChatsFragment catalogue = catalogue(activity, chats(activity, 1), 3);
        // Row 1, Флудилка, is the only chat switched on. Turning it off leaves none, so leaving
        // saves 34619558 and the section shows only Общий чат.
        row(catalogue, 1).switchView.performClick();
        assertFalse(row(catalogue, 1).switchCompat.isChecked());
        leave(activity, catalogue, Arrays.asList("Общий чат"));
        assertEquals("34619558", activity.getSharedPreferences("vk", 0).getString("my_chats", ""));
    }

    @Test
    public void theCataloguePagesOnAndAsksAgainForAPageThatFailed() throws Exception {
        // 22 added topics plus the three already in the store make 25 catalogue rows, of which the
        // first page shows 20.
        topics(22);
        // the oldest topic, on the second page, fails the request until it has a title again
        JSONObject oldest = server.store.topics.get(40000000);
        oldest.remove("title");
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34619558)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        RecyclerListView list = find(catalogue(activity, chats(activity, 1), 20).getView(), RecyclerListView.class);
        // Scrolling to the last of the 20 asks for the second page, which fails, so the count
        // stays at 20.
        scroll(list, 19);
        assertEquals(20, list.getAdapter().getItemCount());
        synchronized (server.store) {
            // With the title back, the same scroll must ask for the failed page again.
            oldest.put("title", "Тема 0");
        }
        scroll(list, 19);
        List<String> titles = new ArrayList<>();
        for (VKDialog chat : ((AllChatsFragment.ChatsAdapter) list.getAdapter()).items) titles.add(chat.action_text);
        // 25 titles, all distinct, so the retried page was added once and no row repeats.
        assertEquals(25, titles.size());
        assertEquals(25, new HashSet<>(titles).size());
    }

    @Test
    public void myChatsPageOnAndAgainOnceMoreAreSwitchedOn() throws Exception {
        List<Integer> topics = topics(25);
        // 22 of the 25 added topics are switched on: the section shows 20 first and pages on to
        // 22.
        VK.getInstance().setMyChats(new ArrayList<>(topics.subList(0, 22)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        scroll(chats(activity, 20), 19);
        // The set size catches a topic listed twice across the two pages.
        assertEquals(22, new HashSet<>(titles(chats(activity, 22))).size());
        // its end asks for one more page, which is empty: the list has ended
        scroll(chats(activity, 22), 21);

        // three more switched on in the catalogue come with paging
        VK.getInstance().setMyChats(new ArrayList<>(topics));
        // The event makes the section reload; it starts again at 20 rows and must page on to all
        // 25.
        AppCenter.getInstance().sendEvent(AppCenter.updateMyChats);
        scroll(chats(activity, 20), 19);
        assertEquals(25, new HashSet<>(titles(chats(activity, 25))).size());
    }

    @Test
    public void aPageOfMyChatsThatFailedIsAskedForAgain() throws Exception {
        // 22 switched on: 20 on the first page, 2 on the second.
        VK.getInstance().setMyChats(new ArrayList<>(topics(22)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        RecyclerListView list = chats(activity, 20);
        // Topic 40000000 has the earliest creation time, so it falls on the second page; without
        // its title that page's request fails.
        JSONObject topic = server.store.topics.get(40000000);
        synchronized (server.store) {
            topic.remove("title");
        }
        scroll(list, 19);
        assertEquals(20, list.getAdapter().getItemCount());
        synchronized (server.store) {
            topic.put("title", "Тема 0");
        }
        // The same scroll after the title is back reaches 22 distinct rows, so the failed page was
        // asked for again.
        scroll(list, 19);
        assertEquals(22, new HashSet<>(titles(chats(activity, 22))).size());
    }

    @Test
    public void aTopicShowsNewCommentsWhileOpenAndSendsMine() throws Exception {
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34619558)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        ChatFragment chat = open(activity, chats(activity, 1), 0, "Привет!");
        MessagesAdapter adapter = (MessagesAdapter) find(chat.getView(), RecyclerListView.class).getAdapter();
        // Messages 0 and 1 are the topic's first two comments, oldest first.
        assertEquals("Всем привет в общем чате", adapter.getMessage(0).body);
        assertEquals("Привет!", adapter.getMessage(1).body);

        // A comment stored at the server by owner 4 while the topic is open must appear without
        // any action from the user.
        server.store.comment(4, 34619558, "Я тоже здесь");
        await("the new comment", 20000, () -> shown(chat.getView(), "Я тоже здесь") != null);

        ChatInputText bar = find(chat.getView(), ChatInputText.class);
        // Same input-row layout as in the post screen: field at index 1, send button at index 3.
        ViewGroup row = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        ((EditText) row.getChildAt(1)).setText("Всем добрый вечер");
        row.getChildAt(3).performClick();
        await("the comment at the stand-in", 20000, () -> comments(34619558).contains(server.store.me + ": Всем добрый вечер"));
        VKMessage mine = adapter.getMessage(adapter.getItemCount() - 1);
        // Index 3 is the comment just sent: before it come the two opening comments and the one
        // added by owner 4.
        int id = server.store.topics.get(34619558).getJSONArray("comments").getJSONObject(3).getInt("id");
        // The same VKMessage object in the adapter must reach status 4 and take the id the server
        // stored.
        await("the comment shown as sent", 20000, () -> mine.status == 4 && mine.id == id);
        assertEquals("Всем добрый вечер", mine.body);
    }

    @Test
    public void anAdminDeletesACommentAndBlocksItsAuthorButNoOtherAdmin() throws Exception {
        // Мария is an admin of the community too
        server.store.groups.get(127135082).getJSONArray("admins").put(2);
        VK.getInstance().setMyChats(new ArrayList<>(Arrays.asList(34619558)));
        LaunchActivity activity = launch(BaseFragment.DRAWER_PUBLIC_CHATS);
        ChatFragment chat = open(activity, chats(activity, 1), 0, "Привет!");

        // Привет! is by owner 3, and its options include Заблокировать after Удалить.
        choose(chat, "Привет!", "Заблокировать", "Ответить", "Копировать", "Удалить", "Заблокировать");
        await("the ban", 20000, () -> server.store.bans.containsKey("127135082_3"));
        // The ban must end 86400 seconds, one day, after now, within 60 seconds either way.
        assertEquals(System.currentTimeMillis() / 1000 + 86400, server.store.bans.get("127135082_3"), 60);

        // This comment offers no Заблокировать, unlike Привет!; the test made owner 2 an admin at
        // its start.
        choose(chat, "Всем привет в общем чате", "Удалить", "Ответить", "Копировать", "Удалить");
        // Deleting asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only "3: Привет!" is left at the server, and the deleted text is gone from the screen.
        await("the comment deleted", 20000, () -> comments(34619558).equals(Arrays.asList("3: Привет!")));
        assertNull(shown(chat.getView(), "Всем привет в общем чате"));
    }
}
