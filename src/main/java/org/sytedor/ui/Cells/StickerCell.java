/*
 * A 63 high sticker pack row: a thumbnail at the left, a medium-font title near the top and a gray
 * count line near the bottom. A switch area and a remove icon share the right-hand spot, and a
 * divider runs along the bottom. All views are public. The switch ignores input itself, so callers
 * attach click handling to switchView or remove and set switchCompat from code.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Components.SwitchCompatFixed;
import org.sytedor.ui.UI;

public class StickerCell extends FrameLayout {
    public SimpleDraweeView thumb;
    public TextView title;
    public TextView total;
    public SwitchCompatFixed switchCompat;
    public FrameLayout switchView;
    public ImageView remove;
    public StickerCell(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(63)));
        setBackgroundResource(R.drawable.list_selector);
        thumb = new SimpleDraweeView(context);
        // The placeholder shows until the image loads; CENTER_INSIDE keeps the whole sticker
        // visible in the 50 square without cropping.
        thumb.getHierarchy().setPlaceholderImage(R.drawable.placeholder);
        thumb.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(UI.dp(50), UI.dp(50), Gravity.LEFT);
        thumbParams.setMargins(UI.dp(12), UI.dp(6), UI.dp(6), UI.dp(6));
        addView(thumb, thumbParams);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 72 left margin clears the 12 margin, the 50 thumbnail and its 6 right margin, with 4
        // to spare.
        titleParams.setMargins(UI.dp(72), UI.dp(10), 0, 0);
        titleParams.gravity = Gravity.TOP;
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setLines(1);
        title.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        title.setSingleLine(true);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        addView(title, titleParams);
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.setMargins(UI.dp(72), 0, 0, UI.dp(10));
        // The title uses gravity TOP with a 10 top margin and the count uses BOTTOM with a 10
        // bottom margin, which holds the two lines at fixed spots in the 63 height.
        descParams.gravity = Gravity.BOTTOM;
        total = new TextView(context);
        total.setTextColor(Color.GRAY);
        total.setLines(1);
        total.setSingleLine(true);
        total.setEllipsize(TextUtils.TruncateAt.END);
        total.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(total, descParams);

        switchView = new FrameLayout(context);
        switchCompat = new SwitchCompatFixed(context);
        // Disabled, unfocusable and unclickable, the switch only shows state; taps land on
        // switchView, whose selector gives the press feedback.
        switchCompat.setEnabled(false);
        switchCompat.setFocusable(false);
        switchCompat.setClickable(false);
        FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        switchParams.setMargins(0, 0, UI.dp(12), 0);
        switchView.addView(switchCompat, switchParams);
        switchView.setBackgroundResource(R.drawable.list_selector);
        addView(switchView, new FrameLayout.LayoutParams(UI.dp(74), UI.dp(62), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        remove = new ImageView(context);
        remove.setBackgroundResource(R.drawable.list_selector);
        remove.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        remove.setImageDrawable(AppTheme.getDrawable(R.drawable.close_gray));
        // remove is added after switchView with the same right gravity, so when both are visible
        // it draws over the right 62 of the 74 wide switch area.
        addView(remove, new FrameLayout.LayoutParams(UI.dp(62), UI.dp(62), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        View line = new View(context);
        line.setBackgroundResource(R.drawable.item_line);
        // The divider is added last, so it draws over anything else at the bottom edge across the
        // full width.
        addView(line, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(0.5f), Gravity.BOTTOM));
    }
}
