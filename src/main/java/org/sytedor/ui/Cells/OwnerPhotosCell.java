/*
 * Builds a section with a dp(26) header title above a horizontally scrolling photo strip dp(104)
 * high. The cell sets no layout params of its own, so its height comes from the parent. The title
 * is pinned to the top of that space and the list to the bottom.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.UI;

public class OwnerPhotosCell extends FrameLayout {

    public TextView title;
    public RecyclerListView photos;

    public OwnerPhotosCell(Context context) {
        super(context);
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setPadding(UI.dp(12), UI.dp(8), UI.dp(12), 0);
        title.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // This colour overrides the Color.BLACK set earlier, so it is the one the title actually
        // shows.
        title.setTextColor(Color.parseColor("#1C201F"));
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(26), Gravity.TOP));
        photos = new RecyclerListView(context);
        photos.setVerticalScrollBarEnabled(true);
        // With clipping off, the dp(8) left padding appears as an inset before the first item,
        // while items still scroll through the padded area.
        photos.setClipToPadding(false);
        photos.setPadding(UI.dp(8), 0, UI.dp(2), 0);
        // The item animator, layout animation and predictive item animations are all turned off,
        // so data changes redraw at once without animated moves.
        photos.setItemAnimator(null);
        photos.setLayoutAnimation(null);
        photos.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        // The horizontal orientation makes the strip scroll sideways within its fixed dp(104)
        // height.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photos.setLayoutManager(linearLayoutManager);
        addView(photos, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(104), Gravity.BOTTOM));
    }

}
