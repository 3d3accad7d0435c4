/*
 * Hosts the main screen: a DrawerLayout whose content frame holds one child fragment tagged
 * mainFragment, plus a drawer at the start edge listing the navigation entries. onViewPage starts
 * MessagesController, builds the drawer and opens the entry saved under active_menu, with dialogs
 * as the default. Drawer clicks go through openFragment, which either pushes the support, new-chat
 * or invite screen on top, or records the new active entry so setFragment replaces the child and
 * saves the choice. After a switch, each drawer close calls showList on the current child.
 * AppCenter events redraw the drawer or open it.
 */
package org.sytedor.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.DrawerAdapter;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;

/**
 * Listens to AppCenter only between onConnectApp and onDisconnectApp, which add and remove the
 * same two event codes.
 */
public class BaseFragment extends FragmentBase implements AppCenter.AppListener {
    /**
     * Drawer entry ids, stored in active_menu and passed to DrawerAdapter. Their on-screen order
     * is set by the list built in onViewPage, not by these numbers.
     */
    public static final int DRAWER_PROFILE = 0;
    public static final int DRAWER_DIALOGS = 1;
    public static final int DRAWER_FRIENDS = 2;
    public static final int DRAWER_SETTINGS = 3;
    public static final int DRAWER_SUPPORT = 4;
    public static final int DRAWER_NEW_CHAT = 5;
    public static final int DRAWER_INVITE = 6;
    public static final int DRAWER_STICKERS = 7;
    public static final int DRAWER_PUBLIC_CHATS = 8;
    public static final int DRAWER_FEED = 9;
    public static final int DRAWER_GROUPS = 10;
    private DrawerLayout layout;
    private DrawerAdapter drawerAdapter;
    /**
     * Id of the entry whose fragment is in the container. It starts at -1 so the saved entry is
     * not mistaken for the current one on the first open.
     */
    private int activeList;
    /**
     * Set true by setFragment and read when the drawer closes. It stays true until the next
     * onViewPage, so every later close calls showList.
     */
    private boolean showList;

