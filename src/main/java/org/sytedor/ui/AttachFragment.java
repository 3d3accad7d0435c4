/*
 * Shows a pickable list of the current user's audio, video or document entries, loaded a hundred
 * at a time, and sends the pick to the rest of the app. onViewPage reads the arguments that
 * newInstance packs and builds the toolbar, list, swipe-refresh area and bottom bar. It then
 * starts the first load, which may come from local storage. getList does its work on the
 * MessagesController thread, where it reads stored JSON or calls the VK API and parses entries by
 * type, then hands them back through UI.post to the adapter. The isLoading flag is set before work
 * is queued and cleared after items reach the adapter, so loads never overlap.
 */
package org.sytedor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.AttachAdapter;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * The type field picks the title, the storage key, the API method and the parser, each through a
 * switch over the same three constants.
 */
public class AttachFragment extends FragmentBase {

    /**
     * Values for the "type" argument; any other value gets no title and parses no items, yet still
     * uses the audio key and audio.get through the default branches.
     */
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_DOC   = 3;

    /**
     * True from the moment getList queues work until its results are added to the adapter; both
     * the scroll listener and getList test it.
     */
    private boolean isLoading;
    private RecyclerListView list;
    private SwipeRefreshLayout refreshLayout;
    private AttachAdapter adapter;
    /**
     * Passed unchanged with the addAttachments event.
     */
    private int peer_id;
    private TextView attach;

    private int type;

    @Override
    public View onViewPage() {

        // The adapter gets its cap and the ids already chosen before any item loads, so the first
        // page arrives with those ids already in place.
        adapter = new AttachAdapter(true);
        adapter.maxItems = getArguments().getInt("max_items");
        adapter.setSelectIds(getArguments().getStringArrayList("select_ids"));
        isLoading = false;

        type  = getArguments().getInt("type");
        peer_id  = getArguments().getInt("peer_id");

        // Returning false lets alpha changes on the root skip an offscreen layer.
        FrameLayout view = new FrameLayout(getContext()){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };


        final ToolBar toolBar = new ToolBar(getContext());
        toolBar.createSearch(true);
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // The right icon toggles search; the left close icon leaves the picker.
                if (isRight){
                    toolBar.toggleSearch();
                } else finish();
            }

            @Override
            public void onClickAction(int position) {}

