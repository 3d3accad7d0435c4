/*
 * Builds a document attachment tile with two alternative 88 by 60 dp faces at the same spot. One
 * face is a gray frame with a rounded thumbnail and an extension label in its lower right. The
 * other is a gray column with a play icon above one-line title and info texts. Both faces are
 * added visible, with the column on top, and no visibility is set here. Which face shows is left
 * to the code that fills the public thumb, ext, title, info and containerLinear fields. Unlike the
 * audio and photo tiles, the outer frame gets no size of its own here, and the detach badge is
 * added last so it stays on top.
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

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class AttachDocCell extends FrameLayout{
    public TextView title, info;
    public SimpleDraweeView thumb;
    public TextView ext;
    public LinearLayout containerLinear;
    public AttachDocCell(Context context) {
        super(context);

        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.gray_bg);

        LayoutParams params = new LayoutParams(UI.dp(88), UI.dp(60));
        params.setMargins(0, UI.dp(8), UI.dp(8), 0);
        addView(container, params);

        thumb = new SimpleDraweeView(context);
        // Rounds the thumbnail's corners by 3 dp.
        thumb.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(UI.dp(3)));
        container.addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ext = new TextView(context);
        ext.setBackgroundResource(R.drawable.system_bg);
        ext.setTextColor(Color.WHITE);
        ext.setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));
        ext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the extension label 2 dp from the bottom and right edges of the thumbnail frame.
        params1.setMargins(0,0, UI.dp(2), UI.dp(2));
        params1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        container.addView(ext, params1);


        containerLinear = new LinearLayout(context);
        containerLinear.setOrientation(LinearLayout.VERTICAL);
        containerLinear.setBackgroundResource(R.drawable.gray_bg);

        // Uses the same size and margins as the thumbnail frame, so both faces cover the same
        // rectangle. Because this column is added later, it draws over the thumbnail face.
        LayoutParams params2 = new LayoutParams(UI.dp(88), UI.dp(60));
        params2.setMargins(0, UI.dp(8), UI.dp(8), 0);
        addView(containerLinear, params2);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(AppTheme.getDrawable(R.drawable.play));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, UI.dp(4), 0, 0);
        containerLinear.addView(icon, layoutParams);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setSingleLine(true);
        title.setLines(1);
        title.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        containerLinear.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        info = new TextView(context);
        info.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        info.setSingleLine(true);
        info.setLines(1);
        containerLinear.addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        View removeContainer = new View(getContext());
        removeContainer.setBackgroundResource(R.drawable.ic_deattach_28dp);
        addView(removeContainer, new LayoutParams(UI.dp(28), UI.dp(28), Gravity.RIGHT | Gravity.TOP));
    }
}
