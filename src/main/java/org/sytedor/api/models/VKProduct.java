/*
 * Sticker pack product read from a store JSON object, holding its VKStickers set and a thumbnail
 * URL derived from the id. toJSONObject writes back the keys the constructor requires, so the
 * object can be rebuilt from its output.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKProduct {
    public int id;
    public String title;
    public int sqlPosition;
    public VKStickers stickers;
    public boolean active;
    public String base_url;
    public boolean purchased;
    public int count;
    public String thumb;
    public String type;
    public boolean fromVK;

    /**
     * id, purchased, active, title, type, base_url and stickers are required and throw
     * JSONException when absent; only count is optional, defaulting to 0.
     */
    public VKProduct(JSONObject obj) throws JSONException {
        this.id = obj.getInt("id");
        // Starts at -1 and is neither read from nor written to JSON.
        this.sqlPosition = -1;
        this.purchased = obj.getInt("purchased") == 1;
        this.count = obj.has("count") ? obj.getInt("count") : 0;
        this.active = obj.getInt("active") == 1;
        this.title = obj.getString("title");
        this.type = obj.getString("type");
        this.base_url = obj.getString("base_url");
        this.stickers = new VKStickers(obj.getJSONObject("stickers"));
        // Products marked "from_sytedor" come from the app's own store; every other product is
        // treated as VK's, and the thumb URL is chosen accordingly.
        this.fromVK = !obj.has("from_sytedor");
        if (fromVK) {
            this.thumb = "http://vk.com/images/store/stickers/" + this.id + "/thumb_44.png";
        } else {
            // Uses the absolute id, so id -7 gives a file name beginning "7_44".
            this.thumb = "http://app-host.example/stickers/store/" + Math.abs(this.id) + "_44.png";
        }
    }

    /**
     * count, sqlPosition and thumb are not written, so rebuilding from the result gives count 0,
     * sqlPosition -1 and a recomputed thumb.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("purchased", this.purchased ? 1 : 0);
            obj.put("active", this.active ? 1 : 0);
            obj.put("title", this.title);
            obj.put("type", this.type);
            obj.put("base_url", this.base_url);
            obj.put("stickers", this.stickers.toJSONObject());
            if (!this.fromVK)
                obj.put("from_sytedor", 1);
        } catch (Throwable ignored) {
        }
        return obj;
    }
    @Override
    public String toString() {
        return "" + this.toJSONObject();
    }
}
