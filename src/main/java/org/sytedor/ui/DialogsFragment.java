/*
 * Shows the conversation list in one of three modes picked by the "type" argument: the normal
 * dialog list, a picker that forwards an attachment bundle into the chosen chat, and a list of
 * public chats. onConnectApp reads the type and subscribes to AppCenter events, onViewPage builds
 * the toolbar, pull-to-refresh and list, and showList installs the adapter. Loading runs on
 * MessagesController's worker thread, and results are posted back to the UI thread. The static
 * MessagesController.isLoading flag is shared with that controller and keeps scroll paging from
 * starting a second load. A "not complete" flag ends paging for public chats once a page comes
 * back empty.
 */
package org.sytedor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.DialogsAdapter;
import org.sytedor.ui.Adapters.SearchAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

public class DialogsFragment extends FragmentBaseMain implements AppCenter.AppListener {

    /**
     * Mode values stored under the "type" argument; onViewPage, the listeners and the event
     * handlers all branch on them.
     */
    public static final int DEFAULT         = 1;
    public static final int SEND_ATTACH     = 2;
    public static final int PUBLIC_CHAT     = 3;

    private RecyclerListView list;
    /**
     * Set only in onConnectApp from the arguments; everything else reads it.
     */
    private int type;
    private ToolBar toolBar;
    private DialogsAdapter dialogsAdapter;
    /**
     * The fragment's full arguments in SEND_ATTACH mode, otherwise null; when non-null, a tapped
     * chat opens with this bundle and the picker closes.
     */
    private Bundle sendBundle;
    /**
     * Becomes true only when a public-chat page comes back empty, and is reset each time the view
     * is built; while true, scrolling near the end loads nothing more.
     */
    private boolean isAllList;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onViewPage() {
        isAllList = false;
        // newInstance merged the caller's bundle into the arguments, so this is the whole set of
        // arguments, "type" key included.
        if(type == SEND_ATTACH) sendBundle = getArguments();
        else sendBundle = null;

        // Reporting no overlapping rendering lets the framework draw alpha changes on this layout
        // without an offscreen buffer.
        FrameLayout mainLayout = new FrameLayout(getContext()){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        list.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        toolBar = new ToolBar(getContext());
        toolBar.createSearch(false);
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // Right icon: opens the all-chats screen in public-chat mode, otherwise shows or
                // hides search.
                if(isRight) {
                    if(type == PUBLIC_CHAT){
                        addFragment(AllChatsFragment.newInstance());
                    } else {
                        toolBar.toggleSearch();
                    }
                } else {
                    // Left icon: the two main modes open the drawer, through the parent fragment
                    // when it is a BaseFragment or else through an AppCenter event; the picker
                    // mode closes itself.
                    if(type == DEFAULT || type == PUBLIC_CHAT) {
                        if(parentFragment() instanceof BaseFragment) ((BaseFragment) parentFragment()).showDrawer();
                        else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onClickAction(int actionId) {

            }

            @Override
            public void onSearch(String query, boolean isEnd) {
                // Every query change is searched at once, whether or not the query is final.
                goSearch(query);
            }
        });

        if(type == DEFAULT || type == PUBLIC_CHAT) {
            toolBar.setRightIcon(AppTheme.getDrawable(type == PUBLIC_CHAT ? R.drawable.ic_all_chats : R.drawable.search));
            toolBar.setIcon(R.drawable.ic_action_menu);
            toolBar.setTitle(type == PUBLIC_CHAT ? "Общие чаты" : "Диалоги");
        } else {
            toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.search_gray));
            toolBar.setTextColor(Color.BLACK);
            toolBar.setToolBarColor(Color.WHITE);
            toolBar.setIcon(R.drawable.close_gray);
            toolBar.setTitle("Выберите диалог");
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin equals the toolbar height, which keeps the list below the toolbar that is
        // added over it at the end of this method.
        layoutParams.setMargins(0, toolBar.barSize, 0, 0);
        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh loads the first page again: 20 public chats, or the dialogs
                // from offset 0 through MessagesController.
                if(type == PUBLIC_CHAT){
                    getPublicChats(20, 0);
                } else {
                    MessagesController.getInstance().getDialogs(0, true);
                }
            }
        });
        refreshLayout.addView(list);
        mainLayout.addView(refreshLayout, layoutParams);
        
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any failure while opening the chat is swallowed, so a bad position or a missing
                // id does nothing.
                try {
                    if(type == PUBLIC_CHAT){
                        VKDialog dialog = dialogsAdapter.getDialog(position);
                        if(dialog != null) {
                            if(dialog.peer_id > 2_100_000_000){
                                VKOwner topic = new VKOwner();
                                topic.id = dialog.peer_id;
                                topic.verified = false;
                                topic.type = VKOwner.PUBLIC_CHAT;
                                topic.name = dialog.action_text;
                                topic.isPhoto = false;
                                topic.sex = 0;
                                topic.object = null;
                                topic.screenName = "topic-127135082_" + Math.abs(dialog.peer_id - 2_100_000_000);
                                VK.getInstance().pushOwner(topic);
                            }
                            addFragment(ChatFragment.newInstance(dialog.peer_id, false));
                        }
                    } else {
                        // The user's own id is the fallback when the adapter is neither kind.
                        int peer_id = VK.getInstance().userId;

                        if (list.getAdapter() instanceof DialogsAdapter) {
                            // For the dialog list, the row position indexes straight into the
                            // controller's dialogIds list; search results map a row to an id
                            // through their own adapter.
                            peer_id = MessagesController.getInstance().dialogIds.get(position);
                        } else if (list.getAdapter() instanceof SearchAdapter) {
                            peer_id = ((SearchAdapter) list.getAdapter()).getIdByPosition(position);
                        }

                        // Messages are requested before the chat fragment is pushed, so loading
                        // starts at once.
                        MessagesController.getInstance().getMessages(peer_id, 0, false);

                        if(sendBundle == null) addFragment(ChatFragment.newInstance(peer_id, false));
                        else {
                            addFragment(ChatFragment.newInstance(peer_id, sendBundle));
                            // In picker mode this fragment finishes 260 ms after the chat is
                            // pushed.
                            UI.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 260);
                        }
                    }
                } catch (Throwable err){}
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();
                int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // Paging counts rows differently per mode: the adapter's rows for public chats,
                // the controller's dialog list otherwise.
                int dialogs_size = type == PUBLIC_CHAT ? dialogsAdapter.getItemCount() : MessagesController.getInstance().dialogs.size();

                // Loads the next page when the last visible row is within the final ten rows and
                // nothing else is loading. For example, with 40 rows and row 31 visible, 31 > 30,
                // so the next load starts at offset 40. Requiring lastVisible above 0 skips empty
                // and one-row lists.
                if(!isAllList && lastVisible > 0 && lastVisible > dialogs_size - 10 && !MessagesController.isLoading) {
                    if(type == PUBLIC_CHAT){
                        getPublicChats(20, dialogs_size);
                    } else {
                        // The spinner is turned on through post, so it runs after the current
                        // scroll callback.
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                            }
                        });
                        MessagesController.getInstance().getDialogs(dialogs_size, true);
                    }
                }
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        mainLayout.addView(toolBar, lp);
        return mainLayout;
    }

    /**
     * Loads one page of public chats in a single "execute" call whose script comes from a raw
     * resource, filtered to the ids returned by getMyChats. isLoading is raised here, before the
     * background job is posted, and cleared on the UI thread once the result is handled, whether
     * or not it succeeded.
     */
    private void getPublicChats(final int count, final int offset) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        MessagesController.isLoading = true;
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VKDialog> chats = new ArrayList<>();
                VK.Params p = new VK.Params("execute");
                p.put("code", Helper.getRaw(R.raw.public_chats));
                p.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                p.put("count", count);
                p.put("offset", offset);
                p.put("topic_ids", TextUtils.join(",", VK.getInstance().getMyChats()));

                boolean loaded = false;
                try {
                    // Any failure, whether in the request or in parsing an item, leaves loaded
                    // false.
                    JSONArray topics = VK.getInstance().get(p).getJSONArray("items");
                    for (int i = 0; i < topics.length(); i++) {
                        chats.add(new VKDialog(topics.getJSONObject(i)));
                    }
                    loaded = true;
                } catch (Throwable t){
                    // Ignore
                }
                final boolean failed = !loaded;
                Collections.sort(chats, new Comparator<VKDialog>() {
                    @Override
                    public int compare(VKDialog l, VKDialog r) {
                        // Sorts newest first: with dates 5 and 9, the chat dated 9 comes first.
                        return l.date < r.date ? 1 : l.date == r.date ? 0 : -1;
                    }
                });
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a successful first page replaces the list; later pages are appended
                        // to it.
                        if(offset == 0 && dialogsAdapter != null && !failed) dialogsAdapter.clear();
                        MessagesController.isLoading = false;
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        });
                        // A failed request keeps the list as it is, so a later scroll or refresh
                        // asks again.
                        if(failed) return;
                        dialogsAdapter.addItems(chats);
                        // An empty page marks the list as complete, and that stops infinite
                        // scrolling until a page brings chats again.
                        isAllList = chats.size() == 0;
                    }
                });
            }
        });
    }

    /**
     * An empty query brings back a fresh dialog adapter, which also replaces the adapter field.
     * Otherwise up to 16 matches are fetched on the worker thread and shown in a SearchAdapter; a
     * failed request shows an empty result list.
     */
    private void goSearch(final String q){
        if(TextUtils.isEmpty(q)){
            list.setAdapter(dialogsAdapter = new DialogsAdapter(type == PUBLIC_CHAT));
            return;
        }
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("messages.searchDialogs");
                params.put("q", q);
                params.put("limit", 16);
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                final ArrayList<VKOwner> owners = new ArrayList<>();
                try {
                    JSONArray items = VK.getInstance().list(params);
                    for (int i = 0; i < items.length(); i++) {
                        owners.add(VKOwner.parse(items.getJSONObject(i)));
                    }
                } catch (Throwable err) {
                    //ignore
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        list.setAdapter(new SearchAdapter(owners));
                    }
                });
            }
        });
    }

    @Override
    public void onConnectApp() {
        // Public-chat mode listens only for changes to the user's chats; the other modes listen
        // for dialog updates and history sync status.
        type = getArguments().getInt("type");
        if(type == PUBLIC_CHAT){
            AppCenter.getInstance().addObserver(this, AppCenter.updateMyChats);
        } else {
            AppCenter.getInstance().addObserver(this, AppCenter.updateDialogs);
            AppCenter.getInstance().addObserver(this, AppCenter.updateHistoryStatus);
        }
    }

    @Override
    public void onDisconnectApp() {
        // Removes the same observers that onConnectApp added for this mode.
        if(type == PUBLIC_CHAT){
            AppCenter.getInstance().removeObserver(this, AppCenter.updateMyChats);
        } else {
            AppCenter.getInstance().removeObserver(this, AppCenter.updateHistoryStatus);
            AppCenter.getInstance().removeObserver(this, AppCenter.updateDialogs);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Outside public-chat mode, while search is open, back only closes search and returns
        // false; otherwise it returns true.
        if(type != PUBLIC_CHAT && toolBar.isActiveSearch()){
            toolBar.toggleSearch();
            return false;
        }
        return true;
    }

    @Override
    public boolean isBackSwipe() {
        // Swipe-back is allowed only in the picker mode.
        return type == SEND_ATTACH;
    }

    @Override
    public void onEvent(int id, Object... vars) {
        if(id == AppCenter.updateDialogs){
            if(dialogsAdapter != null) {
                dialogsAdapter.notifyDataSetChanged();
                // The spinner stops only when the controller has finished loading, so an update in
                // the middle of a page load leaves it spinning.
                if(!MessagesController.isLoading && refreshLayout.isRefreshing()){
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }
        else if(id == AppCenter.updateHistoryStatus){
            // vars[0] must be an Integer, or the unboxing cast throws. Status 1 and 3 show
            // progress titles, and any other value restores the normal title.
            switch ((int) vars[0]){
                case 1: toolBar.setTitle("Обновление..."); break;
                case 3: toolBar.setTitle("Подключение..."); break;
                default: toolBar.setTitle("Диалоги");
            }
        }
        else if(id == AppCenter.updateMyChats){
            if(dialogsAdapter != null) {
                // A change to the user's chats clears the list and reloads it from offset 0.
                dialogsAdapter.clear();
                getPublicChats(20, 0);
            }
        }
    }

    public static DialogsFragment newInstance(int type, Bundle sendBundle){
        Bundle args = new Bundle();
        args.putInt("type", type);
        // Entries from sendBundle are copied after "type", so a "type" key inside that bundle
        // would replace the mode.
        if(sendBundle != null) args.putAll(sendBundle);
        DialogsFragment fragment = new DialogsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showList(){
        // Each call starts with a new empty adapter; public chats load their first page here,
        // while the dialog adapter gets its rows through the controller.
        list.setAdapter(dialogsAdapter = new DialogsAdapter(type == PUBLIC_CHAT));
        if(type == PUBLIC_CHAT) getPublicChats(20, 0);
    }
}
