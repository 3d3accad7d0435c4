/*
 * Models a photo attachment parsed from JSON, keeping named URL fields for fixed sizes plus a map
 * from size letters to Image entries. parse fills both from either a sizes array or flat photo_N
 * keys, then computes the aspect ratio. Layout code calls setViewSize with the displayed size,
 * which sets displayW and displayH and picks thumbType via getThumbType. getThumbURL uses displayW
 * when AppSettings.imageSize is neither 0 nor 1. toJSONObject writes flat photo_N keys, so
 * reparsing its output takes the flat branch and rebuilds the map with letters s, m, x, y, z and
 * w.
 */
package org.sytedor.api.models;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.UI;

public class VKPhoto extends VKAttachment implements ThumbAttachment {
    public int id;
    public int owner_id;
    public int album_id;
    public int user_id;
    public long date;
    public String photo_75 = null;
    public String photo_130 = null;
    public String photo_604 = null;
    public String photo_807 = null;
    public String photo_1280 = null;
    public String photo_2560 = null;
    public String text;
    public int imgId = 0;
    public int width;
    public int height;
    public boolean isPhone = false;
    public float round = 0f;
    /**
     * Keyed by size letter as a one-character string; getWidth(char) and getThumbType look entries
     * up here.
     */
    public HashMap<String, Image> images = new HashMap<String, Image>();

    /**
     * The raw JSON text this photo was parsed from.
     */
    public String item;

    public String access_key;

    /**
     * One available size: its letter, URL and pixel dimensions.
     */
    public static class Image implements Serializable {
        public char type;
        public String url;
        public int width, height;

        public Image(char type, String url, int width, int height) {
            this.type = type;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * id, owner_id, album_id and date are required, and a missing one throws JSONException.
     * user_id falls back to owner_id, and width and height default to 100.
     */
    public static VKPhoto parse(JSONObject jo) throws JSONException {
        VKPhoto photo = new VKPhoto();
        photo.item = jo.toString();
        photo.access_key = null;
        photo.fileThumb = null;
        if(jo.has("access_key")) {
            photo.access_key = jo.getString("access_key");
        }
        photo.id = jo.getInt("id");
        photo.owner_id = jo.getInt("owner_id");
        photo.album_id = jo.getInt("album_id");
        photo.user_id = jo.getInt(jo.has("user_id")? "user_id" : "owner_id");
        photo.date = jo.getLong("date");
        photo.width = jo.has("width")? jo.getInt("width") : 100;
        photo.height = jo.has("height")? jo.getInt("height") : 100;

        if (jo.has("text"))
            photo.text = jo.getString("text");
        else photo.text = "";

        if (jo.has("sizes")) {
            JSONArray jsonArray = jo.getJSONArray("sizes");
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Log.e("PhotoSizes", String.valueOf(obj));
                String type = obj.getString("type");
                // Each size goes into images under its type; a later entry with the same type
                // replaces an earlier one.
                photo.images.put(type, new Image(type.charAt(0), obj.getString("src"), obj.getInt("width"), obj.getInt("height")));

                // Also sorts the URL into a named field by width bucket, e.g. width 510 lands in
                // photo_604. A later size in the same bucket overwrites it, and widths above 2560
                // fill no field.
                if (obj.getInt("width") <= 75)
                    photo.photo_75 = obj.getString("src");
                else if(obj.getInt("width") <= 130)
                    photo.photo_130 = obj.getString("src");
                else if(obj.getInt("width") <= 604)
                    photo.photo_604 = obj.getString("src");
                else if(obj.getInt("width") <= 807)
                    photo.photo_807 = obj.getString("src");
                else if(obj.getInt("width") <= 1280)
                    photo.photo_1280 = obj.getString("src");
                else if(obj.getInt("width") <= 2560)
                    photo.photo_2560 = obj.getString("src");
            }
        } else {
            if (jo.has("photo_75")) {
                photo.photo_75 = jo.getString("photo_75");
                // Each flat key maps to a fixed letter with its nominal width and a height from
                // Helper.resize of the stored dimensions.
                photo.images.put("s", new Image('s', photo.photo_75, 75, Helper.resize(photo.width, photo.height, 75)));
            }
            if (jo.has("photo_130")) {
                photo.photo_130 = jo.getString("photo_130");
                photo.images.put("m", new Image('m', photo.photo_130, 130, Helper.resize(photo.width, photo.height, 130)));
            }
            if (jo.has("photo_604")) {
                photo.photo_604 = jo.getString("photo_604");
                photo.images.put("x", new Image('x', photo.photo_604, 604, Helper.resize(photo.width, photo.height, 604)));
            }
            if (jo.has("photo_807")) {
                photo.photo_807 = jo.getString("photo_807");
                photo.images.put("y", new Image('y', photo.photo_807, 807, Helper.resize(photo.width, photo.height, 807)));
            }
            if (jo.has("photo_1280")) {
                photo.photo_1280 = jo.getString("photo_1280");
                photo.images.put("z", new Image('z', photo.photo_1280, 1280, Helper.resize(photo.width, photo.height, 1280)));
            }
            if (jo.has("photo_2560")) {
                photo.photo_2560 = jo.getString("photo_2560");
                photo.images.put("w", new Image('w', photo.photo_2560, 2560, Helper.resize(photo.width, photo.height, 2560)));
            }
        }

        // Ratio is width over height of the "x" size, or of the photo when there is none, e.g.
        // 604 by 453 gives about 1.33.
        photo.ratio = photo.images.containsKey("x") ? photo.images.get("x").width / (float)photo.images.get("x").height : photo.width / (float)photo.height;
        return photo;

    }


