/*
 * A 46 high row with a title and a switch that touch cannot toggle; the state changes only through
 * setChecked or setCheckedIgnoreAll. setChecked respects a block flag and reports user changes to
 * an OnCheckedListener along with the caller's id. setCheckedIgnoreAll skips both. setColor tints
 * the track and thumb for the checked and unchecked states.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.SwitchCompatFixed;
import org.sytedor.ui.UI;

public class SwitchCell extends FrameLayout {
    private TextView title;
    private SwitchCompatFixed switchCompat;
    /**
     * When true, setChecked does nothing and setBlock draws the row dimmed.
     */
    private boolean isBlock = false;
    private int currentId = -1;
    private OnCheckedListener listener;

    public interface OnCheckedListener {
        public void onChecked(boolean isChecked, int id);
    }

    public SwitchCell(Context context) {
        super(context);
        setPadding(UI.dp(16), UI.dp(8), UI.dp(8), UI.dp(8));
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        addView(title);
        // Returning true without calling super consumes every touch, so a tap or drag never
        // toggles the switch; its state changes only from code.
        switchCompat = new SwitchCompatFixed(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
               return true;
            }
        };
        addView(switchCompat, new FrameLayout.LayoutParams(UI.dp(100), LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(46)));
        setBackgroundResource(R.drawable.list_selector);
        switchCompat.setClickable(false);
        switchCompat.setFocusable(false);
    }


    public void setBlock(boolean block) {
        isBlock = block;
        if (isBlock) {
            title.setTextColor(Color.GRAY);
            switchCompat.setAlpha(0.5f);
        } else {
            title.setTextColor(Color.BLACK);
            switchCompat.setAlpha(1f);
        }
    }

    public void setOnCheckedListener(OnCheckedListener l) {
        listener = l;
    }

    public void setSwitchId(int id) {
        currentId = id;
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listenerChanged) {
        switchCompat.setOnCheckedChangeListener(listenerChanged);
    }

    /**
     * Bypasses the block flag and the OnCheckedListener; an OnCheckedChangeListener set on the
     * switch still runs when the state actually changes.
     */
    public void setCheckedIgnoreAll(boolean checked) {
        switchCompat.setChecked(checked);
    }

    /**
     * A blocked cell ignores the call entirely, so neither the switch nor the listener changes.
     * The listener is called only when byUser is true and id is non-negative: setChecked(true,
     * true, 2) reports onChecked(true, 2), while setChecked(true, false, 2) only flips the switch.
     * A listener must be set before any call that reports.
     */
    public void setChecked(boolean checked, boolean byUser, int id) {
        if(isBlock) return;
        switchCompat.setChecked(checked);
        if (byUser && id >= 0) {
            listener.onChecked(checked, id);
        }
    }

    public boolean isChecked() {
        return switchCompat.isChecked();
    }

    public void setColor(int color) {
        // The unchecked entry comes first because the empty state set matches everything. The
        // track uses alpha 90 of 255, so it is a faint version of the thumb color.
        ColorStateList colorTrackState = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{}},
                new int[]{ColorUtils.setAlphaComponent(Color.GRAY, 90), ColorUtils.setAlphaComponent(color, 90)});
        switchCompat.setTrackTintList(colorTrackState);
        ColorStateList colorThumbState = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.GRAY, color});
        switchCompat.setThumbTintList(colorThumbState);
    }
}
