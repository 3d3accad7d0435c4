/*
 * Launches the app against the test server, opens a chat and taps a video attachment, then checks
 * that the VideoViewer dialog shows the video's title and that its WebView loads the video's file
 * from the server.
 */
package org.sytedor.ui;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.ui.Components.AttachVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoViewerTest extends ScreenTestCase {

    @Test
    public void aVideoAttachedToAMessagePlaysOnATap() throws Exception {
        // The attachment is written into the server's store before launch, so the chat history the
        // app fetches already carries it on that message.
        server.store.messages.get(2).put("attachments", new JSONArray().put("video1_61"));
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the video", 20000, () -> top(activity) instanceof ChatFragment && find(top(activity).getView(), AttachVideoView.class) != null);
        find(top(activity).getView(), AttachVideoView.class).performClick();
        // The click opens the viewer as a dialog, so the test takes the latest dialog shown
        // instead of searching the activity's views.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof VideoViewer);
        assertNotNull(shown(viewer.getWindow().getDecorView(), "Летний отпуск"));
        // the attachment carries no player address: the viewer plays the one video.get gives
        WebView player = find(viewer.getWindow().getDecorView(), WebView.class);
        // The WebView gets its address later, after the viewer's request to the server returns, so
        // the test waits for it.
        await("the player", 20000, () -> shadowOf(player).getLastLoadedUrl() != null);
        assertEquals(server.url + "/img/video1_61.mp4", shadowOf(player).getLastLoadedUrl());
    }
}
