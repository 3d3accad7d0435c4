/*
 * A 64 high vertical setting row with a black size-16 title over a gray size-14 description, both
 * set by callers through the public fields.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class SettingInfoCell extends LinearLayout {
    public TextView title;
    public TextView decs;

    public SettingInfoCell(Context context) {
        super(context);
        setPadding(UI.dp(16), UI.dp(8), UI.dp(15), 0);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(64)));
        setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        addView(title);
        decs = new TextView(context);
        // The 3 top padding separates the description from the title; neither line is limited to
        // one line or ellipsized, so long text wraps inside the fixed 64 height.
        decs.setPadding(0, UI.dp(3), 0, 0);
        decs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        decs.setTextColor(Color.GRAY);
        addView(decs);
        setBackgroundResource(R.drawable.list_selector);
    }
}
