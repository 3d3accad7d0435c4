/*
 * Shows a user's or community's profile page, with a header that collapses as the list scrolls,
 * info blocks built from one profile request, and then the owner's wall loaded in pages of 50
 * posts. onViewPage builds the view tree and, unless type is 3, starts getOwner. getOwner runs the
 * request on the MessagesController thread, posts the items back through UI.post, and then calls
 * getWall(0). Scrolling drives both paging through getWall and the header animation through
 * needLayout, which reads the shared extraHeight field. The fields isLoading, lastOffset and
 * minusOffset tie the profile load and the wall paging together.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.VKStorage;
import org.sytedor.api.models.VKBlockInfo;
import org.sytedor.api.models.VKBlockOwner;
import org.sytedor.api.models.VKBlockPhotos;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKPost;
import org.sytedor.api.models.VKWriteStatus;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LocaleController;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.EmptyAdapter;
import org.sytedor.ui.Adapters.OwnerAdapter;
import org.sytedor.ui.Adapters.ProgressAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Also receives clicks on profile blocks from OwnerAdapter through onItemClick, which opens the
 * matching screen or the status dialog.
 */
public class OwnerFragment extends FragmentBaseMain implements OwnerAdapter.OnProfileClickListener {

    private OwnerAdapter adapter;
    private int ownerId;
    private RecyclerView list;

    private SimpleTextView name, decs;
    private ToolBar toolBar;
    private VKOwner owner;
    /**
     * Transparent spacer under the toolbar whose vertical scale follows how far the header is
     * expanded; its pivot Y is 0, so it shrinks toward its top edge.
     */
    private View extraHeightView;
    /**
     * Set to true only by getOwner, and cleared when a wall page or a load error arrives; the
     * scroll listener does not page while it is true.
     */
    private boolean isLoading = false;
    /**
     * Count of profile items placed before the posts in the adapter; getWall subtracts it to turn
     * an adapter position into a wall offset.
     */
    private int minusOffset = 0;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Height of the fully expanded header; extraHeight runs from 0 (collapsed) up to this value.
     */
    private final int finalExtraHeight = UI.dp(107) + UI.statusBarHeight;
    private int extraHeight;
    /**
     * Launch mode from the arguments. Type 3 makes this a root screen: the left icon opens the
     * drawer, back and back-swipe return false, and loading waits for an outside showList call.
     */
    private int type;

    /**
     * Offset of the last getWall request, or -1 when none; a repeated call with the same offset is
     * ignored, so each scroll event near the end does not fetch the same page again.
     */
    private int lastOffset = -1;

    @Override
    public boolean onBackPressed() {
        return (type != 3);
    }

