/*
 * Opens WebViewFragment in two ways, by clicking a LinkSpan and by tapping a document in a chat,
 * and checks the address its WebView loads; the first test also checks that back on the first page
 * leaves the screen.
 */
package org.sytedor.ui;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.sytedor.ui.Components.LinkSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewFragmentTest extends ScreenTestCase {

    @Test
    public void aLinkOpensInTheWebScreen() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        // The span is clicked directly, with no text view around it, so only the span's own click
        // handling is exercised.
        new LinkSpan("https://example.org/page", null).onClick(activity);
        await("the web screen", 5000, () -> top(activity) instanceof WebViewFragment);
        WebView webView = find(top(activity).getView(), WebView.class);
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        // back on the first page closes the screen
        activity.onBackPressed();
        // The fragment closes only after the back press is handled, so the test waits rather than
        // checking at once.
        await("the web screen closed", 5000, () -> !(top(activity) instanceof WebViewFragment));
        assertTrue(top(activity) instanceof BaseFragment);
    }

    @Test
    public void aDocumentAttachedToAMessageOpensInTheWebScreen() {
        LaunchActivity activity = launch(BaseFragment.DRAWER_DIALOGS);
        await("the dialogs", 20000, () -> shown(decor(activity), "Спасибо!") != null);
        tap(shown(decor(activity), "Спасибо!"));
        await("the document", 20000, () -> top(activity) instanceof ChatFragment && shown(top(activity).getView(), "Отчёт.pdf") != null);
        ((View) shown(top(activity).getView(), "Отчёт.pdf").getParent()).performClick();
        await("the web screen", 5000, () -> top(activity) instanceof WebViewFragment);
        // VKApi.media builds a document's address from the host, "/img/doc", the owner and id, and
        // the file's extension, so the test expects "doc1_41.pdf".
        assertEquals(server.url + "/img/doc1_41.pdf", shadowOf(find(top(activity).getView(), WebView.class)).getLastLoadedUrl());
    }
}
