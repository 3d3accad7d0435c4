/*
 * Lists the followers of one owner, named by the owner_id argument, in a paged, swipe-to-refresh
 * list; tapping a row opens that owner's OwnerFragment. getFollowers runs the get_followers script
 * through VK's execute method on MessagesController's thread, then appends the parsed owners on
 * the UI thread. The lastOffset field marks the page most recently asked for and blocks a repeat
 * request for the same offset. The scroll listener asks for the next page at the current item
 * count.
 */
package org.sytedor.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.OwnersAdapter;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

public class FollowersFragment extends FragmentBase {

    @Override
    public View onViewPage() {
        // -1 means no page has been requested yet, so the getFollowers(0) call at the end of this
        // method is not skipped.
        lastOffset = -1;
        isLoading = false;
        // Reads the owner_id that newInstance puts in the arguments.
        owner = VK.getInstance().getOwner(getArguments().getInt("owner_id"));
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
                // Only the left icon closes the screen.
                if (!isRight) finish();
            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Подписчики " + owner.getOtherName(VKOwner.NAME_ACC));
        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset first, because getFollowers ignores a request for the offset it last asked
                // for. Without the reset, a refresh while lastOffset is still 0 would do nothing.
                lastOffset = -1;
                getFollowers(0);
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
                    // Any failure while opening the owner is swallowed, so the tap has no effect.
                    addFragment(OwnerFragment.newInstance(adapter.getIdByItem(position), 1));
                } catch (Throwable ignore) {}
            }
        });
        list.setLayoutAnimation(null);
        list.setAdapter(adapter = new OwnersAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = adapter.getItemCount();
                // Asks for the next page at offset totalItemCount once the last visible row is
                // among the final three. Example: with 20 rows from offset 0, showing row 18 (18 >
                // 17) requests offset 20. If that page is empty, the count stays 20, lastOffset
                // equals it, and paging stops.
                if (lastOffset != totalItemCount && !isLoading && lastVisibleItem > 0 && lastVisibleItem > (totalItemCount - 3)) {
                    getFollowers(totalItemCount);
                }
            }
        });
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
        getFollowers(0);
        return layout;
    }

    private void getFollowers(final int lastOffset) {
        // Drops a repeat request for the offset already asked for; lastOffset is set before the
        // request, so the guard holds while it runs.
        if (this.lastOffset == lastOffset) return;
        this.lastOffset = lastOffset;
        isLoading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VKOwner> owners = new ArrayList<>();
                VK.Params params = new VK.Params("execute");
                params.put("code", Helper.getRaw(R.raw.get_followers));
                params.put("offset", lastOffset);
                params.put("owner_id", owner.id);
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                // If users is null or an entry fails to parse, the catch ends the loop and the
                // owners parsed so far are still delivered.
                JSONArray users = VK.getInstance().list(params);
                try {
                    for (int i = 0; i < users.length(); i++) {
                        owners.add(VKOwner.parse(users.getJSONObject(i)));
                    }
                } catch (Throwable ignore) {}
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // A page asked for before a refresh is dropped; the refresh's own page
                        // follows it.
                        if (lastOffset != FollowersFragment.this.lastOffset) return;
                        isLoading = false;
                        // Offset 0 is a first load or a refresh, so it replaces the list instead
                        // of appending to it.
                        if (lastOffset == 0) adapter.clear();
                        adapter.addItems(owners);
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
     * Offset of the most recent page request, or -1 before any.
     */
    private int lastOffset;
    private VKOwner owner;
    private SwipeRefreshLayout refreshLayout;
    private boolean isLoading;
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
        return true;
    }

    /**
     * Stores the id in the arguments that onViewPage reads.
     */
    public static FollowersFragment newInstance(int ownerId) {
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", ownerId);
        FollowersFragment fragment = new FollowersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
