/*
 * Checks that a typing event from the long poll shows in the dialog row of peer 3 in place of its
 * last message, and that his next message then replaces the typing label. The long poll is started
 * only after the list shows, and events are sent only once the recorded history status is
 * STATUS_DEFAULT.
 */
package org.sytedor.ui;

import android.view.View;

import org.junit.Test;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.LongPollService;

import static org.junit.Assert.assertNull;

/**
 * "Печатает..." in the dialogs: the long poll's typing event (61) from the stand-in, where the
 * user's dialog with Дмитрий (3) ends with his "Спасибо!".
 */
public class DialogsTypingTest extends ScreenTestCase {

    @Test
    public void aUserTypingShowsInHisDialogRowUntilHisMessageComes() throws Exception {
        // A one-element array lets the observer lambda store the latest status from
        // updateHistoryStatus, which the await below reads.
        final int[] status = {0};
        AppCenter.getInstance().addObserver((id, args) -> status[0] = (int) args[0], AppCenter.updateHistoryStatus);
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        View dialogs = activity.getFragments().get(0).getView();
        await("the dialogs", 20000, () -> shown(dialogs, "Спасибо!") != null);
        startLongPoll();
        await("the long poll session", 20000, () -> status[0] == LongPollService.STATUS_DEFAULT);

        server.store.typing(3, 0);
        await("the typing", 20000, () -> shown(dialogs, "Печатает...") != null);
        assertNull(shown(dialogs, "Спасибо!"));

        server.store.deliver(3, 3, "Уже иду");
        await("his message", 20000, () -> shown(dialogs, "Уже иду") != null);
        assertNull(shown(dialogs, "Печатает..."));
    }
}
