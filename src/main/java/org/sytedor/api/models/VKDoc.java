/*
 * Models a document attachment and sorts it by its preview into GIF, graffiti, voice message,
 * photo-like or other, filling the fields each kind needs. The JSON constructor and toJSONObject
 * mirror each other, so a doc can be cached and read again. The ThumbAttachment methods feed a
 * layout: it measures through getRatio and getWidth(char), stores the chosen size through
 * setViewSize, and reads it back through getWidth, getHeight, floating and breakAfter.
 */
package org.sytedor.api.models;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKDoc extends VKAttachment implements ThumbAttachment{
    public int owner_id, id, type;
    public int width, height, duration;
    public String link_ogg, link_mp3, src;
    public String title, url, ext, thumbType;
    /**
     * Preview sizes keyed by size type. This stays null unless the preview has a photo and the doc
     * is not graffiti; thumbType is the key chosen for the thumbnail.
     */
    public HashMap<String, VKPhoto.Image> images;
    public long size, date;
    public float ratio;
    /**
     * One byte per waveform sample of a voice message; set only for TYPE_AUDIO_MSG.
     */
    public byte[] waveform;
    public int displayW, displayH;
    /**
     * Layout results written by setViewSize; hasSize tells whether it has run.
     */
    public boolean floating, breakAfter, hasSize;

    public static final int TYPE_AUDIO_MSG = 1;
    public static final int TYPE_GRAFFITI = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_GIF = 4;
    public static final int TYPE_PHOTO = 5;

    /**
     * One of the TYPE_ constants, decided by the preview. TYPE_OTHER means no preview kind was
     * found.
     */
    public int doc_type;
    public int file_size;
    public VKDoc(){

    }
    public VKDoc(JSONObject item) throws JSONException {
        // Every failure, including a missing required key, is caught and logged. The constructor
        // therefore does not throw in practice and keeps the fields read so far.
        try {
            doc_type = TYPE_OTHER;
            id = item.getInt("id");
            owner_id = item.getInt("owner_id");
            type = item.getInt("type");
            size = item.getLong("size");
            date = item.getLong("date");
            title = item.getString("title");
            ext = item.getString("ext");
            url = item.getString("url");

            images = null;
            if (item.has("preview")) {
                JSONObject preview = item.getJSONObject("preview");
                // The preview checks run in order and each one overwrites doc_type. With several
                // keys present, audio_msg beats graffiti and graffiti beats video.
                if (preview.has("video")) {
                    doc_type = TYPE_GIF;
                    JSONObject itemPreview = preview.getJSONObject("video");
                    src = itemPreview.getString("src");
                    width = itemPreview.getInt("width");
                    height = itemPreview.getInt("height");
                    file_size = itemPreview.getInt("file_size");
                }
                if (preview.has("graffiti")) {
                    doc_type = TYPE_GRAFFITI;
                    JSONObject itemPreview = preview.getJSONObject("graffiti");
                    src = itemPreview.getString("src");
                    width = itemPreview.getInt("width");
                    height = itemPreview.getInt("height");
                }
                if (preview.has("audio_msg")) {
                    doc_type = TYPE_AUDIO_MSG;
                    JSONObject itemPreview = preview.getJSONObject("audio_msg");
                    link_ogg = itemPreview.getString("link_ogg");
                    link_mp3 = itemPreview.getString("link_mp3");
                    duration = itemPreview.getInt("duration");
                    JSONArray wave = itemPreview.getJSONArray("waveform");
                    if(wave != null){
                        waveform = new byte[wave.length()];
                        for (int i=0; i<wave.length(); i++)
                            waveform[i] = (byte) wave.optInt(i);
                    }
                }
                // Photo sizes are read for every kind except graffiti. Only a doc with no other
                // preview kind becomes TYPE_PHOTO, so a GIF keeps TYPE_GIF and still gets its
                // photo thumbnails.
                if (doc_type != TYPE_GRAFFITI && preview.has("photo")) {
                    if(doc_type == TYPE_OTHER)
                        doc_type = TYPE_PHOTO;
                    JSONArray sizes = preview.getJSONObject("photo").getJSONArray("sizes");
                    images = new HashMap<String, VKPhoto.Image>();
                    for(int i=0; i<sizes.length(); i++){
                        JSONObject size = sizes.getJSONObject(i);
                        images.put(size.getString("type"), new VKPhoto.Image(size.getString("type").charAt(0), size.getString
                                ("src"), size.getInt("width"), size.getInt("height")));
                    }

                    // The thumbnail prefers x, then o, then m, then s. Other size types are stored
                    // but never chosen.
                    VKPhoto.Image im = null;
                    if(images.containsKey("x")){
                        thumbType = "x";
                        im = images.get("x");
                    }else if(images.containsKey("o")){
                        thumbType = "o";
                        im = images.get("o");
                    }else if(images.containsKey("m")) {
                        thumbType = "m";
                        im = images.get("m");
                    }else if(images.containsKey("s")) {
                        thumbType = "s";
                        im = images.get("s");
                    }

                    // With none of those keys present, the ratio falls back to 16:9. Example: an x
                    // size of 604 by 340 gives 604 / 340, about 1.78.
                    if(im == null){
                        ratio = 16f/9;
                    }else
                        ratio = (float) im.width / im.height;
                }
            }
        } catch (Throwable e) {
            Log.e("ErrorParseDoc", String.valueOf(e));
        }
    }


    /**
     * Rebuilds the API shape. A preview is written only when doc_type is not TYPE_OTHER, with
     * photo sizes whenever images is set. A TYPE_PHOTO doc therefore comes back with only its
     * sizes and is read again as TYPE_PHOTO.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("owner_id", owner_id);
        item.put("type", type);
        item.put("size", size);
        item.put("date", date);
        item.put("title", title);
        item.put("ext", ext);
        item.put("url", url);
        if (doc_type != TYPE_OTHER){
            JSONObject preview = new JSONObject();

            if(images != null) {
                JSONArray sizes = new JSONArray();
                // Sizes follow HashMap iteration order, not the order they arrived in. The
                // constructor keys them by type, so the order does not matter when read again.
                for (Map.Entry<String, VKPhoto.Image> entry : images.entrySet()) {
                    VKPhoto.Image image = entry.getValue();
                    JSONObject size = new JSONObject();
                    size.put("type", String.valueOf(image.type));
                    size.put("width", image.width);
                    size.put("height", image.height);
                    size.put("src", image.url);
                    sizes.put(size);
                }
                preview.put("photo", new JSONObject().put("sizes", sizes));
            }
            switch (doc_type) {
                case TYPE_GRAFFITI:
                    JSONObject graffiti = new JSONObject();
                    graffiti.put("src", src);
                    graffiti.put("width", width);
                    graffiti.put("height", height);
                    preview.put("graffiti", graffiti);
                    break;
                case TYPE_GIF:
                    JSONObject video = new JSONObject();
                    video.put("file_size", file_size);
                    video.put("src", src);
                    video.put("width", width);
                    video.put("height", height);
                    preview.put("video", video);
                    break;
                case TYPE_AUDIO_MSG:
                    JSONObject audio_msg = new JSONObject();
                    audio_msg.put("link_ogg", link_ogg);
                    audio_msg.put("link_mp3", link_mp3);
                    audio_msg.put("duration", duration);
                    JSONArray array = new JSONArray();
                    for (int i=0; i<waveform.length; i++)
                        array.put(waveform[i]);
                    audio_msg.put("waveform", array);
                    preview.put("audio_msg", audio_msg);
                    break;
            }

            item.put("preview", preview);
        }
        return item;
    }

    @Override
    public String toString() {
        String str = "{}";
        try {
            str = String.valueOf(toJSONObject());
        } catch (Throwable ignored) {

        }
        return str;
    }

    /**
     * Built as doc, then owner_id, an underscore and id: owner 10 and id 7 give doc10_7. VKDialog
     * passes this key to Helper.getTextSize.
     */
    public String getItemId() {
        return "doc"+owner_id+"_"+id;
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public Uri getThumbURL() {
        Uri uri;
        // When images is null or has no entry for thumbType, the lookup throws. Both values are
        // then logged and a fixed placeholder image address is used instead.
        try{
            uri = Uri.parse(images.get(thumbType).url);
        }catch (Throwable e){
            Log.e("DocPhotoUrl", "thumbType:"+thumbType);
            Log.e("DocPhotoUrl", "images:"+images);
            uri = Uri.parse("http://vk.com/images/x_null.gif");
        }
        return uri;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public int getWidth(char sz) {
        // Expects images to hold the key sz. The char becomes a one-letter string to match the map
        // keys.
        return images.get(""+sz).width;
    }

    @Override
    public void setViewSize(float width, float height, boolean _breakAfter, boolean _floating) {
        // Sizes are rounded to whole pixels, so 120.5 becomes 121.
        displayW = Math.round(width);
        displayH = Math.round(height);
        breakAfter = _breakAfter;
        floating = _floating;
        hasSize = true;
    }
}
