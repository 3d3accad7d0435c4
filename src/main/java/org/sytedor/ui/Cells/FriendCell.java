/*
 * Builds a fixed-height list row for one person. The left column shows either the type text or
 * iconLeft. Next comes a container holding an avatar with an onlineStatus marker, and a vertical
 * stack of name over status. A right-hand slot, other, closes the row. Every child is a public
 * field, so callers fill and toggle them directly after construction; the constructor only
 * creates, styles and positions the views and binds no data.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.UI;

public class FriendCell extends FrameLayout {

    public TextView name;
    public FrameLayout container;
    public AvatarView avatarView;
    public View onlineStatus;
    public SimpleTextView status;
    public TextView type;
    public ImageView iconLeft;
    public FrameLayout other;

    public FriendCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        // The row height of dp(78) matches the heights given to type, iconLeft and container, so
        // those left-hand pieces span the full row.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(78)));

        type = new TextView(context);
        type.setGravity(Gravity.CENTER);
        type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // type and iconLeft share the same dp(55) by dp(78) slot at the left edge. iconLeft starts
        // GONE, so type owns the slot by default. If both are made visible, they draw over each
        // other.
        addView(type, new FrameLayout.LayoutParams(UI.dp(55), UI.dp(78), Gravity.LEFT));
        iconLeft = new ImageView(context);
        iconLeft.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconLeft.setVisibility(View.GONE);

        addView(iconLeft, new FrameLayout.LayoutParams(UI.dp(55), UI.dp(78), Gravity.LEFT));

        container = new FrameLayout(context);
        LayoutParams frame = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(78));
        // The left margin of dp(55) equals the width of the type/iconLeft slot, so the container
        // begins right where that column ends.
        frame.setMargins(UI.dp(55), 0, 0, 0);
        addView(container,frame);


        FrameLayout avatarBox = new FrameLayout(getContext());
        avatarView = new AvatarView(getContext());
        avatarBox.addView(avatarView, new FrameLayout.LayoutParams(UI.dp(50), UI.dp(50)));

        onlineStatus = new View(getContext());

        // onlineStatus is pinned to the bottom-right of the dp(56)-wide avatar box with a dp(6)
        // right margin. That puts it over the lower right corner of the dp(50) avatar, which sits
        // at the box's left edge.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(UI.dp(10), UI.dp(14));
        layout.setMargins(0, 0, UI.dp(6), 0);
        layout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        avatarBox.addView(onlineStatus, layout);

        FrameLayout.LayoutParams frameLayoutParams  = new FrameLayout.LayoutParams(UI.dp(56), UI.dp(50));
        frameLayoutParams.gravity = Gravity.LEFT;
        // A top margin of dp(14) plus the dp(50) box leaves dp(14) below it inside the dp(78) row,
        // which centres the avatar vertically.
        frameLayoutParams.setMargins(0, UI.dp(14), 0, 0);
        container.addView(avatarBox,frameLayoutParams);

        LinearLayout linearLayout =  new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams frameLayoutParams1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The left margin of dp(62) clears the dp(56) avatar box with a dp(6) gap. The right
        // margin of dp(68) keeps the text stack clear of the dp(68)-wide other slot at the row's
        // right edge.
        frameLayoutParams1.setMargins(UI.dp(62), UI.dp(14), UI.dp(68), 0);
        frameLayoutParams1.gravity = Gravity.LEFT;
        container.addView(linearLayout, frameLayoutParams1);
        LinearLayout.LayoutParams linear;

        name = new TextView(context);
        name.setTextColor(Color.BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setSingleLine(true);
        name.setLines(1);

        linear = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayout.addView(name, linear);



        status = new SimpleTextView(context);
        status.setTextColor(Color.GRAY);
        // Unlike name, this call passes no unit, so how 14 is interpreted depends on
        // SimpleTextView.
        status.setTextSize(14);
        linear = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linear.setMargins(0, UI.dp(3), 0, 0);
        linearLayout.addView(status, linear);

        // other is added to the cell itself rather than to container. It shares the same dp(14)
        // top offset as the avatar box and starts empty; callers add their own views into it.
        other = new FrameLayout(context);
        frame = new LayoutParams(UI.dp(68), UI.dp(50));
        frame.gravity = Gravity.RIGHT;
        frame.setMargins(0 ,UI.dp(14), 0, 0);
        addView(other, frame);
    }


}
