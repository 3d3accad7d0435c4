/*
 * Exercises the chat input bar's send paths in one opened chat: text with a size picked on a
 * SeekBar dialog, a sticker and a graffiti from the emoji popup, a gallery photo through its
 * upload, and items from the audio, video and document pickers in AttachFragment. Views are
 * reached by position: bar indexes the last row of ChatInputText, and the attach sheet's buttons
 * are found by integer tags. Outcomes are checked in the test server's store through sent(), which
 * keeps peer 2's entries that carry a random_id. keyboardUp and attachSheet set up what the bar
 * and the sheet need before a test acts on them.
 */
package org.sytedor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKSticker;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Components.AttachDialog;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.RecyclerListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat's input bar sends besides plain text: big text, stickers and graffiti from the
 * emoji panel, photos from the attach sheet and the user's audio, video and documents, in Мария's
 * (2) chat at the stand-in.
 */
public class ChatInputBarTest extends ScreenTestCase {

    /**
     * Set by openChat and read from the await lambdas and the helpers that find the top screen.
     */
    private LaunchActivity activity;

    @Test
    public void aBigTextAStickerAndAGraffitiGoFromTheBarToTheStandIn() throws Exception {
        // a graffiti the user drew before, among the user's documents
        server.store.docs.put("1_42", new JSONObject("{owner_id:1,id:42,title:'Кот',size:2048,ext:'png',date:1700003100,type:4,"
                + "preview:{graffiti:{src:'" + server.url + "/img/doc1_42.png',width:400,height:300}}}"));
        View chat = openChat();
        // The size offer needs the keyboard up, as the second test checks.
        keyboardUp();
        text(chat).setText("Ура!");
        // a long press on send offers the size; the bar slid to its end and let go sends at +16
        assertTrue(bar(chat, 3).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar size = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
        long now = SystemClock.uptimeMillis();
        // A touch at width - 1 stays inside the bar at its last pixel, which sets its maximum.
        size.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size.getWidth() - 1, size.getHeight() / 2f, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, size.getWidth() - 1, size.getHeight() / 2f, 0));

