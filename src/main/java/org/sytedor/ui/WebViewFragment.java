package org.sytedor.ui;

import android.view.View;

import org.sytedor.ui.Components.FragmentBase;

/**
 * Compile-only skeleton: the screens work owns the real class, which replaces this one.
 */
public class WebViewFragment extends FragmentBase {

    @Override
    public View onViewPage() {
        return new View(getContext());
    }

    @Override
    public void onConnectApp() {
    }

    @Override
    public void onDisconnectApp() {
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public static WebViewFragment newInstance(String url) {
        return new WebViewFragment();
    }
}
