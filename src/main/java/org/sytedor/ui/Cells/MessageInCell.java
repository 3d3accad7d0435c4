/*
 * Lays out an incoming message row: an avatar slot at the top-left, hidden by default, and a
 * vertical body into which callers add message content. The padding is larger on the right
 * (dp(16)) than on the left (dp(6)), which keeps content away from the right edge.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.UI;

public class MessageInCell extends FrameLayout {

    public LinearLayout body;
    public AvatarView avatar;

    public MessageInCell(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setPadding(UI.dp(6), UI.dp(2), UI.dp(16), UI.dp(2));
        avatar = new AvatarView(context);
        avatar.setVisibility(View.GONE);
        addView(avatar, new LayoutParams(UI.dp(32), UI.dp(32)));
        // body reports no overlapping rendering, like the cell itself. This lets the framework
        // skip an offscreen layer when alpha is applied.
        body = new LinearLayout(context){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        body.setMinimumHeight(UI.dp(44));
        body.setGravity(Gravity.CENTER_VERTICAL);
        // Duplicating the parent state lets a state-based background on body react to presses on
        // the whole cell.
        body.setDuplicateParentStateEnabled(true);
        body.setPadding(UI.dp(15), UI.dp(5), UI.dp(5), UI.dp(6));
        body.setGravity(Gravity.CENTER_VERTICAL);
        addView(body);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