        bar(chat, 2).performClick();
        // The same GridView serves each tab; switching tabs changes only what its adapter holds.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = find(panel.getContentView(), GridView.class);
        tab(panel, "Стикеры");
        // The sticker is read before the click so its id can be matched in the sent message.
        VKSticker sticker = (VKSticker) grid.getAdapter().getItem(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        tab(panel, "Граффити");
        // The graffiti tab loads from the user's documents asynchronously; the one entry added
        // above is expected.
        await("the graffiti", 20000, () -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        await("the three messages at the stand-in", 20000, () -> sent().size() == 3);
        // Messages come in the store map's order: the big text first, then the sticker with empty
        // text, then the graffiti.
        assertEquals("Ура!", sent().get(0).getString("text"));
        assertEquals(Arrays.asList("doc-128822572_439250146"), attachments(sent().get(0)));
        assertEquals("", sent().get(1).getString("text"));
        assertEquals(Arrays.asList("sticker" + sticker.id), attachments(sent().get(1)));
        assertEquals(Arrays.asList("doc1_42"), attachments(sent().get(2)));
    }

    @Test
    public void theSizeIsOfferedOnlyWithTheKeyboardUpSomeTextAndFewerThanNineAttachments() throws Exception {
        View chat = openChat();
        text(chat).setText("Ура!");
        // With the keyboard down, the long press is not handled even with text typed.
        assertFalse(bar(chat, 3).performLongClick());
        keyboardUp();
        text(chat).setText("");
        // With the keyboard up but no text, it is not handled either.
        assertFalse(bar(chat, 3).performLongClick());
        // nine documents handed on by the picker
        ArrayList<Object> docs = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            docs.add(new VKDoc(new JSONObject("{id:" + i + ",owner_id:1,type:1,size:10,date:0,title:'d',ext:'txt',url:''}")));
        }
        // Nine documents reach the bar for peer 2 through the addAttachments event.
        AppCenter.getInstance().sendEvent(AppCenter.addAttachments, docs, 2);
        text(chat).setText("Ура!");
        assertFalse(bar(chat, 3).performLongClick());
        // No dialog was shown in any of the three cases.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndSent() throws Exception {
        // A synchronized list lets the test read the stages while the observer adds to it.
        List<Integer> stages = Collections.synchronizedList(new ArrayList<>());
        AppCenter.getInstance().addObserver((id, args) -> stages.add((int) args[0]), AppCenter.uploadPhoto);
        // the photo the gallery will hand back
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sea.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        View chat = openChat();

        Dialog sheet = attachSheet(chat);
        // Waiting for the empty-photos text makes sure the recent-photo load is done before the
        // gallery button is pressed.
        await("the recent photos", 5000, () -> shown(sheet.getWindow().getDecorView(), "Нету фотографий") != null);
        sheet.getWindow().getDecorView().findViewWithTag(2).performClick();
        // The started intent wraps the real request in EXTRA_INTENT, and that inner intent must be
        // ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ChatInputText input = find(chat, ChatInputText.class);
        await("the uploaded photo", 20000, () -> !input.getAttachmentsIds().isEmpty());
        // Repeats are dropped while keeping first order, so the stages must have reached 1, 2, 3,
        // 4 in that order, repeats allowed.
        assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<>(new LinkedHashSet<>(stages)));
        List<String> ids = input.getAttachmentsIds();
        bar(chat, 3).performClick();
        await("the message at the stand-in", 20000, () -> sent().size() == 1);
        assertEquals(ids, attachments(sent().get(0)));
        // The store's key is the attachment id without its photo prefix, e.g. photo1_5 gives 1_5.
        JSONObject saved = server.store.photos.get(ids.get(0).substring("photo".length()));
        // The server kept the picture's size, so the file itself was uploaded.
        assertEquals(64, saved.getInt("width"));
        assertEquals(48, saved.getInt("height"));
    }

    @Test
    public void theUsersVideoAudioAndDocumentArePickedAndSentWithTheText() throws Exception {
        View chat = openChat();
        // Tags 4, 3 and 5 open the video, music and document pickers.
        pick(chat, 4, "Летний отпуск");
        pick(chat, 3, "Группа крови");
        pick(chat, 5, "Отчёт.pdf");
        // The bar holds all three items at once, added over three separate trips to the pickers.
        assertEquals(3, find(chat, ChatInputText.class).getAttachmentsSize());
        text(chat).setText("Всё, что обещал");
        bar(chat, 3).performClick();

        await("the message at the stand-in", 20000, () -> sent().size() == 1);
        assertEquals("Всё, что обещал", sent().get(0).getString("text"));
        // The attachments follow the order they were picked in.
        assertEquals(Arrays.asList("video1_61", "audio1_71", "doc1_41"), attachments(sent().get(0)));
    }

    @Test
    public void attachWithNothingPickedDoesNothing() throws Exception {
        View chat = openChat();
        Dialog sheet = attachSheet(chat);
        sheet.getWindow().getDecorView().findViewWithTag(5).performClick();
        // the closed sheet no longer waits for the recent photos
        Field observers = AppCenter.class.getDeclaredField("observers");
        observers.setAccessible(true);
        assertFalse(((SparseArray<ArrayList<?>>) observers.get(AppCenter.getInstance())).get(AppCenter.photosLoaded).contains(sheet));
        await("the documents", 20000, () -> top(activity) instanceof AttachFragment && shown(top(activity).getView(), "Отчёт.pdf") != null);
        // picked, then put back
        tap(shown(top(activity).getView(), "Отчёт.pdf"));
        tap(shown(top(activity).getView(), "Отчёт.pdf"));
        // With nothing picked, Прикрепить leaves the picker open and adds nothing to the bar.
        shown(top(activity).getView(), "Прикрепить").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) instanceof AttachFragment);
        assertEquals(0, find(chat, ChatInputText.class).getAttachmentsSize());
    }

    @Test
    public void aPullToRefreshShowsTheDocumentsOnce() throws Exception {
        RecyclerListView list = documents(openChat(), 1);
        // The pull must not add a second copy of the one document: after the drain the count is
        // still 1.
        pull((SwipeRefreshLayout) list.getParent());
        drain(MessagesController.getInstance());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theDocumentsOpenedAgainShowTheirFirstPage() throws Exception {
        // 149 more documents plus the one already stored make 150; the first page shows 100.
        for (int i = 0; i < 149; i++) {
            server.store.docs.put("1_" + (1000 + i), new JSONObject().put("owner_id", 1).put("id", 1000 + i).put("title", "Файл " + i)
                    .put("size", 1024).put("ext", "txt").put("date", 1600000000 + i).put("type", 1));
        }
        View chat = openChat();
        RecyclerListView list = documents(chat, 100);
        list.scrollToPosition(99);
        // Scrolling to row 99 loads the rest, giving 150.
        await("the second page", 20000, () -> list.getAdapter().getItemCount() == 150);
        shown(top(activity).getView(), "Отмена").performClick();
        await("the chat again", 5000, () -> top(activity) instanceof ChatFragment);
        // Reopened after cancel, the picker lists 100 rows again, and Отчёт.pdf is among them.
        assertNotNull(shown(documents(chat, 100), "Отчёт.pdf"));
    }

    /** The documents picker of the attach sheet, once it lists the rows. */
    private RecyclerListView documents(View chat, int rows) {
        attachSheet(chat).getWindow().getDecorView().findViewWithTag(5).performClick();
        // Waits for the exact row count, so the list is whole before it is returned.
        await("the documents", 20000, () -> top(activity) instanceof AttachFragment && find(top(activity).getView(), RecyclerListView.class).getAdapter().getItemCount() == rows);
        return find(top(activity).getView(), RecyclerListView.class);
    }

    /** Picks one item in the sheet's picker (button 3 music, 4 video, 5 documents) and attaches it. */
    private void pick(View chat, int button, String title) {
        attachSheet(chat).getWindow().getDecorView().findViewWithTag(button).performClick();
        // Waiting for the title makes sure the picker's list has loaded before the tap.
        await("the picker's list", 20000, () -> top(activity) instanceof AttachFragment && shown(top(activity).getView(), title) != null);
        tap(shown(top(activity).getView(), title));
        // the count takes in what the bar holds already
        find(top(activity).getView(), TextView.class, view -> view.getText().toString().startsWith("Прикрепить (")).performClick();
        await("the chat again", 5000, () -> top(activity) instanceof ChatFragment);
    }

    /** Opens Мария's chat from the dialogs; returns the chat screen's view. */
    private View openChat() {
        activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the chat", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Привет, как дела?") != null);
        return top(activity).getView();
    }

    /** The soft keyboard comes up: the window (adjustResize) loses its height to it. */
    private void keyboardUp() {
        activity.findViewById(android.R.id.content).setPadding(0, 0, 0, UI.dp(200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The attach icon's sheet, the storage permission granted first as the user would. */
    private Dialog attachSheet(View chat) {
        // The permission is checked before the click because the click itself makes the request.
        boolean asked = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        bar(chat, 0).performClick();
        if (asked) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Granted results are passed back to the activity, whose handler then goes on to open
            // the sheet.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // The sheet must be open after the grant.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttachDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static void tab(PopupWindow panel, String name) {
        // Tabs are found by content description, and the first match is clicked.
        ArrayList<View> tabs = new ArrayList<>();
        panel.getContentView().findViewsWithText(tabs, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The input bar's last row: attach, text, emoji and send. */
    private static View bar(View chat, int index) {
        ChatInputText input = find(chat, ChatInputText.class);
        // The last child of ChatInputText is the row; index 0 is attach, 1 the text, 2 emoji, 3
        // send.
        return ((ViewGroup) input.getChildAt(input.getChildCount() - 1)).getChildAt(index);
    }

    private static EditText text(View chat) {
        return (EditText) bar(chat, 1);
    }

    /** The messages the app sent to Мария at the stand-in, oldest first. */
    private static List<JSONObject> sent() {
        // Entries with a random_id are taken as the app's sends; the order is the store map's
        // iteration order, read under its lock.
        List<JSONObject> sent = new ArrayList<>();
        synchronized (server.store) {
            for (JSONObject message : server.store.messages.values()) {
                if (message.optInt("peer_id") == 2 && message.has("random_id")) sent.add(message);
            }
        }
        return sent;
    }

    private static List<String> attachments(JSONObject message) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray array = message.optJSONArray("attachments");
        // The loop's null check turns a message with no attachments into an empty list.
        for (int i = 0; array != null && i < array.length(); i++) ids.add(array.getString(i));
        return ids;
    }
}
