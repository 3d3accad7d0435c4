/*
 * Shows the page at the "url" argument in a WebView under a toolbar. newInstance stores the
 * address, and onViewPage reads it, builds the views and loads it. The title starts as the address
 * and becomes the page title after each load. Back presses go through the page history before the
 * screen closes.
 */
package org.sytedor.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ToolBar;

/**
 * In-app browser for links and documents: the page at the "url" argument in a WebView under the
 * toolbar. Links inside the page open in the same view, and files the page hands out go to the
 * download manager.
 */
public class WebViewFragment extends FragmentBase {

    private WebView webView;
    private ToolBar toolBar;

    @Override
    public View onViewPage() {
        // The argument is always present when the fragment comes from newInstance.
        String url = getArguments().getString("url");
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // The left back icon closes the screen; no right icon is set.
                if (!isRight) finish();
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String text, boolean enter) {

            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle(url);

        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page title replaces the address once there is one.
                if (!TextUtils.isEmpty(view.getTitle())) toolBar.setTitle(view.getTitle());
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The file goes to Helper's download, and the page stays where it is.
                Helper.startDownload(Uri.parse(url));
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Offsets the page below the toolbar's height; the toolbar is added last so it draws
        // above.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(webView, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Loading starts only after both views are in the layout.
        webView.loadUrl(url);
        return layout;
    }

    /**
     * The screen reacts to no app events, so there is nothing to register or remove.
     */
    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the page history; only on the first page does it close the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    public static WebViewFragment newInstance(String url) {
        // The address travels in the arguments bundle, which Android restores with the fragment,
        // so it is still there if the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("url", url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
