/*
 * Builds a dp(70)-high list row with a dp(50) avatar at the top-left and a single-line name
 * filling the rest. Both views are public for callers to fill.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.UI;

public class OwnerCell extends FrameLayout {

    public TextView name;
    public AvatarView avatarView;

    public OwnerCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(70)));
        avatarView = new AvatarView(getContext());


        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(UI.dp(50), UI.dp(50));
        // A top margin of dp(8) plus the dp(50) avatar leaves dp(12) below it in the dp(70) row,
        // so the avatar sits slightly above centre.
        layoutParams1.setMargins(UI.dp(8), UI.dp(8), 0, 0);
        addView(avatarView, layoutParams1);
        name = new TextView(context);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTextColor(Color.BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setSingleLine(true);
        name.setLines(1);
        name.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        // Because name starts at dp(70) and fills the rest of the row, its item_line background is
        // drawn only after the avatar column, not under it.
        name.setBackgroundResource(R.drawable.item_line);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(UI.dp(70), 0, 0, 0);
        layoutParams.gravity = Gravity.LEFT;
        addView(name, layoutParams);
    }

}
