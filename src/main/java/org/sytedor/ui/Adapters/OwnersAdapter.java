/*
 * Holds a list of VKOwner entries for a RecyclerView and binds each one into a DefaultOwnerCell
 * that shows its avatar and name. Entries arrive either as ready owner objects through addItems or
 * as ids that addIds resolves through the VK singleton. Both methods append and then refresh the
 * whole list. Stable ids are enabled, so getItemId has to give the owner id for each position, and
 * getIdByItem maps a tapped position back to an owner id.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.ui.Cells.DefaultOwnerCell;

public class OwnersAdapter extends RecyclerView.Adapter<OwnersAdapter.Holder> {
    private ArrayList<VKOwner> items = new ArrayList<>();

    /**
     * Any failure while reading the position, such as an index outside 0..size-1, falls back to
     * the current user's id from the VK singleton, so callers always get some id back.
     */
    public int getIdByItem(int position){
        int id;
        try {
            id = items.get(position).id;
        }catch (Throwable e){
            id = VK.getInstance().userId;
        }
        return id;
    }
    @Override
    public long getItemId(int position) {
        // Positions outside the list yield 0 instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position).id;
        }
       return 0;
    }

    public void addItems(ArrayList<VKOwner> owners){
        for (VKOwner vkOwner : owners){
            items.add(vkOwner);
        }
        notifyDataSetChanged();
    }

    /**
     * Each id is looked up through VK.getInstance().getOwner, so the list holds whatever that
     * lookup returns, in the same order as ids.
     */
    public void addIds(ArrayList<Integer> ids){
        for (Integer id : ids){
            items.add(VK.getInstance().getOwner(id));
        }
        notifyDataSetChanged();
    }
    public void clear(){
        items.clear();
        items = new ArrayList<>();
        notifyDataSetChanged();
    }
    class Holder extends RecyclerView.ViewHolder{

        public Holder(View itemView) {
            super(itemView);
        }
    }

    public OwnersAdapter() {
        // Stable ids let the RecyclerView track rows by owner id across the full refreshes that
        // addItems, addIds and clear trigger.
        setHasStableIds(true);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new DefaultOwnerCell(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VKOwner item = items.get(position);
        DefaultOwnerCell cell = (DefaultOwnerCell) holder.itemView;
        cell.avatarView.set(item.getUri(), item.name);
        cell.name.setText(item.name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
