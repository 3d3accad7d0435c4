package org.sytedor.messenger;

import android.graphics.drawable.ColorDrawable;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.sytedor.AppTestCase;
import org.sytedor.ui.AppTheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApplicationTest extends AppTestCase {

    @Test
    public void startsWithFrescoSettingsAndTheWallpaper() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertTrue(Fresco.hasBeenInitialized());
        // the primary colour comes from the colour resource while no setting overrides it
        assertEquals(0xFF5181B8, AppTheme.colorPrimary());

        // "#112233" is read as an opaque colour.
        assertEquals(0xFF112233, wallpaperColourAfterSetting("#112233"));
    }

    @Test
    public void aColourThatDoesNotParseKeepsTheWallpaperAndIsStillAnnounced() {
        // The wallpaper from before the setting is kept.
        assertEquals(0xFFEBF0F4, wallpaperColourAfterSetting("#fff"));
    }

    /** Sets the wallpaper setting once the start's own load is announced, and waits for its event. */
    private static int wallpaperColourAfterSetting(String path) {
        final int[] updates = {0};
        // Counts every wallpaperUpdate event; the first comes from the start's own load.
        AppCenter.getInstance().addObserver((id, args) -> updates[0]++, AppCenter.wallpaperUpdate);
        // the start's own load first, so that it cannot end after the new one
        await("the start's wallpaper", 5000, () -> updates[0] == 1);
        AppSettings.getInstance().setWallPaper(path);
        // The second event comes even when the colour fails to parse.
        await("the wallpaper event", 5000, () -> updates[0] == 2);
        return ((ColorDrawable) Application.getChatWallpaper()).getColor();
    }
}
