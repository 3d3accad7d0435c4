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

        final boolean[] updated = {false};
        AppCenter.getInstance().addObserver((id, args) -> updated[0] = true, AppCenter.wallpaperUpdate);
        AppSettings.getInstance().setWallPaper("#112233");
        await("the wallpaper event", 5000, () -> updated[0]);
        assertEquals(0xFF112233, ((ColorDrawable) Application.getChatWallpaper()).getColor());
    }
}
