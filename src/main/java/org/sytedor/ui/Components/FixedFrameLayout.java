package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Root frame of the activity, the chat and post screens and the photo viewer. A child that fails
 * while drawing (e.g. an image whose bitmap was already recycled) costs one frame instead of
 * closing the app.
 */
public class FixedFrameLayout extends FrameLayout {

    public FixedFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Catches Throwable, so Errors as well as exceptions from a child's draw are only logged,
        // and the rest of this frame is skipped.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable e) {
            Log.e("FixedFrameLayout", String.valueOf(e));
        }
    }
}
