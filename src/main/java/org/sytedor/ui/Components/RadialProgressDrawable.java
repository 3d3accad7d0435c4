/*
 * Draws a rotating circular progress arc for Fresco's ProgressBarDrawable hook. onLevelChange sets
 * a target fraction, and each draw, while started, advances the rotation and eases the shown
 * fraction toward that target. draw and update form the animation loop, because update invalidates
 * the drawable and so schedules the next draw. start begins the loop; stop only clears the flag.
 */
package org.sytedor.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import com.facebook.drawee.drawable.ProgressBarDrawable;

import org.sytedor.ui.UI;

public class RadialProgressDrawable extends ProgressBarDrawable {
    private static DecelerateInterpolator decelerateInterpolator = null;
    private float radOffset = 0;
    private float currentProgress = 0;
    private float animationProgressStart = 0;
    private long currentProgressTime = 0;
    private float animatedProgressValue = 0;
    private RectF circleRect = new RectF();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long lastUpdateTime = 0;

    private boolean started = false;

    public RadialProgressDrawable() {
        super();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UI.dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);

        decelerateInterpolator = new DecelerateInterpolator();
    }

    @Override
    public boolean onLevelChange(int level)
    {
        animationProgressStart = animatedProgressValue;
        // Levels run from 0 to 10000, so 5000 gives 0.5. Anything at or below 300 is raised to
        // 0.03.
        currentProgress = level / 10000f;
        if(0.03f >= currentProgress)
            currentProgress = 0.03f;
        currentProgressTime = 0;
        invalidateSelf();
        return true;
    }

    private void update() {
        long newTime = System.currentTimeMillis();
        long dt = newTime - lastUpdateTime;
        lastUpdateTime = newTime;
        // Once the shown value is exactly 1, nothing more is invalidated, and that ends the loop.
        if (animatedProgressValue != 1) {
            // The arc makes one full turn per second of elapsed time: a 16 ms frame adds 5.76
            // degrees.
            radOffset += 360 * dt / 1000.0f;
            float progressDiff = currentProgress - animationProgressStart;
            // Only increases animate; a lower target leaves the shown value where it was. The ease
            // lasts 300 ms. Halfway through, DecelerateInterpolator returns 0.75, so a move from
            // 0.2 to 0.6 shows 0.5 at 150 ms.
            if (progressDiff > 0) {
                currentProgressTime += dt;
                if (currentProgressTime >= 300) {
                    animatedProgressValue = currentProgress;
                    animationProgressStart = currentProgress;
                    currentProgressTime = 0;
                } else {
                    animatedProgressValue = animationProgressStart + decelerateInterpolator.getInterpolation(currentProgressTime / 300.0f) * progressDiff;
                }
            }
            invalidateSelf();
        }
    }

    public void start() {
        // Resetting the clock keeps the first dt small. Otherwise it would be measured from zero
        // and make the rotation jump.
        lastUpdateTime = System.currentTimeMillis();
        started = true;
        invalidateSelf();
    }

    public void stop() {
        started = false;
    }

    @Override
    public void draw(Canvas canvas) {
        circleRect.set(UI.dp(5), UI.dp(5), UI.dp(45 - 5), UI.dp(45 - 5));
        // The arc starts at the top (-90 degrees) plus the rotation and never sweeps less than 60
        // degrees: a value of 0.1 gives 36 degrees and is drawn as 60.
        canvas.drawArc(circleRect, -90 + radOffset, Math.max(60, 360 * animatedProgressValue), false, paint);

        if (started)
            update();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return UI.dp(50);
    }

    @Override
    public int getIntrinsicHeight() {
        return UI.dp(50);
    }
}
