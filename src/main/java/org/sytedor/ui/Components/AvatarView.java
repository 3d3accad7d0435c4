package org.sytedor.ui.Components;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

/**
 * Compile-only skeleton: the toolkit-views branch owns the real class, which replaces this one.
 */
public class AvatarView extends FrameLayout {

    public AvatarView(Context context) {
        super(context);
    }

    public void set(Uri uri, String name) {
    }

    public void setIcon(int res) {
    }
}
