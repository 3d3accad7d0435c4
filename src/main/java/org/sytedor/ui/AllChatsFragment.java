/*
 * Shows a pageable list of chats fetched through the VK API, with a switch on each row that adds
 * or removes that chat's reduced id in myChats. onViewPage builds the toolbar and list and
 * requests the first page of 20. Scrolling near the end then asks for the next page, at an offset
 * equal to the number of items already held. Each request runs on the MessagesController thread
 * and hands its result back through UI.post, where the adapter grows. prevOffset and isAllList
 * together hold back repeated and past-the-end requests. When the fragment disconnects, myChats is
 * stored back in VK and an updateMyChats event is sent.
 */
package org.sytedor.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Cells.StickerCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.SwitchCompatFixed;
import org.sytedor.ui.Components.ToolBar;

public class AllChatsFragment extends FragmentBase {
    private ChatsAdapter adapter;
    private ToolBar toolBar;
    /**
     * These are the chat ids whose switch is on. They are loaded from VK when the view is built,
     * changed in place by the row switches and stored again in onDisconnectApp.
     */
    private ArrayList<Integer> myChats;
    /**
     * This is set once a page comes back empty, and after that scrolling no longer requests pages.
     */
    private boolean isAllList;
    /**
     * This is the offset of the last requested page, or -1 when it may be requested again.
     * getPublicChats returns early when asked for this same offset.
     */
    private int prevOffset;

