package org.sytedor.ui.Components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places children of fixed sizes in rows, as ZhukovLayout laid them out: a row ends after a child
 * with breakAfter, and a floating child takes a left column beside which the following rows are
 * placed until they reach its bottom.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public boolean breakAfter, floating;

        public LayoutParams(int width, int height, boolean breakAfter, boolean floating) {
            super(width, height);
            this.breakAfter = breakAfter;
            this.floating = floating;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are measured at exactly their LayoutParams width and height, ignoring the
            // specs this view was given, so those must be real pixel sizes.
            child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
        int[] size = place(false);
        // The size is what the rows take plus padding; the parent's specs are not applied.
        setMeasuredDimension(size[0] + getPaddingLeft() + getPaddingRight(), size[1] + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(true);
    }

    /**
     * Goes through the children in order, placing them when layout is true; returns the width and
     * height they take.
     */
    private int[] place(boolean layout) {
        int x = 0, y = 0, rowHeight = 0, width = 0;
        int floatRight = 0, floatBottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (layout) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            }
            // x moves past the child before breakAfter is checked, so a breaking child still
            // counts towards the width.
            x += w;
            width = Math.max(width, x);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // A floating child adds nothing to the row height, so the rows beside it do not grow
            // to its height. Example: a floating 100x200 child with breakAfter, then 50x80 rows
            // with breakAfter. These rows go at x=100, y=0 and y=80, then at y=160. The first row
            // starting at or below y=200 goes back to x=0.
            if (params.floating) {
                floatRight = x;
                floatBottom = y + h;
            } else {
                rowHeight = Math.max(rowHeight, h);
            }
            if (params.breakAfter) {
                y += rowHeight;
                rowHeight = 0;
                // Only the row's start is compared with floatBottom. A row that starts at y=190
                // next to a float ending at 200 is indented even if it is taller.
                x = y < floatBottom ? floatRight : 0;
            }
        }
        // The float's bottom counts, so a float taller than the rows beside it sets the height.
        return new int[]{width, Math.max(y + rowHeight, floatBottom)};
    }
}
