/*
 * An empty FrameLayout subclass that only passes its context to FrameLayout.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.widget.FrameLayout;

public class AttachDocView extends FrameLayout {

    public AttachDocView(Context context) {
        super(context);
    }
}
