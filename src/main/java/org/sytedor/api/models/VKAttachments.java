/*
 * Turns a JSON array of keyed attachment objects into buckets and serializes them back. media
 * holds photos, videos, GIF or photo docs and gifts; docs holds other documents; music holds
 * audio; other holds links, polls and wall posts; and there is one sticker slot. parse also
 * records one overall type and, when media exist, passes that list to ZhukovLayout.processThumbs
 * for sizing. getIds and getIdsArrray collect item id strings for the request side, and toString
 * gives "{}" when serialization fails.
 */
package org.sytedor.api.models;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Components.ZhukovLayout;
import org.sytedor.ui.UI;

public class VKAttachments {
    public ArrayList<VKAttachment> media = new ArrayList<>();
    public ArrayList<VKDoc> docs = new ArrayList<>();
    /**
     * A raw list; toJSONArray emits only its VKPost, VKLink and VKPoll entries and skips anything
     * else.
     */
    public ArrayList other = new ArrayList();
    public ArrayList<VKAudio> music = new ArrayList<>();
    /**
     * parse sets this to true, so only a model built with the default constructor keeps false.
     */
    public boolean isAttach = false;
    public int type = -1;
    public VKSticker sticker = null;
    /**
     * Holds the item id of a doc for which Helper.getTextSize returned a positive value. Such a
     * doc is kept only as this id and is added to no list. A later one replaces an earlier one,
     * and getIds appends it after all other ids.
     */
    public String textSizeDoc = null;

    // type keeps the first matching attachment kind; -1 means none yet
    public static VKAttachments parse(JSONArray response, boolean fromFeed) throws JSONException {
        // A fresh model starts with type -1, empty lists and no sticker; each element then fills
        // exactly one bucket, or none.
        VKAttachments model = new VKAttachments();
        model.isAttach = true;
        model.sticker = null;
        // Keys are tested in a fixed order, so an element carrying both "sticker" and "photo"
        // counts only as a sticker. Elements with none of the known keys are skipped.
        for (int i = 0; i < response.length(); i++) {
            JSONObject attach = response.getJSONObject(i);
            {
                if (attach.has("sticker")) {
                    if (model.type == -1) model.type = VKDialog.ATTACHMENT_STICKER;
                    // Each sticker overwrites the field, so only the last one in the array is
                    // kept.
                    model.sticker = new VKSticker(attach.getJSONObject("sticker"));
                } else if (attach.has("link")) {
                    if (model.type == -1) model.type = VKDialog.ATTACHMENT_LINK;
                    model.other.add(new VKLink(attach.getJSONObject("link")));
                } else if (attach.has("photo")) {
                    if (model.type == -1) model.type = VKDialog.ATTACHMENT_PHOTO;
                    model.media.add(VKPhoto.parse(attach.getJSONObject("photo")));
                } else if (attach.has("video")) {
                    if (model.type == -1) model.type = VKDialog.ATTACHMENT_VIDEO;
                    model.media.add(VKVideo.parse(attach.getJSONObject("video")));
                } else if (attach.has("poll")) {
                    // Polls never set type, so an array holding only polls leaves type at -1.
                    model.other.add(new VKPoll(attach.getJSONObject("poll")));
                } else if (attach.has("doc")) {
                    VKDoc res = new VKDoc(attach.getJSONObject("doc"));
                    // This is tested before doc_type, so a text-size doc never reaches docs or
                    // media and never sets type.
                    if (Helper.getTextSize(res.getItemId()) > 0) {
                        model.textSizeDoc = res.getItemId();
                    } else {
                        if (res.doc_type == VKDoc.TYPE_GRAFFITI) {
                            if (model.type == -1) model.type = VKDialog.ATTACHMENT_GRAFFITI;
                            model.docs.add(res);
                        }
                        else if (res.doc_type == VKDoc.TYPE_AUDIO_MSG) {
                            if (model.type == -1) model.type = VKDialog.ATTACHMENT_AUDIO_MSG;
                            model.docs.add(res);
                        } else if (res.doc_type == VKDoc.TYPE_GIF || res.doc_type == VKDoc.TYPE_PHOTO) {
                            // A GIF gives ATTACHMENT_GIF and a photo doc ATTACHMENT_DOC; both go into
                            // media for thumbnail layout.
                            if (model.type == -1) if (res.doc_type == VKDoc.TYPE_GIF) model.type = VKDialog.ATTACHMENT_GIF; else model.type = VKDialog.ATTACHMENT_DOC;
                            model.media.add(res);
                        } else {
                            if (model.type == -1) model.type = VKDialog.ATTACHMENT_DOC;
                            model.docs.add(res);
                        }
                    }
                } else if (attach.has("audio")) {
                    if (model.type == -1) model.type = VKDialog.ATTACHMENT_AUDIO;
                    model.music.add(VKAudio.newInstance(attach.getJSONObject("audio")));
                } else if (attach.has("wall")) {
                    // Wall, wall_reply and gift set type unconditionally, overriding what came
                    // before. Photo then wall gives ATTACHMENT_WALL, and wall then photo also
                    // gives ATTACHMENT_WALL, because photo only sets type while it is -1.
                    model.type = VKDialog.ATTACHMENT_WALL;
                    model.other.add(VKPost.parse(attach.getJSONObject("wall")));
                } else if (attach.has("wall_reply")) {
                    model.type = VKDialog.ATTACHMENT_WALL;
                    JSONObject wallReply = attach.getJSONObject("wall_reply");
                    // The flag lands in the same object that VKPost.parse reads next, because
                    // getJSONObject returns the object held inside attach.
                    wallReply.put("this_comment", 1);
                    model.other.add(VKPost.parse(attach.getJSONObject("wall_reply")));
                } else if (attach.has("gift")) {
                    model.type = VKDialog.ATTACHMENT_GIFT;
                    JSONObject gift = attach.getJSONObject("gift");
                    model.media.add(new VKGift(gift.getInt("id"), gift.getString("thumb_256")));
                }
            }
        }
        // media is never null here, so the size check only skips layout when there are no
        // thumbnails. Feed items use the screen width for both size arguments, and all others use
        // UI.maxThumbsWidth.
        if (model.media != null && model.media.size() != 0) {
            if (fromFeed) {
                ZhukovLayout.processThumbs(UI.displaySize.x, UI.displaySize.x, model.media);
            } else {
                ZhukovLayout.processThumbs(UI.maxThumbsWidth, UI.maxThumbsWidth, model.media);
            }
        }
        return model;
    }

