/*
 * Static helpers used across the app: graffiti size to document id mapping, Russian relative dates
 * and word endings, lenient number parsing, clipboard, downloads, intent launching, and access to
 * files, raw resources, signing certificates and remote bitmaps. Most methods read the shared
 * Application.context, so it must be set before they are called. Failures are mostly swallowed and
 * turned into fallback values such as 0, an empty string or null. openVideo runs its request on
 * its own thread and returns to the main thread through UI.post, while getBitmapFromURL does
 * network I/O on the calling thread. startActivityForResult and requestPermission only forward
 * their arguments to AppCenter as events.
 */
package org.sytedor.messenger;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKVideo;
import org.sytedor.ui.UI;

public class Helper {

    public static DispatchQueue globalQueue = new DispatchQueue("global_queue"); // Используется, когда надо выполнить задачу в глобальном фоновом потоке

    /**
     * Shared by parseLong and parseInt; it finds the first run of digits and hyphens, so
     * "id-123abc" yields "-123".
     */
    public static Pattern pattern = Pattern.compile("[\\-0-9]+");

    /**
     * Maps a size to the document id at that index in a fixed table. Index 0 is the empty string
     * and sizes above 16 are clamped to 16. A negative size throws inside the try, which is
     * swallowed, so "" is returned.
     */
    public static String getTextSizeGraffiti(int size) {
        String doc = "";
        try {
            if(size > 16) size = 16;
            // This table must stay identical, in the same order, to the one in getTextSize,
            // because each method is the inverse of the other.
            ArrayList<String> ig = new ArrayList<>();
            ig.add("");
            ig.add("doc-128822572_439250045");
            ig.add("doc-128822572_439250050");
            ig.add("doc-128822572_439250052");
            ig.add("doc-128822572_439250054");
            ig.add("doc-128822572_439250057");
            ig.add("doc-128822572_439250058");
            ig.add("doc-128822572_439250060");
            ig.add("doc-128822572_439250063");
            ig.add("doc-128822572_439250065");
            ig.add("doc-128822572_439250066");
            ig.add("doc-128822572_439250070");
            ig.add("doc-128822572_439250071");
            ig.add("doc-128822572_439250073");
            ig.add("doc-128822572_439250143");
            ig.add("doc-128822572_439250144");
            ig.add("doc-128822572_439250146");

            doc = ig.get(size);
        } catch (Throwable ignored) {}
        return doc;
    }

    /**
     * Inverse of getTextSizeGraffiti: returns the index of doc in the same table. An unknown doc
     * or null gives indexOf -1, which is turned into 0, the same as the empty entry.
     */
    public static int getTextSize(String doc) {
        int i = 0;
        try {
            ArrayList<String> ig = new ArrayList<>();
            ig.add("");
            ig.add("doc-128822572_439250045");
            ig.add("doc-128822572_439250050");
            ig.add("doc-128822572_439250052");
            ig.add("doc-128822572_439250054");
            ig.add("doc-128822572_439250057");
            ig.add("doc-128822572_439250058");
            ig.add("doc-128822572_439250060");
            ig.add("doc-128822572_439250063");
            ig.add("doc-128822572_439250065");
            ig.add("doc-128822572_439250066");
            ig.add("doc-128822572_439250070");
            ig.add("doc-128822572_439250071");
            ig.add("doc-128822572_439250073");
            ig.add("doc-128822572_439250143");
            ig.add("doc-128822572_439250144");
            ig.add("doc-128822572_439250146");

            i = ig.indexOf(doc);
            if(i == -1) i = 0;
        }catch (Throwable ignored) {}
        return i;
    }

