/*
 * The owning TextView must pass its touch events to onTouch and call onDraw while drawing. On
 * ACTION_DOWN, onTouch stores the span under the finger in pressed and builds its selection path,
 * which onDraw paints. While pressed is set, every event of the gesture is consumed; up or cancel
 * clears it.
 */
package org.sytedor.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link clicks for a TextView: a press on a LinkSpan (or ExpandTextSpan) highlights the link, and
 * a release on the same link calls its onClick. Touches elsewhere are left to the view.
 */
public class ClickableLinksDelegate {
    private final TextView view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path highlight = new Path();
    private LinkSpan pressed;

    public ClickableLinksDelegate(TextView view) {
        this.view = view;
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = findLink(event);
                if (pressed == null) {
                    return false;
                }
                Spanned text = (Spanned) view.getText();
                highlight.reset();
                view.getLayout().getSelectionPath(text.getSpanStart(pressed), text.getSpanEnd(pressed), highlight);
                // the link's own colour, faint
                paint.setColor(pressed.getColor() & 0x00ffffff | 0x33000000);
                view.invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed == null) {
                    return false;
                }
                // Kept locally because release() nulls pressed before the comparison below.
                LinkSpan link = pressed;
                release();
                // The click fires only when the finger lifts over the span it pressed, so dragging
                // off the link cancels it.
                if (findLink(event) == link) {
                    link.onClick(view.getContext());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (pressed == null) {
                    return false;
                }
                release();
                return true;
            default:
                // The moves of a gesture that began on a link stay consumed.
                return pressed != null;
        }
    }

    public void onDraw(Canvas canvas) {
        if (pressed != null) {
            canvas.save();
            // The path is in layout coordinates, so the canvas is shifted by the padding to line
            // it up with the text.
            canvas.translate(view.getTotalPaddingLeft(), view.getTotalPaddingTop());
            canvas.drawPath(highlight, paint);
            canvas.restore();
        }
    }

    private void release() {
        pressed = null;
        view.invalidate();
    }

    private LinkSpan findLink(MotionEvent event) {
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spanned)) {
            return null;
        }
        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll.
        int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
        int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
        int line = layout.getLineForVertical(y);
        // Without this check, a touch in the blank space beside a short line would map to that
        // line's nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        LinkSpan[] links = ((Spanned) view.getText()).getSpans(offset, offset, LinkSpan.class);
        return links.length == 0 ? null : links[0];
    }
}
