package org.sytedor.ui;

import android.content.Context;

import org.sytedor.api.models.VKVideo;

/**
 * Compile-only skeleton: the screens work owns the real class, which replaces this one.
 */
public class VideoViewer {

    public static void newInstance(Context context, VKVideo video) {
    }
}
