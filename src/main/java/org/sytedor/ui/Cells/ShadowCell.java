package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

/**
 * Gray 12dp gap between two white sections, with the shadow of the upper section at its top and
 * that of the lower one at its bottom.
 */
public class ShadowCell extends View {
    private final Drawable topShadow;
    private final Drawable bottomShadow;

    public ShadowCell(Context context) {
        super(context);
        setBackgroundColor(0xffebeef0);
        topShadow = ContextCompat.getDrawable(context, R.drawable.header_shadow);
        bottomShadow = ContextCompat.getDrawable(context, R.drawable.header_shadow_reverse);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // List rows get no layout params of their own, so the height is fixed here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UI.dp(12));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are set on every draw, so a change of width is followed without further code.
        topShadow.setBounds(0, 0, getWidth(), UI.dp(3));
        topShadow.draw(canvas);
        // Each shadow is a 3dp band, leaving 6dp of plain gray between them in the 12dp cell.
        bottomShadow.setBounds(0, getHeight() - UI.dp(3), getWidth(), getHeight());
        bottomShadow.draw(canvas);
    }
}