    public static boolean isPermission(String permission) {
        // Below Android M (API 23), permissions are granted at install time, so the method returns
        // true without checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(Application.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) Application.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Formats a Unix time in seconds relative to now, using Russian plural forms. A null date
     * yields the string "null". Future times give a negative m, which falls into "только что".
     */
    public static String dateForFeed(Long date){
        String result = "";
        if(date == null) result = String.valueOf(date);
        else {
            int m = (int) ((System.currentTimeMillis() - date * 1000L) / 60000L);
            if (m < 1) {
                result = "только что";
            } else if (m >= 1 && m < 60) {
                // Teens 5..20 and last digits 0 or 5..9 take "минут", last digit 1 takes "минуту",
                // and 2..4 take "минуты". For example, m=21 gives mo=1, so the result is "21
                // минуту назад".
                int mo = m % 10;
                if ((m >= 5 && m <= 20) || mo == 0 || (mo >= 5 && mo <= 9))
                    result = m + " минут назад";
                else if (mo == 1) result = m + " минуту назад";
                else if (mo >= 2 && mo <= 4) result = m + " минуты назад";
                else result = m + " минут назад";
            } else {
                // Reached only for m >= 60, so h is at least 1. From 24 hours on, the full date is
                // printed in the default locale instead.
                int h = m / 60;
                if (h >= 1 && h < 24) {
                    int ho = h % 10;
                    if ((h >= 5 && h <= 20) || ho == 0 || (ho >= 5 && ho <= 9))
                        result = h + " часов назад";
                    else if (ho == 1) result = h + " час назад";
                    else if (ho >= 2 && ho <= 4) result = h + " часа назад";
                    else result = h + " часа назад";
                } else
                    result = new SimpleDateFormat("EEE, dd MMM yyyy в HH:mm").format(new Date(date * 1000L));
            }
        }
        return result;
    }

    /**
     * Parses the first digit or hyphen run as a long. Input without a match gives 0, and so does a
     * match that is not a valid number (for example "1-2"), because the NumberFormatException is
     * swallowed.
     */
    public static Long parseLong(String text){
        Long result = 0L;
        if(text == null) return result;
        try{
            Matcher matcher = pattern.matcher(text);
            if(matcher.find()) {
                String res = matcher.group(0);
                result = Long.parseLong(res);
            }
        }catch (Throwable ignored){}
        return result;
    }

    /**
     * Shows a spinner that cannot be cancelled, then looks up the playable URL off the main
     * thread. The dialog is dismissed on the main thread whether the lookup succeeds or fails.
     */
    public static void openVideo(Context context, VKVideo video){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Загрузка...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("video.get");
                // The access_key suffix is appended only when the video has one, giving owner_id
                // or owner_id_key.
                if(TextUtils.isEmpty(video.access_key)) params.put("videos", video.ownerId + "_" + video.id);
                else params.put("videos", video.ownerId + "_" + video.id + "_" + video.access_key);
                try {
                    final VKVideo vkVideo = VKVideo.parse(VK.getInstance().list(params).getJSONObject(0));
                    // An empty player URL is sent to the same error path as a failed request.
                    if (TextUtils.isEmpty(vkVideo.player)) throw new Throwable();

                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // Application.context is used rather than the caller's context, so
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity.
                            Application.context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(vkVideo.player)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });

                } catch (Throwable e) {
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    UI.msg("Невозможно открыть видео");
                }
            }
        }).start();
    }

    /**
     * Queues the file with the system DownloadManager, which performs the transfer and shows its
     * own notification using this title and description.
     */
    public static void startDownload(Uri url){
        DownloadManager dm = (DownloadManager) Application.context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(url);
        request.setTitle("Sytedor");
        request.setDescription("Загрузка");
        dm.enqueue(request);
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches. The pattern must
     * contain at least one group, and it is recompiled on every call.
     */
    public static String extractPattern(final String string, final String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(string);
        if(!m.find())
            return null;
        MatchResult mr = m.toMatchResult();
        return mr.group(1);
    }

    /**
     * Tries four specific client packages in turn, moving to the next whenever startActivity
     * throws. Finally it falls back to an unrestricted ACTION_VIEW intent, whose own failure is
     * not caught.
     */
    public static void openInVK(String link){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage("com.vkontakte.android");
            Application.context.startActivity(intent);
        }catch (Throwable e){
            try {
                intent.setPackage("com.perm.kate_new_6");
                Application.context.startActivity(intent);
            }catch (Throwable e2){
                try {
                    intent.setPackage("com.polyglotmobile.vkontakte");
                    Application.context.startActivity(intent);
                }catch (Throwable e3){
                    try {
                        intent.setPackage("com.amberfog.vkfree");
                        Application.context.startActivity(intent);
                    }catch (Throwable e4){
                        Application.context.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(link)));
                    }
                }
            }
        }
    }

    public interface OnResultActivity{
        void onActivityResult(Intent data, int requestCode, boolean resultCode);
    }
    public static void startActivityForResult(Intent intent, int requestCode, OnResultActivity callBack){
        // Packs event code 1 with the intent, request code and callback in that order. The
        // receiver of AppCenter.callBack handles the actual launch.
        AppCenter.getInstance().sendEvent(AppCenter.callBack, 1, intent, requestCode, callBack);
    }

    public interface PermissionListener{
        void onPermissionResult(boolean granted);
    }
    public static void requestPermission(String permission, PermissionListener listener){
        // Same channel as startActivityForResult, but with event code 2 carrying the permission
        // name and listener.
        AppCenter.getInstance().sendEvent(AppCenter.callBack, 2, permission, listener);
    }

    /**
     * getFilesDir can return null, so it is retried up to ten times. After that the method builds
     * dataDir/files itself, and if that throws it returns a fixed path.
     */
    public static File getFilesDirFixed() {
        for (int a = 0; a < 10; a++) {
            File path = Application.context.getFilesDir();
            if (path != null) {
                return path;
            }
        }
        try {
            ApplicationInfo info = Application.context.getApplicationInfo();
            File path = new File(info.dataDir, "files");
            path.mkdirs();
            return path;
        } catch (Throwable ignored) {}
        return new File("/data/data/io.sytedor.messenger/files");
    }

    // Возвращает размер в KB, MB, GB
    public static String size(long bytes){
        String result = "0";
        // The thresholds are strict, so exactly 1024 bytes prints "1024 byte". KB uses integer
        // division, so 1536 gives "1 KB", while 1572864 gives "1.5 MB" with a locale-dependent
        // decimal mark.
        try {
            if (bytes > 1073741824) result = String.format("%.1f", bytes / 1073741824.0) + " " + "GB";
            else if (bytes > 1048576) result = String.format("%.1f", bytes / 1048576.0) + " " + "MB";
            else if (bytes > 1024) result = (bytes / 1024) + " KB";
            else result = bytes + " " + "byte";
        }catch (ArithmeticException e){}
        return result;
    }

    // Возвращает высоту строки по размеру bitmap на вашем экране
    public static int resize(int maxWidth,int maxHeight, int screenWidth){
        // Scales maxHeight by screenWidth/maxWidth. For example, 1080x720 on a 540-wide screen
        // gives ratio 2 and a result of 360. The ceil check replaces a ratio in (-1, 0] with 1,
        // which avoids dividing by zero.
        double ratio = maxWidth/(double)screenWidth;
        if((int)Math.ceil(ratio) == 0) ratio = 1;
        return (int)Math.ceil(maxHeight/ratio);
    }

    public static String getRaw(int raw_id) {
        String raw = "";
        try (InputStream in_s = Application.context.getResources().openRawResource(raw_id)) {
            // The whole resource is read in one call sized by available(). The bytes are decoded
            // with the platform default charset.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            raw = new String(b);
        } catch (Throwable ignored) {}
        return raw;
    }

    // Парсит число из строки
    public static Integer parseInt(String s){
        Integer result = 0;
        if(s == null) return result;
        try{
            Matcher matcher = pattern.matcher(s);
            if(matcher.find()) {
                String res = matcher.group(0);
                result = Integer.parseInt(res);
            }
        }catch (Throwable ignored){}
        return result;
    }

    // Возвращает текст с определенным окончением в зависимости от num
    public static String declOfNum(int n, String[] titles, boolean wordOnly){
        // titles holds the forms for 1, 2..4 and 5+. For example, n=21 gives titles[0], n=3 gives
        // titles[1], and both n=12 and n=7 give titles[2]. n must be non-negative, since n % 10
        // indexes cases.
        int[] cases = {2, 0, 1, 1, 1, 2};
        String o = titles[(n % 100 > 4 && n % 100 < 20) ? 2 : cases[(n % 10 < 5) ? n % 10 : 5]];
        if(!wordOnly) o = n + " " + o;
        return o;
    }

    // Возвращает 00:00, переданное время
    public static String duration(int dur){
        String du = "00:00";
        try {
            // Minutes are not capped at 60, so 125 gives "2:05" and 3725 gives "62:05".
            du = String.format("%d:%02d", dur / 60, dur % 60);
        }catch (ArithmeticException e){}
        return du;
    }

    // Обрезает строку до определенной длины, если длиннее, с добавление ...
    public static String truncate(String s, int maxLength){
        try {
            if (s.length() > maxLength){
                String result = s.substring(0, maxLength);
                if (s.charAt(maxLength) != ' ' && result.lastIndexOf(" ") != -1){
                    result = result.substring(0, result.lastIndexOf(" "));
                }
                if(s.length() > maxLength) result = result + "...";
                return result;
            }
        }catch (Throwable ignored) {}

        return s;
    }

    // Возвращает Unix Timestamp
    public static long getUnix() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Both bounds are inclusive. A fresh Random is created on every call.
     */
    public static int rand(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    public static int rand(){
        // Always negative, in the range -9999999 to -9999.
        return -rand(9999, 9999999);
    }

    /**
     * Returns one uppercase hex SHA-1 digest per signing certificate of packageName. The result is
     * null when context or its package manager is null, and an empty array when the lookup or
     * hashing throws, for example for an unknown package.
     */
    public static String[] getCertificateFingerprint(final Context context, final String packageName) {
        Signature[] sigs;
        MessageDigest md;

        String[] result;

        try {
            result = null;

            if (context != null &&
                    context.getPackageManager() != null) {

                PackageInfo info = context.getPackageManager().
                        getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                assert info.signatures != null;
                result = new String[info.signatures.length];
                int i = 0;

                for (Signature signature : info.signatures) {
                    md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    result[i++] = toHex(md.digest());
                }
            }
        } catch (Exception e) {
            result = new String[0];
        }

        return result;
    }

    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // BigInteger drops leading zero bytes, so the width is padded to two hex digits per byte.
        // A 20-byte digest always prints 40 characters.
        return String.format("%0" + (bytes.length << 1) + "X", bi);

    }

    /**
     * Blocks while downloading and decoding, so it must not be called on the main thread. Any
     * failure returns null, and the connection is always disconnected in finally.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
