/*
 * Lays out a list row 58 tall: a 58-square icon at the left and two one-line, end-ellipsized texts
 * beside it, a black medium-weight title pinned to the top and a gray description pinned to the
 * bottom. Callers fill in the public icon and text fields directly.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.sytedor.ui.UI;

public class AttachItem extends FrameLayout {
    public ImageView icon;
    public TextView title;
    public TextView decs;

    public AttachItem(Context context) {
        super(context);

        // Width wraps the content; the 8 of right padding keeps the texts off the row's right
        // edge.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UI.dp(58)));
        setPadding(0, 0, UI.dp(8), 0);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(icon, new LayoutParams(UI.dp(58), UI.dp(58)));

        LayoutParams layoutParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 58 left margin equals the icon width so the text starts just past it; this 8 top
        // margin and the description's 8 bottom margin keep the two lines apart within the 58
        // height.
        layoutParams.setMargins(UI.dp(58), UI.dp(8), 0, 0);
        layoutParams.gravity = Gravity.TOP;
        title = new TextView(context);
        title.setSingleLine(true);
        title.setLines(1);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(Color.BLACK);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title, layoutParams);

        decs = new TextView(context);
        decs.setSingleLine(true);
        decs.setEllipsize(TextUtils.TruncateAt.END);
        decs.setLines(1);
        decs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        decs.setTextColor(Color.GRAY);
        layoutParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UI.dp(58), 0, 0, UI.dp(8));
        layoutParams.gravity = Gravity.BOTTOM;
        addView(decs, layoutParams);
    }
}
