/*
 * Checks how the login page's redirect becomes the activity result. reach sets the api.host
 * property, starts VKLoginActivity, and checks that the WebView's loaded URL carries the client id
 * and response_type=token. It then passes a redirect URL to the WebViewClient's onPageStarted, as
 * if the page had navigated there, and expects the activity to finish. The tests then read the
 * result code and the Intent built from the part after '#'.
 */
package org.sytedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.sytedor.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VKLoginActivityTest extends AppTestCase {

    private static final String HOST = "https://127.0.0.1:1";

    private VKLoginActivity reach(String redirect) {
        // Set before setup, so the activity builds its URLs from this host.
        System.setProperty("api.host", HOST);
        ActivityController<VKLoginActivity> controller = Robolectric.buildActivity(VKLoginActivity.class).setup();
        VKLoginActivity activity = controller.get();
        // The WebView is the first child of the content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getLastLoadedUrl().contains("client_id=5623255"));
        assertTrue(shadow.getLastLoadedUrl().contains("response_type=token"));
        // The redirect is given at page start; no page is loaded.
        shadow.getWebViewClient().onPageStarted(webView, redirect, null);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void theRedirectBecomesTheTokenAndUserId() {
        // The fragment's user_id becomes an int extra, and access_token a string extra.
        VKLoginActivity activity = reach(HOST + "/blank.html#access_token=abc123&expires_in=0&user_id=42");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("abc123", data.getStringExtra("access_token"));
        assertEquals(42, data.getIntExtra("user_id", 0));
    }

    @Test
    public void anErrorRedirectGivesNoToken() {
        VKLoginActivity activity = reach(HOST + "/blank.html#error=access_denied&error_reason=user_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The result Intent may be null; either way it must not carry a token.
        assertFalse(data != null && data.hasExtra("access_token"));
    }
}
