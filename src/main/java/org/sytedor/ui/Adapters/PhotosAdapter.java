/*
 * Keeps a growing list of VKPhoto items that callers extend with addItems or empty with clear, and
 * each of those calls notifies the GridView. Each item is shown as a FixedDraweeView that loads
 * the photo's thumbnail URL.
 */
package org.sytedor.ui.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.sytedor.api.models.VKPhoto;
import org.sytedor.ui.Components.FixedDraweeView;

/**
 * Square photo thumbnails for a GridView, one column wide each.
 */
public class PhotosAdapter extends BaseAdapter {
    private final ArrayList<VKPhoto> photos = new ArrayList<>();

    /**
     * Appends; clear() first to replace the grid.
     */
    public void addItems(ArrayList<VKPhoto> items) {
        photos.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        photos.clear();
        notifyDataSetChanged();
    }

    public ArrayList<VKPhoto> getPhotos() {
        // Returns the backing list itself, so changes made through it reach the grid only at the
        // next addItems or clear.
        return photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clear().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new tile is needed; otherwise the view is one this method
        // made earlier.
        FixedDraweeView view = (FixedDraweeView) convertView;
        if (view == null) {
            view = new FixedDraweeView(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The column's width is used for both sides, so every tile is square.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
        }
        // Runs for both new and recycled tiles, so a reused tile switches to this position's
        // thumbnail.
        view.setImageURI(photos.get(position).getThumbURL());
        return view;
    }
}