    @Override
    public View onViewPage() {
        // State is reset here, so a rebuilt view starts paging from offset 0 again and reloads
        // myChats.
        prevOffset = -1;
        myChats = VK.getInstance().getMyChats();
        isAllList = false;

        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // The right icon opens the stickers screen instead of closing this one.
                if (!isRight) finish();
                else addFragment(MyStickersFragment.newInstance());
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String text, boolean done) {

            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Загрузка...");

        RecyclerListView list = new RecyclerListView(getContext());
        // Item and layout animations are turned off, and the list's own size is declared
        // independent of its contents.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        list.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter = new ChatsAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // The paging offset is the number of chats this adapter already holds.
                int listSize = adapter.items.size();
                // A page is requested once the last visible row is within ten rows of the end. For
                // example, with 20 items held, lastVisible 11 triggers offset 20. listSize !=
                // prevOffset blocks a second request for a page still pending, and lastVisible > 0
                // skips the case where no row past the first is visible.
                if (!isAllList && listSize != prevOffset && lastVisible > 0 && lastVisible > listSize - 10 && !MessagesController.isLoading){
                    getPublicChats(20, listSize);
                }
            }
        });
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    VKDialog dialog = adapter.items.get(position);
                    // Peer ids above 2100000000 get an owner record pushed to VK before the chat
                    // opens. Its name comes from action_text, and its screen name is a fixed
                    // prefix plus the id's distance from 2100000000, so 2100000042 gives suffix
                    // 42.
                    if (dialog.peer_id > 2100000000) {
                        VKOwner owner = new VKOwner();
                        owner.id = dialog.peer_id;
                        owner.verified = false;
                        owner.type = VKOwner.PUBLIC_CHAT;
                        owner.name = dialog.action_text;
                        owner.isPhoto = false;
                        owner.sex = 0;
                        owner.object = null;
                        owner.screenName = "topic-127135082_" + Math.abs(dialog.peer_id - 2100000000);
                        VK.getInstance().pushOwner(owner);
                    }
                    // ChatFragment is given the full peer id, not the reduced one.
                    addFragment(ChatFragment.newInstance(dialog.peer_id, false));
                }catch (Throwable t){ }
            }
        });


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin equal to the toolbar height keeps the first row from sitting under the
        // toolbar.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(list, params);
        // The toolbar is added last so it is drawn over the list.
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // The first page loads here; prevOffset was just set to -1, so the guard lets offset 0
        // through.
        getPublicChats(20, 0);

        return layout;
    }

    /**
     * Fetches count chats starting at offset. prevOffset is set before the request starts, which
     * stops the scroll listener from asking for the same page while this one runs.
     */
    private void getPublicChats(final int count, final int offset){
        if (prevOffset == offset) return;
        prevOffset = offset;
        toolBar.setTitle("Загрузка...");

        // The network call runs on the MessagesController thread, and the result goes back through
        // UI.post because the toolbar and adapter are changed there.
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VKDialog> dialogs = new ArrayList<>();
                VK.Params params = new VK.Params("execute");
                // The request is a VK execute call whose script comes from the raw resource
                // public_chats, with the profile fields, count and offset passed as parameters.
                params.put("code", Helper.getRaw(R.raw.public_chats));
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                params.put("count", count);
                params.put("offset", offset);
                boolean loaded = false;
                try {
                    JSONArray array = VK.getInstance().get(params).getJSONArray("items");
                    for (int i = 0; i < array.length(); i++){
                        dialogs.add(new VKDialog(array.getJSONObject(i)));
                    }
                    // loaded turns true only after every item has parsed. Any exception during the
                    // request or parsing therefore counts as a failure, and the partly filled
                    // dialogs list is dropped.
                    loaded = true;
                }catch (Throwable t){ }
                final boolean failed = !loaded;

                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The title is replaced whether or not the request succeeded.
                        toolBar.setTitle("Все общие чаты");
                        // A failed request adds nothing and lets the next scroll ask for the same
                        // offset again.
                        if (failed) {
                            prevOffset = -1;
                            return;
                        }
                        adapter.addItems(dialogs);
                        // An empty page marks the end of the list, so isAllList stops further
                        // scroll-triggered requests.
                        if (dialogs.size() == 0) isAllList = true;
                    }
                });
            }
        });
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {
        // myChats is never stored empty: a fixed id is added whenever the list has no entries.
        if (myChats.size() == 0) myChats.add(34619558);
        Log.e("GetMyChats", String.valueOf(myChats));
        // The list is stored first and the updateMyChats event is sent after it.
        VK.getInstance().setMyChats(myChats);
        AppCenter.getInstance().sendEvent(AppCenter.updateMyChats);
    }


    @Override
    public boolean onBackPressed() {
        return true;
    }

    public static AllChatsFragment newInstance() {
        return new AllChatsFragment();
    }

    /**
     * Holds the loaded chats in request order and binds each one to a reused StickerCell whose
     * switch toggles that chat in myChats.
     */
    public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.Holder>{
        ArrayList<VKDialog> items = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new StickerCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            VKDialog item = items.get(position);
            StickerCell cell = (StickerCell) holder.itemView;
            cell.title.setText(item.action_text);
            cell.total.setText(Helper.declOfNum(item.action_mid, new String[]{"сообщение", "сообщения", "сообщений"}, false));
            cell.remove.setVisibility(View.GONE);
            cell.switchCompat.setVisibility(View.VISIBLE);
            // The switch shows whether the chat's reduced id, the absolute difference from
            // 2100000000, is in myChats. Both branches set the switch because a cell may be reused
            // from another row.
            if (myChats.indexOf(Math.abs(item.peer_id - 2100000000)) != -1){
                cell.switchCompat.setChecked(true);
            }else
                cell.switchCompat.setChecked(false);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Appends a page and redraws the whole list, even when the page is empty.
         */
        public void addItems(ArrayList<VKDialog> _items){
            for (VKDialog item : _items){
                items.add(item);
            }
            notifyDataSetChanged();
        }

        public void clear(){
            items.clear();
            items = new ArrayList<>();
        }

        class Holder extends RecyclerView.ViewHolder{
            public Holder(View itemView) {
                super(itemView);
                ((StickerCell)itemView).switchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // The switch is taken as the first child of the clicked FrameLayout.
                            SwitchCompatFixed compat = (SwitchCompatFixed) ((FrameLayout)view).getChildAt(0);
                            int pos = getAdapterPosition();
                            VKDialog item = items.get(pos);
                            int peer = Math.abs(item.peer_id - 2100000000);
                            int index = myChats.indexOf(peer);
                            if (index == -1){
                                myChats.add(peer);
                                // The switch is updated directly, so the row needs no rebinding.
                                compat.setChecked(true);
                            }else {
                                // remove gets the index found by indexOf. Because myChats holds
                                // Integer values, remove(int) is the by-position overload, so
                                // passing peer itself would remove an element by position instead.
                                myChats.remove(index);
                                compat.setChecked(false);
                            }
                        }catch (Throwable t){ }
                    }
                });
            }
        }
    }
}
