/*
 * Lays out an outgoing message row in a RelativeLayout. A vertical body is pinned to the
 * top-right, and a small status frame sits just left of body at the bottom. The status placement
 * is keyed off the body id, so body must keep R.id.body for that rule to resolve. Every view here
 * reports no overlapping rendering, which lets the framework skip an offscreen layer when alpha is
 * applied.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class MessageOutCell extends RelativeLayout {

    public LinearLayout body;
    public View status;

    public MessageOutCell(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setPadding(UI.dp(16), UI.dp(2), UI.dp(6), UI.dp(2));
        body = new LinearLayout(context){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // The id is what the LEFT_OF and START_OF rules on the status frame refer to.
        body.setId(R.id.body);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setMinimumHeight(UI.dp(44));
        body.setDuplicateParentStateEnabled(true);
        body.setPadding(UI.dp(5), UI.dp(5), UI.dp(15), UI.dp(6));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The END and START rules exist only from API 17. The RIGHT and LEFT rules are always
        // added, so older versions still get a placement.
        if (Build.VERSION.SDK_INT >= 17)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        addView(body, layoutParams);

        FrameLayout frameLayout = new FrameLayout(context){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // The status frame is fixed at dp(16) by dp(24), bottom-aligned, with a dp(8) gap before
        // body's left edge.
        layoutParams = new LayoutParams(UI.dp(16), UI.dp(24));
        layoutParams.setMargins(0, 0, UI.dp(8), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.body);
        if (Build.VERSION.SDK_INT >= 17)
            layoutParams.addRule(RelativeLayout.START_OF, R.id.body);
        addView(frameLayout, layoutParams);

        status = new View(context){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // status is added with default FrameLayout params, so it fills the whole dp(16) by dp(24)
        // frame.
        frameLayout.addView(status);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

}
