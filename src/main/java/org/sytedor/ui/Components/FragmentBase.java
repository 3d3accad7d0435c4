/*
 * A base class for app screens, each hosted by an activity that implements FragmentListener.
 * onAttach stores that activity as the listener, and adding, removing and getContext all go
 * through it, so none of them works before attach. onCreateView calls onConnectApp, builds the
 * page with onViewPage, then wraps it in an optional wallpaper layer and an optional swipe-back
 * container, and leaves it hidden and offset when animations are on. onActivityCreated then fades
 * it in. finish fades it out before asking the listener to remove it. onDestroyView calls
 * onDisconnectApp, so each view creation has a matching connect and disconnect.
 */
package org.sytedor.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Application;
import org.sytedor.ui.DialogsFragment;
import org.sytedor.ui.LaunchActivity;
import org.sytedor.ui.SettingsFragment;
import org.sytedor.ui.UI;

public abstract class FragmentBase extends Fragment {
    /**
     * Holds the hosting activity, set in onAttach. It is null until then, so addFragment, finish
     * and getContext need the fragment to be attached first.
     */
    private FragmentListener listener;

    public abstract boolean onBackPressed();

    /**
     * Supplies the page content. It is called once per onCreateView, after onConnectApp, and may
     * return a view that already has a parent.
     */
    public abstract View onViewPage();

    public abstract void onConnectApp();

    public abstract void onDisconnectApp();

    /**
     * Adds through the attached activity directly, while openFragment needs no instance and goes
     * through the AppCenter event instead.
     */
    public void addFragment(FragmentBase fragment) {
        listener.onAddFragment(fragment);
    }

