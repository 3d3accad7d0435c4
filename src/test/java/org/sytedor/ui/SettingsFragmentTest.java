/*
 * Drives the settings list the way a user would: tapRow scrolls one position at a time until a
 * shown TextView has the title, then taps it, and choose follows that with an item of the list
 * dialog the row opens. One test checks that the choices reach the AppTheme and AppSettings
 * statics twice: right away, and after those statics are reset and a new AppSettings is built.
 * Another checks that logout ends on the login screen with the token cleared. A third sets a
 * colour wallpaper and then a picture wallpaper, and checks that the drawer header and a chat list
 * share the same drawable.
 */
package org.sytedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytedor.api.VK;
import org.sytedor.messenger.AppSettings;
import org.sytedor.ui.Cells.DrawerHeaderCell;
import org.sytedor.ui.Components.RecyclerListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;

import javax.imageio.ImageIO;

import juli.kondr.kdondr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings section: each choice is written where AppSettings reads it.
 */
public class SettingsFragmentTest extends ScreenTestCase {

    /** The settings section's list. */
    static RecyclerView settings(LaunchActivity activity) {
        // section(activity) is the fragment tagged "mainFragment"; the first RecyclerView found
        // depth-first under it is the settings list.
        return find(section(activity).getView(), RecyclerView.class);
    }

    /** The list scrolled until the row with the title shows, and a tap on it. */
    static void tapRow(RecyclerView list, String title) {
        // One adapter position per step, so that every row is bound at some point; a row that is
        // off screen has no view, and shown could not find it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Lets the scroll's layout pass run before the tree is searched.
            shadowOf(Looper.getMainLooper()).idle();
            TextView row = shown(list, title);
            if (row != null) {
                // tap(View) climbs from the title to its RecyclerView row and taps that row at its
                // adapter position.
                tap(row);
                return;
            }
        }
        // Reached only when no position up to the adapter's item count showed the title.
        fail("no row " + title);
    }

    /** A row tapped, then an item of the list dialog it opens. */
    static void choose(RecyclerView list, String title, int item) {
        tapRow(list, title);
        // The latest AlertDialog is the one this tap opened; clickOnItem picks by zero-based index
        // in its item list.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChoicesReachTheirReadersNowAndAtTheNextStart() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_SETTINGS);
        RecyclerView list = settings(activity);
        // After a choice, the row shows the new value, here "#4CAF50" for item 2.
        choose(list, "Цвет", 2);
        assertNotNull(shown(list, "#4CAF50"));
        choose(list, "Вид сообщений", 2);
        assertNotNull(shown(list, "Облачка"));
        choose(list, "Размер текста", 4);
        assertNotNull(shown(list, "20"));
        // These two rows are toggles. From the values reset below (sendEnter false, isOffline
        // true), one tap each gives what assertRead expects.
        tapRow(list, "Отправка по Enter");
        tapRow(list, "Не показывать, что я в сети");
        assertRead();

        // the next start: the defaults, then a new AppSettings reads the keys
        AppTheme.setColorPrimary(0xFF5181B8);
        AppTheme.setMsgType(0);
        AppSettings.textSize = 16;
        AppSettings.sendEnter = false;
        AppSettings.isOffline = true;
        // The constructor is reached through reflection with setAccessible, which builds the
        // instance a fresh start would create. The second assertRead passes only if that
        // constructor loads the stored keys back into the statics and the theme.
        Constructor<AppSettings> next = AppSettings.class.getDeclaredConstructor();
        next.setAccessible(true);
        next.newInstance();
        assertRead();
    }

    /** What the theme, the text views, the input bar and the long poll read. */
    private static void assertRead() {
        // 0xFF4CAF50 is "#4CAF50" from the row, with full alpha.
        assertEquals(0xFF4CAF50, AppTheme.colorPrimary());
        // Message type item 2, "Облачка", maps to the outgoing balloon drawable.
        assertEquals(R.drawable.balloon_outgoing_normal, AppTheme.outMsgMain);
        assertEquals(20, AppSettings.textSize);
        assertTrue(AppSettings.sendEnter);
        assertFalse(AppSettings.isOffline);
    }

    @Test
    public void logoutLeadsToTheLoginScreen() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_SETTINGS);
        tapRow(settings(activity), "Выйти");
        // The login screen is matched by visible text anywhere under the decor view, and is polled
        // for up to 5000 ms.
        await("the login screen", 5000, () -> shown(decor(activity), "Веб авторизация") != null);
        assertFalse(VK.getInstance().isLogin());
        // The "vk" preferences must hold no token; an absent key and an empty value both read as
        // "".
        assertEquals("", activity.getSharedPreferences("vk", 0).getString("access_token", ""));
        assertNull(shown(decor(activity), "Выйти"));
    }

    @Test
    public void aWallpaperFromAColourOrAFileIsDrawnInTheMenuHeaderAndTheChat() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_SETTINGS);
        RecyclerView list = settings(activity);
        // The header is taken from the drawer's view once, so the checks below follow that same
        // object.
        DrawerHeaderCell header = find(activity.getFragments().get(0).getView(), DrawerHeaderCell.class);
        choose(list, "Обои", 2);
        // Wallpaper item 2 gives a ColorDrawable of 0xFF37474F, and the row then reads "Цвет
        // #37474F".
        await("the dark wallpaper", 5000, () -> header.getBackground() instanceof ColorDrawable && ((ColorDrawable) header.getBackground()).getColor() == 0xFF37474F);
        assertNotNull(shown(list, "Цвет #37474F"));

        // A 30×20 PNG is written to the cache dir so there is a real file behind the Uri handed
        // back as the pick.
        File picture = new File(activity.getCacheDir(), "wallpaper.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        choose(list, "Обои", 3);
        // Item 3 must have started an ACTION_GET_CONTENT for a result; receiveResult then answers
        // it with RESULT_OK and the file's Uri.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await("the picture", 5000, () -> header.getBackground() instanceof BitmapDrawable);
        assertNotNull(shown(list, "Картинка"));
        // The stored path is the plain file path, not the Uri string.
        assertEquals(picture.getPath(), AppSettings.getInstance().getWallPaperPath());

        // DRAWER_SUPPORT opens a ChatFragment on top. assertSame requires the chat list's
        // background to be the header's drawable object itself, not just an equal one.
        drawer(activity, BaseFragment.DRAWER_SUPPORT);
        assertTrue(top(activity) instanceof ChatFragment);
        assertSame(header.getBackground(), find(top(activity).getView(), RecyclerListView.class).getBackground());
    }
}
