/*
 * Shows the current user's groups in a swipe-to-refresh list under a toolbar that opens the
 * drawer; tapping a row opens that group's OwnerFragment. Building the view only shows the
 * spinner. Loading begins in showList, which reads the ids cached under myGroups, while a pull to
 * refresh skips the cache. When no ids are cached, loadList runs the get_groups script through
 * VK's execute method on MessagesController's thread. It stores the result as the new cache and
 * passes the ids to OwnersAdapter on the UI thread.
 */
package org.sytedor.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.OwnersAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

public class GroupsFragment extends FragmentBaseMain {

    @Override
    public View onViewPage() {
        FrameLayout layout = new FrameLayout(getContext());
        ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onSearch(String q, boolean isSearch) {

            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onClickIcon(boolean isRight) {
                // The right icon is ignored here, so only the left icon opens the drawer.
                if (!isRight) {
                    if (parentFragment() instanceof BaseFragment)
                        ((BaseFragment)parentFragment()).showDrawer();
                    else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                }
            }
        });
        toolBar.setIcon(R.drawable.ic_action_menu);
        toolBar.setTitle("Группы");
        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // true ignores the cache and fetches the ids again, which also overwrites the
                // myGroups entry.
                loadList(true);
            }
        });
        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Any failure while opening the group is swallowed, so the tap has no effect.
                    addFragment(OwnerFragment.newInstance(adapter.getIdByItem(position), 1));
                } catch (Throwable ignored) {}
            }
        });
        list.setLayoutAnimation(null);
        list.setAdapter(adapter = new OwnersAdapter());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setStackFromEnd(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(refreshLayout, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The spinner shows while the view waits for showList's load, which turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        return layout;
    }

    @Override
    public boolean isBackSwipe() {
        return false;
    }

    private SwipeRefreshLayout refreshLayout;
    private RecyclerListView list;
    private OwnersAdapter adapter;

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void showList() {
        // false reads the cached ids first and requests them only when the cache is empty.
        loadList(false);
    }

    private void loadList(final boolean fromInternet) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> owners = new ArrayList<>();
                // A refresh starts from an empty array, which forces the request below.
                JSONArray listIds = fromInternet ? new JSONArray() :
                        BaseStorage.getInstance().getList("myGroups");
                if (listIds.length() == 0) {
                    VK.Params params = new VK.Params("execute");
                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                    params.put("code", Helper.getRaw(R.raw.get_groups));
                    // The script's result is read as a plain array of numeric ids.
                    JSONArray ids = VK.getInstance().list(params);
                    // The ids are cached as objects, the form setList and getList keep.
                    listIds = new JSONArray();
                    // If ids is null or an entry is not an int, the loop stops and the ids read so
                    // far are stored. When none were read, an empty array is stored.
                    try {
                        for (int i = 0; i < ids.length(); i++) {
                            listIds.put(new JSONObject().put("id", ids.getInt(i)));
                        }
                    } catch (Throwable ignored) {}
                    BaseStorage.getInstance().setList("myGroups", listIds);
                }
                try {
                    for (int i = 0; i < listIds.length(); i++) {
                        // Ids are negated for the adapter: a stored 123 is passed as -123, the
                        // negative form the VK API uses for community owner ids. Parsing stops at
                        // the first entry without an int id and keeps the ids before it.
                        owners.add(-listIds.getJSONObject(i).getInt("id"));
                    }
                } catch (Throwable ignored) {}
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is cleared first, so a refresh replaces the ids in the list.
                        adapter.clear();
                        adapter.addIds(owners);
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Needs no arguments; the list comes from storage or from the request.
     */
    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }
}
