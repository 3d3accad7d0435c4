/*
 * Single sticker with its size and five image URLs, parsed from JSON and written back under the
 * same keys, so the output can be passed to the constructor again.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKSticker {
    public int id;
    public int product_id;
    public int width;
    public int height;
    public String photo_352;
    public String photo_512;
    public String photo_256;
    public String photo_128;
    public String photo_64;

    /**
     * Leaves ids and sizes at 0 and every URL null.
     */
    public VKSticker() {
    }

    public VKSticker(JSONObject obj) throws JSONException {
        this.id = obj.getInt("id");
        this.product_id = obj.getInt("product_id");
        this.width = obj.getInt("width");
        this.height = obj.getInt("height");
        this.photo_512 = obj.getString("photo_512").replace("https://", "http://");
        this.photo_352 = obj.getString("photo_352").replace("https://", "http://");
        this.photo_256 = obj.getString("photo_256").replace("https://", "http://");
        this.photo_128 = obj.getString("photo_128").replace("https://", "http://");
        this.photo_64 = obj.getString("photo_64").replace("https://", "http://");
    }

    /**
     * Any error is swallowed, returning the keys already put.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("product_id", this.product_id);
            obj.put("width", this.width);
            obj.put("height", this.height);

            obj.put("photo_512", this.photo_512);
            obj.put("photo_352", this.photo_352);
            obj.put("photo_256", this.photo_256);
            obj.put("photo_128", this.photo_128);
            obj.put("photo_64", this.photo_64);
        } catch (Throwable ignored) {
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
