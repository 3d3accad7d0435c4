/*
 * Builds a screen with a toolbar pinned at the top and an empty scrolling column below it, and
 * does nothing more. The toolbar's left icon closes the screen through finish(), while its actions
 * and search are ignored. The connect and disconnect hooks are empty, onBackPressed always returns
 * true, and newInstance only calls the constructor.
 */
package org.sytedor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ToolBar;

public class AccountsFragment extends FragmentBase {

    @Override
    public View onViewPage() {
        // Reporting no overlapping rendering lets Android apply alpha to this layout without first
        // drawing it into an offscreen buffer.
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // Only the left icon closes the screen; the right one does nothing here.
                if (!isRight) finish();
            }

            @Override
            public void onClickAction(int id) {}

            @Override
            public void onSearch(String text, boolean done) {}
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("\u0410\u043a\u043a\u0430\u0443\u043d\u0442\u044b");


        final ScrollView scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the toolbar height keeps the scrolled content from starting
        // underneath the toolbar.
        scrollParams.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(scrollView, scrollParams);


        LinearLayout main = new LinearLayout(getContext());
        scrollView.addView(main, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The toolbar is added after the scroll view, so the FrameLayout draws it on top.
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        return layout;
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

    public static AccountsFragment newInstance() {
        return new AccountsFragment();
    }
}
