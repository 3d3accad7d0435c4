/*
 * Lays out a fixed 58 high row with a square icon at the left and, to its right, a black title
 * over a gray description. The fields are public, so callers set the icon and both texts directly.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class ProfileInfoCell extends FrameLayout {
    public ImageView icon;
    public TextView title;
    public TextView decs;

    public ProfileInfoCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(58)));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon fills a 58 square at the left; the text column's 64 left margin leaves a 6 gap
        // after it.
        addView(icon, new FrameLayout.LayoutParams(UI.dp(58), UI.dp(58), Gravity.LEFT));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, UI.dp(5), 0, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(58));
        params.setMargins(UI.dp(64), 0, UI.dp(12), 0);
        addView(layout, params);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        // Both lines are single-line with an end ellipsis, so long text is cut off with an
        // ellipsis instead of wrapping past the fixed height.
        title.setSingleLine(true);
        title.setLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(title);
        decs = new TextView(context);
        decs.setPadding(0, UI.dp(3), 0, 0);
        decs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        decs.setTextColor(Color.GRAY);
        decs.setSingleLine(true);
        decs.setLines(1);
        // The 12 right margin on the column makes the ellipsis appear before the row's right edge.
        decs.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(decs);
    }
}
