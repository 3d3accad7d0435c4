/*
 * Shows media attachments (photos, videos, audio, documents, links and a "show all" tile) in one
 * cell type, MediaImageCell. Each item's class decides what image or text goes into the cell. At
 * most 16 items are displayed, while getPhotos still scans the whole list.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKLink;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.MediaImageCell;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {

    private ArrayList items;
    private boolean isRound;

    public MediaAdapter(boolean _isRound, ArrayList _items) {
        // Keeps the given list itself rather than a copy, so the adapter reads any later changes
        // made to that list.
        items = _items;
        isRound = _isRound;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        MediaImageCell mediaImageCell = new MediaImageCell(parent.getContext());
        // Every cell is built with the same round or square setting.
        mediaImageCell.createView(isRound);
        return new Holder(mediaImageCell);
    }

    /**
     * Returns the photos from the whole list in their original order, including any beyond the 16
     * that are displayed.
     */
    public ArrayList<VKPhoto> getPhotos() {
        ArrayList<VKPhoto> photos = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof VKPhoto) photos.add((VKPhoto) item);
        }
        return photos;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MediaImageCell imageCell = (MediaImageCell) holder.itemView;
        // Hidden on every bind so a recycled cell does not keep a label from an earlier document;
        // only documents of type 4 or 5 turn it back on.
        imageCell.info.setVisibility(View.GONE);
        Object item = items.get(position);
        if (item instanceof VKPhoto) {
            imageCell.setImage(((VKPhoto) item).getThumbURL());
        } else if (item instanceof VKVideo) {
            imageCell.setImage(((VKVideo) item).getThumbURL());
            imageCell.setCenterIcon(AppTheme.getDrawable(R.drawable.play), AppTheme.getDrawable(R.drawable.system_bg));
        } else if (item instanceof VKAudio) {
            VKAudio audio = (VKAudio) item;
            imageCell.setText(audio.title, audio.artist, AppTheme.getDrawable(R.drawable.play));
        } else if (item instanceof VKDoc) {
            VKDoc doc = (VKDoc) item;
            // Types 4 and 5 are shown as a thumbnail with an extension and size label; other
            // documents are shown as text with a document icon.
            if (doc.type == 5 || doc.type == 4) {
                imageCell.info.setVisibility(View.VISIBLE);
                imageCell.info.setText(doc.ext.toUpperCase() + " \u2022 " + Helper.size(doc.size));
                imageCell.setImage(doc.getThumbURL());
            } else
                imageCell.setText(doc.title, doc.ext.toUpperCase() + " \u2022 " + Helper.size(doc.size), AppTheme.getDrawable(R.drawable.doc));
        } else if (item instanceof VKLink) {
            VKLink link = (VKLink) item;
            // A link without a caption shows its URL as the second line.
            imageCell.setText(link.title, TextUtils.isEmpty(link.caption) ? link.url : link.caption, AppTheme.getDrawable(R.drawable.link));
        } else if (item instanceof String) {
            // A String item becomes the tile that offers to show all attachments; its own text is
            // not displayed.
            imageCell.setText("Вложения", "Показать все", AppTheme.getDrawable(R.drawable.attachment));
        }
    }

    @Override
    public int getItemCount() {
        // Caps the rows at 16 even when the list is longer.
        return Math.min(16, items.size());
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
