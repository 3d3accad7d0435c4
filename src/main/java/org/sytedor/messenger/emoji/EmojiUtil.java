package org.sytedor.messenger.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;

import java.util.HashMap;

import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.XImageSpan;

/**
 * Shows emoji as images of one size: each emoji is drawn once with the system font into a bitmap
 * and put in the text as an XImageSpan. With the system emoji setting on, text is left as it is.
 */
public class EmojiUtil {

    private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Marks every emoji of the text with a width x height image, lowered by the font's descent.
     */
    public static void addEmojis(Context context, Spannable text, int width, int descent, int height) {
        if (AppSettings.systemEmoji) {
            return;
        }
        String string = text.toString();
        int i = 0;
        while (i < string.length()) {
            int end = emojiEnd(string, i);
            if (end == i) {
                i += Character.charCount(string.codePointAt(i));
                continue;
            }
            if (text.getSpans(i, end, XImageSpan.class).length == 0) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap(string.substring(i, end), width, height));
                drawable.setBounds(0, 0, width, height);
                text.setSpan(new XImageSpan(drawable, descent), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
    }

    private static synchronized Bitmap bitmap(String emoji, int width, int height) {
        String key = emoji + "_" + width + "_" + height;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(height * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            new Canvas(bitmap).drawText(emoji, width / 2f, (height - metrics.ascent - metrics.descent) / 2f, paint);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The end of the emoji that starts at index, or index itself when none starts there: a flag
     * (two regional indicators), a keycap, or an emoji with its variation selector, skin tone and
     * tags, joined to the next one by a zero-width joiner.
     */
    private static int emojiEnd(String s, int index) {
        int cp = s.codePointAt(index);
        int end = index + Character.charCount(cp);
        if (isRegionalIndicator(cp)) {
            return end < s.length() && isRegionalIndicator(s.codePointAt(end)) ? end + 2 : index;
        }
        if ((cp >= '0' && cp <= '9') || cp == '#' || cp == '*') {
            if (end < s.length() && s.charAt(end) == '\uFE0F') {
                end++;
            }
            return end < s.length() && s.charAt(end) == '\u20E3' ? end + 1 : index;
        }
        boolean selector = end < s.length() && s.charAt(end) == '\uFE0F';
        if (!isEmoji(cp) && !(selector && cp > 0x7F)) {
            return index;
        }
        while (end < s.length()) {
            int next = s.codePointAt(end);
            if (next == 0xFE0F || (next >= 0x1F3FB && next <= 0x1F3FF) || (next >= 0xE0020 && next <= 0xE007F)) {
                end += Character.charCount(next);
            } else if (next == 0x200D && end + 1 < s.length() && isEmoji(s.codePointAt(end + 1))) {
                end += 1 + Character.charCount(s.codePointAt(end + 1));
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF && !isRegionalIndicator(cp))
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF);
    }
}