    /**
     * Only posts an addFragment event carrying the fragment; whatever handles that event does the
     * actual adding.
     */
    public static void openFragment(FragmentBase fragment) {
        AppCenter.getInstance().sendEvent(AppCenter.addFragment, fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (FragmentListener) activity;
    }

    public void finish() {
        // With animations off, or with no view to animate, removal happens at once.
        if (AppSettings.isAnimation) {
            if (getView() == null) {
                finishInternal();
            } else {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Animator> animators = new ArrayList<>();
                        animators.add(ObjectAnimator.ofFloat(getView(), "alpha", 1.0f, 0.0f));
                        // The exit fades the view out and slides it 68 px to the right over 160
                        // ms, then removes the screen.
                        animators.add(ObjectAnimator.ofFloat(getView(), "translationX", 0, 68));
                        AnimatorSet scaleSet = new AnimatorSet();
                        scaleSet.playTogether(animators);
                        scaleSet.setDuration(160);
                        scaleSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Drops the hardware layer set in onCreateView before the screen
                                // is removed.
                                getView().setLayerType(View.LAYER_TYPE_NONE, null);
                                finishInternal();
                            }
                        });
                        scaleSet.start();
                    }
                });
            }
        } else {
            finishInternal();
        }
    }

    public FragmentBase parentFragment() {
        try {
            // On API 17 and up this asks the platform for the parent, giving null when there is
            // none. Below 17 it takes the first fragment kept by LaunchActivity. Any other
            // activity, or any throw such as a failed cast, falls back to this.
            if (Build.VERSION.SDK_INT >= 17)
                return (FragmentBase) getParentFragment();
            else {
                if (getActivity() instanceof LaunchActivity) {
                    return ((LaunchActivity) getActivity()).getFragments().get(0);
                }
            }
        } catch (Throwable ex) {
        }
        return this;
    }

    public FragmentManager childFragmentManager() {
        // getChildFragmentManager only exists from API 17, so older devices use the activity's
        // manager and child transactions land at activity level.
        return (Build.VERSION.SDK_INT >= 17 ? getChildFragmentManager() : getFragmentManager());
    }

    private void finishInternal() {
        // Every removal path goes through here: finish, a swipe close, and onActivityCreated
        // finding no view.
        listener.onRemoveFragment(this);
    }

    @Override
    public Context getContext() {
        // Returns the attached activity, not the platform context, so it is null before onAttach;
        // the wrapper layouts below are built with it.
        return (Context) listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onConnectApp();
        View view = onViewPage();
        ViewGroup parentView = (ViewGroup) view.getParent();
        // addView throws if a child already has a parent, and onViewPage may hand back the same
        // view instance when the view is recreated.
        if (parentView != null) parentView.removeView(view);
        // Clears any hardware layer left from an earlier run; one is added again further down.
        view.setLayerType(View.LAYER_TYPE_NONE, null);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Forces the page to fill its parent in both directions, creating layout params when the
        // view has none.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.setLayoutParams(layoutParams);

        // The wallpaper layer applies only when appOpacity is on, and SettingsFragment is always
        // excluded.
        if (AppSettings.appOpacity && !(this instanceof SettingsFragment)) {
            FrameLayout imageLayout = new FrameLayout(getContext()) {
                @Override
                public void onDraw(Canvas canvas) {
                    Drawable background = getBackground();
                    if (background == null) {
                        super.onDraw(canvas);
                        return;
                    }
                    if (background instanceof ColorDrawable) {
                        background.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        background.draw(canvas);
                        return;
                    }
                    // Scale the wallpaper to cover the whole view, keeping its aspect ratio, and center it
                    float scaleX = (float) getMeasuredWidth() / (float) background.getIntrinsicWidth();
                    float scaleY = (float) getMeasuredHeight() / (float) background.getIntrinsicHeight();
                    // Takes the larger scale so the image covers the view. For example, a
                    // 1080x1920 view and a 1000x1000 image give scaleX 1.08 and scaleY 1.92, so
                    // scale is 1.92. The image is drawn 1920x1920 at x = -420, y = 0, cropping 420
                    // px on each side.
                    float scale = scaleX < scaleY ? scaleY : scaleX;
                    int width = (int) Math.ceil((float) background.getIntrinsicWidth() * scale);
                    int height = (int) Math.ceil((float) background.getIntrinsicHeight() * scale);
                    int x = (getMeasuredWidth() - width) / 2;
                    int y = (getMeasuredHeight() - height) / 2;
                    background.setBounds(x, y, x + width, y + height);
                    background.draw(canvas);
                }
            };
            imageLayout.setBackgroundDrawable(Application.getChatWallpaper());
            // Only pages without their own background get a translucent tint, which lets the
            // wallpaper show through.
            if (view.getBackground() == null) {
                view.setBackgroundColor(Color.parseColor(AppSettings.isBlackBG && AppSettings.appOpacity ? "#CC000000" : "#CCffffff"));
            }
            imageLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // From here on, view is the outermost wrapper, and the later steps wrap or animate
            // that wrapper.
            view = imageLayout;
        } else {
            // Without the wallpaper layer, a page with no background gets opaque white.
            if (view.getBackground() == null) view.setBackgroundColor(Color.WHITE);
        }

        // isBackSwipe is true by default. Screens that return false get no swipe container and no
        // entrance animation, but they still get a hardware layer.
        if (isBackSwipe()) {
            // Swipe wrapping also needs the user setting; closing by swipe removes the screen
            // directly, with no exit animation.
            if (AppSettings.isBackSwipe) {
                SwipeBackView swipeBackView = new SwipeBackView(getContext());
                swipeBackView.setContent(view, new SwipeBackView.OnSwipeListener() {
                    @Override
                    public void onCloseScreen() {
                        finishInternal();
                    }

                    @Override
                    public void onDragging() {
                        onSwipeDragging();
                    }
                });
                view = swipeBackView;
            }
            if (Build.VERSION.SDK_INT > 15) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            if (AppSettings.isAnimation) {
                // Starts the view hidden and offset, so it does not show in its final place before
                // onActivityCreated animates it in.
                view.setAlpha(0);
                view.setTranslationX(68);
            }
        } else {
            if (Build.VERSION.SDK_INT > 15)
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only these two subclasses have showList triggered here.
        if (this instanceof DialogsFragment) {
            ((DialogsFragment) this).showList();
        } else if (this instanceof SettingsFragment) {
            ((SettingsFragment) this).showList();
        }
        if (isBackSwipe()) {
            if (AppSettings.isAnimation) {
                // With no view to animate in, the screen is removed straight away.
                if (getView() == null) {
                    finishInternal();
                } else {
                    getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Animator> animators = new ArrayList<>();
                            animators.add(ObjectAnimator.ofFloat(getView(), "alpha", 0.0f, 1.0f));
                            // The entrance fades in and slides from 60 px to 0 over 200 ms.
                            animators.add(ObjectAnimator.ofFloat(getView(), "translationX", 60, 0));
                            AnimatorSet scaleSet = new AnimatorSet();
                            scaleSet.playTogether(animators);
                            scaleSet.setDuration(200);
                            scaleSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Resets every animated property so no interrupted value stays
                                    // on the view; a screen already closed has none.
                                    if (getView() == null) return;
                                    getView().setAlpha(1.0f);
                                    getView().setScaleX(1.0f);
                                    getView().setScaleY(1.0f);
                                    getView().setTranslationX(0);
                                }
                            });
                            scaleSet.start();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This applies on API level 15 exactly, not above.
        if (Build.VERSION.SDK_INT == 15) setUserVisibleHint(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        Log.e("FragmentBase", "onDestroyView #1");

        super.onDestroyView();
        onDisconnectApp();
        Log.e("FragmentBase", "onDestroyView #2");
    }

    /**
     * Called while a SwipeBackView drag is in progress; it does nothing unless overridden.
     */
    public void onSwipeDragging() {

    }

    public boolean isBackSwipe() {
        return true;
    }

    /**
     * onAttach casts the activity to this type, so an activity that does not implement it makes
     * attach throw ClassCastException.
     */
    public interface FragmentListener {
        void onAddFragment(FragmentBase fragment);

        void onRemoveFragment(FragmentBase fragment);
    }
}
