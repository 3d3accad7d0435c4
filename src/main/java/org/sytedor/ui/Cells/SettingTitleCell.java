/*
 * A 46 high setting row with a black label at the left and a value in the primary color at the
 * right. The views are private, so callers change them only through setText, setInfo and
 * setInfoColor.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class SettingTitleCell extends FrameLayout {
    private TextView title;
    private TextView info;

    public SettingTitleCell(Context context) {
        super(context);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        addView(title, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));

        info = new TextView(context);
        info.setTextColor(AppTheme.colorPrimary());
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Left and right gravity inside the same frame put label and value at opposite edges of
        // the padded area, 16 in from each side.
        addView(info, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        setPadding(UI.dp(16), UI.dp(10), UI.dp(16), UI.dp(10));
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(46)));
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setInfo(CharSequence text) {
        info.setText(text);
    }

    /**
     * Replaces the primary color given in the constructor; the new color stays for any later
     * setInfo text.
     */
    public void setInfoColor(int color) {
        info.setTextColor(color);
    }
}
