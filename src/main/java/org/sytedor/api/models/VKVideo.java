/*
 * Video attachment: parse fills the fields from API JSON and picks a thumbnail, toString writes
 * them back in a shape parse accepts, and the ThumbAttachment methods serve layout. A layout pass
 * calls setViewSize, after which getWidth, getHeight, breakAfter and floating return the stored
 * values.
 */
package org.sytedor.api.models;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VKVideo extends VKAttachment implements ThumbAttachment {
    public int id;
    public int ownerId;
    public String title;
    public String description;
    public int duration;
    public int date;
    public int adding_date;
    public int views;
    public int comments;
    public String access_key = null;
    public String player;
    public boolean live;
    public boolean processing;
    public String platform;
    public int thumbWidth;
    public int thumbHeight;
    public String thumb;
    /**
     * Display size and flow flags set by setViewSize; 0 and false until it is called.
     */
    private int displayW;
    private int displayH;
    private boolean breakAfter;
    private boolean floating;

    public VKVideo() {
        super();
    }

    /**
     * title, description, id, owner_id, date, views, comments and duration are required; player,
     * access_key and adding_date are optional.
     */
    public static VKVideo parse(JSONObject obj) throws JSONException {
        VKVideo video = new VKVideo();
        video.player = obj.has("player") ? obj.getString("player") : null;
        video.title = obj.getString("title");
        video.description = obj.getString("description");
        if (obj.has("access_key"))
            video.access_key = obj.getString("access_key");
        video.id = obj.getInt("id");
        video.ownerId = obj.getInt("owner_id");
        video.date = obj.getInt("date");
        if (obj.has("adding_date"))
            video.adding_date = obj.getInt("adding_date");
        else
            video.adding_date = 0;
        video.views = obj.getInt("views");
        video.comments = obj.getInt("comments");
        video.duration = obj.getInt("duration");
        // An absent or empty platform becomes "VK".
        if (obj.has("platform") && !TextUtils.isEmpty(obj.getString("platform"))) {
            video.platform = obj.getString("platform");
        } else {
            video.platform = "VK";
        }
        video.live = obj.has("live") && obj.getInt("live") == 1;
        video.processing = obj.has("processing") && obj.getInt("processing") == 1;

        // A "thumb" key, as toString writes, is used as is, with sizes only from thumb_width and
        // thumb_height. Otherwise the largest of photo_130, photo_320 and photo_640 wins, e.g.
        // photo_130 plus photo_320 gives photo_320 at 320x240; with none, a default camera image
        // at 130x98 is used.
        if (obj.has("thumb")) {
            video.thumb = obj.getString("thumb");
        } else {
            video.thumb = obj.has("photo_130") ? obj.getString("photo_130") : "http://vk.com/images/camera_100.png";
            video.thumbWidth = 130;
            video.thumbHeight = 98;
            if (obj.has("photo_320")) {
                video.thumb = obj.getString("photo_320");
                video.thumbWidth = 320;
                video.thumbHeight = 240;
            }
            if (obj.has("photo_640")) {
                video.thumb = obj.getString("photo_640");
                video.thumbWidth = 640;
                video.thumbHeight = 480;
            }
        }
        // Explicit sizes override the ones implied by the chosen photo key.
        if (obj.has("thumb_width")) {
            video.thumbWidth = obj.getInt("thumb_width");
        }
        if (obj.has("thumb_height")) {
            video.thumbHeight = obj.getInt("thumb_height");
        }

        return video;
    }

    public Uri getUri() {
        return Uri.parse(this.thumb);
    }

    public String getItemId() {
        return "video" + ownerId + "_" + id;
    }

    @Override
    public String toString() {
        // thumb and its sizes are always written, so reparsing takes the thumb branch and keeps
        // them. access_key, player and adding_date are omitted when null, empty or 0, which parse
        // reads back as null, null and 0.
        JSONObject obj = new JSONObject();
        try {
            if (live)
                obj.put("live", 1);
            if (processing)
                obj.put("processing", 1);
            obj.put("platform", platform);
            obj.put("thumb_width", thumbWidth);
            obj.put("thumb_height", thumbHeight);
            obj.put("thumb", thumb);
            obj.put("date", date);
            obj.put("views", views);
            obj.put("comments", comments);
            obj.put("duration", duration);
            obj.put("title", title);
            obj.put("description", description);
            if (access_key != null)
                obj.put("access_key", access_key);
            obj.put("id", id);
            obj.put("owner_id", ownerId);
            if (!TextUtils.isEmpty(player))
                obj.put("player", player);
            if (adding_date != 0)
                obj.put("adding_date", adding_date);
        } catch (JSONException ignored) {
        }
        return obj.toString();
    }


    @Override
    public float getRatio() {
        // Fixed at 16:9, about 1.78, whatever the thumbnail's size.
        return (float) 16 / 9;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public Uri getThumbURL() {
        return getUri();
    }

    @Override
    public int getWidth(char c) {
        // Returns 6400 for every argument.
        return 6400;
    }

    @Override
    public void setViewSize(float w, float h, boolean breakAfter, boolean floating) {
        // Rounds to nearest, e.g. 320.5 becomes 321.
        this.displayW = Math.round(w);
        this.displayH = Math.round(h);
        this.breakAfter = breakAfter;
        this.floating = floating;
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
    public int getHeight() {
        return displayH;
    }
}
