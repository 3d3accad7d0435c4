/*
 * Shows a list of VKPhoto items in a full-screen dialog with a swipeable pager. A top toolbar
 * holds back and menu buttons, and a bottom panel shows the current photo's text, author and date.
 * newInstance sets the photos, the starting index and the screen rectangle of the tapped view,
 * then calls createViewer before show, so those fields must be set first. With animations on,
 * createViewer grows a thumbnail from that rectangle to screen size while the shared black
 * background fades in; showPage then reveals the pager and rebuilds its pages so they load full
 * images. Page changes refresh the title and bottom panel through updateUI; dismiss fades out
 * before closing, while dismissInternal closes at once.
 */
package org.sytedor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import me.relex.photodraweeview.PhotoDraweeView;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.PhotoParentView;
import org.sytedor.ui.Components.RadialProgressDrawable;
import org.sytedor.ui.Components.ToolBar;
import org.sytedor.ui.Components.ViewPagerFixed;

public class PhotoViewer extends Dialog {

    /**
     * Whether the toolbar should be showing; updateVisible flips it on each pager tap, and it
     * starts true because the toolbar is visible when the dialog opens.
     */
    private boolean isShowToolbar = true;
    private ViewPager viewPager;
    private FixedFrameLayout layout;
    private ToolBar toolBar;
    private LinearLayout bottomView;
    private TextView text, author, date;
    /**
     * Screen-coordinate rectangle of the view that was tapped, filled by getGlobalVisibleRect in
     * newInstance; createViewer uses it as the starting size and position of the opening
     * animation.
     */
    private Rect drawRegion;
    /**
     * Start position as passed by the caller; createViewer decrements it before use, so it is
     * treated as one-based.
     */
    private int index;
    private ArrayList<VKPhoto> photos;
    /**
     * One drawable is shared by every viewer instance and used as the layout background; its alpha
     * is the dimming level. It is reset to 0 in the constructor, raised to 255 when the viewer
     * opens, and changed by page drags.
     */
    public static ColorDrawable bgDrawable = new ColorDrawable(Color.BLACK);

