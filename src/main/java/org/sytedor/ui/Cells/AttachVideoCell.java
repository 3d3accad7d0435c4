/*
 * Builds a video attachment tile: an 88 by 60 dp gray frame with a rounded, full-size thumbnail
 * and a duration label pinned to its lower right, plus a 28 dp detach badge in the outer frame's
 * top-right corner. Callers fill in thumb and duration through the public fields. The outer frame
 * sets no layout params of its own, so its size comes from the parent.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class AttachVideoCell extends FrameLayout{
    public SimpleDraweeView thumb;
    public TextView duration;
    public AttachVideoCell(Context context) {
        super(context);

        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.gray_bg);

        // The 8 dp top and right margins leave room for the badge to overlap the frame's
        // upper-right corner.
        LayoutParams params = new LayoutParams(UI.dp(88), UI.dp(60));
        params.setMargins(0, UI.dp(8), UI.dp(8), 0);
        addView(container, params);

        thumb = new SimpleDraweeView(context);
        thumb.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(UI.dp(3)));
        container.addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        duration = new TextView(context);
        duration.setBackgroundResource(R.drawable.system_bg);
        duration.setTextColor(Color.WHITE);
        duration.setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.setMargins(0,0, UI.dp(2), UI.dp(2));
        params1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Added after the thumbnail so the label draws over the image.
        container.addView(duration, params1);

        View removeContainer = new View(getContext());
        removeContainer.setBackgroundResource(R.drawable.ic_deattach_28dp);
        addView(removeContainer, new LayoutParams(UI.dp(28), UI.dp(28), Gravity.RIGHT | Gravity.TOP));
    }
}
