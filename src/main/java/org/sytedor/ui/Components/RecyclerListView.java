/*
 * Turns touches on a RecyclerView into row clicks through an OnItemTouchListener that never
 * intercepts, so the rows and scrolling still get every event. On an ACTION_DOWN while the list is
 * idle, the row under the finger is kept in currentChild, and a runnable marks it pressed after
 * the tap timeout. The GestureDetector's onSingleTapUp presses the row at once, then calls the
 * listener directly or posts the click. currentChild and both runnables are shared by the
 * detector, the intercept step and cancelClickRunnables, which clears them whenever a gesture is
 * cancelled, scrolls or lifts without a tap.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * RecyclerView that reports a tap on a row to its OnItemClickListener. The row under the finger
 * is shown pressed, and the click comes a moment after the finger lifts so the pressed state is
 * seen; with instant click it comes at once.
 */
public class RecyclerListView extends RecyclerView {
    /**
     * While null, a down schedules no press and onSingleTapUp returns false, so no row is tracked
     * for clicks.
     */
    private OnItemClickListener onItemClickListener;
    private boolean instantClick = false;
    /**
     * Set to null by removeClickListener, which makes a second removal do nothing.
     */
    private ItemClickListener itemClickListener;

    /**
     * Row under the finger since the last idle ACTION_DOWN; null once the tap is taken or the
     * gesture is cancelled.
     */
    private View currentChild;
    private Runnable selectChildRunnable;
    private Runnable clickRunnable;

    public RecyclerListView(Context context) {
        super(context);
        itemClickListener = new ItemClickListener(context);
        addOnItemTouchListener(itemClickListener);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setInstantClick(boolean instant) {
        instantClick = instant;
    }

    /**
     * Drops the row tap handling for lists whose rows handle their own touches.
     */
    public void removeClickListener() {
        if (itemClickListener != null) {
            removeOnItemTouchListener(itemClickListener);
            itemClickListener = null;
        }
        // Passing true keeps a row that was pressed at removal time from staying pressed.
        cancelClickRunnables(true);
    }

    /**
     * Cancels a pending press and click, e.g. when a long press starts a drag; uncheck also
     * clears the row's pressed state.
     */
    public void cancelClickRunnables(boolean uncheck) {
        if (selectChildRunnable != null) {
            removeCallbacks(selectChildRunnable);
            selectChildRunnable = null;
        }
        if (clickRunnable != null) {
            removeCallbacks(clickRunnable);
            clickRunnable = null;
        }
        if (currentChild != null) {
            if (uncheck) {
                currentChild.setPressed(false);
            }
            currentChild = null;
        }
    }

    private class ItemClickListener implements OnItemTouchListener {
        private final GestureDetector detector;

        ItemClickListener(Context context) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Set on ACTION_DOWN in onInterceptTouchEvent; null when the down hit no row
                    // or came while the list was scrolling.
                    final View view = currentChild;
                    if (view == null || onItemClickListener == null) {
                        return false;
                    }
                    // The position is read at tap time, and that value is the one a delayed click
                    // reports.
                    final int position = getChildAdapterPosition(view);
                    // The delayed press is no longer needed because the row is pressed right here.
                    if (selectChildRunnable != null) {
                        removeCallbacks(selectChildRunnable);
                        selectChildRunnable = null;
                    }
                    view.setPressed(true);
                    // Clearing currentChild is what stops the ACTION_UP check that runs after the
                    // detector from cancelling the click just scheduled.
                    currentChild = null;
                    if (instantClick) {
                        view.setPressed(false);
                        onItemClickListener.onItemClick(view, position);
                    } else {
                        clickRunnable = new Runnable() {
                            @Override
                            public void run() {
                                clickRunnable = null;
                                view.setPressed(false);
                                // The listener is checked again because it may have been set to
                                // null during the delay.
                                if (onItemClickListener != null) {
                                    onItemClickListener.onItemClick(view, position);
                                }
                            }
                        };
                        postDelayed(clickRunnable, ViewConfiguration.getPressedStateDuration());
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
            int action = event.getActionMasked();
            // A down during a fling or drag picks no row, so stopping a scroll never counts as a
            // tap.
            if (action == MotionEvent.ACTION_DOWN && getScrollState() == SCROLL_STATE_IDLE) {
                // Ends what the last gesture left behind, including a click still waiting: a
                // second down within the pressed-state duration drops the first tap's click.
                cancelClickRunnables(true);
                currentChild = findChildViewUnder(event.getX(), event.getY());
                if (currentChild != null && onItemClickListener != null) {
                    final View child = currentChild;
                    selectChildRunnable = new Runnable() {
                        @Override
                        public void run() {
                            selectChildRunnable = null;
                            // The press is shown only if this gesture still holds the row; any
                            // cancel has set currentChild to null by then.
                            if (child == currentChild) {
                                child.setPressed(true);
                            }
                        }
                    };
                    postDelayed(selectChildRunnable, ViewConfiguration.getTapTimeout());
                }
            }
            // The detector sees every event, the down included, before the end-of-gesture check
            // below.
            detector.onTouchEvent(event);
            if (action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_UP && currentChild != null)
                    || getScrollState() != SCROLL_STATE_IDLE) {
                // A lift that was no tap, a cancel or a scroll: the row is no longer pressed.
                cancelClickRunnables(true);
            }
            // Returning false leaves all touches with RecyclerView, so row clicks come only from
            // the detector.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent event) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            // A child that asks to keep its touches, such as a nested scroller, ends the tap.
            cancelClickRunnables(true);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
