/*
 * Feeds a grid of share targets to a BaseAdapter view. Two fixed entries with ids 3 and 4 come
 * first, followed by the caller's ids in their given order. getView resolves each id to an owner
 * through the VK singleton each time a view is built. The fixed entries get a fixed label and icon
 * with the selection mark hidden, while the other entries show avatar, name and a check state read
 * from the shared SelectInterface.
 */
package org.sytedor.ui.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.ui.Cells.ShareOwnerCell;

public class SendGridAdapter extends BaseAdapter {
    private FriendsAdapter.SelectInterface selectInterface;
    private ArrayList<Integer> ids;

    public SendGridAdapter(ArrayList<Integer> ids, FriendsAdapter.SelectInterface selectInterface){
        this.selectInterface = selectInterface;
        // The list is built fresh with the two fixed ids first; for example, ids [10, 20] become
        // [3, 4, 10, 20], so getCount is 4 and position 2 maps to id 10.
        this.ids = new ArrayList<>();
        this.ids.add(3);
        this.ids.add(4);
        for (Integer id : ids){
            this.ids.add(id);
        }
    }

    /**
     * Returns -1 when the position is outside the list.
     */
    public int getOwnerByPosition(int position){
        try {
            return ids.get(position);
        }catch (Throwable e){}
        return -1;
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View cv, ViewGroup viewGroup) {
        // Reuses the recycled cell when the grid passes one in; otherwise it builds a new
        // ShareOwnerCell.
        ShareOwnerCell cell = (ShareOwnerCell) cv;
        if (cell == null){
            cell = new ShareOwnerCell(viewGroup.getContext());
        }
        VKOwner user = VK.getInstance().getOwner(ids.get(i));
        // The branch is chosen from the resolved owner's id rather than from the position.
        if (user.id == 3){
            cell.setOwner(null, "На стену");
            cell.setIcon(3);
            cell.selectView.setVisibility(View.GONE);
        }else if (user.id == 4){
            cell.setOwner(null, "В группу");
            cell.setIcon(4);
            cell.selectView.setVisibility(View.GONE);
        }else {
            cell.selectView.setVisibility(View.VISIBLE);
            // The check state is read from selectInterface on every bind, so a row reflects
            // selection changes the next time the grid redraws it.
            cell.selectView.setChecked(selectInterface.isSelected(user.id));
            cell.setOwner(user.getUri(), user.name);
        }
        return cell;
    }
}
