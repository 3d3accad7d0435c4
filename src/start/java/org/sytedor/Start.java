package org.sytedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.LaunchActivity;
import org.sytedor.ui.VKLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import stubs.vk.VKServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this host (README, "Start"); not a test. It starts the VK stand-in with its
 * data file, then the real Application and LaunchActivity, signs in through the login screen's
 * web sign-in and lands on the drawer's main screen with the dialogs. Each screen it reaches is
 * drawn into target/start/&lt;n&gt;-&lt;screen&gt;.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Numbers the PNG files in the order the screens are reached, so they sort as 1-login,
     * 2-sign-in, 3-dialogs.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        VKServer server = new VKServer();
        // Set before LaunchActivity is built, so the app's API clients made during its start read
        // this host.
        System.setProperty("api.host", server.url);
        System.out.println("VK stand-in at " + server.url + " with " + VKServer.DIR + "/data.json");
        try {
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view has a size before show draws it.
            ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
            idle(500);
            // Found by its exact label. If the label changes this is null and the click below
            // throws a NullPointerException.
            View web = find(launch.get().getWindow().getDecorView(), "Веб авторизация");
            show("login", launch.get());

            web.performClick();
            // Robolectric only records the activity started for a result, so the sign-in screen is
            // built by hand from the recorded intent.
            ShadowActivity.IntentForResult signIn = shadowOf(launch.get()).getNextStartedActivityForResult();
            ActivityController<VKLoginActivity> login = Robolectric.buildActivity(VKLoginActivity.class, signIn.intent).setup();
            // The sign-in screen's first content child is taken to be its WebView; the cast fails
            // if another view comes first.
            WebView page = (WebView) ((ViewGroup) login.get().findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("sign-in page: " + url);
            show("sign-in", login.get());

            // Robolectric's WebView loads nothing: the page is fetched as the WebView would, and
            // the page it redirects to is handed to the WebView's client.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed so the Location header can be read. getHeaderField sends
            // the request, and it returns null if no redirect is answered.
            connection.setInstanceFollowRedirects(false);
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            System.out.println("redirected to: " + redirect);
            // Reports the redirect target as the WebView would on reaching it; the result code and
            // intent read next come from how the screen's client handles it.
            shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
            // Robolectric does not hand results back by itself, so LaunchActivity is given the
            // sign-in result as onActivityResult would deliver it.
            shadowOf(launch.get()).receiveResult(signIn.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());

            // Waits up to 20 s for at least two dialogs. After the timeout it goes on anyway, so
            // the last screen may show fewer.
            long end = System.currentTimeMillis() + 20000;
            while (MessagesController.getInstance().dialogIds.size() < 2 && System.currentTimeMillis() < end) {
                idle(100);
            }
            // One more second for the list views to show what was loaded.
            idle(1000);
            show("dialogs", launch.get());
        } finally {
            // Runs even when a step throws, so the server does not outlive a failed run.
            server.stop();
        }
    }

    /**
     * Lets about the given time pass on the main looper, where the app's posted work runs, and on
     * the app's own threads.
     */
    private static void idle(long millis) throws InterruptedException {
        // Steps of 20 ms on both the looper's clock and real time, so the app's own threads
        // progress too. 500 ms is 25 steps, and 30 ms rounds up to two steps.
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void show(String screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // For example, the third screen "dialogs" goes to target/start/3-dialogs.png, relative to
        // the working directory.
        File file = new File("target/start/" + (++screens) + "-" + screen + ".png");
        file.getParentFile().mkdirs();
        // createBitmap throws if the decor view has a width or height of 0, that is, if it was
        // never laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println();
        System.out.println("== " + screen + " (" + file + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        print(decor);
    }

    /**
     * The texts of the views on the screen, in drawing order.
     */
    private static void print(View view) throws Exception {
        // hidden, or off the screen (the login carousel's other pages)
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof SimpleTextView ? simpleText((SimpleTextView) view) : null;
        // Blank texts are skipped, and line breaks are flattened so each view prints on one line.
        if (text != null && text.toString().trim().length() > 0) {
            System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * SimpleTextView draws its text itself and has no getter.
     */
    private static CharSequence simpleText(SimpleTextView view) throws Exception {
        // Depends on the private field being named "text"; a rename throws NoSuchFieldException.
        Field field = SimpleTextView.class.getDeclaredField("text");
        field.setAccessible(true);
        return (CharSequence) field.get(view);
    }

    private static View find(View view, String text) {
        // Depth-first, whole-text match, first hit in child order; null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
