package org.sytedor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.HashMap;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.ThumbAttachment;
import org.sytedor.api.models.VKAttachment;
import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKGift;
import org.sytedor.api.models.VKLink;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKPoll;
import org.sytedor.api.models.VKPost;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LinkParser;
import org.sytedor.messenger.emoji.EmojiUtil;
import org.sytedor.ui.Components.AttachAudioMsgView;
import org.sytedor.ui.Components.AttachAudioView;
import org.sytedor.ui.Components.AttachItem;
import org.sytedor.ui.Components.AttachVideoView;
import org.sytedor.ui.Components.ExpandTextSpan;
import org.sytedor.ui.Components.FixedDraweeView;
import org.sytedor.ui.Components.FixedTextView;
import org.sytedor.ui.Components.FlowLayout;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.FwdMessage;
import org.sytedor.ui.Components.PollView;
import org.sytedor.ui.Components.PostView;

/**
 * Static UI helpers: display metrics and dp conversion, main-thread posting and toasts, fonts and
 * the keyboard, and the views of a message, comment or post body.
 */
public class UI {

    /**
     * Receives the views built for a message, comment or post body, in order.
     */
    public interface OnAddView {
        void addView(View view);
    }

    /**
     * Read from the system resources at class load; checkDisplaySize refreshes it from a context.
     */
    public static float density = Resources.getSystem().getDisplayMetrics().density;
    public static Point displaySize = new Point(Resources.getSystem().getDisplayMetrics().widthPixels,
            Resources.getSystem().getDisplayMetrics().heightPixels);
    public static int statusBarHeight = 0;
    /**
     * The widest a message's photo grid may be, in dp.
     */
    public static int maxThumbsWidth;
    /**
     * Set while a drag inside a screen is under way, so the swipe back does not start.
     */
    public static boolean blockSwipe = false;
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    static {
        // Static initializers run in textual order, so density and displaySize are already set
        // here.
        checkMaxThumbsWidth();
    }

    public static int dp(float value) {
        // Zero stays exactly 0. Other values round up, so a positive value gives at least 1 px: at
        // density 2.625, dp(1) = ceil(2.625) = 3 and dp(16) = 42. A negative value rounds toward
        // zero.
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * A size in dp, as message thumbnails have it, in pixels.
     */
    public static int px(int value) {
        return dp(value);
    }

    public static float scale(float value) {
        return value * density;
    }

    public static void post(Runnable runnable) {
        Application.handler.post(runnable);
    }

    public static void post(Runnable runnable, long delay) {
        Application.handler.postDelayed(runnable, delay);
    }

    /**
     * Removes every pending post of this runnable, delayed or not.
     */
    public static void cancel(Runnable runnable) {
        Application.handler.removeCallbacks(runnable);
    }

    /**
     * Shows a toast; callable from any thread.
     */
    public static void msg(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isTablet() {
        // Counts as a tablet from a smallest width of 600 dp.
        return Application.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * newConfiguration is not read. maxThumbsWidth keeps its old value until checkMaxThumbsWidth
     * runs again.
     */
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        density = context.getResources().getDisplayMetrics().density;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                // Unlike getRealScreenSize, these metrics may leave out the system bars.
                display.getMetrics(metrics);
                displaySize.set(metrics.widthPixels, metrics.heightPixels);
            }
        }
    }

    /**
     * Three quarters of the narrower side of the screen, in dp.
     */
    public static void checkMaxThumbsWidth() {
        // For example, 1080 x 1920 px at density 3 gives 1080 / 3 * 0.75 = 270 dp. The cast drops
        // any fraction.
        maxThumbsWidth = (int) (Math.min(displaySize.x, displaySize.y) / density * 0.75f);
    }

    /**
     * The whole screen in pixels, with the system bars.
     */
    public static Point getRealScreenSize() {
        Point size = new Point();
        ((WindowManager) Application.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * A font from the assets, such as "fonts/rmedium.ttf", loaded once.
     */
    public static Typeface getTypeface(String path) {
        // Locked so that two threads asking for the same path create the typeface only once.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(path);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(Application.context.getAssets(), path);
                typefaces.put(path, typeface);
            }
            return typeface;
        }
    }

    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the focused view; no view, no keyboard.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The text of a message, comment or post at the user's text size plus addTextSize (dip):
     * mentions and web addresses become links, and emoji images when emoji is set. Public-chat
     * texts are HTML. A text cut by LinkParser.truncatePost shows in full on a click of its
     * "Показать полностью…". The third flag is false at every call and changes nothing.
     */
    public static FixedTextView createText(CharSequence text, boolean emoji, boolean unused, int addTextSize, boolean isPublicChat) {
        FixedTextView textView = new FixedTextView(Application.context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.textSize + addTextSize);
        // Newlines become <br> before the HTML parse, which would otherwise fold them into spaces.
        setText(textView, isPublicChat ? Html.fromHtml(text.toString().replace("\n", "<br>")) : text, emoji);
        return textView;
    }

