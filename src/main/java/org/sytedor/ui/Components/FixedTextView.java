/*
 * A TextView that passes drawing and touches to a ClickableLinksDelegate and narrows multi-line
 * text to its widest line. The delegate draws after the normal text. It sees each touch first, and
 * the default handling runs only when the delegate returns false. In onMeasure, a line containing
 * XImageSpan images is measured without the image characters, and each image adds a fixed scaled
 * width.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;

import org.sytedor.messenger.XImageSpan;
import org.sytedor.ui.UI;

public class FixedTextView extends TextView {

    public FixedTextView(Context context) {
        super(context);

        delegate = new ClickableLinksDelegate(this);
    }
    private ClickableLinksDelegate delegate;

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        delegate = new ClickableLinksDelegate(this);
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        delegate.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return delegate.onTouch(event) || super.onTouchEvent(event);
    }

    // Multi-line text is narrowed to the width of its widest line
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        // Single-line text keeps the width that super.onMeasure chose.
        if (layout.getLineCount() > 1) {
            CharSequence text = getText();
            // w holds the widest line found so far, in pixels.
            int w = 0;
            for (int line = 0; line < layout.getLineCount(); line++) {
                CharSequence txt = text.subSequence(layout.getLineStart(line), layout.getLineEnd(line));
                if (txt instanceof Spanned) {
                    Spanned spanned = ((Spanned)txt);
                    // The span positions are taken relative to this line's slice, not to the whole
                    // text.
                    Object[] spans = spanned.getSpans(0, txt.length(), XImageSpan.class);
                    if (spans!=null && spans.length>0) {
                        int imageCount = spans.length;
                        ArrayList<Integer> starts = new ArrayList<Integer>();
                        ArrayList<Integer> ends = new ArrayList<Integer>();
                        try {
                            for (Object sp : spans) {
                                starts.add(spanned.getSpanStart(sp));
                                ends.add(spanned.getSpanEnd(sp));
                            }
                        }catch (Exception e) {
                            // If a span position can't be read, the method stops and the width
                            // from super.onMeasure stays.
                            return;
                        }
                        String stxt = spanned.toString();
                        CharSequence ntxt = "";
                        // For the line "ab" + image + "c" with a span over 2..5, i jumps from 2 to
                        // 4, the loop's i++ moves it to 5, and "abc" is measured.
                        for (int i = 0; i < stxt.length(); i++) {
                            if (starts.contains(i))
                                i = ends.get(starts.indexOf(i)) - 1;
                            else
                                ntxt = ntxt + "" + stxt.charAt(i);
                        }
                        // each image span is counted with a fixed width
                        w = Math.max(w, Math.round(layout.getPaint().measureText(ntxt, 0, ntxt.length()) + UI.scale(20.0F) * imageCount));
                    }
                }
                // The raw width of the line is measured too, so w takes the larger of the adjusted
                // width and the raw width.
                w = Math.max(w, Math.round(layout.getPaint().measureText(txt, 0, txt.length())));
            }
            // Only the width is replaced, with padding added back. The height from super.onMeasure
            // stays.
            setMeasuredDimension(getPaddingLeft()+w+getPaddingRight(), getMeasuredHeight());
        }
    }
}