    /**
     * Builds the overflow menu anchored to the given view, with item id 1 to save and id 3 to
     * share.
     */
    private void showPopup(View v) {
        // The photo is captured when the menu opens, so saving acts on the page shown at that
        // moment.
        final VKPhoto photo = photos.get(viewPager.getCurrentItem());
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.SyteDor_AppCompat), v, Gravity.END);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 1, Menu.NONE, "Сохранить");
        menu.add(Menu.NONE, 3, Menu.NONE, "Поделиться");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // Downloads the full-size image of the captured photo, not a thumbnail.
                        Helper.startDownload(photo.getOriginalImage());
                        return true;
                    }
                    case 3: {
                        Bundle bundle = new Bundle();
                        ArrayList<String> strings = new ArrayList<String>();
                        // The share list holds the photo's string form, passed under the key
                        // "photos" to the dialogs screen opened as SEND_ATTACH.
                        strings.add(photos.get(viewPager.getCurrentItem()) + "");
                        bundle.putStringArrayList("photos", strings);
                        FragmentBase.openFragment(DialogsFragment.newInstance(DialogsFragment.SEND_ATTACH, bundle));
                        // Closes without the fade, since a new screen is being opened in its
                        // place.
                        dismissInternal();
                        break;
                    }
                }
                // Share falls through to here after its break, so only the save branch reports the
                // click as handled.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Builds the whole view tree once: pager at the bottom of the stack, toolbar on top, and the
     * text panel anchored to the bottom edge. The window is then made full screen with no system
     * dim.
     */
    public PhotoViewer(Context context) {
        super(context, R.style.SyteDor_MenuTheme);

        layout = new FixedFrameLayout(getContext());
        layout.setFitsSystemWindows(true);
        layout.setClipChildren(true);
        layout.setFocusable(false);
        layout.setWillNotDraw(false);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundDrawable(bgDrawable);
        // The background starts fully transparent so the opening animation or createViewer can
        // bring it up to 255.
        bgDrawable.setAlpha(0);
        viewPager = new ViewPagerFixed(getContext());
        // Depth-style swipe: the page on the left (position -1..0) stays fixed, while the page on
        // the right (0..1) stays in place, fades and shrinks as it is uncovered. For example, at
        // position 0.5 the alpha is 0.5, translationX is minus half the width (cancelling the
        // pager's slide), and the scale is 0.75 + 0.25 * 0.5 = 0.875.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            private static final float MIN_SCALE = 0.75f;

            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                if (position < -1) {
                    view.setAlpha(0);
                } else if (position <= 0) {
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);
                } else if (position <= 1) {
                    view.setAlpha(1 - position);
                    view.setTranslationX(pageWidth * -position);
                    float scaleFactor = MIN_SCALE
                            + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                } else {
                    view.setAlpha(0);
                }
            }
        });
        // Keeps one page on each side of the current one alive, so neighbours are already loading
        // when swiped to.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Log.e("PageClick", "click!");
                // A tap on the pager toggles the toolbar only; the bottom panel is not affected.
                updateVisible();
            }
        });

        layout.addView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                // The right icon opens the menu anchored to itself; the left icon closes through
                // the animated dismiss.
                if (rightIcon) showPopup(toolBar.getRightView());
                else dismiss();
            }

            @Override
            public void onClickAction(int id) {
            }

            @Override
            public void onSearch(String query, boolean isSubmit) {
            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_more));
        toolBar.setToolBarResource(R.drawable.bar_gradient);
        toolBar.shadow.setVisibility(View.GONE);
        layout.addView(toolBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomView = new LinearLayout(context);
        // No top padding, so the text sits against the top of the gradient background.
        bottomView.setPadding(UI.dp(16), 0, UI.dp(16), UI.dp(16));
        bottomView.setOrientation(LinearLayout.VERTICAL);
        bottomView.setBackgroundResource(R.drawable.bottom_gradient);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bottomView.addView(text);

        author = new TextView(context);
        author.setTextColor(Color.WHITE);
        author.setPadding(0, UI.dp(2), 0, 0);
        author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        bottomView.addView(author);

        date = new TextView(context);
        date.setTextColor(Color.WHITE);
        date.setPadding(0, UI.dp(2), 0, 0);
        date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        bottomView.addView(date);

        layout.addView(bottomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            // Window sized to the whole screen with no dimming behind, since the shared background
            // drawable provides the darkening.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            params.dimAmount = 0;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.flags &= ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

            // On API 21 and up, status and navigation bars are made translucent so the photo can
            // extend under them.
            if (Build.VERSION.SDK_INT >= 21) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            window.setAttributes(params);
        }
    }

    /**
     * With animations on, the layout fades to transparent while sliding 68 pixels right over 160
     * ms, and the real dismiss runs only when the animation ends. Otherwise the dialog closes at
     * once.
     */
    @Override
    public void dismiss() {
        if (AppSettings.isAnimation) UI.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                animators.add(ObjectAnimator.ofFloat(layout, "alpha", 1, 0));
                animators.add(ObjectAnimator.ofFloat(layout, "translationX", 0, 68));
                AnimatorSet currentAnimation = new AnimatorSet();
                currentAnimation.playTogether(animators);
                currentAnimation.setDuration(160);
                currentAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layout.setLayerType(View.LAYER_TYPE_NONE, null);
                        dismissInternal();
                    }
                });
                currentAnimation.start();
            }
        });
        else dismissInternal();
    }

    /**
     * Closes the dialog directly, skipping the fade; used by share, by the drag-to-dismiss
     * callback and by the author tap.
     */
    public void dismissInternal() {
        super.dismiss();
    }

    /**
     * Second stage of opening. The pager is shown, and notifyDataSetChanged together with
     * POSITION_NONE makes every page be rebuilt. Because the pager is now VISIBLE, the rebuilt
     * pages request the full image URI and not only the thumbnail.
     */
    private void showPage(final View placeholder) {
        viewPager.setVisibility(View.VISIBLE);
        viewPager.getAdapter().notifyDataSetChanged();
        UI.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                animators.add(ObjectAnimator.ofFloat(viewPager, "alpha", 0, 1));
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animators);
                // After the 100 ms fade-in of the pager ends, the placeholder is hidden so only
                // the real pages remain.
                animatorSet.setDuration(100);

                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        viewPager.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        placeholder.setVisibility(View.GONE);
                        viewPager.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animatorSet.start();
            }
        });
    }

    /**
     * Sets up the pager for the photo list, optionally running the grow-from-thumbnail opening
     * animation first.
     */
    private void createViewer() {
        // Converts the caller's one-based index to a page position; for example, index 3 opens
        // page 2, the third photo.
        index--;
        if (AppSettings.isAnimation) {
            // In this branch the decremented index is read directly, so it must be within the list
            // here.
            final VKPhoto photo = photos.get(index);
            final SimpleDraweeView placeholder = new SimpleDraweeView(getContext()) {
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            placeholder.setBackgroundColor(Color.WHITE);
            placeholder.setImageURI(photo.getThumbURL());

            // A hardware layer on API 18 and up lets the scale and translation animation run
            // without redrawing the image each frame.
            if (Build.VERSION.SDK_INT >= 18)
                placeholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // The placeholder starts at the size of the tapped view, then grows to full screen.
            final int width = drawRegion.width();
            final int height = drawRegion.height();

            // Equal to drawRegion.left and drawRegion.top, so the placeholder starts exactly over
            // the tapped view.
            final int x = drawRegion.right - width;
            final int y = drawRegion.bottom - drawRegion.height();

            placeholder.setTranslationX(x);
            placeholder.setTranslationY(y);

            // The pager stays transparent and is then set to GONE, so the pages built by
            // setAdapter below load only their low-resolution thumbnail until showPage.
            viewPager.setAlpha(0f);
            layout.addView(placeholder, new ViewGroup.LayoutParams(width, height));
            UI.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Animator> animators = new ArrayList<>();
                    float scaleX;
                    float scaleY;

                    // Target translation that centres the unscaled box. Scaling then happens
                    // around the view's centre pivot, so the scaled box stays centred.
                    float xPos = (UI.displaySize.x - width) / 2f;
                    float yPos = (UI.displaySize.y - height) / 2f;

                    scaleX = (float) UI.displaySize.x / (float) width;
                    scaleY = (float) UI.displaySize.y / (float) height;
                    // Fit-inside scale. For example, on a 1080x1920 screen with a 270x270 tapped
                    // view, scaleX is 4 and scaleY is about 7.1, so 4 is used. The box ends at
                    // 1080x1080 with the translation at (405, 825).
                    float scale = Math.min(scaleX, scaleY);

                    animators.add(ObjectAnimator.ofFloat(placeholder, "scaleX", scale));
                    animators.add(ObjectAnimator.ofFloat(placeholder, "scaleY", scale));
                    animators.add(ObjectAnimator.ofFloat(placeholder, "translationX", x, xPos));
                    animators.add(ObjectAnimator.ofFloat(placeholder, "translationY", y, yPos));
                    // Fades the shared background from its current alpha of 0 to 255 together with
                    // the zoom over 220 ms.
                    animators.add(ObjectAnimator.ofInt(bgDrawable, "alpha", 255));

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animators);
                    animatorSet.setDuration(220);

                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The placeholder is passed on so showPage can hide it once the pager
                            // has faded in.
                            showPage(placeholder);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animatorSet.start();
                }
            });
            viewPager.setVisibility(View.GONE);
        } else bgDrawable.setAlpha(255);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the title and bottom panel in step with the page the user settled on.
                updateUI();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // Reports every page as changed so notifyDataSetChanged in showPage destroys and
                // rebuilds all live pages.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View mView = (View) object;
                // Clears the tag before the view is removed from the pager.
                mView.setTag(null);
                container.removeView(mView);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final VKPhoto photo = photos.get(position);
                // Returning false from hasOverlappingRendering lets the framework apply alpha
                // without an offscreen buffer during the page transform.
                final PhotoDraweeView photoView = new PhotoDraweeView(container.getContext()) {
                    public boolean hasOverlappingRendering() {
                        return false;
                    }
                };

                PhotoParentView view = new PhotoParentView(container.getContext());
                // The parent view reports drag progress: the background alpha and the alpha of the
                // toolbar and bottom panel follow it. When the drag finishes as a dismissal, the
                // dialog closes without the extra fade.
                view.setContent(photoView, new PhotoParentView.OnParentListener() {
                    @Override
                    public void onAlpha(int drawableAlpha, float menuAlpha) {
                        bgDrawable.setAlpha(drawableAlpha);
                        toolBar.setAlpha(menuAlpha);
                        bottomView.setAlpha(menuAlpha);
                    }

                    @Override
                    public void onDismiss() {
                        dismissInternal();
                    }
                });

                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
                // The thumbnail is always set as the low-resolution request, so something shows
                // while the full image loads or when no full URI is set.
                controller.setLowResImageRequest(ImageRequest.fromUri(photo.getThumbURL()));
                photoView.getHierarchy().setFadeDuration(0);

                RadialProgressDrawable drawable = new RadialProgressDrawable();
                drawable.setHideWhenZero(false);
                // Gives the progress ring a starting level and keeps it drawn even at zero, so a
                // spinner appears before any real progress arrives.
                drawable.onLevelChange(3000);
                drawable.start();

                photoView.getHierarchy().setProgressBarImage(drawable);
                photoView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

                // The full image is requested only once the pager is visible; pages built during
                // the opening animation skip this and are rebuilt by showPage.
                if (viewPager.getVisibility() == View.VISIBLE)
                    controller.setUri(photo.getViewUri());

                // Passing the view's previous controller lets the builder reuse it instead of
                // creating a new one.
                controller.setOldController(photoView.getController());
                controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        if (imageInfo != null) {
                            // Tells the zoomable view the decoded image size so its zoom and
                            // bounds match the real image.
                            photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                        }
                    }
                });
                photoView.setController(controller.build());

                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        // A single photo always opens on page 0; otherwise an out-of-range index also falls back
        // to page 0.
        if (photos.size() == 1) {
            viewPager.setCurrentItem(0);
        } else {
            if (index >= 0 && index < photos.size()) viewPager.setCurrentItem(index);
            else viewPager.setCurrentItem(0);
        }

        // Called directly because setting the starting page here does not go through the page
        // listener for the first page.
        updateUI();
    }

    /**
     * Toggles the toolbar with a fade animation on each call.
     */
    private void updateVisible() {
        // Each tap flips the flag. When the toolbar is flagged hidden, it fades out and is set to
        // GONE only after the animation ends, so it stays visible during the fade.
        isShowToolbar = !isShowToolbar;
        if (!isShowToolbar) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    toolBar.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {

                }

            });
            toolBar.startAnimation(animation);
        } else {
            // Fades in only when the toolbar is not already visible, and makes it VISIBLE at the
            // start of the fade so the animation can be seen.
            if (toolBar.getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        toolBar.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                });
                toolBar.startAnimation(animation);
            }
        }
    }

    /**
     * Refreshes the title and the bottom panel for the page the pager currently shows.
     */
    private void updateUI() {
        // With one photo a fixed title is shown; otherwise it shows the position count, for
        // example page index 2 of 5 photos shows 3 of 5.
        if (photos.size() <= 1) toolBar.setTitle("Фотография");
        else
            toolBar.setTitle((viewPager.getCurrentItem() + 1) + " из " + photos.size());

        final VKPhoto photo = photos.get(viewPager.getCurrentItem());
        text.setText(photo.text);

        // user ids 100 and 101 are not real authors; fall back to the owner
        int owner = photo.user_id;
        if (owner == 100 || owner == 101) owner = photo.owner_id;
        author.setText(VK.getInstance().getOwner(owner).name);
        date.setText(Helper.dateForFeed(photo.date));

        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same author rule as above is applied again inside the click handler, using
                // the photo captured for this page.
                int owner_id = photo.user_id;
                if (owner_id == 100 || owner_id == 101) owner_id = photo.owner_id;
                // The viewer is closed without the fade before the chat screen for that owner is
                // opened.
                dismissInternal();
                FragmentBase.openFragment(ChatFragment.newInstance(owner_id, true));
            }
        });
    }

    /**
     * Entry point. The fields are filled first because createViewer reads photos, index and
     * drawRegion; show comes last so the dialog appears with its animation already posted.
     */
    public static void newInstance(Context context, ArrayList<VKPhoto> photos, int index, View placeholder) {
        try {
            PhotoViewer photoViewer = new PhotoViewer(context);
            photoViewer.photos = photos;
            photoViewer.index = index;
            photoViewer.drawRegion = new Rect();
            placeholder.getGlobalVisibleRect(photoViewer.drawRegion);
            photoViewer.createViewer();
            photoViewer.show();
        } catch (Throwable e) {
            Log.e("PhotoViewer", "Error: " + e);
        }
    }
}
