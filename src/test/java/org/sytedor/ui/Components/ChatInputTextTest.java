/*
 * Tests the chat input bar on its own, outside any chat screen. Each test builds a bar in a
 * Robolectric activity and works it as a user would, through the children of its last row: index 1
 * is the text field and index 3 is the send button. Every onSend call adds one entry to each of
 * three lists. One test checks that a photo still uploading is held back until setFinish, and the
 * other checks that only a message made of an emoji is flagged as emoji.
 */
package org.sytedor.ui.Components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.sytedor.AppTestCase;
import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.messenger.MediaController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatInputTextTest extends AppTestCase {

    /**
     * Entry i of texts, sent and emoji all come from the i-th onSend call. JUnit makes a new test
     * object for each test method, so each test starts with empty lists.
     */
    private final ArrayList<String> texts = new ArrayList<>();
    /**
     * Holds null for a send that carried no attachments, as in the first send of the photo test.
     */
    private final ArrayList<VKAttachments> sent = new ArrayList<>();
    private final ArrayList<Boolean> emoji = new ArrayList<>();

    /**
     * The input bar in an activity, as the chat screen holds it; its last row is attach, text,
     * emoji and send.
     */
    private ChatInputText input() {
        // setup() takes the activity through its lifecycle, so the bar gets a real window and
        // context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatInputText input = new ChatInputText(activity);
        activity.setContentView(input);
        // Only sends are recorded; the attach and forward-remove callbacks do nothing.
        input.setOnInputListener(new ChatInputText.OnInputListener() {
            @Override
            public void onSend(String text, boolean isEmoji, VKAttachments attachments, int addTextSize) {
                texts.add(text);
                sent.add(attachments);
                emoji.add(isEmoji);
            }

            @Override
            public void onClickAttach(boolean canHideKeyboard) {
            }

            @Override
            public void onForwardRemove() {
            }
        });
        return input;
    }

    /**
     * The casts in the tests rely on this row order: attach at 0, text at 1, emoji at 2, send at
     * 3. Reordering the row breaks them.
     */
    private static View rowChild(ChatInputText input, int index) {
        return ((ViewGroup) input.getChildAt(input.getChildCount() - 1)).getChildAt(index);
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if there is none. Children are visited in order, so an earlier sibling's match
     * wins.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aPhotoIsSentOnlyOnceItsUploadHasFinished() throws Exception {
        ChatInputText input = input();
        EditText text = (EditText) rowChild(input, 1);
        View send = rowChild(input, 3);

        MediaController.Image image = new MediaController.Image();
        image.id = 42;
        image.path = "/sdcard/DCIM/1.jpg";
        // The image is attached before any upload is reported for its id 42, so the bar holds it
        // but has no uploaded id for it yet.
        input.addAttach(image);
        text.setText("first");
        send.performClick();
        // While the photo uploads the text goes alone, and the photo stays in the bar.
        assertEquals("first", texts.get(0));
        assertNull(sent.get(0));
        assertEquals(1, input.getAttachmentsSize());
        // The size counts the pending image, while the ids list holds only finished uploads, which
        // is why 1 and empty both hold here.
        assertTrue(input.getAttachmentsIds().isEmpty());

        // Id 42 ties these calls to the image attached above. The parsed photo has owner 5 and id
        // 7, which gives the id photo5_7.
        input.setActiveUpload(42);
        input.setProgress(42, 60);
        input.setFinish(42, VKPhoto.parse(new JSONObject("{\"id\":7,\"owner_id\":5,\"album_id\":-3,\"date\":1700000000,\"photo_604\":\"https://127.0.0.1:1/7.jpg\"}")));
        send.performClick();
        // The first send cleared the field, so the second send carries an empty text along with
        // the photo.
        assertEquals("", texts.get(1));
        assertEquals(Arrays.asList("photo5_7"), sent.get(1).getIdsArrray());
        assertEquals(0, input.getAttachmentsSize());
    }

    @Test
    public void onlyATextWithAnEmojiIsSentAsOne() {
        ChatInputText input = input();
        EditText text = (EditText) rowChild(input, 1);
        View send = rowChild(input, 3);
        // The emoji comes in through the bar's emoji callback rather than setText. The first send
        // is emoji alone (true), and the plain text after it must give false.
        input.onEmojiClicked("\uD83D\uDE00");
        send.performClick();
        text.setText("просто текст");
        send.performClick();
        assertEquals(Arrays.asList(true, false), emoji);
    }
}
