package org.sytedor.messenger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An emoji image in text. Its bottom sits on the font's descent line, as a glyph's would, and
 * the line is made high enough for it.
 */
public class XImageSpan extends ImageSpan {
    private final int descent;

    public XImageSpan(Drawable drawable, int descent) {
        super(drawable, ALIGN_BASELINE);
        this.descent = descent;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();
        if (fm != null) {
            fm.ascent = fm.top = descent - bounds.bottom;
            fm.descent = fm.bottom = descent;
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        canvas.translate(x, y + descent - drawable.getBounds().bottom);
        drawable.draw(canvas);
        canvas.restore();
    }
}
