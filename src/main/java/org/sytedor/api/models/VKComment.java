/*
 * Comment model read from JSON. id, author, date and text are required; reply targets, attachments
 * and like data are optional. Attachments are parsed with non-feed layout, and a text-size doc
 * among them sets addTextSize.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.messenger.Helper;

public class VKComment extends VKModel {
    public int addTextSize = 0;
    public int id;
    public int from_id;
    public long date;
    public String text;
    public int reply_to_user;
    public int reply_to_comment;
    public VKAttachments attachments;
    public int like_count;
    public boolean user_likes;

    /**
     * Leaves every field at its Java default, including null text and attachments.
     */
    public VKComment() {

    }

    public VKComment(JSONObject item) throws JSONException {
        id = item.getInt("id");
        from_id = item.getInt("from_id");
        date = item.getLong("date");
        text = item.getString("text");
        // Missing reply fields become 0.
        reply_to_user = (item.has("reply_to_user") ? item.getInt("reply_to_user") : 0);
        reply_to_comment = (item.has("reply_to_comment") ? item.getInt("reply_to_comment") : 0);
        if (item.has("attachments")) {
            attachments = VKAttachments.parse(item.getJSONArray("attachments"), false);
            // addTextSize stays 0 unless an attachment carried a text-size doc.
            if (attachments.textSizeDoc != null) addTextSize = Helper.getTextSize(attachments.textSizeDoc);
        } else {
            attachments = null;
        }
        if (item.has("likes")) {
            JSONObject likes = item.getJSONObject("likes");
            like_count = likes.getInt("count");
            // user_likes is true only when the value is 1; a missing key means false.
            user_likes = likes.has("user_likes") && likes.getInt("user_likes") == 1;
        } else {
            like_count = 0;
            user_likes = false;
        }
    }

    @Override
    public String getItemId() {
        return "comment" + id + "_" + from_id;
    }
}
