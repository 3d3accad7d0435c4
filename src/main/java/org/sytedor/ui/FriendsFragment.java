package org.sytedor.ui;

import android.view.View;

import org.sytedor.ui.Components.FragmentBaseMain;

/**
 * Compile-only skeleton: the screens work owns the real class, which replaces this one.
 */
public class FriendsFragment extends FragmentBaseMain {

    @Override
    public void showList() {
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
    public boolean onBackPressed() {
        return true;
    }

    public static FriendsFragment newInstance(int type, int ownerId) {
        return new FriendsFragment();
    }
}
