/*
 * Builds a horizontal row of a dp(46) square icon followed by a title that takes the remaining
 * width. Both views are public for callers to fill.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class OwnerInfoCell extends LinearLayout {

    public ImageView icon;
    public TextView title;

    public OwnerInfoCell(final Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setPadding(UI.dp(6), 0, UI.dp(6), 0);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(icon, new LayoutParams(UI.dp(46),
                UI.dp(46)));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // A weight of 1.0f gives title all the width left after the icon and its own dp(6) left
        // margin.
        LayoutParams lin = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1.0f);
        lin.setMargins(UI.dp(6), 0, 0, 0);
        addView(title, lin);
    }

}
