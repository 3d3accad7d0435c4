/*
 * Lets a photo be dragged vertically to dismiss it. setContent wraps the photo in an inner frame,
 * the only child, which the ViewDragHelper moves. On release the frame settles back, or slides
 * fully off screen, and computeScroll drives that settling. Each move reports a fade level to the
 * listener, and onDismiss fires when the frame comes to rest off screen. setContent must run
 * before any drag, because it sets photoView and the listener.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import me.relex.photodraweeview.PhotoDraweeView;

import org.sytedor.ui.UI;

public class PhotoParentView extends FrameLayout {
    private OnParentListener onParentListener;

    private ViewDragHelper mDragHelper;
    private FrameLayout photoView;

    private boolean mIsLocked = false;

    public PhotoParentView(Context context) {
        super(context);
        // The callback is a field initializer, which Java runs before this constructor body, so it
        // is already set here. A sensitivity of 1.0 keeps the helper's default touch slop.
        mDragHelper = ViewDragHelper.create(this, 1.f, callback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsLocked) {
            return false;
        }
        boolean interceptTap = false;
        // Any exception from the helper is treated as not intercepting.
        try {
            interceptTap = mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {

        }
        return interceptTap && !mIsLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsLocked) {
            return false;
        }
        try {
            mDragHelper.processTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Re-invalidates every frame until the settle animation finishes.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured, which here means photoView.
            return true;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero vertical range lets the helper start vertical drags; horizontal movement
            // keeps the default clamp of 0.
            return UI.displaySize.y;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int topBound;
            // Upward drags are clamped to the range from minus the display height up to the top
            // padding, and downward drags to the range from the top padding to the display height.
            // For example, with a 1920 px display, a top of -2500 becomes -1920.
            if (top < 0) {
                topBound = -UI.displaySize.y;
                final int bottomBound = getPaddingTop();
                return Math.min(Math.max(top, topBound), bottomBound);
            } else {
                topBound = getPaddingTop();
                final int bottomBound = UI.displaySize.y;
                return Math.min(Math.max(top, topBound), bottomBound);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            int top = releasedChild.getTop();
            // The threshold is 70 dp, which is 210 px at 3x density. A release at top 150 springs
            // back to 0; a release at 300 slides to +1920.
            if (Math.abs(top) < UI.dp(70)) {
                mDragHelper.settleCapturedViewAt(0, 0);
            } else {
                if (top > 0) {
                    mDragHelper.settleCapturedViewAt(0, UI.displaySize.y);
                } else {
                    mDragHelper.settleCapturedViewAt(0, -UI.displaySize.y);
                }
            }
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            try {
                // Opacity falls as the photo moves away. On a 1920 px display, top 480 gives
                // percent 0.75 and alpha round(191.25) = 191. A throw, such as one from a listener
                // that is not yet set, is swallowed.
                float percent = 1.f - (float) Math.abs(top) / (float) UI.displaySize.y;
                int alphaDrawable = Math.round(255 * percent);
                onParentListener.onAlpha(alphaDrawable, percent);
            } catch (Throwable e) {
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);

            switch (state) {
                case ViewDragHelper.STATE_IDLE:
                    // When motion stops, only a frame fully off screen dismisses; springing back
                    // to 0 ends idle with no dismiss.
                    if (Math.abs(photoView.getTop()) >= UI.displaySize.y) {
                        onParentListener.onDismiss();
                    }
                    break;
            }
        }
    };

    public void setContent(PhotoDraweeView _photoView, OnParentListener _onParentListener) {
        this.onParentListener = _onParentListener;
        photoView = new FrameLayout(getContext());
        photoView.addView(_photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP | ViewDragHelper.EDGE_BOTTOM);
        // Touches stay with a single child of photoView rather than being split across several.
        ViewGroupCompat.setMotionEventSplittingEnabled(photoView, false);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reporting no overlapping rendering lets alpha changes skip an offscreen buffer.
        return false;
    }

    public interface OnParentListener {
        void onAlpha(int alpha, float percent);

        void onDismiss();
    }
}
