/*
 * Builds the intro and login screen. A ViewPager of four text pages sits over a shared icon area.
 * When a page settles, that area crossfades between two stacked ImageViews, and the adapter's
 * setPrimaryItem highlights the matching dot in a row of page indicators. The arrays titles,
 * message and icons are filled in onViewPage and read by the adapter and the page listener, so
 * they must have the same length and be filled before the adapter is attached. Both login buttons
 * start an activity for result with request code 1, and the hosting activity receives the result.
 */
package org.sytedor.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.ui.Components.ButtonView;
import org.sytedor.ui.Components.FragmentBase;

public class LoginFragment extends FragmentBase {

    private ViewPager pager;
    private ProgressBar progressBar;
    private TextView loginButton, webLoginButton;
    private LinearLayout bottomPages;
    private ImageView introIcon1, introIcon2;
    /**
     * Parallel arrays indexed by page position: getCount reads titles.length, the dot row is built
     * from icons.length, and the crossfade reads icons[lastPage].
     */
    private String[] titles;
    private String[] message;
    private int[] icons;
    /**
     * Page whose icon is currently shown; starts at 0 to match icons[0], which is set on
     * introIcon1 when the view is built.
     */
    private int lastPage = 0;

    @Override
    public View onViewPage() {
        // Filled before the adapter is created below, because getCount and instantiateItem read
        // these arrays as soon as the pager lays out.
        titles = new String[]{"Sytedor", "Скорость", "Бесплатно", "Дизайн"};
        message = new String[]{"Самый быстрый и удобный мессенджер для ВКонтакте.", "Sytedor работает намного быстрее, чем другие похожие приложения.", "Sytedor абсолютно бесплатен, в нем нет платной подписки.", "Sytedor сам по себе красив, но вы так же сможете изменять его дизайн на свой вкус."};
        icons = new int[]{R.drawable.intro1, R.drawable.intro2, R.drawable.intro3, R.drawable.intro4};
        ScrollView scrollView = new ScrollView(getContext());
        // The top padding is applied only when a status bar height is known, so the content starts
        // below the status bar.
        if (UI.statusBarHeight > 0) {
            scrollView.setPadding(0, UI.statusBarHeight, 0, 0);
        }
        // fillViewport stretches the FrameLayout to the full visible height, so the dot row,
        // placed with BOTTOM gravity, sits at the bottom of the screen even when the content is
        // shorter.
        scrollView.setFillViewport(true);
        FrameLayout layout = new FrameLayout(getContext());
        scrollView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);
        {
            // Icon area 68dp from the top: a 120dp tinted circle with two 80dp icon views stacked
            // in its centre, so one can fade out while the other fades in.
            FrameLayout icon = new FrameLayout(getContext());
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.TOP;
            p.setMargins(0, UI.dp(68), 0, 0);
            layout.addView(icon, p);
            View background = new View(getContext());
            background.setBackgroundResource(R.drawable.icon_bg);
            // MULTIPLY tints the circle drawable with the theme's primary colour.
            background.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(UI.dp(120), UI.dp(120));
            p1.gravity = Gravity.CENTER;
            icon.addView(background, p1);
            introIcon1 = new ImageView(getContext());
            introIcon1.setImageResource(icons[0]);
            int iconSize = UI.dp(80);
            // Below API 21 the icon is scaled with CENTER_INSIDE; on newer versions the ImageView
            // default applies.
            if (Build.VERSION.SDK_INT < 21)
                introIcon1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(iconSize, iconSize);
            p2.gravity = Gravity.CENTER;
            icon.addView(introIcon1, p2);
            introIcon2 = new ImageView(getContext());
            // Starts hidden, so introIcon1 alone is visible; the visibility check in the page
            // listener depends on exactly one icon being VISIBLE.
            introIcon2.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < 21)
                introIcon2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(iconSize, iconSize);
            p3.gravity = Gravity.CENTER;
            icon.addView(introIcon2, p3);
        }
        // Added after the icon area, so the transparent pages draw over it; their text starts at
        // 224dp, below the icon.
        pager = new ViewPager(getContext());
        pager.setAdapter(new IntroAdapter());
        pager.setPageMargin(0);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        layout.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The icon changes only when scrolling stops or settles, not at every scroll step.
                // The lastPage check stops a second fade when SETTLING and then IDLE both report
                // the same page.
                if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                    if (lastPage != pager.getCurrentItem()) {
                        lastPage = pager.getCurrentItem();
                        final ImageView fadeoutImage;
                        final ImageView fadeinImage;
                        // Whichever icon is visible fades out and the other fades in; for example,
                        // going from page 0 to 1 with introIcon1 visible loads icons[1] into
                        // introIcon2.
                        if (introIcon1.getVisibility() == View.VISIBLE) {
                            fadeoutImage = introIcon1;
                            fadeinImage = introIcon2;
                        } else {
                            fadeoutImage = introIcon2;
                            fadeinImage = introIcon1;
                        }
                        // Raised above the outgoing icon so the fade-in draws on top.
                        fadeinImage.bringToFront();
                        fadeinImage.setImageResource(icons[lastPage]);
                        // Cancels any fade still running from an earlier quick swipe before new
                        // animations start on both views.
                        fadeinImage.clearAnimation();
                        fadeoutImage.clearAnimation();
                        Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
                        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding the outgoing icon at the end leaves exactly one icon
                                // VISIBLE for the next check.
                                fadeoutImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        final Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
                        inAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The incoming icon becomes visible only when its fade starts, so
                                // it never appears at full opacity first.
                                fadeinImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        fadeoutImage.startAnimation(outAnimation);
                        fadeinImage.startAnimation(inAnimation);
                    }
                }
            }
        });
        // Starts GONE at the same 316dp offset as the login button; nothing in this class changes
        // its visibility.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(UI.dp(34), UI.dp(34));
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(UI.dp(10), UI.dp(316), UI.dp(10), 0);
        layout.addView(progressBar, p);
        loginButton = new ButtonView(getContext());
        loginButton.setText("Войти через ВК");
        loginButton.setPadding(UI.dp(16), UI.dp(11), UI.dp(16), UI.dp(12));
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tries the intent from VK.getInstance(). If building or starting it throws
                // anything, falls back to VKLoginActivity with the same request code 1.
                try {
                    LoginFragment.this.getActivity().startActivityForResult(VK.getInstance().createVKIntent(), 1);
                } catch (Throwable e) {
                    LoginFragment.this.getActivity().startActivityForResult(new Intent(LoginFragment.this.getContext(), VKLoginActivity.class), 1);
                }
            }
        });
        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(UI.dp(10), UI.dp(316), UI.dp(10), 0);
        layout.addView(loginButton, p);
        // The second button at 386dp always goes straight to VKLoginActivity, skipping the VK
        // intent.
        webLoginButton = new TextView(getContext());
        webLoginButton.setText("Веб авторизация");
        webLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        webLoginButton.setTextColor(Color.BLACK);
        webLoginButton.setGravity(Gravity.CENTER);
        webLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment.this.getActivity().startActivityForResult(new Intent(LoginFragment.this.getContext(), VKLoginActivity.class), 1);
            }
        });
        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(UI.dp(10), UI.dp(386), UI.dp(10), 0);
        layout.addView(webLoginButton, p);
        // This label and loginForGroup below are created GONE and kept only in local variables, so
        // nothing here can make them visible.
        TextView or = new TextView(getContext());
        or.setText("Или");
        or.setVisibility(View.GONE);
        or.setTextColor(Color.GRAY);
        or.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        or.setGravity(Gravity.CENTER);
        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(UI.dp(10), UI.dp(416), UI.dp(10), 0);
        layout.addView(or, p);
        TextView loginForGroup = new TextView(getContext());
        loginForGroup.setVisibility(View.GONE);
        loginForGroup.setText("Вход от имени группы");
        loginForGroup.setTextColor(Color.BLACK);
        loginForGroup.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        loginForGroup.setGravity(Gravity.CENTER);
        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(UI.dp(10), UI.dp(440), UI.dp(10), 0);
        layout.addView(loginForGroup, p);
        // One 6dp dot per icon, each after the first offset 8dp to the left; all start gray and
        // setPrimaryItem recolours them.
        bottomPages = new LinearLayout(getContext());
        bottomPages.setOrientation(LinearLayout.HORIZONTAL);
        p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        p.setMargins(0, 0, 0, UI.dp(26));
        layout.addView(bottomPages, p);
        for (int a = 0; a < icons.length; a++) {
            View point = new FrameLayout(getContext());
            point.setBackgroundResource(R.drawable.oval_gray);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UI.dp(6), UI.dp(6));
            if (a != 0)
                params.setMargins(UI.dp(8), 0, 0, 0);
            bottomPages.addView(point, params);
        }
        return scrollView;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public boolean isBackSwipe() {
        return false;
    }

    /**
     * Builds each page fresh as a FrameLayout holding a title and a message TextView, and keeps no
     * page state.
     */
    private class IntroAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout view = new FrameLayout(container.getContext());
            TextView textView = new TextView(container.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(UI.dp(18), UI.dp(224), UI.dp(16), 0);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            view.addView(textView, p);
            textView = new TextView(container.getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.GRAY);
            p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(UI.dp(16), UI.dp(266), UI.dp(16), 0);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            view.addView(textView, p);
            // The page is added to the container before its texts are set; the texts are then read
            // back by child index, 0 for the title and 1 for the message.
            container.addView(view, 0);
            ((TextView) view.getChildAt(0)).setText(titles[position]);
            ((TextView) view.getChildAt(1)).setText(Html.fromHtml(message[position]));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object returned from instantiateItem is the page view itself, so it can be
            // removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the view as its key object.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * No adapter state is saved, and restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls this for the current page. The dot at that position gets the tinted
            // circle and every other dot is reset to gray; for example, position 2 highlights the
            // third dot.
            int count = bottomPages.getChildCount();
            for (int a = 0; a < count; a++) {
                View child = bottomPages.getChildAt(a);
                if (a == position) {
                    child.setBackgroundResource(R.drawable.icon_bg);
                    child.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
                } else {
                    child.setBackgroundResource(R.drawable.oval_gray);
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is ignored instead of being passed to the superclass.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
}
