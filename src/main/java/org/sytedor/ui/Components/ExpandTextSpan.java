/*
 * A link span that forwards clicks to a listener set later through setOnClickListener and draws
 * its text in the medium typeface from UI.getTypeface, on top of the parent span's drawing state.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.text.TextPaint;
import android.view.View;

import org.sytedor.ui.UI;

public class ExpandTextSpan extends LinkSpan
{
    private View.OnClickListener clickListener;

    public ExpandTextSpan(String name, String refId) {
        super(name, refId);
    }

    @Override
    public void onClick(Context ctx) {
        if (clickListener != null) {
            // The listener is always called with a null View, so it must not rely on its argument.
            clickListener.onClick(null);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
    }
}
