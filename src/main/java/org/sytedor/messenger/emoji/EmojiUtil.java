package org.sytedor.messenger.emoji;

import android.content.Context;
import android.text.Spannable;

/**
 * Compile-only skeleton (toolkit-views branch): the toolkit-ui branch owns this class and its
 * version replaces this file.
 */
public class EmojiUtil {

    public static void addEmojis(Context context, Spannable text, int size, int descent, int size2) {
    }
}
