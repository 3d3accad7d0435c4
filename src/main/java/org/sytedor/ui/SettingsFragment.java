package org.sytedor.ui;

import android.view.View;

import org.sytedor.ui.Components.FragmentBaseMain;

/**
 * Compile-only skeleton: the other half of the screens work (branch screens-b) owns the real class,
 * which replaces this one.
 */
public class SettingsFragment extends FragmentBaseMain {
    @Override
    public boolean onBackPressed() {
        return true;
    }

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
    public void showList() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}
