/*
 * A fixed 70dp-high, selectable row showing an avatar and one line of name text. It has no bind
 * method, so callers fill the public avatarView and name fields directly.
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

public class DefaultOwnerCell extends FrameLayout {
    public AvatarView avatarView;
    public TextView name;

    public DefaultOwnerCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(70)));

        avatarView = new AvatarView(getContext());
        LayoutParams params = new LayoutParams(UI.dp(50), UI.dp(50));
        // Places the 50dp avatar 8dp from the top-left corner of the 70dp row.
        params.setMargins(UI.dp(8), UI.dp(8), 0, 0);
        addView(avatarView, params);

        name = new TextView(context);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTextColor(Color.BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setSingleLine(true);
        name.setLines(1);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 70dp left margin starts the name past the avatar (8 + 50 = 58dp), a 12dp gap. Full
        // row height plus CENTER_VERTICAL gravity centres the single line vertically.
        params.setMargins(UI.dp(70), 0, 0, 0);
        params.gravity = Gravity.LEFT;
        addView(name, params);
    }
}
