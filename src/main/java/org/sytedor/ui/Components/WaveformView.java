package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Bars of a voice message's waveform (values 0..31, as VK sends them), resampled to the width.
 * A null progress means no playback, and the whole waveform is in the primary colour; during
 * playback (progress 0..1, a negative value counting as 0) only the played part is.
 */
public class WaveformView extends View {
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private Float progress;

    public WaveformView(Context context) {
        super(context);
        restPaint.setColor(0xffc5d3e0);
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    public void setProgress(Float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(UI.dp(24), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (waveform == null || waveform.length == 0) {
            return;
        }
        playedPaint.setColor(AppTheme.colorPrimary());
        int step = UI.dp(3);
        int barWidth = UI.dp(2);
        int bars = getWidth() / step;
        float played = progress == null ? 1f : Math.max(0f, Math.min(1f, progress));
        int height = getHeight();
        for (int i = 0; i < bars; i++) {
            int value = Math.min(31, waveform[i * waveform.length / bars] & 0xff);
            int barHeight = Math.max(UI.dp(2), height * value / 31);
            Paint paint = (i + 0.5f) / bars <= played ? playedPaint : restPaint;
            canvas.drawRect(i * step, height - barHeight, i * step + barWidth, height, paint);
        }
    }
}
