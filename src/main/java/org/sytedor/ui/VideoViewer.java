/*
 * Plays one VK-hosted video in a full-screen dialog. newInstance builds the viewer, sets the
 * toolbar title, shows it and calls load, which asks video.get for the player address on a
 * background queue and then posts back to the main thread. There the address is either loaded into
 * the WebView or, if missing, the viewer shows a message and closes. The webView field is shared
 * by that posted callback and onStop. onStop destroys the WebView, and the isShowing check keeps a
 * late answer from reaching a viewer that has already closed.
 */
package org.sytedor.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.ToolBar;

/**
 * Full-screen player for VK-hosted videos, a dialog like PhotoViewer: the video's player page,
 * whose address video.get gives (as in Helper.openVideo), plays in a WebView under the toolbar.
 */
public class VideoViewer extends Dialog {

    private FixedFrameLayout layout;
    private ToolBar toolBar;
    private WebView webView;

    /**
     * Builds a black full-screen layout in which the toolbar lies over the top edge and the
     * WebView fills the rest below it.
     */
    public VideoViewer(Context context) {
        super(context, R.style.SyteDor_MenuTheme);

        layout = new FixedFrameLayout(getContext());
        layout.setFitsSystemWindows(true);
        layout.setBackgroundColor(Color.BLACK);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                // Only the left back icon closes the viewer; no right icon is set here.
                if (!rightIcon) dismiss();
            }

            @Override
            public void onClickAction(int id) {
            }

            @Override
            public void onSearch(String query, boolean isSubmit) {
            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        // A gradient bar with its shadow hidden, drawn over the black background.
        toolBar.setToolBarResource(R.drawable.bar_gradient);
        toolBar.shadow.setVisibility(View.GONE);

        webView = new WebView(getContext());
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        // The player page plays HTML5 video, which a WebView shows only with a chrome client.
        webView.setWebChromeClient(new WebChromeClient());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starting the WebView below the toolbar's height keeps the player out from under the bar;
        // the toolbar is added second so it draws on top.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(webView, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            // The dialog takes the whole window with no dimming behind it, since its own
            // background is already black.
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.dimAmount = 0;
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and up the status bar turns translucent, and setFitsSystemWindows on
                // the layout keeps the content padded below it.
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            window.setAttributes(attributes);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the playback together with the page.
        webView.destroy();
    }

    /**
     * Asks video.get for the player address on the global queue. With no address the viewer closes
     * with the same message as Helper.openVideo.
     */
    private void load(final VKVideo video) {
        Helper.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("video.get");
                // The id is owner and video joined by underscores, with the access key appended
                // when there is one: owner -1, id 456 gives "-1_456", or "-1_456_key".
                if (TextUtils.isEmpty(video.access_key)) params.put("videos", video.ownerId + "_" + video.id);
                else params.put("videos", video.ownerId + "_" + video.id + "_" + video.access_key);
                String player = null;
                try {
                    // Takes the first video of the answer; a network error, a parse error or an
                    // empty list all leave player null.
                    player = VKVideo.parse(VK.getInstance().list(params).getJSONObject(0)).player;
                } catch (Throwable ignored) {}
                final String url = player;
                // The result goes back to the main thread, where the dialog and the WebView may be
                // touched.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(url)) {
                            UI.msg("Невозможно открыть видео");
                            dismiss();
                        } else if (isShowing()) {
                            webView.loadUrl(url);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens a viewer for the video. A failure while building or showing is only logged, as in
     * PhotoViewer.newInstance.
     */
    public static void newInstance(Context context, VKVideo video) {
        try {
            VideoViewer videoViewer = new VideoViewer(context);
            // The title is set before show so it is in place when the dialog appears.
            videoViewer.toolBar.setTitle(video.title);
            videoViewer.show();
            videoViewer.load(video);
        } catch (Throwable e) {
            Log.e("VideoViewer", "Error: " + e);
        }
    }
}
