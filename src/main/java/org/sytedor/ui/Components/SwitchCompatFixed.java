package org.sytedor.ui.Components;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;

import juli.kondr.kdondr.R;

/**
 * SwitchCompat takes its thumb and track from the AppCompat theme, and the activity's own theme is
 * a platform one, where the switch would have neither and draw nothing. It is therefore built on
 * the app's AppCompat theme.
 */
public class SwitchCompatFixed extends SwitchCompat {

    public SwitchCompatFixed(Context context) {
        super(new ContextThemeWrapper(context, R.style.SyteDor_AppCompat));
    }
}
