/*
 * A FrameLayout that holds one content view, which the user can drag to the right by translationX.
 * checkDrag runs from both onInterceptTouchEvent and onTouchEvent: it records the down point and
 * decides on the moves whether to drop the gesture or start a drag. Once the drag starts,
 * onTouchEvent moves the content and tracks its velocity. On release, settle animates the content
 * out or back, and only an outward animation ends in onCloseScreen. While it animates, no new
 * gesture is considered. dispatchDraw darkens the area the content uncovers.
 */
package org.sytedor.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.sytedor.ui.UI;

/**
 * Wraps a screen so that dragging it to the right closes it: past a third of the width, or with
 * a quick fling, the screen slides out and the listener closes it; otherwise it slides back. No
 * drag starts while UI.blockSwipe is set.
 */
public class SwipeBackView extends FrameLayout {
    /**
     * The only child, replaced by setContent.
     */
    private View content;
    private OnSwipeListener listener;
    private final int touchSlop;
    private final Paint dimPaint = new Paint();
    private VelocityTracker velocityTracker;
    /**
     * After a drag starts, startX is rebased so the translation follows the finger from where the
     * content already is.
     */
    private float startX, startY;
    private boolean maybeDrag, dragging, animating;

    public SwipeBackView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setContent(View view, OnSwipeListener listener) {
        // Earlier content is dropped, so only one child is ever dragged.
        removeAllViews();
        content = view;
        this.listener = listener;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Interception begins only once checkDrag reports a drag, taking the rest of the gesture
        // from the children.
        return checkDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            checkDrag(event);
            if (!dragging) {
                // Touches no child took are kept while they may still become a drag.
                return maybeDrag;
            }
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so the content cannot be pulled left of its place.
                content.setTranslationX(Math.max(0, event.getX() - startX));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, compared below with dp(1000).
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                // A cancel always slides back; on a view 900 px wide, a release past 300 px
                // closes, as does a shorter pull released faster than the fling speed.
                boolean close = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (content.getTranslationX() > getWidth() / 3f || velocity > UI.dp(1000));
                settle(close);
                break;
        }
        return true;
    }

    /**
     * Follows the gesture until it is clearly a drag to the right, then starts the drag.
     */
    private boolean checkDrag(MotionEvent event) {
        // During the settle animation every gesture is ignored, so the animator and a new drag
        // never both move the content.
        if (animating || content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                maybeDrag = !UI.blockSwipe;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (maybeDrag && !dragging) {
                    float dx = event.getX() - startX;
                    float dy = Math.abs(event.getY() - startY);
                    // With a slop of 16: a move of dx 20, dy 8 starts a drag; dx 20, dy 12 keeps
                    // waiting, since 20 is not more than 24; any dy above 16 or dx below -16 drops
                    // the gesture.
                    if (UI.blockSwipe || dy > touchSlop || dx < -touchSlop) {
                        maybeDrag = false;
                    } else if (dx > touchSlop && dx > dy * 2) {
                        dragging = true;
                        // A down at 100 and a drag start at 120 give startX 120, so the content
                        // begins at its current place instead of jumping by the slop.
                        startX = event.getX() - content.getTranslationX();
                        velocityTracker = VelocityTracker.obtain();
                        if (listener != null) {
                            listener.onDragging();
                        }
                        // The parent stops intercepting, so it cannot take the gesture during the
                        // drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    // A lift before any drag ends the candidate gesture, so onTouchEvent stops
                    // claiming events.
                    maybeDrag = false;
                }
                break;
        }
        return dragging;
    }

    private void settle(final boolean close) {
        animating = true;
        // A close slides the content a full width out; otherwise it returns to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "translationX", close ? getWidth() : 0);
        animator.setDuration(180);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (close && listener != null) {
                    listener.onCloseScreen();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The uncovered strip to the left darkens less the further the screen is pulled.
        if (content != null && content.getTranslationX() > 0 && getWidth() > 0) {
            float progress = content.getTranslationX() / getWidth();
            // Alpha falls from 0x66 at no pull to 0 at a full pull; at half the width it is 0x33
            // over black.
            dimPaint.setColor(((int) (0x66 * (1f - progress)) << 24));
            canvas.drawRect(0, 0, content.getTranslationX(), getHeight(), dimPaint);
        }
        // The dim strip is drawn first, and the content is drawn over it to its right.
        super.dispatchDraw(canvas);
    }

    public interface OnSwipeListener {
        void onCloseScreen();

        void onDragging();
    }
}
