package org.sytedor.messenger;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and paints it in the colour its ColorStateList gives for the current state,
 * e.g. the primary colour while selected and gray otherwise.
 */
public class RecoloredDrawable extends Drawable {
    private final Drawable drawable;
    private final ColorStateList colors;
    private int currentColor;

    public RecoloredDrawable(Drawable drawable, ColorStateList colors) {
        // A copy of its own, so tinting it never changes a drawable shared through the theme
        // cache.
        Drawable.ConstantState state = drawable.getConstantState();
        this.drawable = (state != null ? state.newDrawable() : drawable).mutate();
        this.colors = colors;
        currentColor = colors.getDefaultColor();
        this.drawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int color = colors.getColorForState(state, colors.getDefaultColor());
        if (color == currentColor) {
            return false;
        }
        currentColor = color;
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidateSelf();
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
