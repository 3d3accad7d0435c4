package org.sytedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.sytedor.api.VK;
import org.sytedor.messenger.Helper;

/**
 * Web sign-in: opens the sign-in page in a WebView and, when it reaches the blank redirect page,
 * finishes with the access_token and user_id it carries. A redirect without a token (an error or
 * a refusal) finishes without them. Started with an extra "url", it opens that page instead.
 */
public class VKLoginActivity extends Activity {

    /**
     * The system property "api.host" overrides the sign-in host; REDIRECT_URL follows it.
     */
    private final String HOST = System.getProperty("api.host", "https://oauth.vk.com");
    private final String REDIRECT_URL = HOST + "/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Checked when the page starts loading, before the blank page shows. startsWith is
                // used because the result follows the address.
                if (url.startsWith(REDIRECT_URL)) {
                    finishWithResult(url);
                }
            }
        });
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = HOST + "/authorize?client_id=" + VK.appId
                    + "&scope=" + Uri.encode(VK.getInstance().getScopes())
                    + "&redirect_uri=" + Uri.encode(REDIRECT_URL)
                    + "&display=mobile&v=5.59&response_type=token&revoke=1";
        }
        webView.loadUrl(url);
    }

    private void finishWithResult(String url) {
        // The result sits after '#'. Prefixing "?" turns it into a query that getQueryParameter
        // can read: "#access_token=T&user_id=5" becomes "?access_token=T&user_id=5". With no '#',
        // indexOf gives -1, so the whole address is parsed, no token is found and the result is
        // RESULT_CANCELED.
        Uri params = Uri.parse("?" + url.substring(url.indexOf('#') + 1));
        String token = params.getQueryParameter("access_token");
        if (token != null && !token.isEmpty()) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("access_token", token)
                    .putExtra("user_id", (int) Helper.parseInt(params.getQueryParameter("user_id"))));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
