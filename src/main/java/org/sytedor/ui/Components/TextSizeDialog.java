package org.sytedor.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Text size picker over the send button: moving the bar reports each extra size (0 to 16 on top
 * of the base) for a live preview, and letting it go reports the size with send set. Closing it
 * any other way reports 0, so the preview returns to the base size.
 */
public class TextSizeDialog extends Dialog {
    private static final int MAX_SIZE = 16;

    private OnTextSizeListener listener;
    private TextView value;

    public TextSizeDialog(Context context) {
        super(context, R.style.SyteDor_MenuTheme);
        setCanceledOnTouchOutside(true);
    }

    public void setOnTextSizeListener(OnTextSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a fresh bar at 0 and places the dialog just above the anchor.
     */
    public void createSeekBar(View anchor) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(UI.dp(16), 0, UI.dp(8), 0);

        value = new TextView(getContext());
        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        value.setTextColor(AppTheme.colorPrimary());
        value.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        value.setText("+0");
        layout.addView(value, new LinearLayout.LayoutParams(UI.dp(36), ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(MAX_SIZE);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value.setText("+" + progress);
                if (listener != null) {
                    listener.onSizeText(progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSizeText(seekBar.getProgress(), true);
                }
            }
        });
        layout.addView(seekBar, new LinearLayout.LayoutParams(0, UI.dp(48), 1.0f));
        setContentView(layout);

        Window window = getWindow();
        if (window != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            // Measured from the bottom of the screen, so the bar's lower edge meets the anchor's
            // top.
            params.y = Math.max(0, anchor.getRootView().getHeight() - location[1]);
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        if (listener != null && isShowing()) {
            listener.onSizeText(0, false);
        }
        super.dismiss();
    }

    /**
     * Closes without reporting anything, e.g. after the sized text was sent.
     */
    public void dismissInternal() {
        super.dismiss();
    }

    public interface OnTextSizeListener {
        void onSizeText(int progress, boolean send);
    }
}
