/*
 * Sends the boot-completed broadcast after login, with no activity shown. It checks that the
 * dialogs are loaded into the table and into dialogIds in newest-first order, and that
 * LongPollService was started.
 */
package org.sytedor.messenger;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.sytedor.ServerTestCase;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartReceiverTest extends ServerTestCase {

    @Test
    public void theBootBroadcastStartsTheMessagesWithNoScreen() {
        login();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The wait polls the dialogs table until all five rows are written.
        await("the dialogs", 20000, () -> rows("SELECT peer_id FROM dialogs").size() == 5);
        assertEquals(Arrays.asList(4, -129032474, 2000000001, 3, 2), MessagesController.getInstance().dialogIds);
        // Robolectric records started services, so the next one must be LongPollService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LongPollService.class.getName(), service.getComponent().getClassName());
    }
}
