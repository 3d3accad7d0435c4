/*
 * Reads an owner profile block from JSON. For a deactivated account it fills only the blacklist
 * flag and the deactivated reason; otherwise it reads photo, counts, status, messaging permission
 * and friend or member status, using fallback keys. toJSONObject writes a subset back under keys
 * the constructor also reads, so its output can be parsed again.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKBlockOwner {
    public int id, friends_count, mutal;
    public String photo_400_orig, photo_id, status;
    public String deactivated;
    public int fStatus = 0;
    public int friendsF = 0;
    public boolean blacklisted_by_me = false;
    public boolean canMessage = false;

    public VKBlockOwner(JSONObject response, int _id) throws JSONException {
        id = _id;
        // Read before the deactivated branch, so it is set for both active and deactivated owners.
        blacklisted_by_me = response.has("blacklisted_by_me") && response.getInt("blacklisted_by_me") == 1;
        if (response.has("deactivated")) {
            deactivated = response.getString("deactivated");
        } else {
            deactivated = null;
            // Prefers photo_400_orig, then photo_200, then a fixed default camera image URL.
            photo_400_orig = (response.has("photo_400_orig") || response.has("photo_200") ? (response.has("photo_400_orig") ? response.getString("photo_400_orig") : response.getString("photo_200")) : "https://vk.com/images/camera_400.png");
            friends_count = (response.has("friends_count") ? response.getInt("friends_count") : 0);
            mutal = (response.has("mutal") ? response.getInt("mutal") : 0);
            photo_id = (response.has("photo_id") ? response.getString("photo_id") : null);
            // status is the one required field for active owners; if it is missing, JSONException
            // is thrown.
            status = response.getString("status");
            friendsF = 0;
            // friends_follow wins over friends_f when both exist; with neither present the value
            // stays 0.
            if (response.has("friends_follow")) {
                friendsF = response.getInt("friends_follow");
            } else if (response.has("friends_f")) friendsF = response.getInt("friends_f");
            // When can_write_private_message is present it alone decides canMessage; otherwise
            // can_message must equal 1.
            if (response.has("can_write_private_message")) {
                canMessage = response.getInt("can_write_private_message") == 1;
            } else canMessage = response.has("can_message") && response.getInt("can_message") == 1;
            fStatus = 0;
            // member_status is preferred over friend_status; with neither present fStatus stays 0.
            if (response.has("member_status")) {
                fStatus = response.getInt("member_status");
            } else if (response.has("friend_status")) {
                fStatus = response.getInt("friend_status");
            }
        }
    }

    public JSONObject toJSONObject() {
        // id, counts, deactivated, the blacklist flag and fStatus are not written, so a reparse
        // gives defaults for them.
        JSONObject json = new JSONObject();
        try {
            json.put("photo_400_orig", photo_400_orig);
            json.put("photo_id", photo_id);
            json.put("status", status);
            json.put("can_message", canMessage ? 1 : 0);
            // Written only when nonzero, matching the constructor's 0 for an absent key.
            if (friendsF != 0) {
                json.put("friends_f", friendsF);
            }
        } catch (Throwable e) {

        }
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }
}
