/*
 * A text span that colours its characters and carries a link. Its colour comes from the theme's
 * primary colour when the span is created, until setColor replaces it. CharacterStyle has no click
 * handling, so whatever handles touches must call onClick, which opens the link in a web view
 * screen through the global addFragment event.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.WebViewFragment;

public class LinkSpan extends CharacterStyle {
    private String link;
    private String referrerPost = null;
    private final String postId;
    private final String listReferrer;
    /**
     * Read from the theme once per span, so a later theme change does not affect spans that
     * already exist.
     */
    private int color = AppTheme.colorPrimary();

    public LinkSpan(String link, String post) {
        this(link, post, null, null);
    }

    public LinkSpan(String link, String post, String listReferrer, String postId) {
        this.link = link;
        this.referrerPost = post;
        this.listReferrer = listReferrer;
        this.postId = postId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setColor(color);
    }

    public void onClick(Context context) {
        FragmentBase.openFragment(WebViewFragment.newInstance(link));
    }

    public String getLink() {
        return this.link;
    }
}
