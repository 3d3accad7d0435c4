/*
 * Sticker id list of a pack, with its base URL and optional document ids, read from JSON and
 * written back in the same shape.
 */
package org.sytedor.api.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKStickers {
    public ArrayList<Integer> sticker_ids;
    public ArrayList<String> doc_ids;
    public String base_url;

    /**
     * base_url and sticker_ids are required, and the ids keep their array order.
     */
    public VKStickers(JSONObject obj) throws JSONException {
        this.base_url = obj.getString("base_url");
        this.sticker_ids = new ArrayList<>();
        JSONArray jsonArray = obj.getJSONArray("sticker_ids");
        for (int i = 0; i < jsonArray.length(); i++) {
            sticker_ids.add(jsonArray.getInt(i));
        }

        // doc_ids stays null when the key is absent but becomes an empty list for an empty array;
        // toJSONObject keeps that difference by writing the key only when the list is non-null.
        this.doc_ids = null;
        if (obj.has("doc_ids")) {
            this.doc_ids = new ArrayList<>();
            jsonArray = obj.getJSONArray("doc_ids");
            for (int i = 0; i < jsonArray.length(); i++) {
                doc_ids.add(jsonArray.getString(i));
            }
        }
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("base_url", this.base_url);
            JSONArray item = new JSONArray();
            for (Integer anInt : this.sticker_ids) {
                item.put(anInt);
            }
            obj.put("sticker_ids", item);
            if (this.doc_ids != null) {
                item = new JSONArray();
                for (String docId : this.doc_ids) {
                    item.put(docId);
                }
                obj.put("doc_ids", item);
            }
        } catch (Throwable ignored) {
        }
        return obj;
    }

    @Override
    public String toString() {
        return "" + this.toJSONObject();
    }
}
