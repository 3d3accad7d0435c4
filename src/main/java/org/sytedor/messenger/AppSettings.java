/*
 * Keeps app settings in the private "settings" SharedPreferences file and copies the often-read
 * flags and sizes into public static fields. getInstance creates the single instance on first use.
 * Its constructor loads every copied value and passes the primary color and message type to
 * AppTheme, so the static fields keep their initializer values only until that first call. Typed
 * getters and setters read and write any key, and the setters save asynchronously through apply.
 * Application.context must be set before the first getInstance, because the constructor opens the
 * preferences through it.
 */
package org.sytedor.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;

public class AppSettings {
    private SharedPreferences preferences;
    /**
     * These fields are loaded once, in the constructor; the setters below change only the stored
     * keys, never these fields.
     */
    public static boolean easterEgg = false;
    public static boolean isOffline = true;
    public static boolean isAnimation = true;
    public static boolean isBackSwipe = true;
    public static boolean systemEmoji = true;
    public static boolean resizeImage = true;
    public static boolean sendEnter = false;
    public static boolean isSoundNew;
    public static boolean appOpacity = false;
    public static boolean msgOpacity = false;
    public static boolean isBlackBG = false;
    public static int textSize = 16;
    public static int imageSize = 2;

    /**
     * Volatile so the unlocked read in getInstance never sees a partly constructed instance.
     */
    private static volatile AppSettings Instance = null;

    AppSettings(){
        preferences = Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        isAnimation = preferences.getBoolean("is_animation", true);
        isBackSwipe = preferences.getBoolean("is_backswipe", true);
        systemEmoji = preferences.getBoolean("system_emoji", false);
        resizeImage = preferences.getBoolean("resize_image", true);

        sendEnter = preferences.getBoolean("send_enter", false);
        isSoundNew = preferences.getBoolean("is_sound_new", true);
        appOpacity = preferences.getBoolean("app_opacity", false);
        isOffline = preferences.getBoolean("is_offline", true);
        msgOpacity = preferences.getBoolean("msg_opacity", false);
        isBlackBG = preferences.getBoolean("black_bg", false);
        easterEgg = preferences.getBoolean("easter_egg", false);
        textSize = preferences.getInt("text_size", 16);
        imageSize = preferences.getInt("image_size", 2);
        // The saved primary color defaults to the colorPrimary resource, resolved against the
        // application context.
        int color = preferences.getInt("appColorPrimary", ContextCompat.getColor(Application.context, R.color.colorPrimary));
        AppTheme.setColorPrimary(color);
        AppTheme.setMsgType(preferences.getInt("msgType", 0));
    }

    public String getString(String key, String defaultValue){
        return preferences.getString(key, defaultValue);
    }


    public int getInt(String key, int defaultValue){
        return preferences.getInt(key, defaultValue);
    }

    /**
     * An empty or missing stored value falls back to the system default notification sound URI,
     * returned as text.
     */
    public String getSoundURI() {
        String uri = getInstance().getString("notification_sound", "");
        if (TextUtils.isEmpty(uri)) {
            uri = String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        return uri;
    }

    public String getSoundChatURI() {
        String uri = getInstance().getString("notification_sound_chat", "");
        if (TextUtils.isEmpty(uri)) {
            uri = String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        return uri;
    }

    public boolean getBoolean(String key, boolean defaultValue){
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value){
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setInteger(String key, int value){
        preferences.edit().putInt(key, value).apply();
    }

    public void setLong(String key, long value){
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long value){
        return preferences.getLong(key, value);
    }

    public void setString(String key, String value){
        preferences.edit().putString(key, value).apply();
    }

    public String getWallPaperPath() {
        String path = preferences.getString("wallpaper", "");
        // "none" means no wallpaper and gives an empty path. An unset value gives a light color on
        // API 19 and above and an empty path on API 18 and below, so SDK_INT 18 returns "" while
        // 21 returns "#EBF0F4".
        if (path.equals("none")) {
            return "";
        } else if (TextUtils.isEmpty(path)) {
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "" : "#EBF0F4";
        } else {
            return path;
        }
    }

    public void setWallPaper(String path) {
        // apply updates the in-memory preferences at once, so the reload started on the next line
        // already reads the new path.
        preferences.edit().putString("wallpaper", path).apply();
        Application.loadWallpaper();
    }

    public static AppSettings getInstance(){
        AppSettings localInstance = Instance;
        // The lock is taken only while no instance exists, and the second check inside it stops
        // two threads that both saw null from building two instances.
        if (localInstance == null){
            synchronized (AppSettings.class){
                localInstance = Instance;
                if (localInstance == null){
                    Instance = localInstance = new AppSettings();
                }
            }
        }
        return localInstance;
    }
}