    @Override
    public View onViewPage() {
        showList = false;
        activeList = -1;
        // Starts the messages controller each time the page view is built.
        MessagesController.getInstance().start();
        layout = new DrawerLayout(getContext());
        layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {
                if (showList)
                    showList();
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
        FrameLayout container = new FrameLayout(getContext()){
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        container.setBackgroundColor(Color.WHITE);
        // This id is the target of every replace in setFragment and of the lookup in
        // onBackPressed.
        container.setId(R.id.base_container);
        layout.addView(container, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));
        RecyclerListView drawer = new RecyclerListView(getContext());
        drawer.setItemAnimator(null);
        drawer.setInstantClick(true);
        drawer.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        drawer.setLayoutManager(layoutManager);
        drawer.setBackgroundColor(Color.WHITE);
        drawer.setVerticalScrollBarEnabled(false);
        // Display order of the drawer. The click listener maps a position back to an id through
        // this same list, so the adapter and the listener must share it.
        final ArrayList<Integer> items = new ArrayList<>();
        items.add(DRAWER_PROFILE);
        items.add(DRAWER_FEED);
        items.add(DRAWER_DIALOGS);
        items.add(DRAWER_FRIENDS);
        items.add(DRAWER_GROUPS);
        items.add(DRAWER_STICKERS);
        items.add(DRAWER_PUBLIC_CHATS);
        items.add(DRAWER_NEW_CHAT);
        items.add(DRAWER_INVITE);
        items.add(DRAWER_SETTINGS);
        items.add(DRAWER_SUPPORT);
        drawer.setAdapter(drawerAdapter = new DrawerAdapter(items));
        drawer.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Positions outside the list are ignored.
                if (i >= 0 && i < items.size()) {
                    openFragment(items.get(i), false);
                }
            }
        });
        Point screenSize = UI.getRealScreenSize();
        // Drawer width is 320dp on tablets. On phones it is the smaller of 320dp and the shorter
        // screen side minus 56dp; for example, a 360dp-wide phone gets min(320, 304) = 304dp.
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(UI.isTablet() ? UI.dp(320) : Math.min(UI.dp(320), Math.min(screenSize.x, screenSize.y) - UI.dp(56)), DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START;
        layout.addView(drawer, params);
        // Restores the last saved entry. Passing true schedules the delayed showList after the
        // first replace.
        openFragment(AppSettings.getInstance().getInt("active_menu", DRAWER_DIALOGS), true);
        return layout;
    }

    private void showList() {
        // showList is skipped for dialog and settings fragments, and when the tagged fragment is
        // missing or is not a FragmentBaseMain.
        Fragment fragment = childFragmentManager().findFragmentByTag("mainFragment");
        if (fragment instanceof FragmentBaseMain && !(fragment instanceof DialogsFragment) && !(fragment instanceof SettingsFragment))
            ((FragmentBaseMain) fragment).showList();
    }

    public void rebuildDrawer() {
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Support, new chat and invite are pushed with addFragment and never become the active entry.
     * Choosing the active entry again only closes the drawer. Any other id becomes active, is
     * highlighted, and replaces the content.
     */
    private void openFragment(int index, boolean showList) {
        if (index == DRAWER_SUPPORT) {
            addFragment(ChatFragment.newInstance(VK.supportId, false));
            layout.closeDrawers();
        } else if (index == DRAWER_NEW_CHAT) {
            addFragment(FriendsFragment.newInstance(FriendsFragment.NEW_CHAT, VK.getInstance().userId));
            layout.closeDrawers();
        } else if (index == DRAWER_INVITE) {
            addFragment(FriendsFragment.newInstance(FriendsFragment.INVITE, VK.getInstance().userId));
            layout.closeDrawers();
        } else if (activeList == index) {
            layout.closeDrawers();
        } else {
            activeList = index;
            drawerAdapter.setActive(activeList);
            layout.closeDrawers();
            setFragment(index, showList);
        }
    }

    private void setFragment(int index, boolean showList) {
        // Saving here means only entries that reach setFragment are restored on the next start.
        AppSettings.getInstance().setInteger("active_menu", index);
        this.showList = true;
        FragmentManager manager = childFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Ids with no case here (support, new chat, invite) commit an empty transaction and leave
        // the container unchanged.
        switch (index) {
            case DRAWER_PROFILE:
                transaction.replace(R.id.base_container, OwnerFragment.newInstance(VK.getInstance().userId, 3), "mainFragment");
                break;
            case DRAWER_DIALOGS:
                transaction.replace(R.id.base_container, DialogsFragment.newInstance(DialogsFragment.DEFAULT, null), "mainFragment");
                break;
            case DRAWER_FRIENDS:
                transaction.replace(R.id.base_container, FriendsFragment.newInstance(FriendsFragment.FRIENDS, VK.getInstance().userId), "mainFragment");
                break;
            case DRAWER_SETTINGS:
                transaction.replace(R.id.base_container, SettingsFragment.newInstance(), "mainFragment");
                break;
            case DRAWER_STICKERS:
                transaction.replace(R.id.base_container, StickersFragment.newInstance(1), "mainFragment");
                break;
            case DRAWER_PUBLIC_CHATS:
                transaction.replace(R.id.base_container, DialogsFragment.newInstance(DialogsFragment.PUBLIC_CHAT, null), "mainFragment");
                break;
            case DRAWER_FEED:
                transaction.replace(R.id.base_container, FeedFragment.newInstance(), "mainFragment");
                break;
            case DRAWER_GROUPS:
                transaction.replace(R.id.base_container, GroupsFragment.newInstance(), "mainFragment");
                break;
        }
        // commitAllowingStateLoss lets the switch go ahead even after the host's state was saved,
        // at the cost of that change not being restored.
        transaction.commitAllowingStateLoss();
        if (showList) {
            // The 100 ms delay gives the committed transaction time to run before showList looks
            // up mainFragment.
            UI.post(new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            }, 100);
        }
    }

    public void showDrawer() {
        layout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onConnectApp() {
        AppCenter.getInstance().addObserver(this, AppCenter.updateCounter);
        AppCenter.getInstance().addObserver(this, AppCenter.showDrawer);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.updateCounter);
        AppCenter.getInstance().removeObserver(this, AppCenter.showDrawer);
    }

    @Override
    public boolean onBackPressed() {
        // Back is handed to the current child fragment, and true is returned when there is none.
        // The cast requires every child in the container to be a FragmentBase.
        FragmentBase fragment = (FragmentBase) childFragmentManager().findFragmentById(R.id.base_container);
        if (fragment != null) {
            return fragment.onBackPressed();
        } else {
            return true;
        }
    }

    @Override
    public boolean isBackSwipe() {
        return false;
    }

    public static BaseFragment newInstance() {
        return new BaseFragment();
    }


    @Override
    public void onEvent(int code, Object... args) {
        // updateCounter redraws the drawer so its counters refresh, and showDrawer opens it.
        if (code == AppCenter.updateCounter) {
            drawerAdapter.notifyDataSetChanged();
        } else if (code == AppCenter.showDrawer) {
            layout.openDrawer(Gravity.LEFT);
        }
    }
}