    @Override
    public Uri getThumbURL() {
        // A placeholder URL is returned when no suitable size exists.
        Uri thumbUrl = Uri.parse("http://vk.com/images/x_null.gif");
        // Tablets prefer photo_807, then photo_604, whatever imageSize is.
        if (UI.isTablet() && (photo_604 != null || photo_807 != null)) {
            thumbUrl = Uri.parse(photo_807 == null ? photo_604 : photo_807);
        }
        else if(AppSettings.imageSize == 0) {
            // Without photo_75 the placeholder stays.
            if (photo_75 != null) thumbUrl = Uri.parse(photo_75);
        } else if(AppSettings.imageSize == 1) {
            if (photo_130 != null || photo_75 != null)
                thumbUrl = photo_130 == null ? Uri.parse(photo_75) : Uri.parse(photo_130);
        } else {
            // Picks by displayed width: e.g. with displayW 180 and photo_130 present, photo_130 is
            // used; with 300, photo_604 is used, then photo_130. Before setViewSize runs, displayW
            // is 0, so photo_75 is used when present.
            if (getWidth() <= 130 && photo_75 != null) thumbUrl = Uri.parse(photo_75);
            else if (getWidth() <= 200 && photo_130 != null) thumbUrl = Uri.parse(photo_130);
            else {
                if(photo_604 != null) thumbUrl = Uri.parse(photo_604);
                else if(photo_130 != null) thumbUrl = Uri.parse(photo_130);
            }
        }
        return thumbUrl;
    }

    /**
     * Returns the largest stored size from 2560 down to 604, else the thumbnail choice.
     */
    public Uri getOriginalImage() {
        return photo_2560 != null ? Uri.parse(photo_2560) :
                photo_1280 != null ? Uri.parse(photo_1280) :
                        photo_807 != null ? Uri.parse(photo_807) :
                                photo_604 != null ? Uri.parse(photo_604) : getThumbURL();
    }

    /**
     * Same order as getOriginalImage but never above 1280.
     */
    public Uri getViewUri() {
        return  photo_1280 != null ? Uri.parse(photo_1280) :
                photo_807  != null ? Uri.parse(photo_807)  :
                photo_604  != null ? Uri.parse(photo_604)  : getThumbURL();
    }

    public Uri getUri() {
        return null;
    }

    /**
     * Writes the sql marker and the flat fields only; sizes and the images map are not written. A
     * JSONException is swallowed and leaves a partly filled object.
     */
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("sql", 1);

            jo.put("id", id);
            jo.put("owner_id", owner_id);
            jo.put("album_id", album_id);
            jo.put("user_id", user_id);
            jo.put("date", date);
            jo.put("width", width);
            jo.put("height", height);
            if (photo_75 != null)
                jo.put("photo_75", photo_75);
            if (photo_130 != null)
                jo.put("photo_130", photo_130);
            if (photo_604 != null)
                jo.put("photo_604", photo_604);
            if (photo_807 != null)
                jo.put("photo_807", photo_807);
            if (photo_1280 != null)
                jo.put("photo_1280", photo_1280);
            if (photo_2560 != null)
                jo.put("photo_2560", photo_2560);
            jo.put("text", text);

            if(!TextUtils.isEmpty(access_key))
                jo.put("access_key", access_key);
        } catch (JSONException ignorable) {
        }

        return jo;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public String getItemId() {
        return "photo" + owner_id + "_" + id;
    }

    @Override
    public int getHeight() {
        return this.displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return this.ratio;
    }

    @Override
    public int getWidth() {
        return this.displayW;
    }

    @Override
    public boolean breakAfter()
    {
        return this.breakAfter;
    }

    @Override
    public boolean floating() {
        return this.floating;
    }

    @Override
    public int getWidth(char type)
    {
        // Throws NullPointerException when no size with that letter was parsed.
        return images.get("" + type).width;
    }

    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        // Rounds the layout size, then picks the thumbnail letter for it; hasSize records that
        // layout has run.
        this.displayW = Math.round(width);
        this.displayH = Math.round(height);

        this.thumbType = getThumbType(displayW, displayH, images);
        this.breakAfter = breakAfter;
        this.floating = floating;
        this.hasSize = true;
    }
    public boolean breakAfter, floating;

    /**
     * Chooses a size letter for a box. By the larger side, up to 75 gives s and under 130 gives m.
     * Otherwise it takes the first of o, p, q, r whose width and height both cover the box, else
     * x. E.g. a 300 by 200 box with o at 130 by 87 and p at 320 by 240 gives p. Flat-key photos
     * have none of o to r, so they get x.
     */
    public static String getThumbType(int width, int height, HashMap<String, Image> images) {
        // A null map is treated as empty.
        if (images == null) images = new HashMap<String, Image>();
        int wX = Math.max(width, height);
        return wX <= 75 ? "s" : wX < 130 ? "m" :
                images.containsKey("o") && images.get("o").width >= width && images.get("o").height >= height ? "o" :
                images.containsKey("p") && images.get("p").width >= width && images.get("p").height >= height ? "p" :
                images.containsKey("q") && images.get("q").width >= width && images.get("q").height >= height ? "q" :
                images.containsKey("r") && images.get("r").width >= width && images.get("r").height >= height ? "r": "x";
    }

    /**
     * parse resets fileThumb to null; setViewSize sets thumbType.
     */
    public String thumbType, fileThumb;
    public int displayW, displayH;
    public boolean hasSize = false;
    /**
     * Width over height, set by parse and returned by getRatio.
     */
    public float ratio;
}
