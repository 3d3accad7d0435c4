/*
 * A FrameLayout laid over a list, holding a thin handle and a square bubble that are both pinned
 * top-right and moved only by translationY. setRecyclerView adds a scroll listener that turns the
 * list's offset into a share of its scroll range and moves the handle, unless the handle is
 * selected. The handle is selected while a drag is in progress. A touch near the right edge
 * selects the handle, maps the finger's y to an adapter position, scrolls there and fills the
 * bubble. Lifting or cancelling clears the selection and hides the bubble.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Fast-scroll handle laid over the right edge of a list: it follows the list's scroll, and
 * dragging it scrolls the list to the same share of its length while a bubble beside it shows
 * the text the adapter gives for that row (when the adapter is a BubbleTextGetter).
 */
public class RecyclerViewFastScroller extends FrameLayout {
    /**
     * Its selected state is also the drag flag that the scroll listener checks.
     */
    private final View handle;
    private final TextView bubble;
    /**
     * Null until setRecyclerView; until then every touch is refused.
     */
    private RecyclerView recyclerView;

    public RecyclerViewFastScroller(Context context) {
        super(context);
        handle = new View(context);
        handle.setBackgroundColor(AppTheme.colorPrimary());
        addView(handle, new LayoutParams(UI.dp(4), UI.dp(48), Gravity.RIGHT | Gravity.TOP));

        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackgroundColor(AppTheme.colorPrimary());
        bubble.setVisibility(INVISIBLE);
        LayoutParams params = new LayoutParams(UI.dp(56), UI.dp(56), Gravity.RIGHT | Gravity.TOP);
        // The 24dp right margin matches the touch strip, so the bubble sits just left of the
        // finger.
        params.setMargins(0, 0, UI.dp(24), 0);
        addView(bubble, params);
    }

    public void setRecyclerView(RecyclerView list) {
        recyclerView = list;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While dragging, the finger sets the handle; skipping list updates here keeps the
                // handle from jumping as the list catches up.
                if (!handle.isSelected()) {
                    int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                    // With offset 300 and range 1200 the share is 0.25; a list that fits on screen
                    // has range 0 and gets share 0, not a division by zero.
                    float share = range <= 0 ? 0 : (float) recyclerView.computeVerticalScrollOffset() / range;
                    setHandlePosition(share);
                }
            }
        });
    }

    private void setHandlePosition(float share) {
        // For a view 1000 px high and a handle 100 px high, share 0.5 gives y = 450.
        float y = share * (getHeight() - handle.getHeight());
        handle.setTranslationY(y);
        // The bubble is centred on the handle's top edge and kept inside the view: a bubble 150 px
        // high at y = 450 sits at 375, and at y = 0 it is held at 0.
        bubble.setTranslationY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), y - bubble.getHeight() / 2f)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the handle's column start a fast scroll.
                if (event.getX() < getWidth() - UI.dp(24)) {
                    return false;
                }
                handle.setSelected(true);
                // The touch itself scrolls as well, as a move does.
            case MotionEvent.ACTION_MOVE: {
                // Fingers above or below the view map to the first or last row.
                float share = Math.max(0, Math.min(1, event.getY() / getHeight()));
                setHandlePosition(share);
                int count = recyclerView.getAdapter().getItemCount();
                // With 50 items, share 0.5 gives row 25 and share 1 gives 50, capped to 49; an
                // empty adapter gives -1, which the check below skips.
                int position = Math.min(count - 1, (int) (share * count));
                if (position >= 0) {
                    // LinearLayoutManager can put the row at the very top with offset 0; other
                    // managers only bring it into view.
                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    } else {
                        recyclerView.scrollToPosition(position);
                    }
                    if (recyclerView.getAdapter() instanceof BubbleTextGetter) {
                        bubble.setText(((BubbleTextGetter) recyclerView.getAdapter()).getTextToShowInBubble(position));
                        bubble.setVisibility(VISIBLE);
                    }
                }
                // Consuming the event keeps the following moves and the lift coming here.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        // Actions not handled above, such as a second pointer, go to the FrameLayout default.
        return super.onTouchEvent(event);
    }

    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }
}
