/*
 * A 64 by 98 grid item for picking share targets: an avatar centered at the top, a two-line name
 * at the bottom, and a selection mark over the avatar's right edge. setOwner fills the avatar and
 * the name from one title. setIcon swaps the avatar for a fixed icon for the special target types.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.SelectView;
import org.sytedor.ui.UI;

public class ShareOwnerCell extends FrameLayout {
    private TextView name;
    private AvatarView avatarView;
    public SelectView selectView;

    public ShareOwnerCell(Context context) {
        super(context);
        setPadding(0, UI.dp(4), 0, 0);
        setBackgroundResource(R.drawable.list_selector);
        // AbsListView.LayoutParams fits the cell as a direct child of a list or grid adapter view.
        setLayoutParams(new AbsListView.LayoutParams(UI.dp(64), UI.dp(98)));
        avatarView = new AvatarView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UI.dp(58), UI.dp(58));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addView(avatarView, params);
        name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(Color.BLACK);
        // Two lines with an end ellipsis keep long names inside the narrow 64 width, less a 4
        // margin on each side.
        name.setLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(UI.dp(4), UI.dp(4), UI.dp(4), 0);
        params2.gravity = Gravity.BOTTOM;
        addView(name, params2);
        selectView = new SelectView(context);
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(UI.dp(20), UI.dp(20));
        // The 44 top margin puts the 20 square mark over the lower part of the 58 avatar, and the
        // -1 right margin pushes it one unit past the edge.
        params3.setMargins(0, UI.dp(44), -UI.dp(1), 0);
        params3.gravity = Gravity.RIGHT | Gravity.TOP;
        addView(selectView, params3);
    }

    // 3 - share to post, 4 - share to groups
    public void setIcon(int type) {
        // Types other than 3 and 4 leave the avatar as it was.
        if (type == 3) {
            avatarView.setIcon(R.drawable.ic_share_post);
        } else if(type == 4) {
            avatarView.setIcon(R.drawable.ic_share_groups);
        }
    }

    public void setOwner(Uri uri, String title) {
        avatarView.set(uri, title);
        name.setText(title);
    }
}