    /**
     * Overflow menu anchored to the toolbar's right icon; item id 1 copies the profile link and id
     * 2 opens it, both built from owner.screenName.
     */
    private void showPopup(View view) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.SyteDor_AppCompat), view, Gravity.END);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1, 0, "Копировать ссылку");
        menu.add(0, 2, 0, "Открыть в браузере");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case 1: Helper.setClipboard("https://m.vk.com/"+owner.screenName); break;
                    case 2: startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://m.vk.com/"+owner.screenName))); break;
                }
                // Returning true marks the click as handled for either item.
                return true;
            }
        });
        popupMenu.show();
    }


    @Override
    public View onViewPage() {

        // The arguments must come from newInstance or an equivalent Bundle, because both keys are
        // read with getInt.
        type = getArguments().getInt("type");

        extraHeight = finalExtraHeight;

        adapter = new OwnerAdapter(this);
        ownerId = getArguments().getInt("owner_id");
        // The cached owner fills the title, name and subtitle before any request, so the code
        // needs it to be non-null; its type also decides which counters getOwner shows.
        owner = VK.getInstance().getOwner(ownerId);

        FrameLayout layout = new FrameLayout(getContext()){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onSearch(String query, boolean enter) {

            }

            @Override
            public void onClickIcon(boolean right) {
                if(right) showPopup(toolBar.getRightView());
                else {
                    // In root mode the left icon opens the drawer through the parent BaseFragment,
                    // or through an AppCenter event when there is no such parent; otherwise it
                    // closes this page.
                    if (type == 3) {
                        if (parentFragment() instanceof BaseFragment)
                            ((BaseFragment) parentFragment()).showDrawer();
                        else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                    } else
                        finish();
                }
            }

            @Override
            public void onClickAction(int id) {}
        });
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_more));
        toolBar.setTitle(owner.name);
        if(type == 3) toolBar.setIcon(R.drawable.ic_action_menu);
        else toolBar.setIcon(R.drawable.ic_back);

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        list = new RecyclerView(getContext()){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        // Item and layout animations are off, so appended wall pages and replaced status blocks
        // appear at once.
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // A ProgressAdapter stays in place until getOwner installs the owner adapter or an
        // empty-state adapter; the error path checks for it to tell a first load from a refresh.
        list.setAdapter(new ProgressAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The count comes from whichever adapter the list currently shows, while paging
                // below uses the owner adapter's count.
                if(list.getAdapter().getItemCount() == 0) return;

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                final int totalItemCount = adapter.getItemCount();

                // Loads the next page when one of the last two items is visible, e.g. with 56
                // items, lastVisibleItem 54 is greater than 53 and triggers getWall(56);
                // lastOffset keeps later scroll events from repeating it.
                if(!isLoading && lastVisibleItem > 0 && lastVisibleItem > totalItemCount - 3){
                    getWall(totalItemCount);
                }

                int newOffset = 0;
                View topChild = list.getChildAt(0);
                if (topChild != null) {
                    // Only while the first item is on screen does the header stay expanded: with
                    // finalExtraHeight 300 and a top child at -50 px, newOffset is 250; once item
                    // 0 scrolls away it is 0.
                    if (firstVisibleItem == 0) {
                        newOffset = finalExtraHeight + (topChild.getTop() < 0 ? topChild.getTop() : 0);
                    }
                    // needLayout runs only when the value changes, so steady scrolling past the
                    // header does no repeated work.
                    if (extraHeight != newOffset) {
                        extraHeight = newOffset;
                        needLayout();
                    }
                }
            }
        });
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        refreshLayout.addView(list);
        layout.addView(refreshLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pull-to-refresh reloads the whole profile; getOwner then resets the wall to offset 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOwner();
            }
        });


        // FrameLayout draws its children in the order they are added, so the toolbar, spacer, name
        // and subtitle sit above the scrolling list.
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        extraHeightView = new View(getContext());
        extraHeightView.setBackgroundColor(Color.TRANSPARENT);
        extraHeightView.setVisibility(View.GONE);
        ViewCompat.setPivotY(extraHeightView,0.0f);
        // The spacer starts at full header height and is made visible only after a profile loads
        // successfully.
        layout.addView(extraHeightView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, finalExtraHeight));

        name = new SimpleTextView(getContext());
        name.setText(VK.getInstance().user.name);
        name.setTextColor(Color.WHITE);
        name.setTextSize(18);
        name.setText(owner.name);
        name.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        name.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The left margin puts the name just past the toolbar icon; needLayout later shifts it
        // left by up to 46 dp as the header expands.
        params.setMargins(ToolBar.getCurrentBarHeight() + 16, 0, UI.dp(48), 0);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        layout.addView(name, params);
        // A top-left pivot makes the name grow toward the right and down when scaled, keeping its
        // left edge in line with the subtitle.
        ViewCompat.setPivotX(name,0.0f);
        ViewCompat.setPivotY(name,0.0f);

        decs = new SimpleTextView(getContext());
        decs.setTextColor(Color.parseColor("#80ffffff"));
        decs.setTextSize(14);
        // Users get a status line from LocaleController built from their object and sex;
        // communities get a fixed label.
        if(owner.type == VKOwner.USER){
            decs.setText(LocaleController.userStatus(owner.object, owner.sex));
        } else {
            decs.setText("Сообщество");
        }
        decs.setVisibility(View.GONE);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(ToolBar.getCurrentBarHeight() + 16, 0, UI.dp(48), 0);
        params1.gravity = Gravity.LEFT | Gravity.TOP;
        layout.addView(decs, params1);

        // In root mode nothing loads here; the list keeps its ProgressAdapter until showList is
        // called.
        if(type != 3) showList();

        return layout;
    }

    /**
     * Places the list below the toolbar, then maps extraHeight onto the toolbar color, shadow and
     * spacer scale, and moves and scales the name and subtitle.
     */
    private void needLayout() {
        if (list.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int newTop;
            // On tablets the status bar height is left out of the top margin.
            if (UI.isTablet()) {
                newTop = ToolBar.getCurrentBarHeight();
            } else {
                newTop = ToolBar.getCurrentBarHeight() + UI.statusBarHeight;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) list.getLayoutParams();
            // Layout params are reapplied only when the margin changes, which avoids a relayout on
            // every scroll event.
            if (layoutParams.topMargin != newTop) {
                layoutParams.topMargin = newTop;
                list.setLayoutParams(layoutParams);
                extraHeightView.setTranslationY(newTop);
            }

            // Worked example: extraHeight 150 of 300 gives amount 0.5; any value under 0.035 snaps
            // to 0, so the header collapses fully and the toolbar shadow comes back.
            float amount = (float) extraHeight / (float) finalExtraHeight;
            if (0.035 > amount || 0 > amount) {
                amount = 0;
                if(toolBar.shadow.getVisibility() == View.GONE) toolBar.shadow.setVisibility(View.VISIBLE);
            }
            if (0 > amount) {
                if(toolBar.shadow.getVisibility() == View.GONE) toolBar.shadow.setVisibility(View.VISIBLE);
            } else {
                if (amount > 0.1) {
                    if(toolBar.shadow.getVisibility() == View.VISIBLE) toolBar.shadow.setVisibility(View.GONE);
                }
                // Alpha is 255 minus round(255 × amount): amount 0.5 gives 255 − 128 = 127, half
                // see-through, and amount 0 gives a fully opaque toolbar.
                toolBar.setToolBarColor(ColorUtils.setAlphaComponent(AppTheme.colorPrimary(), Math.abs(255 - Math.round(255 * amount))));
                extraHeightView.setScaleY(amount);
                // At amount 0, y is the status bar plus half the bar height minus 21 dp; at amount
                // 1 it becomes the full bar height minus 21 dp plus 83 dp, so the text slides down
                // into the expanded header.
                float y = (!UI.isTablet() ? UI.statusBarHeight : 0 ) + ToolBar.getCurrentBarHeight() / 2f * (1f + amount) - 21 * UI.density + 83 * UI.density * amount;
                decs.setTranslationX(-46 * UI.density * amount);
                decs.setTranslationY((float) Math.floor(y) + UI.dp(22) + (float) Math.floor(11 * UI.density) * amount);
                name.setTranslationX(-46 * UI.density * amount);
                name.setTranslationY((float) Math.floor(y) - (float) Math.ceil(UI.density) + (float) Math.floor(7 * UI.density * amount));
                // The name grows from scale 1.0 when collapsed to 1.28 when fully expanded.
                name.setScaleX(1f + 0.28f * amount);
                name.setScaleY(1f + 0.28f * amount);
            }
        }
    }

    /**
     * Fetches the profile with one execute call on the MessagesController thread, running the raw
     * get_profile code for this owner, builds the list of header items, then hands them to the UI
     * thread.
     */
    private void getOwner() {
        isLoading = true;
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<Object> items = new ArrayList<>();
                    // The write-status entry goes in only for other people's pages; inserting
                    // blockOwner at index 0 next puts it first, so the order becomes owner block,
                    // then write status.
                    if(VK.getInstance().userId != ownerId) items.add(new VKWriteStatus());
                    VK.Params params = new VK.Params("execute");
                    params.put("owner_id", ownerId);
                    params.put("code", Helper.getRaw(R.raw.get_profile));
                    final JSONObject response = VK.getInstance().get(params);

                    final VKBlockOwner blockOwner = new VKBlockOwner(response.getJSONObject("owner"), ownerId);
                    items.add(0, blockOwner);
                    // A status block always exists on one's own page, showing either the status or
                    // an edit prompt; with no write-status entry there, it lands at index 1, which
                    // editStatus relies on.
                    if(!TextUtils.isEmpty(blockOwner.status)) items.add(new VKBlockInfo(blockOwner.status, R.drawable.owner_status, VKBlockInfo.INFO_STATUS));
                    else {
                        if(blockOwner.id == VK.getInstance().userId) items.add(new VKBlockInfo("Изменить статус", R.drawable.owner_status, VKBlockInfo.INFO_STATUS));
                    }
                    JSONObject counters = response.getJSONObject("counters");
                    // A community with at least 1000 followers gets a follows block, with friends
                    // among them in bold; other communities and all users fall through to a
                    // friends block when friends_count is above 0.
                    if(owner.type == VKOwner.GROUP && counters.getInt("follow_count") >= 1000){
                        String text = Helper.declOfNum(counters.getInt("follow_count"), new String[]{"подписчик", "подписчика", "подписчиков"}, false);
                        if(blockOwner.friendsF != 0){
                            text += "\n\r<b>" + Helper.declOfNum(blockOwner.friendsF, new String[]{"друг", "друга", "друзей"}, false) + "</b>";
                        }
                        items.add(new VKBlockInfo(Html.fromHtml(text), R.drawable.owner_follows, VKBlockInfo.INFO_FOLLOWS));
                    } else {
                        if(blockOwner.friends_count > 0){
                            String text = Helper.declOfNum(blockOwner.friends_count, new String[]{"друг", "друга", "друзей"}, false);
                            // Mutual friends are added only when viewing someone else's page.
                            if(blockOwner.mutal > 0 && blockOwner.id != VK.getInstance().userId) text += "\n\r<b>"+Helper.declOfNum(blockOwner.mutal, new String[]{"общий", "общих", "общих"}, false)+"</b>";
                            items.add(new VKBlockInfo(Html.fromHtml(text), R.drawable.owner_follows, VKBlockInfo.INFO_FRIENDS));
                        }
                    }
                    // A user with any followers gets a separate follows block, besides the friends
                    // block above.
                    if(owner.type == VKOwner.USER && counters.getInt("follow_count") > 0) items.add(new VKBlockInfo(Helper.declOfNum(counters.getInt("follow_count"), new String[]{"подписчик", "подписчика", "подписчиков"}, false), R.drawable.owner_rss, VKBlockInfo.INFO_FOLLOWS));

                    // An Integer entry, distinct from the block types, is placed after the info
                    // blocks and again after the photo block.
                    items.add(1);

                    if(owner.type == VKOwner.USER){
                        JSONArray array = response.getJSONArray("photos");
                        ArrayList<VKPhoto> photos = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++){
                            VKPhoto photo = VKPhoto.parse(array.getJSONObject(i));
                            // Each photo is given a display width of 610, with its height worked
                            // out by Helper.resize from its own width and height.
                            photo.displayW = 610;
                            photo.displayH = Helper.resize(photo.width, photo.height, photo.displayW);
                            photos.add(photo);
                        }
                        if(photos.size() != 0){
                            items.add(new VKBlockPhotos(photos, counters.getInt("photos")));
                            items.add(1);
                        }
                    }

                    // List and view changes happen only inside this UI.post, since the request
                    // runs off the UI thread.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            // A deactivated page shows one message when the value is "banned" and
                            // another for any other value; neither path calls getWall or clears
                            // isLoading.
                            if(!TextUtils.isEmpty(blockOwner.deactivated)){
                                if(blockOwner.deactivated.equals("banned")){
                                    list.setAdapter(new EmptyAdapter("Страница заблокирована"));
                                } else {
                                    list.setAdapter(new EmptyAdapter("Страница удалена"));
                                }
                            } else {
                                if(blockOwner.blacklisted_by_me){
                                    list.setAdapter(new EmptyAdapter("Вы добавлены в черный список"));
                                } else {
                                    adapter.clear();
                                    // The header count is stored before the wall loads so getWall
                                    // can map adapter positions onto wall offsets.
                                    minusOffset = items.size();
                                    name.setVisibility(View.VISIBLE);
                                    decs.setVisibility(View.VISIBLE);
                                    extraHeightView.setVisibility(View.VISIBLE);
                                    toolBar.shadow.setVisibility(View.GONE);
                                    toolBar.setTitle("");
                                    // On a refresh the same adapter stays attached; it was cleared
                                    // above and gets its items again.
                                    if(!(list.getAdapter() instanceof OwnerAdapter)) list.setAdapter(adapter);
                                    adapter.addItems(items);
                                    refreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLayout.setRefreshing(false);
                                        }
                                    });
                                    needLayout();
                                    // Reset of the wall starts at offset 0; lastOffset is reset
                                    // first, so a wall already loaded at 0 is requested again.
                                    lastOffset = -1;
                                    getWall(0);
                                }
                            }
                        }
                    });

                } catch (Throwable e){
                    // Any failure in the request or the parsing lands here, including a missing
                    // key in the response.
                    Log.e("ErrorOwnerParse", String.valueOf(e));
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            refreshLayout.setRefreshing(false);
                            // A first load replaces the progress view with an error page; on a
                            // refresh the current content stays and only a message is shown.
                            if(list.getAdapter() instanceof ProgressAdapter) list.setAdapter(new EmptyAdapter("Не удалось загрузить страницу"));
                            else UI.msg("Не удалось загрузить страницу");
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks for 50 posts starting at the given adapter position and appends them to the owner
     * adapter; the offset check makes repeated calls for the same position do nothing.
     */
    private void getWall(final int offset) {
        if(offset != lastOffset){
            lastOffset = offset;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            MessagesController.getInstance().thread.postRunnable(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<VKPost> posts = new ArrayList<>();
                    // Example: with 6 header items and 50 posts loaded, offset 56 becomes wall
                    // offset 50; getWall(0) clamps to 0.
                    int wallOffset = offset - minusOffset;
                    if(wallOffset < 0) wallOffset = 0;
                    VK.Params params = new VK.Params("wall.get");
                    params.put("count", 50);
                    params.put("owner_id", ownerId);
                    params.put("offset", wallOffset);
                    params.put("extended", 1);
                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                    // With extended set to 1, the listed profile fields are requested for the
                    // posts' authors too.
                    JSONArray items = VK.getInstance().list(params);
                    try {
                        for (int i = 0; i < items.length(); i++){
                            VKPost post = VKPost.newInstance(items.getJSONObject(i));
                            posts.add(post);
                        }
                    } catch (Throwable e){}
                    // Entries for which VKPost.newInstance returned null are dropped; a parse
                    // failure stops the loop but keeps the posts already parsed.
                    posts.removeAll(Collections.singleton(null));
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing isLoading here is what lets the scroll listener page again
                            // after the profile load.
                            isLoading = false;
                            adapter.addItems(posts);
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
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    /**
     * Starts the profile load; in root mode this call is what triggers the first request.
     */
    @Override
    public void showList() {
        getOwner();
    }

    /**
     * Back-swipe is turned off only for type 3, the same as back press.
     */
    @Override
    public boolean isBackSwipe() {
        return (type != 3);
    }

    /**
     * Puts the owner id and launch type into the fragment's arguments, where onViewPage reads
     * them.
     */
    public static OwnerFragment newInstance(int owner_id, int type){
        Bundle args = new Bundle();
        args.putInt("owner_id", owner_id);
        args.putInt("type", type);
        OwnerFragment fragment = new OwnerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(int position) {
        // Status blocks open the editor, follows blocks open followers and friends blocks open
        // this owner's friends; other items do nothing.
        Object object = adapter.getItem(position);
        if(object instanceof VKBlockInfo){
            switch (((VKBlockInfo) object).id){
                case VKBlockInfo.INFO_STATUS: editStatus(); break;
                case VKBlockInfo.INFO_FOLLOWS: addFragment(FollowersFragment.newInstance(ownerId)); break;
                case VKBlockInfo.INFO_FRIENDS: addFragment(FriendsFragment.newInstance(FriendsFragment.OWNER, ownerId)); break;
            }
        }
    }

    /**
     * Works only on one's own page, the only case where a status block is always at index 1.
     */
    private void editStatus() {
        if(VK.getInstance().userId == ownerId){
            FrameLayout frameLayout = new FrameLayout(getContext());
            final EditText editText = new EditText(getContext());
            // The input is limited to 140 characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(90));
            layoutParams.setMargins(UI.dp(16), 0, UI.dp(16), 0);
            frameLayout.addView(editText, layoutParams);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(frameLayout);
            builder.setTitle("Статус");
            // The dialog can be closed only through its buttons; Cancel does nothing else.
            builder.setCancelable(false);
            builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = String.valueOf(editText.getText());
                    saveStatus(text);
                    // The list updates at once without waiting for the request; empty text brings
                    // back the edit prompt instead of an empty line.
                    if(TextUtils.isEmpty(text)) adapter.replaceItem(1, new VKBlockInfo("Изменить статус", R.drawable.owner_status, VKBlockInfo.INFO_STATUS));
                    else adapter.replaceItem(1, new VKBlockInfo(text, R.drawable.owner_status, VKBlockInfo.INFO_STATUS));
                }
            }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    /**
     * Sends the new status on the MessagesController thread, then stores it on the cached current
     * user.
     */
    private void saveStatus(final String text) {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("status.set");
                params.put("text", text);
                VK.getInstance().get(params);
                // After the request call returns, the cached user's status and its stored owner
                // record take the new text.
                VK.getInstance().user.status = text;
                VKStorage.getInstance().replaceOwner(VK.getInstance().user, true);
            }
        });
    }
}
