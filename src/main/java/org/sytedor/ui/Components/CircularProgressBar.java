/*
 * Keeps one clamped percent. setProgress stores it and invalidates, and onDraw turns it into a
 * sweep angle over a fixed background ring, with both drawn inside a rect inset from the edges.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.sytedor.ui.UI;

/**
 * Upload ring over a photo tile: a faint full circle with the uploaded part, 0 to 100, drawn
 * over it clockwise from the top.
 */
public class CircularProgressBar extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress = 0;

    public CircularProgressBar(Context context) {
        super(context);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(UI.dp(3));
        backPaint.setColor(0x4dffffff);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(UI.dp(3));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int percent) {
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so an inset of the full 3dp stroke width keeps
        // the outer half of it inside the view.
        float inset = UI.dp(3);
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(rect, backPaint);
        // -90 degrees is the top. The sweep is the percent of 360, e.g. 25 gives 90 degrees, a
        // quarter ring ending at the right.
        canvas.drawArc(rect, -90, 360f * progress / 100f, false, progressPaint);
    }
}
