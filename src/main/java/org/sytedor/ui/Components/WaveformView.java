package org.sytedor.ui.Components;

import android.content.Context;
import android.view.View;

/**
 * Compile-only skeleton: the toolkit-views branch owns the real class, which replaces this one.
 */
public class WaveformView extends View {

    public WaveformView(Context context) {
        super(context);
    }

    public void setProgress(Float progress) {
    }

    public void setWaveform(byte[] waveform) {
    }
}
