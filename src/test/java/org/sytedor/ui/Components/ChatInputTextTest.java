package org.sytedor.ui.Components;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.sytedor.AppTestCase;
import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKProduct;
import org.sytedor.messenger.MediaController;
import org.sytedor.messenger.MessagesController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatInputTextTest extends AppTestCase {

    private final ArrayList<String> texts = new ArrayList<>();
    private final ArrayList<VKAttachments> sent = new ArrayList<>();

    /**
     * The input bar in an activity, as the chat screen holds it; its last row is attach, text,
     * emoji and send.
     */
    private ChatInputText input() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatInputText input = new ChatInputText(activity);
        activity.setContentView(input);
        input.setOnInputListener(new ChatInputText.OnInputListener() {
            @Override
            public void onSend(String text, boolean isEmoji, VKAttachments attachments, int addTextSize) {
                texts.add(text);
                sent.add(attachments);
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

    private static View rowChild(ChatInputText input, int index) {
        return ((ViewGroup) input.getChildAt(input.getChildCount() - 1)).getChildAt(index);
    }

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
    public void aStickerTappedInTheEmojiPanelIsSentAtOnce() throws Exception {
        // The packs as MessagesController.start() and the dialog load leave them: an inactive
        // one, then one of the app's own (its pictures come from a host that is never reached).
        MessagesController.getInstance().products = new ArrayList<>();
        MessagesController.getInstance().products.add(new VKProduct(new JSONObject("{\"id\":3,\"purchased\":1,\"active\":0,"
                + "\"title\":\"Off\",\"type\":\"stickers\",\"base_url\":\"\",\"stickers\":{\"base_url\":\"\",\"sticker_ids\":[300]}}")));
        MessagesController.getInstance().products.add(new VKProduct(new JSONObject("{\"id\":7,\"purchased\":1,\"active\":1,"
                + "\"title\":\"Cats\",\"type\":\"stickers\",\"base_url\":\"\",\"from_sytedor\":1,"
                + "\"stickers\":{\"base_url\":\"\",\"sticker_ids\":[701,702]}}")));
        ChatInputText input = input();

        // With no keyboard up, the emoji button opens it and the panel half a second later.
        rowChild(input, 2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel instanceof EmojiKeyboard && panel.isShowing());

        ArrayList<View> tabs = new ArrayList<>();
        panel.getContentView().findViewsWithText(tabs, "Стикеры", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) find(panel.getContentView(), GridView.class);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        assertEquals(Arrays.asList(""), texts);
        VKAttachments attachments = sent.get(0);
        assertEquals(11, attachments.type);
        assertEquals(701, attachments.sticker.id);
        assertEquals(7, attachments.sticker.product_id);
        assertEquals("http://sticker-cdn.example/stickers/images/701_256.png", attachments.sticker.photo_256);
    }

    @Test
    public void aPhotoIsSentOnlyOnceItsUploadHasFinished() throws Exception {
        ChatInputText input = input();
        EditText text = (EditText) rowChild(input, 1);
        View send = rowChild(input, 3);

        // Nothing typed and nothing attached: nothing is sent.
        send.performClick();
        assertTrue(texts.isEmpty());

        MediaController.Image image = new MediaController.Image();
        image.id = 42;
        image.path = "/sdcard/DCIM/1.jpg";
        input.addAttach(image);
        text.setText("first");
        send.performClick();
        // While the photo uploads the text goes alone, and the photo stays in the bar.
        assertEquals("first", texts.get(0));
        assertNull(sent.get(0));
        assertEquals(1, input.getAttachmentsSize());
        assertTrue(input.getAttachmentsIds().isEmpty());

        input.setActiveUpload(42);
        input.setProgress(42, 60);
        input.setFinish(42, VKPhoto.parse(new JSONObject("{\"id\":7,\"owner_id\":5,\"album_id\":-3,\"date\":1700000000,\"photo_604\":\"https://127.0.0.1:1/7.jpg\"}")));
        send.performClick();
        assertEquals("", texts.get(1));
        assertEquals(Arrays.asList("photo5_7"), sent.get(1).getIdsArrray());
        assertEquals(0, input.getAttachmentsSize());
    }
}
