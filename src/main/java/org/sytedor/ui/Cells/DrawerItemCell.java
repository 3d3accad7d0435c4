/*
 * One 48dp-high drawer menu entry: a single-line label with its icon as the left compound
 * drawable, and a counter badge on the right. Callers set label and icon, toggle highlighting with
 * setItemStatus, and pass counts to setCounter, which hides the badge at zero. Colours come from
 * AppTheme.colorPrimary at the moment each setter runs.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class DrawerItemCell extends FrameLayout {
    private TextView textView;
    private TextView counter;

    public DrawerItemCell(final Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // 34dp separates the left icon from the label text.
        textView.setCompoundDrawablePadding(UI.dp(34));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(UI.dp(14), 0, UI.dp(16), 0);
        addView(textView, params);

        counter = new TextView(context);
        counter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        counter.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        counter.setLines(1);
        counter.setMaxLines(1);
        counter.setSingleLine(true);
        counter.setGravity(Gravity.CENTER);
        counter.setPadding(UI.dp(8), UI.dp(6), UI.dp(8), UI.dp(6));
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // The 8dp top and bottom margins inside the fixed 48dp height give a 32dp-tall badge.
        params.setMargins(0, UI.dp(8), UI.dp(16), UI.dp(8));
        addView(counter, params);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public void setCounter(int c) {
        // Only exactly zero hides the badge; any other value, negative included, is shown as text,
        // for example -1 as "-1".
        if (c == 0)
            counter.setVisibility(GONE);
        else {
            counter.setVisibility(VISIBLE);
            counter.setText(String.valueOf(c));
            // The colour check skips restyling when the badge already uses the primary colour.
            // Background and tint are applied on the first non-zero count and again only after the
            // theme colour changes.
            if (counter.getCurrentTextColor() != AppTheme.colorPrimary()) {
                counter.setTextColor(AppTheme.colorPrimary());
                counter.setBackgroundResource(R.drawable.counter);

                // Alpha 22 out of 255 turns the primary colour into a faint MULTIPLY tint over the
                // counter drawable.
                counter.getBackground().setColorFilter(ColorUtils.setAlphaComponent(AppTheme.colorPrimary(), 22), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 48dp, whatever the parent asks for.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UI.dp(48), MeasureSpec.EXACTLY));
    }

    public void setTextAndIcon(String text, int icon) {
        try {
            textView.setText(text);
            // Any failure, such as an unknown resource id in ContextCompat.getDrawable, is
            // swallowed. The text may already be set while the icon stays as it was.
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), icon), null, null, null);
        } catch (Throwable e) {

        }
    }

    public void setTextAndIcon(String text, Drawable icon) {
        try {
            textView.setText(text);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } catch (Throwable e) {

        }
    }

    public void setHtml(String text) {
        // This replaces only the text; an icon set earlier stays in place.
        textView.setText(Html.fromHtml(text));
    }

    public void setItemStatus(boolean isSelected) {

        if (isSelected) {
            textView.setTextColor(AppTheme.colorPrimary());
            // A selected row swaps the list_selector background for a flat colour, and the
            // unselected branch restores the selector.
            setBackgroundColor(Color.parseColor("#EFF1F0"));
        } else {
            textView.setTextColor(Color.DKGRAY);
            setBackgroundResource(R.drawable.list_selector);
        }
        // Index 0 is the left drawable set by setTextAndIcon. Its colour filter is changed in
        // place rather than replaced.
        Drawable icon = textView.getCompoundDrawables()[0];

        // With no icon set, only the text colour and background change.
        if (icon != null)

            if (isSelected)
                icon.setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            else icon.setColorFilter(Color.parseColor("#737373"), PorterDuff.Mode.MULTIPLY);
    }
}
