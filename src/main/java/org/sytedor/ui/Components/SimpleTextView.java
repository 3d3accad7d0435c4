package org.sytedor.ui.Components;

import android.content.Context;
import android.view.View;

/**
 * Compile-only skeleton: the toolkit-views branch owns the real class, which replaces this one.
 */
public class SimpleTextView extends View {

    public SimpleTextView(Context context) {
        super(context);
    }

    public void setText(CharSequence text) {
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(int size) {
    }
}
