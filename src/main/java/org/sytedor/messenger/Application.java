/*
 * Starts the process: registers Crashlytics, initializes Fresco, stores the application context
 * and a main-looper Handler in statics, loads AppSettings and starts the first wallpaper load.
 * Wallpapers are built on a background thread from the saved path into a shared Drawable.
 * Listeners learn of each update through an AppCenter wallpaperUpdate event. The cached database
 * is closed on low memory and on termination.
 */
package org.sytedor.messenger;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.sytedor.ui.UI;

public class Application extends android.app.Application {

    public static Context context;
    public static Handler handler;
    public static boolean activityVisible;
    private static Drawable chatWallpaper;

    @Override
    public void onCreate() {
        super.onCreate();
        activityVisible = false;
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Fresco.initialize(this);

        // context has to be set before AppSettings.getInstance, whose constructor opens the
        // preferences through it.
        context = getApplicationContext();
        handler = new Handler(context.getMainLooper());
        AppSettings.getInstance();
        loadWallpaper();
    }

    /**
     * Runs off the calling thread, so getChatWallpaper keeps returning the old wallpaper until the
     * update event is sent.
     */
    public static void loadWallpaper() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Logs each entry of the package certificate fingerprint array under the
                // AppFingerprint tag, and a null result skips logging.
                String[] sig = Helper.getCertificateFingerprint(context, context.getPackageName());
                if (sig != null) {
                    int len = sig.length;
                    for (int i = 0; i < len; i++) {
                        Log.i("AppFingerprint", String.valueOf(sig[i]));
                    }
                }

                String path = AppSettings.getInstance().getWallPaperPath();

                // The path chooses the source. An empty path gives the default light color, a
                // leading "#" a color string such as "#EBF0F4", and a leading "http" a downloaded
                // image. Anything else is read as a local file path.
                if (TextUtils.isEmpty(path)) {
                    chatWallpaper = new ColorDrawable(Color.parseColor("#EBF0F4"));
                } else if (path.startsWith("#")) {
                    // A color that does not parse leaves the previous wallpaper in place.
                    try {
                        chatWallpaper = new ColorDrawable(Color.parseColor(path));
                    } catch (IllegalArgumentException ignore) {
                    }
                } else if (path.startsWith("http")) {
                    // Any failure while downloading or decoding keeps the previous wallpaper, and
                    // the connection is disconnected in every case.
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(path);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        chatWallpaper = new BitmapDrawable(myBitmap);
                    } catch (Throwable ignore) {
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                } else {
                    File src = new File(path);
                    // A missing file leaves the previous wallpaper unchanged.
                    if (src.exists()) {
                        chatWallpaper = Drawable.createFromPath(src.getAbsolutePath());
                    }
                }

                // The event is sent even when no branch replaced the wallpaper.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.wallpaperUpdate);
                    }
                });
            }
        }).start();
    }

    public static Drawable getChatWallpaper() {
        // Supplies the default light color on first use when nothing has loaded yet.
        if (chatWallpaper == null) {
            chatWallpaper = new ColorDrawable(Color.parseColor("#EBF0F4"));
        }
        return chatWallpaper;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SQLiteDatabaseFixed.getInstance().close();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SQLiteDatabaseFixed.getInstance().close();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Errors from the display size check are swallowed so that a configuration change never
        // fails this callback.
        try {
            UI.checkDisplaySize(context, newConfig);
        } catch (Exception ignored) {
        }
    }
}
