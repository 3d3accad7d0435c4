package org.sytedor.ui.Adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKLink;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Cells.AudioCell;
import org.sytedor.ui.Cells.DocCell;
import org.sytedor.ui.Cells.VideoCell;

/**
 * List of videos, audios, documents and links. In select mode each row shows a check mark, and
 * rows are picked by item id (e.g. "doc5_7"): the ids given to setSelectIds are the ones already
 * attached, they stay checked and are not handed out again, and up to maxItems more can be picked.
 */
public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.Holder> {
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_DOC = 2;

    public int maxItems = 10;

    private final boolean selectMode;
    private final ArrayList<Object> items = new ArrayList<>();
    private final ArrayList<Object> shown = new ArrayList<>();
    private ArrayList<String> selectIds = new ArrayList<>();
    private ArrayList<String> attachedIds = new ArrayList<>();
    private String query = "";

    public AttachAdapter(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Appends a page; clear() first to replace the list.
     */
    public void addItems(ArrayList<?> page) {
        items.addAll(page);
        filter();
    }

    public void clear() {
        items.clear();
        filter();
    }

    /**
     * Shows only the items whose title (or artist, or link address) holds the text, in any
     * letter case; an empty text shows all.
     */
    public void search(String text) {
        query = text == null ? "" : text.trim().toLowerCase();
        filter();
    }

    private void filter() {
        shown.clear();
        for (Object item : items) {
            if (query.length() == 0 || searchText(item).toLowerCase().contains(query)) {
                shown.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private static String searchText(Object item) {
        if (item instanceof VKVideo) {
            return String.valueOf(((VKVideo) item).title);
        } else if (item instanceof VKAudio) {
            return ((VKAudio) item).title + " " + ((VKAudio) item).artist;
        } else if (item instanceof VKDoc) {
            return String.valueOf(((VKDoc) item).title);
        } else if (item instanceof VKLink) {
            return ((VKLink) item).title + " " + ((VKLink) item).url;
        }
        return "";
    }

    private static String itemId(Object item) {
        if (item instanceof VKVideo) {
            return ((VKVideo) item).getItemId();
        } else if (item instanceof VKAudio) {
            return ((VKAudio) item).getItemId();
        } else if (item instanceof VKDoc) {
            return ((VKDoc) item).getItemId();
        }
        return "";
    }

    /**
     * The item at a shown position, or null outside the list.
     */
    public Object getItem(int position) {
        return position >= 0 && position < shown.size() ? shown.get(position) : null;
    }

    /**
     * The newly picked items, each once, in list order; the ones already attached are left out.
     */
    public ArrayList<Object> getItems() {
        ArrayList<Object> picked = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Object item : items) {
            String id = itemId(item);
            if (selectIds.contains(id) && !attachedIds.contains(id) && seen.add(id)) {
                picked.add(item);
            }
        }
        return picked;
    }

    /**
     * Every checked id, the already attached ones included.
     */
    public ArrayList<String> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(ArrayList<String> ids) {
        selectIds = ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
        attachedIds = new ArrayList<>(selectIds);
        notifyDataSetChanged();
    }

    /**
     * Checks or unchecks the item; nothing changes for an already attached one, or when maxItems
     * are already picked.
     */
    public void setClickItem(String id) {
        if (attachedIds.contains(id)) {
            return;
        }
        if (selectIds.contains(id)) {
            selectIds.remove(id);
        } else if (selectIds.size() - attachedIds.size() < maxItems) {
            selectIds.add(id);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = shown.get(position);
        return item instanceof VKVideo ? TYPE_VIDEO : item instanceof VKAudio ? TYPE_AUDIO : TYPE_DOC;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_VIDEO:
                return new Holder(new VideoCell(parent.getContext()));
            case TYPE_AUDIO:
                return new Holder(new AudioCell(parent.getContext()));
            default:
                return new Holder(new DocCell(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = shown.get(position);
        boolean checked = selectIds.contains(itemId(item));
        if (item instanceof VKVideo) {
            VKVideo video = (VKVideo) item;
            VideoCell cell = (VideoCell) holder.itemView;
            cell.image.setImageURI(video.getUri());
            cell.title.setText(video.title);
            cell.author.setText(VK.getInstance().getOwner(video.ownerId).name);
            cell.views.setText(Helper.declOfNum(video.views, new String[]{"просмотр", "просмотра", "просмотров"}, false));
            cell.duration.setText(Helper.duration(video.duration));
            cell.selectView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            cell.selectView.setChecked(checked);
        } else if (item instanceof VKAudio) {
            VKAudio audio = (VKAudio) item;
            AudioCell cell = (AudioCell) holder.itemView;
            cell.title.setText(audio.title);
            cell.artist.setText(audio.artist);
            cell.duration.setText(Helper.duration(audio.duration));
            cell.selectView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            cell.selectView.setChecked(checked);
        } else {
            DocCell cell = (DocCell) holder.itemView;
            if (item instanceof VKDoc) {
                VKDoc doc = (VKDoc) item;
                cell.title.setText(doc.title);
                cell.info.setText(String.valueOf(doc.ext).toUpperCase() + " \u2022 " + Helper.size(doc.size));
                bindPreview(cell, doc.images != null ? doc.getThumbURL() : null, String.valueOf(doc.ext).toUpperCase());
            } else if (item instanceof VKLink) {
                VKLink link = (VKLink) item;
                cell.title.setText(link.title);
                cell.info.setText(TextUtils.isEmpty(link.caption) ? link.url : link.caption);
                bindPreview(cell, link.photo != null ? link.photo.getThumbURL() : null, "www");
            }
            cell.selectView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            cell.selectView.setChecked(checked);
        }
    }

    /**
     * A row with a preview image shows it; one without shows the label in its place.
     */
    private static void bindPreview(DocCell cell, Uri preview, String label) {
        if (preview != null) {
            cell.image.setImageURI(preview);
            cell.placeholder.setVisibility(View.GONE);
        } else {
            cell.image.setImageURI((Uri) null);
            cell.placeholder.setText(label);
            cell.placeholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