    private static void setText(final FixedTextView textView, CharSequence text, final boolean emoji) {
        SpannableStringBuilder builder = LinkParser.parse(text);
        if (emoji) {
            // as 20dp emoji to 16dip text elsewhere
            int size = Math.round(textView.getTextSize() * 1.25f);
            // For example, 16 dip text at density 3 is 48 px, which gives 60 px emoji.
            EmojiUtil.addEmojis(textView.getContext(), builder, size, textView.getPaint().getFontMetricsInt().descent, size);
        }
        // Each expand span shows its full text on a click. That text goes through setText again,
        // so it gets its own link and emoji spans.
        for (final ExpandTextSpan span : builder.getSpans(0, builder.length(), ExpandTextSpan.class)) {
            span.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setText(textView, span.getLink(), emoji);
                }
            });
        }
        textView.setText(builder);
    }

    /**
     * Hands over the views of the attachments, in this order: the sticker, the photos, videos,
     * gifs and gifts in one FlowLayout grid, the audio, the documents (voice messages, graffiti
     * and files), links, polls, wall posts (a PostView) and the place. Grid sizes are those
     * ZhukovLayout gave the items: pixels in the feed, dp elsewhere. No view needs itemId, the id
     * of the message, comment or post. A tap opens what AttachmentsFragment's taps open (see open).
     */
    public static void createAttachments(VKAttachments attachments, OnAddView onAddView, String geo, Context context, int itemId, boolean fromFeed) {
        if (attachments.sticker != null) {
            // A sticker is always a 128 dp square.
            onAddView.addView(createImage(context, Uri.parse(attachments.sticker.photo_256), dp(128), dp(128)));
        }
        if (!attachments.media.isEmpty()) {
            // the viewer pages through the photos alone
            ArrayList<VKPhoto> photos = new ArrayList<>();
            for (VKAttachment media : attachments.media) {
                if (media instanceof VKPhoto) photos.add((VKPhoto) media);
            }
            FlowLayout flowLayout = new FlowLayout(context);
            for (VKAttachment media : attachments.media) {
                // Every media item must be a ThumbAttachment; any other type fails this cast.
                ThumbAttachment thumb = (ThumbAttachment) media;
                int width = fromFeed ? thumb.getWidth() : dp(thumb.getWidth());
                int height = fromFeed ? thumb.getHeight() : dp(thumb.getHeight());
                View view;
                if (media instanceof VKVideo) {
                    VKVideo video = (VKVideo) media;
                    AttachVideoView videoView = new AttachVideoView(context);
                    videoView.setInfo(video.getThumbURL(), video.duration, width, height, true, video.platform);
                    view = videoView;
                } else {
                    FixedDraweeView imageView = new FixedDraweeView(context);
                    imageView.setImageURI(thumb.getThumbURL());
                    // Rounded corners apply only to photos with a positive round.
                    if (media instanceof VKPhoto && ((VKPhoto) media).round > 0) {
                        imageView.setRound(dp(((VKPhoto) media).round));
                    }
                    view = imageView;
                }
                // a gift opens nothing, and its taps stay the message's
                if (!(media instanceof VKGift)) view.setOnClickListener(open(media, photos));
                // Each thumbnail's breakAfter and floating tell FlowLayout where its rows break.
                flowLayout.addView(view, new FlowLayout.LayoutParams(width, height, thumb.breakAfter(), thumb.floating()));
            }
            // Wrap content, so the grid is only as wide as its widest row.
            flowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            onAddView.addView(flowLayout);
        }
        for (VKAudio audio : attachments.music) {
            AttachAudioView audioView = new AttachAudioView(context);
            audioView.setInfo(audio.artist, audio.title, audio.duration, fromFeed);
            onAddView.addView(audioView);
        }
        for (VKDoc doc : attachments.docs) {
            if (doc.doc_type == VKDoc.TYPE_AUDIO_MSG) {
                AttachAudioMsgView audioMsgView = new AttachAudioMsgView(context);
                audioMsgView.setInfo(Helper.duration(doc.duration), doc.waveform);
                onAddView.addView(audioMsgView);
            } else if (doc.doc_type == VKDoc.TYPE_GRAFFITI && doc.width > 0) {
                onAddView.addView(createImage(context, Uri.parse(doc.src), dp(200), dp(200) * doc.height / doc.width));
            } else {
                AttachItem item = createItem(context, R.drawable.doc, doc.title, doc.ext.toUpperCase() + " · " + Helper.size(doc.size));
                item.setOnClickListener(open(doc, null));
                onAddView.addView(item);
            }
        }
        for (Object other : attachments.other) {
            if (other instanceof VKLink) {
                VKLink link = (VKLink) other;
                // A link without a title shows its address twice.
                AttachItem item = createItem(context, R.drawable.link, TextUtils.isEmpty(link.title) ? link.url : link.title, link.url);
                item.setOnClickListener(open(link, null));
                onAddView.addView(item);
            } else if (other instanceof VKPoll) {
                VKPoll poll = (VKPoll) other;
                PollView pollView = new PollView(context);
                pollView.title.setText(poll.question);
                pollView.decs.setText(poll.anonymous ? "Анонимный опрос" : "Публичный опрос");
                pollView.createAnswers(poll.answers, poll.answer_id);
                onAddView.addView(pollView);
            } else if (other instanceof VKPost) {
                PostView postView = new PostView(context);
                postView.bindPost((VKPost) other, true);
                onAddView.addView(postView);
            }
        }
        // A null or empty geo adds no location row.
        if (!TextUtils.isEmpty(geo)) {
            onAddView.addView(createItem(context, R.drawable.attach_location, "Местоположение", geo));
        }
    }

    /**
     * The tap on an attachment, as in AttachmentsFragment: a photo opens in PhotoViewer over the
     * body's photos, a VK video (platform empty or "VK") in VideoViewer and other platforms'
     * through Helper.openVideo, a document or link in WebViewFragment.
     */
    private static View.OnClickListener open(final Object attachment, final ArrayList<VKPhoto> photos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attachment instanceof VKPhoto) {
                    // photos holds the body's photos only, so the index skips videos and gifs.
                    PhotoViewer.newInstance(view.getContext(), photos, photos.indexOf(attachment) + 1, view);
                } else if (attachment instanceof VKVideo) {
                    VKVideo video = (VKVideo) attachment;
                    // The platform is compared without regard to case, and an empty platform
                    // counts as VK.
                    if (!TextUtils.isEmpty(video.platform) && !video.platform.toLowerCase().equals("VK".toLowerCase())) {
                        Helper.openVideo(view.getContext(), video);
                    } else {
                        VideoViewer.newInstance(view.getContext(), video);
                    }
                } else if (attachment instanceof VKDoc) {
                    FragmentBase.openFragment(WebViewFragment.newInstance(((VKDoc) attachment).url));
                } else if (attachment instanceof VKLink) {
                    FragmentBase.openFragment(WebViewFragment.newInstance(((VKLink) attachment).url));
                }
            }
        };
    }

    private static FixedDraweeView createImage(Context context, Uri uri, int width, int height) {
        FixedDraweeView imageView = new FixedDraweeView(context);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        imageView.setImageURI(uri);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return imageView;
    }

    private static AttachItem createItem(Context context, int icon, String title, String description) {
        AttachItem item = new AttachItem(context);
        item.icon.setImageResource(icon);
        item.title.setText(title);
        item.decs.setText(description);
        return item;
    }

    /**
     * Hands over one FwdMessage per forwarded message, holding its author, date, text,
     * attachments and its own forwards.
     */
    public static void msg(ArrayList<VKMessage> messages, OnAddView onAddView, Context context, int messageId) {
        for (VKMessage message : messages) {
            final FwdMessage fwdMessage = new FwdMessage(context);
            VKOwner owner = VK.getInstance().getOwner(message.from_id);
            fwdMessage.avatar.set(owner.getUri(), owner.name);
            fwdMessage.name.setText(owner.name);
            fwdMessage.hint.setText(Helper.dateForFeed(message.date));
            // Routes the nested text, attachments and forwards into this FwdMessage's body, not to
            // the caller.
            OnAddView body = new OnAddView() {
                @Override
                public void addView(View view) {
                    fwdMessage.body.addView(view);
                }
            };
            if (!TextUtils.isEmpty(message.body)) {
                body.addView(createText(message.body, message.emoji, false, message.addTextSize, false));
            }
            if (message.attachments != null) {
                createAttachments(message.attachments, body, message.geo_coordinates, context, messageId, false);
            }
            if (message.forwards != null) {
                // Nested forwards recurse, each level inside its parent's FwdMessage; the depth is
                // whatever the data holds.
                msg(message.forwards, body, context, messageId);
            }
            onAddView.addView(fwdMessage);
        }
    }
}
