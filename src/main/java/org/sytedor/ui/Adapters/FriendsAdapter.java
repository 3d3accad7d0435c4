/*
 * Lists owners by id for a RecyclerView with a fast scroller, looking each id up through
 * VK.getInstance().getOwner when a row is bound. setItems stores a de-duplicated id list. search
 * filters that list by name on a background thread, then switches the adapter to the filtered list
 * on the UI thread. getItem, getItemCount and the bubble text all read whichever list isSearch
 * selects. The first five positions form a starred group; later rows are grouped by the first
 * letter of the name, with a header letter and a divider drawn at each group edge.
 */
package org.sytedor.ui.Adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.LocaleController;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.FriendCell;
import org.sytedor.ui.Components.RecyclerViewFastScroller;
import org.sytedor.ui.Components.SelectView;
import org.sytedor.ui.FriendsFragment;
import org.sytedor.ui.UI;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.Holder> implements RecyclerViewFastScroller.BubbleTextGetter {
    /**
     * Full list of owner ids, with no duplicates once setItems has run.
     */
    private ArrayList<Integer> items;
    private ArrayList<Integer> search;
    /**
     * Used only to reject duplicate ids while a search list is being built.
     */
    private ArrayList<Integer> searchMap;
    private boolean isSearch;
    /**
     * Compared with FriendsFragment.FRIENDS and OWNER to decide whether rows show a selection box.
     */
    private int type;

    /**
     * Asked on every bind whether an owner id is checked, so selection state lives outside the
     * adapter.
     */
    private SelectInterface selectInterface;

    public FriendsAdapter(int _type, SelectInterface _selectInterface) {
        type = _type;
        isSearch = false;
        searchMap = new ArrayList<>();
        search = new ArrayList<>();
        items = new ArrayList<>();
        selectInterface = _selectInterface;
    }

    /**
     * Looks only in the full list. When the id is absent, as can happen while a search list is
     * shown, every row is redrawn instead.
     */
    public void updateItem(int userId) {
        int index = items.indexOf(userId);
        if (index == -1) notifyDataSetChanged();
        else notifyItemChanged(index);
    }

    /**
     * The filter runs on a background thread into lists of its own. They are handed to search,
     * searchMap and isSearch on the UI thread, together with the refresh.
     */
    public void search(final String _q) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty or null query ends search mode and shows the full list again. Otherwise
                // the query is lowercased and matched as a substring of each lowercased name, so
                // "AN" and "an" find the same owners.
                String q = _q;
                final ArrayList<Integer> _search = new ArrayList<>();
                final ArrayList<Integer> _searchMap = new ArrayList<>();
                final boolean _isSearch;
                if (TextUtils.isEmpty(q)) {
                    _isSearch = false;
                } else {
                    q = q.toLowerCase();
                    for (Integer id : items) {
                        VKOwner owner = VK.getInstance().getOwner(id);
                        if (_searchMap.indexOf(id) == -1 && owner.name.toLowerCase().contains(q)) {
                            _search.add(id);
                            _searchMap.add(id);
                        }
                    }
                    _isSearch = true;
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        search = _search;
                        searchMap = _searchMap;
                        isSearch = _isSearch;
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces the list with a copy of _items in first-seen order, dropping repeated ids; it does
     * not reset a running search.
     */
    public void setItems(ArrayList<Integer> _items) {
        items = new ArrayList<>();
        for (Integer id : _items) {
            if (items.indexOf(id) == -1) items.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the active list, and onBindViewHolder checks for that
     * before binding.
     */
    public VKOwner getItem(int pos) {
        VKOwner owner = null;
        if (isSearch) {
            if (pos >= 0 && pos < search.size())
                owner = VK.getInstance().getOwner(search.get(pos));
        } else {
            if (pos >= 0 && pos < items.size())
                owner = VK.getInstance().getOwner(items.get(pos));
        }
        return owner;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        String s;
        // the first five positions form the starred group
        if (4 >= pos) s = "\u2605";
        else {
            int size = 0;
            if (isSearch) size = search.size();
            else size = items.size();
            // Outside the starred group, the bubble shows the first character of the name. An
            // out-of-range position yields an empty string, which the header logic relies on at
            // the list's ends.
            s = (pos >= 0 && pos < size ? Character.toString(getItem(pos).name.charAt(0)) : "");
        }
        return s;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new FriendCell(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VKOwner owner = getItem(position);
        if (owner != null) {
            FriendCell friendCell = (FriendCell) holder.itemView;
            // For types other than FRIENDS and OWNER, a selection box is shown. It is added on the first
            // bind only, so a recycled cell keeps its one SelectView.
            if (type != FriendsFragment.FRIENDS && type != FriendsFragment.OWNER) {
                if (friendCell.other.getChildCount() == 0)
                    friendCell.other.addView(new SelectView(friendCell.getContext()), new FrameLayout.LayoutParams(UI.dp(28.0f), UI.dp(28.0f)));
                SelectView selectView = (SelectView) friendCell.other.getChildAt(0);
                selectView.setChecked(selectInterface.isSelected(owner.id));
            }
            friendCell.avatarView.set(owner.getUri(), owner.name);
            friendCell.name.setText(owner.name);
            friendCell.status.setText(LocaleController.userStatus(owner.object, owner.sex));
            if (owner.object != null) {
                // owner.object holds an array whose first element is the online state. -1 gives a
                // gray status with no badge; 1, 3, 4 and 5 use the mobile badge drawable; any
                // other value uses the plain online badge. A null object also hides the badge.
                int onlineStatus = (int) ((Object[]) owner.object)[0];
                if (onlineStatus == -1) {
                    friendCell.status.setTextColor(Color.GRAY);
                    friendCell.onlineStatus.setVisibility(View.GONE);
                } else {
                    friendCell.status.setTextColor(AppTheme.colorPrimary());
                    friendCell.onlineStatus.setVisibility(View.VISIBLE);
                    switch (onlineStatus) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            friendCell.onlineStatus.setBackgroundResource(R.drawable.ic_online_overlay_mobile_for_64dp);
                            break;
                        default:
                            friendCell.onlineStatus.setBackgroundResource(R.drawable.ic_online_overlay_for_64dp);
                            break;
                    }
                }
            } else {
                friendCell.onlineStatus.setVisibility(View.GONE);
                friendCell.status.setTextColor(Color.GRAY);
            }
            // In the top five rows, only row 0 shows the star. The divider goes under row min(4,
            // count), so with five or more rows it closes the starred group at row 4.
            if (4 >= position) {
                if (position == 0)
                    friendCell.type.setText("\u2605");
                else
                    friendCell.type.setText("");
                if (Math.min(4, getItemCount()) == position)
                    friendCell.container.setBackgroundResource(R.drawable.item_line);
                else
                    friendCell.container.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // A row shows its letter only when it differs from the row above, and gets a
                // divider only when it differs from the row below. Row 5 always shows its letter
                // because row 4 yields the star. The last row always gets a divider because the
                // position after it yields an empty string.
                String prev = getTextToShowInBubble(position - 1).toUpperCase();
                String next = getTextToShowInBubble(position + 1).toUpperCase();
                String t = getTextToShowInBubble(position).toUpperCase();
                if (!t.equals(prev))
                    friendCell.type.setText(t);
                else
                    friendCell.type.setText("");
                if (!t.equals(next))
                    friendCell.container.setBackgroundResource(R.drawable.item_line);
                else
                    friendCell.container.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public int getItemCount() {
        return isSearch ? search.size() : items.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }

    public interface SelectInterface {
        boolean isSelected(int id);
    }
}