    /**
     * Joins ids with commas and appends textSizeDoc last. For example, ids "a" and "b" with
     * textSizeDoc "c" give "a,b,c".
     */
    public String getIds() {
        String attachments = TextUtils.join(",", getIdsArrray());
        if (textSizeDoc != null) attachments += "," + textSizeDoc;
        return attachments;
    }

    /**
     * The order is media, then music, then docs. Gifts in media, the sticker and entries in other
     * contribute no id. On an exception, the ids gathered so far are returned.
     */
    public ArrayList<String> getIdsArrray() {
        ArrayList<String> ids = new ArrayList<>();
        try {
            if (media != null && media.size() != 0) {
                for (int i = 0; i < media.size(); i++) {
                    Object one = media.get(i);
                    if (one instanceof VKPhoto) ids.add(((VKPhoto) one).getItemId());
                    else if (one instanceof VKVideo) ids.add(((VKVideo) one).getItemId());
                    else if (one instanceof VKDoc) ids.add(((VKDoc) one).getItemId());
                }
            }
            if (music != null && music.size() != 0) {
                for (VKAudio one : music) ids.add(one.getItemId());
            }
            if (docs != null && docs.size() != 0) {
                for (VKDoc one : docs) ids.add(one.getItemId());
            }
        } catch (Throwable e) {

        }
        return ids;
    }

    @Override
    public String toString() {
        // On a serialization error this returns the text "{}" instead of an array.
        String json = "{}";
        try {
            json = String.valueOf(toJSONArray());
        } catch (Throwable e) {

        }
        return json;
    }

    /**
     * Writes one object per item with a "type" key and the kind's own key, in the order sticker,
     * media, music, docs, other. That order can differ from the parsed input, so parsing the
     * output again may pick a different overall type; a photo that followed a sticker-less link,
     * for instance, now comes first.
     */
    public JSONArray toJSONArray() throws JSONException {
        JSONArray attachments = new JSONArray();
        if (sticker != null) {
            JSONObject attach = new JSONObject();
            attach.put("type", "sticker");
            attach.put("sticker", sticker.toJSONObject());
            attachments.put(attach);
        }
        if (media != null) {
            for (int i = 0; i < media.size(); i++) {
                Object one = media.get(i);
                JSONObject attach = new JSONObject();
                if (one instanceof VKVideo) {
                    attach.put("type", "video");
                    // Videos, photos and media docs are rebuilt from their toString text. Gifts,
                    // audio, listed docs, links and polls use toJSONObject instead.
                    attach.put("video", new JSONObject(one.toString()));
                    attachments.put(attach);
                } else if (one instanceof VKPhoto) {
                    attach.put("type", "photo");
                    attach.put("photo", new JSONObject(one.toString()));
                    attachments.put(attach);
                } else if (one instanceof VKDoc) {
                    attach.put("type", "doc");
                    attach.put("doc", new JSONObject(one.toString()));
                    attachments.put(attach);
                } else if (one instanceof VKGift) {
                    attach.put("type", "gift");
                    attach.put("gift", ((VKGift) one).toJSONObject());
                    attachments.put(attach);
                }
            }
        }
        if (music != null) {
            for (int i = 0; i < music.size(); i++) {
                Object one = music.get(i);
                JSONObject attach = new JSONObject();
                attach.put("type", "audio");
                attach.put("audio", ((VKAudio) one).toJSONObject());
                attachments.put(attach);
            }
        }
        if (docs != null) {
            for (VKDoc doc : docs) {
                JSONObject attach = new JSONObject();
                attach.put("type", "doc");
                attach.put("doc", doc.toJSONObject());
                attachments.put(attach);
            }
        }
        if (other != null) {
            for (int i = 0; i < other.size(); i++) {
                Object one = other.get(i);
                JSONObject attach = new JSONObject();
                if (one instanceof VKPost) {
                    VKPost post = (VKPost) one;
                    attach.put("type", "wall");
                    attach.put("wall", new JSONObject(post.toString()));
                    attachments.put(attach);
                }
                else if (one instanceof VKLink) {
                    // Links get no "type" key; parse recognizes them by the "link" key alone.
                    attach.put("link", ((VKLink) one).toJSONObject());
                    attachments.put(attach);
                }
                else if (one instanceof VKPoll) {
                    attach.put("type", "poll");
                    attach.put("poll", ((VKPoll) one).toJSONObject());
                    attachments.put(attach);
                }
            }
        }
        return attachments;
    }
}
