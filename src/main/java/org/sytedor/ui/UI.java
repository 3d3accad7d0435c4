package org.sytedor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.sytedor.api.models.VKAttachments;
import org.sytedor.messenger.Application;
import org.sytedor.ui.Components.FixedTextView;

/**
 * Static UI helpers: display metrics and dp conversion, main-thread posting and toasts.
 */
public class UI {

    public static float density = Resources.getSystem().getDisplayMetrics().density;
    public static Point displaySize = new Point(Resources.getSystem().getDisplayMetrics().widthPixels,
            Resources.getSystem().getDisplayMetrics().heightPixels);
    public static int statusBarHeight = 0;
    /**
     * The widest a message's photo grid may be, in dp.
     */
    public static int maxThumbsWidth;

    static {
        checkMaxThumbsWidth();
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static void post(Runnable runnable) {
        Application.handler.post(runnable);
    }

    public static void post(Runnable runnable, long delay) {
        Application.handler.postDelayed(runnable, delay);
    }

    public static void cancel(Runnable runnable) {
        Application.handler.removeCallbacks(runnable);
    }

    /**
     * Shows a toast; callable from any thread.
     */
    public static void msg(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isTablet() {
        return Application.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        density = context.getResources().getDisplayMetrics().density;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                displaySize.set(metrics.widthPixels, metrics.heightPixels);
            }
        }
    }

    /**
     * Three quarters of the narrower side of the screen, in dp.
     */
    public static void checkMaxThumbsWidth() {
        maxThumbsWidth = (int) (Math.min(displaySize.x, displaySize.y) / density * 0.75f);
    }

    // Compile-only skeletons (toolkit-views branch) of the members the toolkit-ui branch owns: its
    // version of this block replaces this one.

    /**
     * Set while a touch must not start an outer swipe.
     */
    public static boolean blockSwipe = false;

    public static Typeface getTypeface(String path) {
        return Typeface.DEFAULT;
    }

    public static float scale(float value) {
        return value * density;
    }

    public static void showKeyboard(View view) {
    }

    public static void hideKeyboard(View view) {
    }

    public static FixedTextView createText(CharSequence text, boolean emoji, boolean flag, int addTextSize, boolean isPublicChat) {
        FixedTextView textView = new FixedTextView(Application.context);
        textView.setText(text);
        return textView;
    }

    public static void createAttachments(VKAttachments attachments, OnAddView onAddView, String geo, Context context, int itemId, boolean fromFeed) {
    }

    public interface OnAddView {
        void addView(View view);
    }
}
