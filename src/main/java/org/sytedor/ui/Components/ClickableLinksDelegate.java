package org.sytedor.ui.Components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Compile-only skeleton (toolkit-views branch): the toolkit-ui branch owns this class and its
 * version replaces this file.
 */
public class ClickableLinksDelegate {

    public ClickableLinksDelegate(TextView view) {
    }

    public void onDraw(Canvas canvas) {
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }
}