            @Override
            public void onSearch(String search, boolean isSend) {
                // Search only goes to the adapter and no request is made, so it works over the
                // items already loaded.
                adapter.search(search);
            }
        });

        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.search_gray));
        toolBar.setTextColor(Color.BLACK);
        toolBar.setToolBarColor(Color.WHITE);
        toolBar.setIcon(R.drawable.close_gray);
        switch (type){
            case TYPE_AUDIO: toolBar.setTitle("Аудиозаписи"); break;
            case TYPE_VIDEO:toolBar.setTitle("Видеозаписи"); break;
            case TYPE_DOC: toolBar.setTitle("Документы"); break;
        }

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads from offset 0 through the API, and the new page replaces the
                // list.
                getList(0, true);
            }
        });



        list = new RecyclerListView(getContext());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 100 items, reaching position 91 asks for offset 100; after that
                // page the count is 200 and the next trigger is past 190. A first page under 100
                // items means no more pages are requested. The cast relies on the
                // LinearLayoutManager set below.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int allItem = list.getAdapter().getItemCount()  ;
                if (allItem >= 100 && lastVisibleItem > 0 && lastVisibleItem > allItem- 10 && !isLoading) {
                    getList( allItem, true);
                }
            }
        });
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.setPadding(0, UI.dp(4), 0, UI.dp(3));
        // With animations off, adding a page or clearing the list redraws without item movement.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager llm = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The id comes from the item's model class; a null item or an empty id leaves the
                // selection and the button untouched.
                Object obj = adapter.getItem(position);
                if ( obj != null){
                    String id = "";

                    if ( obj instanceof VKDoc)
                        id = ((VKDoc) obj).getItemId();
                    else if ( obj instanceof VKVideo)
                        id = ((VKVideo)obj).getItemId();
                    else if ( obj instanceof VKAudio)
                        id = ((VKAudio)obj).getItemId();

                    if ( !TextUtils.isEmpty(id)){
                        // The adapter updates its selection from the id, then the button label is
                        // redrawn from the new count.
                        adapter.setClickItem( id);
                        updateAttachButton();
                    }
                }
            }
        });


        refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        // The list keeps clear of the toolbar at the top and of the 58dp bottom bar, whose height
        // and shadow offset below use the same figure.
        params.setMargins(0, toolBar.barSize, 0, UI.dp(58));
        view.addView(refreshLayout, params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        view.addView(toolBar, params);


        FrameLayout bottomBar = new FrameLayout(getContext());
        view.addView(bottomBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(58), Gravity.BOTTOM));

        View shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3));
        params.gravity = Gravity.BOTTOM;
        params.setMargins(0, 0, 0, UI.dp(58));
        view.addView(shadow, params);

        TextView cancel = new TextView(getContext());
        cancel.setTextColor(Color.GRAY);
        cancel.setSingleLine(true);
        cancel.setLines(1);
        cancel.setText("Отмена");
        cancel.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        cancel.setPadding(UI.dp(16),0,UI.dp(16),0);
        cancel.setBackgroundResource(R.drawable.list_selector);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancel.setGravity(Gravity.CENTER);
        bottomBar.addView(cancel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        attach = new TextView(getContext());
        attach.setSingleLine(true);
        attach.setLines(1);
        attach.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        attach.setPadding(UI.dp(16),0,UI.dp(16),0);
        attach.setBackgroundResource(R.drawable.list_selector);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no id is selected a tap does nothing; otherwise adapter.getItems() and
                // peer_id go out with the event and the picker closes.
                if ( adapter.getSelectIds().size() != 0){

                    AppCenter.getInstance().sendEvent(AppCenter.addAttachments,
                            adapter.getItems(), peer_id);
                    finish();
                }
            }
        });
        attach.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        attach.setGravity(Gravity.CENTER);
        bottomBar.addView(attach, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

        // The label is set before loading so a preselected count shows at once. Passing false lets
        // this first load read the stored list instead of the API.
        updateAttachButton();
        getList(0, false);
        return view;
    }

    /**
     * Reads the size from the adapter on each call: zero gives a grey plain label, and any other
     * count is shown in brackets in the primary color, so three ids give "Прикрепить (3)".
     */
    private void updateAttachButton(){
        int currentItems = adapter.getSelectIds().size();
        if (  currentItems == 0){
            attach.setText("Прикрепить");
            attach.setTextColor(Color.GRAY);
        }else {
            attach.setText("Прикрепить ("+ currentItems+")");
            attach.setTextColor(AppTheme.colorPrimary());
        }
    }

    /**
     * offset is how many items to skip, and isCanApi true forces the API even at offset 0. A call
     * made while a load runs returns at once, so an extra scroll trigger or refresh is dropped,
     * not queued.
     */
    private void getList(final int offset, final boolean isCanApi){
        if ( !isLoading) {
            isLoading = true;

            // The spinner is switched on through the layout's own message queue.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });

            MessagesController.getInstance().thread.postRunnable(new Runnable() {
                @Override
                public void run() {

                    // Starting from an empty array makes the length check below call the API
                    // whenever the storage read is skipped.
                    JSONArray result = new JSONArray();
                    String key;

                    // The key joins the type name and the user id, so "docs" with a user id of 5
                    // gives "docs5" and each user and type keeps its own stored page.
                    switch (type){
                        case TYPE_VIDEO:key = "videos" + VK.getInstance().userId;break;
                        case TYPE_DOC: key = "docs"+VK.getInstance().userId;break;
                        default: key = "audios"+ VK.getInstance().userId;break;
                    }

                    // Storage is read only by the first load that does not force the API; an empty
                    // stored list still falls through to the API.
                    if ( offset == 0 && !isCanApi){
                        result = BaseStorage.getInstance().getList(key);
                    }

                    if ( result.length() == 0) {

                        // Video requests add extended=1; documents and audio send only owner,
                        // count and offset.
                        VK.Params params;
                        switch (type){
                            case TYPE_VIDEO: {
                                params = new VK.Params("video.get");
                                params.put("extended", 1);
                            }break;
                            case TYPE_DOC: {
                                params = new VK.Params("docs.get");
                            }break;
                            default: params = new VK.Params("audio.get");break;
                        }

                        params.put("owner_id", VK.getInstance().userId);
                        // The page size of 100 is the same figure the scroll listener tests before
                        // it asks for more.
                        params.put("count", 100);
                        params.put("offset", offset);

                        result = VK.getInstance().list(params);
                        // Only the first page is saved, so the next cold start shows that page and
                        // pages on from its end.
                        if (offset == 0) BaseStorage.getInstance().setList(key, result);
                    }

                    // Each entry becomes a model object by type. An exception ends the loop, so
                    // entries parsed before it are still delivered and the rest are dropped.
                    final ArrayList<Object> items = new ArrayList<>();
                    try {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject jObject = result.getJSONObject(i);
                            switch (type){
                                case TYPE_AUDIO:items.add( VKAudio.newInstance(jObject));break;
                                case TYPE_VIDEO:items.add( VKVideo.parse(jObject));break;
                                case TYPE_DOC:items.add( new VKDoc(jObject));break;
                            }

                        }
                    }catch (Throwable e){}

                    UI.post(new Runnable() {
                        @Override
                        public void run() {

                            // A first page replaces the list; one that brought nothing leaves it.
                            if (offset == 0 && items.size() != 0) adapter.clear();
                            // Later pages are appended, so the adapter's count, used as the next
                            // offset, grows by each page's size.
                            adapter.addItems(items);
                            // Cleared only after the items are in, so the next scroll test already
                            // sees the new count.
                            isLoading = false;

                            refreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The spinner stops through the same queue that started it.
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
    public void onConnectApp() {}

    @Override
    public void onDisconnectApp() {}

    @Override
    public boolean onBackPressed() { return true;}

    /**
     * Packs the arguments onViewPage reads: type should be one of the TYPE_ constants, maxItem
     * becomes the adapter's maxItems, and selectIds its starting selection.
     */
    public static AttachFragment newInstance(int type, int peer_id, int maxItem, ArrayList<String> selectIds){

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("peer_id", peer_id);
        bundle.putInt("max_items", maxItem);
        bundle.putStringArrayList("select_ids", selectIds);
        AttachFragment fragment = new AttachFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
