/*
 * A View that measures and draws one line of text with a TextPaint instead of a text layout, plus
 * optional icons at their intrinsic sizes. Measuring asks for the full text width plus icons and
 * padding, and for the height of the taller of the font line and the icons. Drawing cuts the text
 * to the width actually left, places the icon, text and icon group by horizontal gravity and the
 * line by vertical gravity, and centres each icon on the line. Setters that can change the size
 * call requestLayout as well as invalidate, while colour and gravity only redraw.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Light single-line label drawn straight on the canvas: text cut with an ellipsis to the width,
 * with an optional icon on either side. Sizes are in dp.
 */
public class SimpleTextView extends View {
    /**
     * The text size is held in pixels, converted from dp by each setter.
     */
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null: setText turns null into an empty string.
     */
    private CharSequence text = "";
    private Drawable leftDrawable, rightDrawable;
    private int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private final int drawablePadding = UI.dp(4);

    public SimpleTextView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setTextSize(UI.dp(15));
    }

    public void setText(CharSequence value) {
        if (value == null) {
            value = "";
        }
        // Setting equal content again skips the relayout and redraw.
        if (TextUtils.equals(text, value)) {
            return;
        }
        text = value;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The size is in dp, not sp.
     */
    public void setTextSize(int size) {
        paint.setTextSize(UI.dp(size));
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /**
     * Gravity does not change the measured size, so a redraw is enough.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setLeftDrawable(int resId) {
        // A resource id of 0 means no icon.
        setLeftDrawable(resId == 0 ? null : AppTheme.getDrawable(resId));
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setRightDrawable(int resId) {
        setRightDrawable(resId == 0 ? null : AppTheme.getDrawable(resId));
    }

    public void setRightDrawable(Drawable drawable) {
        rightDrawable = drawable;
        requestLayout();
        invalidate();
    }

    /**
     * Each icon counts its padding: two 24 px icons with 8 px padding take 64 px.
     */
    private int drawablesWidth() {
        int width = 0;
        if (leftDrawable != null) {
            width += leftDrawable.getIntrinsicWidth() + drawablePadding;
        }
        if (rightDrawable != null) {
            width += rightDrawable.getIntrinsicWidth() + drawablePadding;
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounding up keeps a fractional text width from being cut by a pixel.
        int width = getPaddingLeft() + getPaddingRight() + drawablesWidth()
                + (int) Math.ceil(paint.measureText(text, 0, text.length()));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int height = metrics.descent - metrics.ascent;
        if (leftDrawable != null) {
            height = Math.max(height, leftDrawable.getIntrinsicHeight());
        }
        if (rightDrawable != null) {
            height = Math.max(height, rightDrawable.getIntrinsicHeight());
        }
        height += getPaddingTop() + getPaddingBottom();
        // An EXACTLY spec wins over the wanted size, and an AT_MOST spec caps it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a width of 200 with 10 px padding on each side and one 28 px icon, 152 px are left
        // for the text.
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - drawablesWidth();
        CharSequence shown = TextUtils.ellipsize(text, paint, Math.max(0, available), TextUtils.TruncateAt.END);
        float textWidth = paint.measureText(shown, 0, shown.length());
        float contentWidth = drawablesWidth() + textWidth;

        float x;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Centre gravity centres within the full width, without regard to the paddings.
                x = (getWidth() - contentWidth) / 2f;
                break;
            case Gravity.RIGHT:
                x = getWidth() - getPaddingRight() - contentWidth;
                break;
            default:
                x = getPaddingLeft();
        }
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int lineHeight = metrics.descent - metrics.ascent;
        int top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                top = getPaddingTop();
                break;
            case Gravity.BOTTOM:
                top = getHeight() - getPaddingBottom() - lineHeight;
                break;
            default:
                // Any other vertical gravity centres the line between the top and bottom paddings.
                top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - lineHeight) / 2;
        }
        int centerY = top + lineHeight / 2;

        if (leftDrawable != null) {
            x = drawIcon(canvas, leftDrawable, x, centerY);
        }
        // The baseline sits below the line top by the ascent, which is negative: top 5 with ascent
        // -14 gives baseline 19.
        canvas.drawText(shown, 0, shown.length(), x, top - metrics.ascent, paint);
        // This padding separates the text from the right icon, matching the padding drawablesWidth
        // counts for it.
        x += textWidth + drawablePadding;
        if (rightDrawable != null) {
            drawIcon(canvas, rightDrawable, x, centerY);
        }
    }

    /**
     * Draws the icon centred on the text line and returns where the next part starts.
     */
    private float drawIcon(Canvas canvas, Drawable drawable, float x, int centerY) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        int left = Math.round(x);
        // centerY 20 with a 24 px icon gives bounds 8 to 32; an odd height of 25 gives 8 to 33.
        drawable.setBounds(left, centerY - h / 2, left + w, centerY - h / 2 + h);
        drawable.draw(canvas);
        return x + w + drawablePadding;
    }
}
