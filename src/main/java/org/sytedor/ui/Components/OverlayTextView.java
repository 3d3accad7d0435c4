package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import org.sytedor.ui.UI;

/**
 * TextView with an icon before the text that follows the view's state (setSrc, e.g. a
 * RecoloredDrawable turning to the primary colour while selected) and an optional drawable laid
 * over the whole view (setOverlay, e.g. a pressed highlight).
 */
public class OverlayTextView extends TextView {
    private Drawable overlay;

    public OverlayTextView(Context context) {
        super(context);
    }

    /**
     * The icon goes left of the text; a stateful one gets the view's state through the compound
     * drawables, so setSelected recolours it.
     */
    public void setSrc(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        setCompoundDrawablePadding(UI.dp(6));
    }

    public void setOverlay(int resId) {
        if (overlay != null) {
            // The old overlay must stop invalidating this view once replaced.
            overlay.setCallback(null);
        }
        // A null drawable here just leaves the view without an overlay.
        overlay = ContextCompat.getDrawable(getContext(), resId);
        if (overlay != null) {
            overlay.setCallback(this);
            // The new overlay starts in the view's current state (e.g. pressed). Otherwise it
            // would show its default look until the next state change.
            overlay.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (overlay != null && overlay.isStateful()) {
            overlay.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the overlay's invalidateSelf would not redraw this view, so state changes
        // and animations would not show.
        return who == overlay || super.verifyDrawable(who);
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn after the text so it covers it. Bounds are set on every draw, so it
        // follows size changes.
        super.draw(canvas);
        if (overlay != null) {
            overlay.setBounds(0, 0, getWidth(), getHeight());
            overlay.draw(canvas);
        }
    }
}
