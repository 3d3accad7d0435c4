/*
 * Shows a caller-supplied list of VKOwner entries as OwnerCell rows with avatar and name, and maps
 * a position back to an owner id. The constructor stores the caller's list reference as the
 * adapter's storage, so later changes the caller makes to that list appear once a notify call
 * redraws the rows.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.sytedor.api.models.VKOwner;
import org.sytedor.ui.Cells.OwnerCell;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {

    private ArrayList<VKOwner> items;

    public SearchAdapter(ArrayList<VKOwner> users){
        items = users;
    }

    /**
     * No bounds check is made here: a position outside the list throws IndexOutOfBoundsException.
     */
    public int getIdByPosition(int position){
        return  items.get(position).id;
    }

    class Holder extends RecyclerView.ViewHolder{
        public Holder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        OwnerCell cell = new OwnerCell(parent.getContext());
        return new Holder(cell);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VKOwner user = items.get(position);
        OwnerCell cell = (OwnerCell) holder.itemView;
        cell.avatarView.set(user.getUri(), user.name);
        cell.name.setText(user.name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
