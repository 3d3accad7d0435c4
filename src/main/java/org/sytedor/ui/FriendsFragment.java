package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.FriendsAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.RecyclerViewFastScroller;
import org.sytedor.ui.Components.ToolBar;

/**
 * Friends list. Types: 1 the user's friends (a drawer section), 2 "Новая беседа" (picked friends
 * get a new chat), 3 "Пригласить" (picked friends get an invitation message), 4 the friends of
 * the "user_id" profile. Types 1 and 4 open a friend's profile on a tap; 2 and 3 pick.
 */
public class FriendsFragment extends FragmentBaseMain implements FriendsAdapter.SelectInterface {

    public static final int FRIENDS     = 1;
    public static final int NEW_CHAT    = 2;
    public static final int INVITE      = 3;
    public static final int OWNER       = 4;

    private int type;
    private int userId;
    private ToolBar toolBar;
    private RecyclerListView list;
    private FriendsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<Integer> selectIds = new ArrayList<>();

    @Override
    public View onViewPage() {
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        toolBar = new ToolBar(getContext());
        // Pickers have a white bar, so their search text is dark.
        toolBar.createSearch(type == NEW_CHAT || type == INVITE);
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean right) {
                if (right) {
                    if (type == NEW_CHAT || type == INVITE) done();
                    else toolBar.toggleSearch();
                } else if (type == FRIENDS) {
                    if (parentFragment() instanceof BaseFragment) ((BaseFragment) parentFragment()).showDrawer();
                    else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                } else {
                    finish();
                }
            }

            @Override
            public void onClickAction(int id) {
                toolBar.toggleSearch();
            }

            @Override
            public void onSearch(String query, boolean enter) {
                adapter.search(query);
            }
        });
        switch (type) {
            case FRIENDS:
                toolBar.setIcon(R.drawable.ic_action_menu);
                toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.search));
                toolBar.setTitle("Друзья");
                break;
            case OWNER:
                toolBar.setIcon(R.drawable.ic_back);
                toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.search));
                toolBar.setTitle("Друзья " + VK.getInstance().getOwner(userId).getOtherName(VKOwner.NAME_ACC));
                break;
            default:
                // Pickers look like the dialog picker: a white bar with a close icon and a tick.
                toolBar.setTextColor(Color.BLACK);
                toolBar.setToolBarColor(Color.WHITE);
                toolBar.setIcon(R.drawable.close_gray);
                toolBar.addAction(R.drawable.search_gray, 1);
                toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.check));
                toolBar.setTitle(type == NEW_CHAT ? "Новая беседа" : "Пригласить");
        }

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList(true);
            }
        });
        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        list.setVerticalScrollBarEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter = new FriendsAdapter(type, this));
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                VKOwner owner = adapter.getItem(position);
                if (owner == null) return;
                if (type == NEW_CHAT || type == INVITE) {
                    int index = selectIds.indexOf(owner.id);
                    if (index == -1) selectIds.add(owner.id);
                    else selectIds.remove(index);
                    adapter.notifyItemChanged(position);
                } else {
                    addFragment(OwnerFragment.newInstance(owner.id, 1));
                }
            }
        });
        refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(refreshLayout, params);

        // The letters of the adapter show in the scroller's bubble.
        RecyclerViewFastScroller fastScroller = new RecyclerViewFastScroller(getContext());
        fastScroller.setRecyclerView(list);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(fastScroller, params);

        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The drawer section is filled by BaseFragment through showList; pushed screens fill
        // themselves.
        if (type != FRIENDS) showList();
        return layout;
    }

    @Override
    public void showList() {
        loadList(false);
    }

    private void loadList(final boolean fromAPI) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> ids = VK.getInstance().getFriends(userId, fromAPI, false);
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(ids);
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
     * The tick of the pickers: nothing happens until a friend is picked.
     */
    private void done() {
        if (selectIds.size() == 0) return;
        if (type == NEW_CHAT) {
            askChatTitle();
        } else {
            // The invitation goes out as a plain message to each picked friend.
            VK.getInstance().sendItem(new ArrayList<>(selectIds), new ArrayList<Integer>(), "",
                    "Привет! Переписываюсь в Sytedor, присоединяйся: http://play.google.com/store/apps/details?id=" + getContext().getPackageName());
            UI.msg("Отправлено");
            finish();
        }
    }

    /**
     * The chat title starts as the picked friends' names.
     */
    private void askChatTitle() {
        ArrayList<String> names = new ArrayList<>();
        for (Integer id : selectIds) names.add(VK.getInstance().getOwner(id).name);
        FrameLayout frameLayout = new FrameLayout(getContext());
        final EditText editText = new EditText(getContext());
        editText.setText(TextUtils.join(", ", names));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(90));
        layoutParams.setMargins(UI.dp(16), 0, UI.dp(16), 0);
        frameLayout.addView(editText, layoutParams);
        new AlertDialog.Builder(getContext())
                .setTitle("Название беседы")
                .setView(frameLayout)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = String.valueOf(editText.getText()).trim();
                        if (!TextUtils.isEmpty(title)) createChat(title);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * messages.createChat answers the chat id; the chat's members are fetched and the chat opens
     * in place of this picker.
     */
    private void createChat(final String title) {
        final ArrayList<Integer> users = new ArrayList<>(selectIds);
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("messages.createChat");
                params.put("user_ids", TextUtils.join(",", users));
                params.put("title", title);
                JSONObject result = VK.getInstance().get(params);
                final int chatId = result == null ? 0 : result.optInt("id");
                if (chatId == 0) return;
                MessagesController.getInstance().updateChat(chatId);
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        addFragment(ChatFragment.newInstance(2000000000 + chatId, false));
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public boolean isSelected(int id) {
        return selectIds.contains(id);
    }

    @Override
    public void onConnectApp() {
        type = getArguments().getInt("type");
        userId = getArguments().getInt("user_id");
    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        // The first back press only closes an open search.
        if (toolBar.isActiveSearch()) {
            toolBar.toggleSearch();
            return false;
        }
        return type != FRIENDS;
    }

    @Override
    public boolean isBackSwipe() {
        return type != FRIENDS;
    }

    public static FriendsFragment newInstance(int type, int userId) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("user_id", userId);
        FriendsFragment fragment = new FriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
