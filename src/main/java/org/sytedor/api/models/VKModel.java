/*
 * Derives a string key for a JSON item from the keys it carries. Subclasses supply their own key
 * through getItemId.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VKModel {

    /**
     * The checks run in order: owner_id 1, id 2 and a title give album1_2, but adding likes makes
     * it a post key instead. When VKOwner.parse fails, the key stays item.
     */
    public static String getId(JSONObject item) throws JSONException {
        String ownerItemId = "item";
        if (item.has("artist"))
            ownerItemId = "audio"+item.getInt("owner_id")+"_"+item.getInt("id");
        else if(item.has("likes")  || item.has("from_id")){
            ownerItemId = VKPost.parse(item).getItemId();
        }else if(item.has("owner_id") && item.has("id") && item.has("title")){
            ownerItemId = "album"+item.getInt("owner_id")+"_"+item.getInt("id");
        }else if(item.has("owner_id")){
            ownerItemId = "item"+item.getInt("owner_id")+"_"+item.getInt("id");
        }else {
            try {
                ownerItemId = VKOwner.parse(item).getItemId();
            } catch (Throwable ignored) {}
        }
        return ownerItemId;
    }

    public abstract String getItemId();

}
