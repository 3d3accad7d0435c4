package org.sytedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.sytedor.ServerTestCase;
import org.sytedor.api.VK;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends ServerTestCase {

    @Test
    public void theSignInPageRedirectsWithATokenTheApiTakes() throws Exception {
        VKLoginActivity activity = Robolectric.buildActivity(VKLoginActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the WebView loads nothing here: the page is asked for as the WebView would
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page.getHeaderField("Location"), null);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(server.store.me, result.getIntExtra("user_id", 0));
        VK.getInstance().setLogin(result.getStringExtra("access_token"), result.getIntExtra("user_id", 0));
        final JSONObject[] answer = {null};
        onWorker(() -> answer[0] = VK.getInstance().get(new VK.Params("users.get")));
        assertTrue(answer[0].toString(), answer[0].toString().contains("\"first_name\":\"Андрей\""));
    }
}
