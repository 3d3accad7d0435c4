package org.sytedor.api;

import org.json.JSONException;
import org.junit.Test;
import org.sytedor.ServerTestCase;
import org.sytedor.messenger.Application;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HTTPFileUploadTaskTest extends ServerTestCase {

    @Test
    public void aFileWithAPercentSignInItsNameIsUploaded() throws Exception {
        login();
        File file = new File(Application.context.getCacheDir(), "50%.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // onWorker joins its thread, so the upload has ended before the asserts below read
        // server.store.uploads.
        onWorker(() -> {
            try {
                String url = VK.getInstance().get(new VK.Params("photos.getMessagesUploadServer")).getString("upload_url");
                new HTTPFileUploadTask(progress -> {}).doUpload(file.getAbsolutePath(), url, HTTPFileUploadTask.FIELD_PHOTO);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1, server.store.uploads.size());
        assertArrayEquals(new byte[]{1, 2, 3}, server.store.uploads.values().iterator().next());
    }
}
