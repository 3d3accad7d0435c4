/*
 * Lists sticker products for a RecyclerView, binding each into a StickerCell with a thumbnail, a
 * title and an install count. The isClose flag, fixed at construction, decides whether each row
 * shows a remove button or an on/off switch. Taps on either control go through the Holder
 * listeners to the OnAddSticker callback with the current position and product. While isSwap is
 * true, onItemMove supports drag reordering: moves during the drag only animate, and the list
 * itself is reordered when the drag finishes.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.sytedor.api.models.VKProduct;
import org.sytedor.ui.Cells.StickerCell;
import org.sytedor.ui.Components.SwitchCompatFixed;

public class StocksAdapter extends RecyclerView.Adapter<StocksAdapter.Holder>{
    private ArrayList<VKProduct> items;
    private OnAddSticker onAddSticker;
    /**
     * Set once in the constructor: true shows the remove button and false shows the activity
     * switch.
     */
    private boolean isClose;

    /**
     * Public toggle read by onItemMove; it starts false, so reordering is off until a caller turns
     * it on.
     */
    public boolean isSwap;
    /**
     * Returns false and does nothing when reordering is off or there are fewer than two items;
     * otherwise it returns true. With finish false it only posts the move animation. With finish
     * true it takes the product out at fromPosition and reinserts it at toPosition, so moving
     * index 0 to 2 in [A, B, C] gives [B, C, A]. Any failure, such as a bad index, falls back to a
     * full refresh.
     */
    public boolean onItemMove(int fromPosition, int toPosition, boolean finish) {
        if (!isSwap || items.size() < 2)
            return false;
        try {
            if (finish){
                VKProduct vkProduct = items.remove(fromPosition);
                items.add(toPosition, vkProduct);
                notifyDataSetChanged();
            }else {
                notifyItemMoved(fromPosition, toPosition);
            }
        }catch (Throwable e){
            notifyDataSetChanged();
        }


        return true;
    }


    public StocksAdapter(OnAddSticker onAddSticker, boolean isClose){
        this.onAddSticker = onAddSticker;
        this.isClose = isClose;
        this.isSwap = false;
        this.items = new ArrayList<>();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new StickerCell(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VKProduct item = items.get(position);
        StickerCell cell = (StickerCell) holder.itemView;

        // Products flagged fromVK take the first sticker id directly. Other products get a
        // thumbnail only when their sticker id list is non-null and non-empty.
        if (item.fromVK){
            cell.thumb.setImageURI("https://vk.com/images/stickers/"+item.stickers.sticker_ids.get(0)+"/128.png");
        }else{
            if (item.stickers.sticker_ids != null && item.stickers.sticker_ids.size() > 0)
                cell.thumb.setImageURI("http://stickers-host.example/stickers/images/"+item.stickers.sticker_ids.get(0)+"_128.png");
        }

        cell.title.setText(item.title);
        cell.total.setText(item.count+" установок");

        // Both branches set the visibility of both controls, so a recycled cell never keeps the
        // other mode's control showing.
        if (isClose){
            cell.remove.setVisibility(View.VISIBLE);
            cell.switchCompat.setVisibility(View.GONE);
        }else
        {
            // In switch mode, every bind restores the switch from the product's active flag.
            cell.switchCompat.setChecked(item.active);
            cell.remove.setVisibility(View.GONE);
            cell.switchCompat.setVisibility(View.VISIBLE);
        }
    }

    public void removeItem(int position){
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Returns null instead of throwing when the position is outside the list.
     */
    public VKProduct getProductItem(int position){

        try {
            return items.get(position);
        }catch (Throwable e){}
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(ArrayList<VKProduct> products) {
        for (VKProduct product : products){
            items.add(product);
        }
        notifyDataSetChanged();
    }

    public interface OnAddSticker{
        void onClickButton(int position, VKProduct products);
        void onSwitchButton(int position, VKProduct products, boolean isActive);
    }

    public void clear() {
        items.clear();
        items = new ArrayList<>();
    }

    class Holder extends RecyclerView.ViewHolder{
        public Holder(View itemView) {
            super(itemView);
            ((StickerCell) itemView).remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = Holder.this.getAdapterPosition();
                        onAddSticker.onClickButton(position, items.get(position));
                    }catch (Throwable e){}
                }
            });

            ((StickerCell) itemView).switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FrameLayout container = (FrameLayout) view;
                        // Expects the tapped view to be a FrameLayout whose first child is the
                        // switch. The product's active flag is flipped first, then the switch is
                        // set to match, and the callback receives the new state.
                        SwitchCompatFixed switchCompat = (SwitchCompatFixed) container.getChildAt(0);
                        int position = Holder.this.getAdapterPosition();
                        items.get(position).active = !items.get(position).active;
                        switchCompat.setChecked(items.get(position).active);
                        onAddSticker.onSwitchButton(position, items.get(position), items.get(position).active);
                    }catch (Throwable e){}
                }
            });
        }
    }
}
