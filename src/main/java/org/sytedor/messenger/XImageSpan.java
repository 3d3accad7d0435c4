package org.sytedor.messenger;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Compile-only skeleton (toolkit-views branch): the toolkit-ui branch owns this class and its
 * version replaces this file.
 */
public class XImageSpan extends ImageSpan {

    public XImageSpan(Drawable drawable) {
        super(drawable);
    }
}
