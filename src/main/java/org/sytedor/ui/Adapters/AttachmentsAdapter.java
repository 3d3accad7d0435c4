package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MediaController;
import org.sytedor.ui.Cells.AttachAudioCell;
import org.sytedor.ui.Cells.AttachDocCell;
import org.sytedor.ui.Cells.AttachPhotoCell;
import org.sytedor.ui.Cells.AttachVideoCell;

/**
 * The attachments waiting in the input bar: local images being uploaded (MediaController.Image),
 * photos, videos, audios and documents. A local image is dimmed with its upload progress until
 * setFinishImg hands over its uploaded photo.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.Holder> {
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_DOC = 2;
    private static final int TYPE_AUDIO = 3;
    private static final Object PROGRESS = new Object();

    /**
     * Id of the local image whose upload runs or is still ahead, 0 when every image in the strip
     * has its uploaded photo.
     */
    public int activeImg = 0;

    private final ArrayList<Object> items = new ArrayList<>();
    private final SparseArray<VKPhoto> uploaded = new SparseArray<>();
    private final SparseIntArray progress = new SparseIntArray();

    public void addItem(Object item) {
        items.add(item);
        if (activeImg == 0 && item instanceof MediaController.Image) {
            activeImg = ((MediaController.Image) item).id;
        }
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        uploaded.clear();
        progress.clear();
        activeImg = 0;
        notifyDataSetChanged();
    }

    /**
     * Removes the item at the position and returns how many are left.
     */
    public int removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            Object item = items.remove(position);
            if (item instanceof MediaController.Image) {
                uploaded.remove(((MediaController.Image) item).id);
            }
            notifyItemRemoved(position);
            updateActiveImg();
        }
        return items.size();
    }

    /**
     * A drag moves the item one step at a time (finished false); the closing call (finished true,
     * with -1 when nothing moved) has nothing left to move.
     */
    public void onItemMove(int from, int to, boolean finished) {
        if (!finished && from >= 0 && to >= 0 && from < items.size() && to < items.size() && from != to) {
            items.add(to, items.remove(from));
            notifyItemMoved(from, to);
        }
    }

    /**
     * The upload of this image has started.
     */
    public void setActiveImg(int imgId) {
        if (position(imgId) != -1 && uploaded.get(imgId) == null) {
            activeImg = imgId;
        }
    }

    public void setProgress(int imgId, int percent) {
        progress.put(imgId, percent);
        int position = position(imgId);
        if (position != -1) {
            notifyItemChanged(position, PROGRESS);
        }
    }

    public void setFinishImg(int imgId, VKPhoto photo) {
        int position = position(imgId);
        if (position == -1 || photo == null) {
            return;
        }
        uploaded.put(imgId, photo);
        notifyItemChanged(position);
        updateActiveImg();
    }

    /**
     * Keeps activeImg on an image still waiting for its photo, or 0 when none is.
     */
    private void updateActiveImg() {
        if (activeImg != 0 && position(activeImg) != -1 && uploaded.get(activeImg) == null) {
            return;
        }
        activeImg = 0;
        for (Object item : items) {
            if (item instanceof MediaController.Image && uploaded.get(((MediaController.Image) item).id) == null) {
                activeImg = ((MediaController.Image) item).id;
                return;
            }
        }
    }

    private int position(int imgId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MediaController.Image && ((MediaController.Image) items.get(i)).id == imgId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * What is ready to be sent, in the strip's order, or null when nothing is: photos and videos
     * go to media, like photo and gif documents, audios to music and other documents to docs.
     * The type is that of the first item, as in a received message.
     */
    public VKAttachments getAttachments() {
        VKAttachments attachments = new VKAttachments();
        for (Object item : items) {
            if (item instanceof MediaController.Image) {
                item = uploaded.get(((MediaController.Image) item).id);
            }
            int type = -1;
            if (item instanceof VKPhoto) {
                attachments.media.add((VKPhoto) item);
                type = 1;
            } else if (item instanceof VKVideo) {
                attachments.media.add((VKVideo) item);
                type = 3;
            } else if (item instanceof VKAudio) {
                attachments.music.add((VKAudio) item);
                type = 2;
            } else if (item instanceof VKDoc) {
                VKDoc doc = (VKDoc) item;
                if (doc.doc_type == VKDoc.TYPE_GIF || doc.doc_type == VKDoc.TYPE_PHOTO) {
                    attachments.media.add(doc);
                    type = doc.doc_type == VKDoc.TYPE_GIF ? 4 : 7;
                } else {
                    attachments.docs.add(doc);
                    type = doc.doc_type == VKDoc.TYPE_GRAFFITI ? 5 : doc.doc_type == VKDoc.TYPE_AUDIO_MSG ? 16 : 7;
                }
            }
            if (attachments.type == -1) {
                attachments.type = type;
            }
        }
        if (attachments.media.isEmpty() && attachments.music.isEmpty() && attachments.docs.isEmpty()) {
            return null;
        }
        return attachments;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof VKVideo) {
            return TYPE_VIDEO;
        } else if (item instanceof VKDoc) {
            return TYPE_DOC;
        } else if (item instanceof VKAudio) {
            return TYPE_AUDIO;
        }
        return TYPE_PHOTO;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_VIDEO:
                return new Holder(new AttachVideoCell(parent.getContext()));
            case TYPE_DOC:
                return new Holder(new AttachDocCell(parent.getContext()));
            case TYPE_AUDIO:
                return new Holder(new AttachAudioCell(parent.getContext()));
            default:
                return new Holder(new AttachPhotoCell(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        Object item = items.get(position);
        if (payloads.contains(PROGRESS) && item instanceof MediaController.Image) {
            // Only the ring moves; the image is not loaded again.
            ((AttachPhotoCell) holder.itemView).progressView.setProgress(progress.get(((MediaController.Image) item).id));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = items.get(position);
        if (item instanceof MediaController.Image) {
            MediaController.Image image = (MediaController.Image) item;
            AttachPhotoCell cell = (AttachPhotoCell) holder.itemView;
            cell.setPhoto(image.thumb != null ? image.thumb : image.path);
            boolean done = uploaded.get(image.id) != null;
            cell.opacityBg.setVisibility(done ? View.GONE : View.VISIBLE);
            cell.progressView.setProgress(progress.get(image.id));
        } else if (item instanceof VKPhoto) {
            AttachPhotoCell cell = (AttachPhotoCell) holder.itemView;
            cell.thumb.setImageURI(((VKPhoto) item).getThumbURL());
            cell.opacityBg.setVisibility(View.GONE);
        } else if (item instanceof VKVideo) {
            VKVideo video = (VKVideo) item;
            AttachVideoCell cell = (AttachVideoCell) holder.itemView;
            cell.thumb.setImageURI(video.getUri());
            cell.duration.setText(Helper.duration(video.duration));
        } else if (item instanceof VKDoc) {
            VKDoc doc = (VKDoc) item;
            AttachDocCell cell = (AttachDocCell) holder.itemView;
            String ext = String.valueOf(doc.ext).toUpperCase();
            if (doc.images != null) {
                // The preview body is under the text body, so hiding the text shows it.
                cell.thumb.setImageURI(doc.getThumbURL());
                cell.ext.setText(ext);
                cell.containerLinear.setVisibility(View.GONE);
            } else {
                cell.title.setText(doc.title);
                cell.info.setText(ext + " \u2022 " + Helper.size(doc.size));
                cell.containerLinear.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof VKAudio) {
            VKAudio audio = (VKAudio) item;
            AttachAudioCell cell = (AttachAudioCell) holder.itemView;
            cell.title.setText(audio.title);
            cell.artist.setText(audio.artist);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
