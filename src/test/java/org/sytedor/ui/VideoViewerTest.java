package org.sytedor.ui;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.sytedor.api.models.VKVideo;
import org.sytedor.ui.Components.AttachVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoViewerTest extends ScreenTestCase {

    @Test
    public void aVkVideoPlaysFromTheAddressVideoGetGives() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // the video as an attachment carries no player address
        VKVideo video = VKVideo.parse(new JSONObject("{\"id\":61,\"owner_id\":1,\"title\":\"Летний отпуск\",\"description\":\"\",\"date\":0,\"views\":0,\"comments\":0,\"duration\":95}"));
        VideoViewer.newInstance(activity, video);
        Dialog viewer = ShadowDialog.getLatestDialog();
        WebView player = find(viewer.getWindow().getDecorView(), WebView.class);
        await("the player", 20000, () -> shadowOf(player).getLastLoadedUrl() != null);
        assertEquals(server.url + "/img/video1_61.mp4", shadowOf(player).getLastLoadedUrl());
    }

    @Test
    public void aVideoAttachedToAMessagePlaysOnATap() throws Exception {
        server.store.messages.get(2).put("attachments", new JSONArray().put("video1_61"));
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Вечером созвонимся?") != null);
        tap(shown(decor(activity), "Вечером созвонимся?"));
        await("the video", 20000, () -> top(activity) instanceof ChatFragment && find(top(activity).getView(), AttachVideoView.class) != null);
        find(top(activity).getView(), AttachVideoView.class).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof VideoViewer);
        assertNotNull(shown(viewer.getWindow().getDecorView(), "Летний отпуск"));
    }
}
