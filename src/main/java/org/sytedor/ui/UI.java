package org.sytedor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import org.sytedor.messenger.Application;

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
}
