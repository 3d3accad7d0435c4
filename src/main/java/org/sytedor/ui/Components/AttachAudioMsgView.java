/*
 * Lays out a voice-message attachment as a fixed-size frame with a play icon on the left, a
 * waveform along the top and a duration label along the bottom. setInfo passes the waveform bytes
 * and duration text to those views. startAnimation hands the waveform a new progress value, and
 * WaveformView decides what that value means.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class AttachAudioMsgView extends FrameLayout {

    private View playButton;
    private WaveformView waveformView;
    private SimpleTextView durationView;

    public AttachAudioMsgView(Context context) {
        super(context);
        // The 170 is subtracted before UI.dp, so it is in the same units as maxThumbsWidth. The 56
        // dp height minus 6 dp padding on each side leaves 44 dp, which fits the 42 dp play icon.
        setLayoutParams(new LayoutParams(UI.dp(UI.maxThumbsWidth - 170), UI.dp(56)));
        setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));

        playButton = new View(getContext());
        playButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_play));
        addView(playButton, new LayoutParams(UI.dp(42), UI.dp(42)));

        waveformView = new WaveformView(context);
        waveformView.setProgress(null);
        LayoutParams diagramParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The 50 dp left margin, shared with the duration label, clears the 42 dp play icon and
        // leaves an 8 dp gap.
        diagramParams.setMargins(UI.dp(50), 0, 0, UI.dp(14));
        diagramParams.gravity = Gravity.TOP;
        addView(waveformView, diagramParams);

        durationView = new SimpleTextView(context);
        durationView.setTextColor(AppTheme.colorPrimary());
        durationView.setTextSize(12);
        LayoutParams durationParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        durationParams.setMargins(UI.dp(50), 0, 0, 0);
        durationParams.gravity = Gravity.BOTTOM;
        addView(durationView, durationParams);
    }

    public void setInfo(String durationString, byte[] data) {
        waveformView.setWaveform(data);
        durationView.setText(durationString);
    }

    public void startAnimation() {
        waveformView.setProgress(-1.0f);
    }
}
