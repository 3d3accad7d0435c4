/*
 * Models a link attachment with its url, title, description, optional caption and optional preview
 * photo, and writes it back to JSON in the same shape.
 */
package org.sytedor.api.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VKLink {
    public String url, title, description, caption;
    public VKPhoto photo;

    /**
     * url, title and description are required and throw JSONException when absent. A missing
     * caption becomes empty text and a missing photo leaves photo null.
     */
    public VKLink(JSONObject item) throws JSONException {
        url = item.getString("url");
        title = item.getString("title");
        caption = item.has("caption") ? item.getString("caption") : "";
        description = item.getString("description");
        photo = null;
        if (item.has("photo"))
            photo = VKPhoto.parse(item.getJSONObject("photo"));
    }

    /**
     * Failures while writing are ignored, returning whatever keys were added.
     */
    public JSONObject toJSONObject() {
        JSONObject item = new JSONObject();
        try {
            item.put("url", url);
            item.put("title", title);
            item.put("caption", caption);
            item.put("description", description);
            if (photo != null)
                item.put("photo", photo.toJSONObject());
        } catch (Throwable ignored) {

        }
        Log.e("LinkToLong", String.valueOf(item));
        return item;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }
}
