/*
 * Models a wall post or comment read from API JSON. parse fills the fields from whichever of
 * several alternative keys the object carries, uses defaults for absent keys, and recurses into
 * copy_history for the originals of a repost. Extra audio, photos and videos lists are merged into
 * the same attachments object as the attachments array. toString writes the fields back under keys
 * parse reads, so a post can be stored as a string and rebuilt by parsing it again. newInstance
 * wraps parse for callers that want null instead of an exception.
 */
package org.sytedor.api.models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKPost extends VKModel {
    public int id;
    public int ownerId;
    public int from_id;
    public int reply_owner_id = 0;
    public int reply_post_id = 0;
    public int signer_id = 0;
    public Long date;
    public String text;
    public String post_source;
    public String post_type;
    public VKAttachments attachments;

    public boolean is_pinned;
    public boolean can_pin;
    public boolean friends_only;
    public boolean emoji;

    /**
     * Originals of a repost, in JSON order; each is read by the same parse method, so one bad
     * entry fails the whole outer post.
     */
    public ArrayList<VKPost> copy_history = new ArrayList<>();

    //лайки.
    public int like_count;
    public boolean user_likes;
    public boolean can_like;
    //репосты.
    public int repost_count;
    public boolean user_reposted;
    //комменты.
    public int comment_count;
    public boolean can_post;

    public VKPost() {
        super();
    }

    /**
     * Prefixed key: ownerId -5 and id 12 give "post-5_12", while getItemId below gives the same
     * pair without the prefix, "-5_12".
     */
    public String getId() {
        return "post" + this.ownerId + "_" + this.id;
    }

    @Override
    public String getItemId() {
        return "" + this.ownerId + "_" + this.id;
    }

    /**
     * Any failure inside parse is logged and turned into null, including a missing owner key or a
     * bad nested repost, so callers must check the result.
     */
    public static VKPost newInstance(JSONObject item) {
        VKPost p;
        try {
            p = parse(item);
        } catch (Throwable e) {
            Log.e("ErrorPostParse", String.valueOf(e));
            p = null;
        }
        return p;
    }

    /**
     * Throws JSONException when a required key is missing, mainly the owner and author ids; most
     * other keys fall back to defaults, such as post_type "comment" and id 0.
     */
    public static VKPost parse(JSONObject item) throws JSONException {
        VKPost post = new VKPost();
        if (item.has("emoji")) {
            post.emoji = item.getInt("emoji") == 1;
        } else {
            post.emoji = false;
        }
        if (item.has("post_type")) {
            post.post_type = item.getString("post_type");
        } else {
            post.post_type = "comment";
        }
        // post_id wins over id when both are present.
        if (item.has("post_id") || item.has("id")) {
            post.id = item.getInt(item.has("post_id") ? "post_id" : "id");
        } else
            post.id = 0;

        post.date = item.has("date") ? item.getLong("date") : 0L;
        // Owner comes from source_id, else owner_id, else to_id; if none exists getInt throws and
        // no post is built. source_id also feeds from_id, so for such an object both fields hold
        // the same value.
        post.ownerId = item.getInt(item.has("source_id") ? "source_id" : (item.has("owner_id") ? "owner_id" : "to_id"));
        post.from_id = item.getInt(item.has("source_id") ? "source_id" : "from_id");

        if (item.has("signer_id"))
            post.signer_id = item.getInt("signer_id");

        if (item.has("reply_post_id"))
            post.reply_post_id = item.getInt("reply_post_id");

        if (item.has("reply_owner_id"))
            post.reply_owner_id = item.getInt("reply_owner_id");

        // Counters are read only when both likes and reposts are present, and comments is optional
        // inside that branch. Otherwise all counts are zero and can_like defaults to true, the
        // only flag here whose default is true.
        if (item.has("likes") && item.has("reposts")) {
            JSONObject lObj = item.getJSONObject("likes");
            post.like_count = lObj.getInt("count");
            post.user_likes = lObj.has("user_likes") && lObj.getInt("user_likes") == 1;
            post.can_like = lObj.has("can_like") && lObj.getInt("can_like") == 1;

            JSONObject rObj = item.getJSONObject("reposts");
            post.repost_count = rObj.getInt("count");
            post.user_reposted = rObj.has("user_reposted") && rObj.getInt("user_reposted") == 1;

            if (item.has("comments")) {
                JSONObject cObj = item.getJSONObject("comments");
                post.comment_count = cObj.getInt("count");
                post.can_post = cObj.has("can_post") && cObj.getInt("can_post") == 1;
            } else {
                post.comment_count = 0;
                post.can_post = false;
            }
        } else {
            post.like_count = 0;
            post.user_likes = false;
            post.can_like = true;
            post.repost_count = 0;
            post.user_reposted = false;

            post.comment_count = 0;
            post.can_post = false;
        }

        if (item.has("can_pin"))
            post.can_pin = item.getInt("can_pin") == 1;
        else
            post.can_pin = false;

        if (item.has("is_pinned"))
            post.is_pinned = item.getInt("is_pinned") == 1;
        else
            post.is_pinned = false;
        if (item.has("friends_only"))
            post.friends_only = item.getInt("friends_only") == 1;
        else
            post.friends_only = false;


        post.text = item.has("text") ? item.getString("text") : "";

        post.post_source = item.has("post_source") ? item.getString("post_source") : "comment";

        // The value may be a plain string or an object; for an object its type field is used, and
        // when type is missing the value set just above is kept.
        if (item.has("post_source")) {
            Object source = item.get("post_source");
            if (source instanceof String) {
                post.post_source = item.getString("post_source");
            } else if (source instanceof JSONObject) {
                if (((JSONObject) source).has("type"))
                    post.post_source = ((JSONObject) source).getString("type");
            }
        } else {
            post.post_source = "comment";
        }

        // When this key is absent, attachments stays null unless one of the audio, photos or
        // videos blocks below creates an empty one.
        if (item.has("attachments")) {
            JSONArray attachments = item.getJSONArray("attachments");
            post.attachments = VKAttachments.parse(attachments, true);
        } else {
            post.attachments = null;
        }

        if (item.has("copy_history")) {
            JSONArray copy_history = item.getJSONArray("copy_history");
            for (int i = 0; i < copy_history.length(); i++) {
                post.copy_history.add(VKPost.parse(copy_history.getJSONObject(i)));
            }
        }

        //аудио.
        if (item.has("audio")) {
            // Only this outer audio.items lookup can throw out of parse; a single item that throws
            // JSONException is skipped, and tracks with an empty url are dropped.
            JSONArray list = item.getJSONObject("audio").getJSONArray("items");
            if (post.attachments == null) post.attachments = new VKAttachments();
            VKAudio vkAudio;
            for (int iAudio = 0; iAudio < list.length(); iAudio++) {
                try {
                    vkAudio = VKAudio.newInstance(list.getJSONObject(iAudio));
                    if (!TextUtils.isEmpty(vkAudio.url))
                        post.attachments.music.add(vkAudio);
                } catch (JSONException ignored) {
                }
            }
        }
        //фото.
        if (item.has("photos")) {
            // Photos and then videos are appended to the shared media list, after any entries
            // already in it.
            JSONArray list = item.getJSONObject("photos").getJSONArray("items");
            if (post.attachments == null) post.attachments = new VKAttachments();
            VKAttachment vkA;
            for (int iPhoto = 0; iPhoto < list.length(); iPhoto++) {
                try {
                    vkA = VKPhoto.parse(list.getJSONObject(iPhoto));
                    post.attachments.media.add(vkA);
                } catch (JSONException ignored) {
                }
            }
        }
        //видео.
        if (item.has("videos")) {
            JSONArray list = item.getJSONObject("videos").getJSONArray("items");
            if (post.attachments == null) post.attachments = new VKAttachments();
            VKAttachment vkA;
            for (int iVid = 0; iVid < list.length(); iVid++) {
                try {
                    vkA = VKVideo.parse(list.getJSONObject(iVid));
                    post.attachments.media.add(vkA);
                } catch (JSONException ignored) {
                }
            }
        }
        return post;
    }

    @Override
    public String toString() {
        // Flags are written only when true, and signer and reply ids only when nonzero, matching
        // parse's defaults, so reparsing the output gives back the same values.
        JSONObject obj = new JSONObject();
        try {
            obj.put("post_type", this.post_type);
            obj.put("id", this.id);
            obj.put("date", this.date);
            obj.put("owner_id", this.ownerId);
            obj.put("from_id", this.from_id);
            if (this.signer_id != 0)
                obj.put("signer_id", this.signer_id);
            if (this.reply_post_id != 0)
                obj.put("reply_post_id", this.reply_post_id);
            if (this.reply_owner_id != 0)
                obj.put("reply_owner_id", this.reply_owner_id);
            if (this.can_pin)
                obj.put("can_pin", 1);
            if (this.is_pinned)
                obj.put("is_pinned", 1);
            if (this.friends_only)
                obj.put("friends_only", 1);
            if (this.emoji)
                obj.put("emoji", 1);
            obj.put("text", this.text);
            obj.put("post_source", this.post_source);
            if (this.attachments != null) {
                obj.put("attachments", this.attachments.toJSONArray());
            }
            // Each nested repost goes through its own toString and is reparsed into a JSONObject,
            // so it nests as an object rather than a quoted string.
            if (this.copy_history.size() != 0) {
                JSONArray copy_history = new JSONArray();
                for (int i = 0; i < this.copy_history.size(); i++) {
                    copy_history.put(new JSONObject(this.copy_history.get(i).toString()));
                }
                obj.put("copy_history", copy_history);
            }

            // likes, reposts and comments are always written, so a reparsed post always takes the
            // counter branch in parse and keeps can_like as stored.
            JSONObject likes = new JSONObject();
            likes.put("count", like_count);
            likes.put("user_likes", user_likes ? 1 : 0);
            likes.put("can_like", can_like ? 1 : 0);

            obj.put("likes", likes);

            JSONObject reposts = new JSONObject();
            reposts.put("count", repost_count);
            reposts.put("user_reposted", user_reposted ? 1 : 0);

            obj.put("reposts", reposts);

            JSONObject comments = new JSONObject();
            comments.put("count", comment_count);
            comments.put("can_post", can_post ? 1 : 0);

            obj.put("comments", comments);
        } catch (JSONException ignored) {
        }
        // If a put throws, the keys written before it are still returned.
        return obj.toString();
    }
}
