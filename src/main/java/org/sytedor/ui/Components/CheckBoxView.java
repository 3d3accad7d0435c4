/*
 * Draws a gallery selection box: a framed background holding a bold white label, inset 11dp, on a
 * check background. The label stays hidden until the box is checked. When checked, the label shows
 * a number; setCheckedCount converts a 0-based index into the 1-based number shown, e.g. index 2
 * shows 3, and setChecked(boolean) shows 0.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class CheckBoxView extends FrameLayout {

    private TextView checkedView = null;

    public CheckBoxView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.picker_bg_gallery_check);
        checkedView = new TextView(getContext());
        checkedView.setTextColor(Color.WHITE);
        checkedView.setGravity(Gravity.CENTER);
        checkedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        checkedView.setTypeface(null, Typeface.BOLD);
        checkedView.setBackgroundResource(R.drawable.check_bg);
        // MULTIPLY tints the check background with the theme's primary colour.
        checkedView.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
        checkedView.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(UI.dp(11),UI.dp(11),UI.dp(11),UI.dp(11));
        addView(checkedView, lp);
    }

    public void setChecked(boolean checked, int number) {
        if (checked) {
            checkedView.setText(String.valueOf(number));
            checkedView.setVisibility(View.VISIBLE);
        } else {
            // Unchecking only hides the label; the previous number text remains.
            checkedView.setVisibility(View.GONE);
        }
    }

    public void setCheckedCount(boolean checked, int index) {
        setChecked(checked, index + 1);
    }

    public void setChecked(boolean checked) {
        setChecked(checked, 0);
    }

}
