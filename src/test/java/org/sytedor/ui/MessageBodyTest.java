/*
 * Builds message bodies through UI.createText, UI.createAttachments and UI.msg, then checks the
 * resulting views by measuring them and sending real touch events. layOut measures every view at
 * most 2000 px wide with unbounded height and lays it out at the origin. tap and the grid
 * positions depend on that layout having run, because Layout and child bounds only exist
 * afterwards. The checks cover link spans and their taps, expanding a truncated post, emoji width,
 * the view class chosen for each attachment type, nested forwards, and the photo grid's geometry.
 */
package org.sytedor.ui;

import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.sytedor.AppTestCase;
import org.sytedor.api.models.VKMessage;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.LinkParser;
import org.sytedor.messenger.XImageSpan;
import org.sytedor.ui.Components.AttachAudioMsgView;
import org.sytedor.ui.Components.AttachAudioView;
import org.sytedor.ui.Components.AttachItem;
import org.sytedor.ui.Components.AttachVideoView;
import org.sytedor.ui.Components.FixedDraweeView;
import org.sytedor.ui.Components.FixedTextView;
import org.sytedor.ui.Components.FlowLayout;
import org.sytedor.ui.Components.FwdMessage;
import org.sytedor.ui.Components.LinkSpan;
import org.sytedor.ui.Components.PollView;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The views of a message, comment or post body, built as the adapters build them. Text is
 * measured for real, so taps land on the characters they aim at.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageBodyTest extends AppTestCase {

    @Test
    public void textLinksAreClickable() throws Exception {
        // The bracket markup [id1|name] is meant to become a link shown as the name only.
        FixedTextView text = UI.createText("Смотри example.com/page и [id1|Павел Дуров]!", false, false, 0, false);
        assertEquals("Смотри example.com/page и Павел Дуров!", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        LinkSpan[] links = spanned.getSpans(0, spanned.length(), LinkSpan.class);
        assertEquals(2, links.length);
        // "Смотри " is 7 characters, so offset 7 is the first character of the address.
        LinkSpan address = spanned.getSpans(7, 7, LinkSpan.class)[0];
        // The prefix up to the name is 7 + 16 ("example.com/page") + 3 (" и ") = 26 characters, so
        // offset 27 lies inside the name.
        LinkSpan name = spanned.getSpans(27, 27, LinkSpan.class)[0];
        assertEquals("http://example.com/page", address.getLink());
        assertEquals("example.com/page", spanned.subSequence(spanned.getSpanStart(address), spanned.getSpanEnd(address)).toString());
        assertEquals("https://m.vk.com/id1", name.getLink());
        assertEquals("Павел Дуров", spanned.subSequence(spanned.getSpanStart(name), spanned.getSpanEnd(name)).toString());

        // a tap on the name opens the web screen; a tap on plain text does not
        ArrayList<Object> opened = new ArrayList<>();
        // Every addFragment event's first argument is collected, so the count shows how many
        // screens a tap opened.
        AppCenter.getInstance().addObserver((id, args) -> opened.add(args[0]), AppCenter.addFragment);
        layOut(text);
        // Two characters into the name is clearly inside the link span.
        tap(text, spanned.getSpanStart(name) + 2);
        assertEquals(1, opened.size());
        assertTrue(opened.get(0) instanceof WebViewFragment);
        // Offset 2 is inside "Смотри", which has no span, so the count must stay at 1.
        tap(text, 2);
        assertEquals(1, opened.size());

        // a public chat's text is HTML
        assertEquals("a < b\nответ Ивану", UI.createText("a &lt; b\n[post5|ответ Ивану]", false, false, 0, true).getText().toString());
    }

    @Test
    public void longTextOpensInPlace() {
        // Sixty words of "слово" plus a number, each followed by a space, make the post long
        // enough for truncatePost to cut it.
        StringBuilder post = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            post.append("слово").append(i).append(' ');
        }
        FixedTextView text = UI.createText(LinkParser.truncatePost(post.toString()), true, false, 0, false);
        String shown = text.getText().toString();
        // The cut text must end with an ellipsis and a new line holding the "Показать полностью…"
        // label.
        assertTrue(shown, shown.endsWith("…\nПоказать полностью…"));
        layOut(text);
        // Three characters before the end falls inside the label, so the tap hits its span.
        tap(text, shown.length() - 3);
        // After the tap the view holds the whole post, trailing space included.
        assertEquals(post.toString(), text.getText().toString());
    }

    @Test
    public void aLineWithAnEmojiIsAsWideAsItsTextAndImage() {
        // the smallest text size on offer, where an emoji image is wider than its glyph
        AppSettings.textSize = 12;
        // The surrogate pair is a single emoji of two chars, followed by a long line and a short
        // second line.
        FixedTextView text = UI.createText("\uD83D\uDE00 длинная строка текста\nок", true, false, 0, false);
        // Exactly one image span must cover the two chars of the emoji.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 2, XImageSpan.class).length);
        layOut(text);
        float words = text.getPaint().measureText(" длинная строка текста");
        // The view must be at least as wide as the rest of the line plus 20 scaled units for the
        // image plus both paddings; the sum is rounded as a pixel width is.
        assertTrue(text.getMeasuredWidth() >= text.getPaddingLeft() + Math.round(words + UI.scale(20)) + text.getPaddingRight());
    }

    @Test
    public void eachAttachmentGetsItsView() throws Exception {
        // Nine attachments in order: sticker, photo, video, audio, document, voice document,
        // graffiti document, link, poll.
        JSONArray attachments = new JSONArray()
                .put(new JSONObject().put("sticker", new JSONObject("{id:1,product_id:2,width:256,height:256,photo_64:'http://127.0.0.1/64',photo_128:'http://127.0.0.1/128',"
                        + "photo_256:'http://127.0.0.1/256',photo_352:'http://127.0.0.1/352',photo_512:'http://127.0.0.1/512'}")))
                .put(new JSONObject().put("photo", photo(1, 800, 600)))
                .put(new JSONObject().put("video", new JSONObject("{id:2,owner_id:1,title:'t',description:'',date:1,views:1,comments:0,duration:75,photo_320:'http://127.0.0.1/v'}")))
                .put(new JSONObject().put("audio", new JSONObject("{id:3,owner_id:1,title:'Песня',artist:'Автор',duration:200,date:1}")))
                .put(new JSONObject().put("doc", new JSONObject("{id:4,owner_id:1,type:1,size:2048,date:1,title:'report.pdf',ext:'pdf',url:'http://127.0.0.1/d'}")))
                .put(new JSONObject().put("doc", new JSONObject("{id:5,owner_id:1,type:5,size:1,date:1,title:'voice',ext:'ogg',url:'http://127.0.0.1/a',"
                        + "preview:{audio_msg:{link_ogg:'http://127.0.0.1/o',link_mp3:'http://127.0.0.1/m',duration:7,waveform:[1,5,9]}}}")))
                .put(new JSONObject().put("doc", new JSONObject("{id:6,owner_id:1,type:4,size:1,date:1,title:'g',ext:'png',url:'http://127.0.0.1/g',"
                        + "preview:{graffiti:{src:'http://127.0.0.1/g',width:400,height:200}}}")))
                .put(new JSONObject().put("link", new JSONObject("{url:'http://127.0.0.1/news',title:'Новость',description:''}")))
                .put(new JSONObject().put("poll", new JSONObject("{id:7,owner_id:1,created:1,question:'Да?',votes:3,answer_id:0,"
                        + "answers:[{id:1,votes:2,text:'Да',rate:66.7},{id:2,votes:1,text:'Нет',rate:33.3}]}")));
        VKMessage message = new VKMessage(new JSONObject().put("date", 1).put("user_id", 1).put("body", "").put("attachments", attachments));
        ArrayList<View> views = build(message);
        // Nine attachments give eight views because the photo and the video share one FlowLayout;
        // the others map one to one in the same order.
        assertArrayEquals(new Class[]{FixedDraweeView.class, FlowLayout.class, AttachAudioView.class, AttachItem.class, AttachAudioMsgView.class,
                FixedDraweeView.class, AttachItem.class, PollView.class}, classes(views));
        FlowLayout grid = (FlowLayout) views.get(1);
        assertEquals(FixedDraweeView.class, grid.getChildAt(0).getClass());
        assertEquals(AttachVideoView.class, grid.getChildAt(1).getClass());
        assertEquals("report.pdf", ((AttachItem) views.get(3)).title.getText().toString());
        // The extension is shown upper case and 2048 bytes are shown as 2 KB.
        assertEquals("PDF · 2 KB", ((AttachItem) views.get(3)).decs.getText().toString());
        // A poll with two answers must have four child views.
        assertEquals(2 + 2, ((PollView) views.get(7)).getChildCount());
        // a graffiti keeps its shape
        assertEquals(views.get(5).getLayoutParams().width, 2 * views.get(5).getLayoutParams().height);

        // a place comes as the message's coordinates
        VKMessage geo = new VKMessage(new JSONObject("{date:1,user_id:1,body:'',geo:{coordinates:'55.75 37.62'}}"));
        // The message has no attachments; the only view comes from geo_coordinates.
        views = build(geo);
        assertArrayEquals(new Class[]{AttachItem.class}, classes(views));
        // The coordinates "55.75 37.62" are shown swapped and comma-joined.
        assertEquals("37.62,55.75", ((AttachItem) views.get(0)).decs.getText().toString());

        // forwarded messages, one inside the other, each with its text and attachments
        VKMessage fwd = new VKMessage(new JSONObject().put("date", 1).put("user_id", 1).put("body", "")
                .put("fwd_messages", new JSONArray().put(new JSONObject().put("date", 1).put("user_id", 2).put("body", "первое")
                        .put("attachments", new JSONArray().put(new JSONObject().put("photo", photo(2, 600, 800))))
                        .put("fwd_messages", new JSONArray().put(new JSONObject("{date:1,user_id:3,body:'второе'}"))))));
        views = new ArrayList<>();
        // Forwards go through UI.msg, which gets the forwards list and the outer message id rather
        // than an attachments array.
        UI.msg(fwd.forwards, views::add, Application.context, fwd.id);
        assertArrayEquals(new Class[]{FwdMessage.class}, classes(views));
        LinearLayout body = ((FwdMessage) views.get(0)).body;
        // Inside the forward's body the text comes first, then its photo grid, then the nested
        // forward.
        assertEquals("первое", ((FixedTextView) body.getChildAt(0)).getText().toString());
        assertTrue(body.getChildAt(1) instanceof FlowLayout);
        // The third child is itself a FwdMessage, so nesting builds recursively.
        LinearLayout inner = ((FwdMessage) body.getChildAt(2)).body;
        assertEquals("второе", ((FixedTextView) inner.getChildAt(0)).getText().toString());
    }

    @Test
    public void photoGridFillsTheWidth() throws Exception {
        // The widest the grid may be, in pixels.
        int max = UI.dp(UI.maxThumbsWidth);

        // one photo: as wide as the grid may be, in its own shape
        Rect[] one = grid(photo(1, 1000, 500));
        // The tolerances of 2 and 3 px allow for rounding when widths are split.
        assertEquals(max, one[0].width(), 2);
        // A 1000 by 500 photo keeps its 2:1 shape: 500 high at full width becomes max/2.
        assertEquals(max / 2, one[0].height(), 2);

        // a tall photo first: a left column as high as the three stacked beside it
        Rect[] tall = grid(photo(1, 300, 600), photo(2, 1200, 600), photo(3, 900, 600), photo(4, 1800, 600));
        assertEquals(0, tall[0].left);
        assertEquals(max, tall[1].right, 3);
        for (int i = 1; i < 4; i++) {
            // Each stacked photo starts where the column ends and has the width of the first
            // stacked one.
            assertEquals(tall[0].right, tall[i].left);
            assertEquals(tall[1].width(), tall[i].width());
        }
        assertEquals(tall[1].bottom, tall[2].top);
        assertEquals(tall[2].bottom, tall[3].top);
        // The column's bottom must meet the stack's bottom within 3 px.
        assertEquals(tall[0].bottom, tall[3].bottom, 3);

        // mixed shapes: justified rows, each as wide as the grid and of one height
        Rect[] rows = grid(photo(1, 600, 600), photo(2, 1200, 600), photo(3, 400, 600), photo(4, 600, 600), photo(5, 900, 600));
        assertEquals(rows[0].top, rows[1].top);
        assertEquals(rows[0].height(), rows[1].height());
        assertEquals(max, rows[1].right, 3);
        assertEquals(rows[0].bottom, rows[2].top);
        assertEquals(0, rows[2].left);
        assertEquals(rows[2].top, rows[4].top);
        assertEquals(max, rows[4].right, 3);
        // The two rows must differ, which rules out all five sitting on one line.
        assertFalse(rows[0].top == rows[2].top);
    }

    /**
     * The photos of a message, laid out in its grid: where each one is.
     */
    private static Rect[] grid(JSONObject... photos) throws Exception {
        JSONArray attachments = new JSONArray();
        for (JSONObject photo : photos) {
            attachments.put(new JSONObject().put("photo", photo));
        }
        VKMessage message = new VKMessage(new JSONObject().put("date", 1).put("user_id", 1).put("body", "").put("attachments", attachments));
        // With only photos, the grid is the first and only view built.
        FlowLayout grid = (FlowLayout) build(message).get(0);
        // The grid must be laid out before its children have bounds.
        layOut(grid);
        Rect[] rects = new Rect[grid.getChildCount()];
        for (int i = 0; i < rects.length; i++) {
            View child = grid.getChildAt(i);
            // Bounds are in the grid's coordinates, as getLeft and getTop return them relative to
            // the parent.
            rects[i] = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
        return rects;
    }

    private static JSONObject photo(int id, int width, int height) throws Exception {
        // A photo with a single size of type "x" whose source and dimensions match the photo's
        // own.
        return new JSONObject().put("id", id).put("owner_id", 1).put("album_id", 1).put("date", 1).put("width", width).put("height", height)
                .put("sizes", new JSONArray().put(new JSONObject().put("type", "x").put("src", "http://127.0.0.1/" + id).put("width", width).put("height", height)));
    }

    private static ArrayList<View> build(VKMessage message) {
        ArrayList<View> views = new ArrayList<>();
        // The geo coordinates and message id are passed along with the attachments, so a geo-only
        // message still yields a view.
        UI.createAttachments(message.attachments, views::add, message.geo_coordinates, Application.context, message.id, false);
        return views;
    }

    private static Class<?>[] classes(ArrayList<View> views) {
        Class<?>[] classes = new Class[views.size()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = views.get(i).getClass();
        }
        return classes;
    }

    private static void layOut(View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width is capped at 2000 px with AT_MOST so wrapping content stays bounded; height is
        // left unspecified.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout at the origin at the measured size is needed before getLayout() or child bounds
        // can be read.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * A finger put down and lifted on the character at offset.
     */
    private static void tap(FixedTextView text, int offset) {
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // The x is the midpoint between this character and the next, shifted by the total left
        // padding because Layout coordinates exclude padding.
        float x = (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2 + text.getTotalPaddingLeft();
        // The y is the middle of the character's line, likewise shifted by the top padding.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so it reads as a short tap rather
        // than a long press or drag.
        text.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
