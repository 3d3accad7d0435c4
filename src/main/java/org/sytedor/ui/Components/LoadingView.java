/*
 * An indeterminate progress spinner that uses the app's loading animation over a progress
 * background drawable, inset by 2 dp on every side.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class LoadingView extends ProgressBar {
    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
        setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.loading_animation));
        setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_progress));
        setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));
    }
}
