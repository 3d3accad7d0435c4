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

        final int[] updates = {0};
        AppCenter.getInstance().addObserver((id, args) -> updates[0]++, AppCenter.wallpaperUpdate);
        // the start's own load first, so that it cannot end after the new one
        await("the start's wallpaper", 5000, () -> updates[0] == 1);
        AppSettings.getInstance().setWallPaper("#112233");
        await("the wallpaper event", 5000, () -> updates[0] == 2);
        assertEquals(0xFF112233, ((ColorDrawable) Application.getChatWallpaper()).getColor());
    }

    @Test
    public void aColourThatDoesNotParseKeepsTheWallpaperAndIsStillAnnounced() {
        final int[] updates = {0};
        AppCenter.getInstance().addObserver((id, args) -> updates[0]++, AppCenter.wallpaperUpdate);
        await("the start's wallpaper", 5000, () -> updates[0] == 1);
        AppSettings.getInstance().setWallPaper("#fff");
        await("the wallpaper event", 5000, () -> updates[0] == 2);
        assertEquals(0xFFEBF0F4, ((ColorDrawable) Application.getChatWallpaper()).getColor());
    }
}
