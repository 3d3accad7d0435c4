package org.sytedor.ui;

import android.app.Fragment;

/**
 * Compile-only skeleton: the screens work owns the real class, which replaces this one.
 */
public class WebViewFragment extends Fragment {

    public static WebViewFragment newInstance(String url) {
        return new WebViewFragment();
    }
}
