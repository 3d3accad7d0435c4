/*
 * Builds the navigation drawer list from a list of menu ids. Position 0 is always rendered as a
 * profile header and every other position as a labelled item. onCreateViewHolder picks the cell
 * type from getItemViewType. onBindViewHolder maps each menu id to its label and icon and
 * highlights the id last recorded by setActive.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.ui.BaseFragment;
import org.sytedor.ui.Cells.DrawerHeaderCell;
import org.sytedor.ui.Cells.DrawerItemCell;
import org.sytedor.ui.UI;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Integer> items;
    /**
     * Holds a menu id, not a position, of the highlighted entry; -1 means none is highlighted.
     */
    private int activeMenu = -1;

    public DrawerAdapter(ArrayList<Integer> _items){
        items = _items;
    }

    /**
     * Ids not in the list are ignored. The old and new rows are refreshed only when the previous
     * id is also found in the list, so a first call from -1 updates the field without notifying.
     * Example: with items [h, A, B] and A active, setActive(B) refreshes positions 1 and 2.
     */
    public void setActive(int menuId){
        int active = items.indexOf(menuId);
        if(active != -1) {
            int oldMenuActive = activeMenu;
            activeMenu = menuId;
            int oldActive = items.indexOf(oldMenuActive);
            if(oldActive != -1){
                notifyItemChanged(oldActive);
                notifyItemChanged(active);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 1 is the profile header and gets a 6dp bottom margin; every other type becomes
        // a menu item cell.
        switch (viewType){
            case 1:
                DrawerHeaderCell headerView = new DrawerHeaderCell(parent.getContext());
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,0, 0, UI.dp(6));
                headerView.setLayoutParams(params);
                holder = new ProfileHolder(headerView);
                break;
            default:
                DrawerItemCell itemView = new DrawerItemCell(parent.getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header shows the current user; while that profile is empty, addOwner is requested
        // for the user's id.
        if(holder instanceof ProfileHolder) {
            ((ProfileHolder) holder).headerView.setProfile(VK.getInstance().user);
            if(VK.getInstance().user.isEmpty()){
                VK.getInstance().addOwner(VK.getInstance().userId);
            }
            return;
        }

        int menuId = items.get(position);
        DrawerItemCell item = ((ItemHolder)holder).item;
        // The counter is reset first because cells are reused; only the dialogs entry then sets a
        // count, from VK.counterDialogs.
        item.setCounter(0);

        switch (menuId){
            case BaseFragment.DRAWER_DIALOGS:
                item.setTextAndIcon("Диалоги", R.drawable.ic_drawer_dialogs);
                item.setCounter(VK.counterDialogs);
                break;
            case BaseFragment.DRAWER_FRIENDS:
                item.setTextAndIcon("Друзья", R.drawable.ic_drawer_friends);
                break;
            case BaseFragment.DRAWER_SETTINGS:
                item.setTextAndIcon("Настройки", R.drawable.ic_drawer_settings);
                break;
            case BaseFragment.DRAWER_SUPPORT:
                item.setTextAndIcon("Помощь", R.drawable.ic_drawer_support);
                break;

            case BaseFragment.DRAWER_NEW_CHAT:
                item.setTextAndIcon("Новая беседа", R.drawable.ic_drawer_create);
                break;
            case BaseFragment.DRAWER_INVITE:
                item.setTextAndIcon("Пригласить", R.drawable.ic_drawer_invite);
                break;
            case BaseFragment.DRAWER_STICKERS:
                item.setTextAndIcon("Стикеры", R.drawable.ic_drawer_stickers);
                break;
            case BaseFragment.DRAWER_PUBLIC_CHATS:
                item.setTextAndIcon("Общие чаты", R.drawable.ic_drawer_public_chat);
                break;


            case BaseFragment.DRAWER_FEED:
                item.setTextAndIcon("Новости", R.drawable.ic_drawer_feed);
                break;

            case BaseFragment.DRAWER_GROUPS:
                item.setTextAndIcon("Группы", R.drawable.ic_drawer_communities);
                break;
        }

        // The highlight compares menu ids, so it stays correct even if the entry's position
        // changes.
        item.setItemStatus(menuId == activeMenu);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 uses the header type, so the id stored at index 0 is never bound as a
        // menu entry.
        return position == 0 ? 1 : 0;
    }

    /**
     * Casts its view once so binding can reach the header cell directly.
     */
    private class ProfileHolder extends RecyclerView.ViewHolder {
        DrawerHeaderCell headerView;

        public ProfileHolder(View itemView) {
            super(itemView);
            headerView = (DrawerHeaderCell) itemView;
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        DrawerItemCell item;

        public ItemHolder(View itemView) {
            super(itemView);
            item = (DrawerItemCell) itemView;
        }
    }
}
