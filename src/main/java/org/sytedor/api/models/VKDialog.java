/*
 * Holds one row of a conversation list: the latest message of a dialog, with its peer, read state,
 * body, service action and one media_type code that sums up what the message carries. The JSON
 * constructor reads both API responses and the objects toJSONObject writes, so the two must stay
 * in step. toJSONObject leaves out fields at their default values and writes the read state under
 * status, which the constructor reads back. media_type is decided in stages, and each later stage
 * overrides the ones before it.
 */
package org.sytedor.api.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.messenger.Helper;

public class VKDialog {
    public boolean out, typing;
    /**
     * peer_id, from_id and last_msg_id come from required keys. unread, in_read and out_read
     * default to 0 when absent.
     */
    public int peer_id, last_msg_id, from_id, unread, status, in_read, out_read;
    public String body;
    public String action, action_text;
    public int action_mid;
    public long date;
    public int media_type;
    public boolean emoji;

    /**
     * Codes stored in media_type. VKMessage compares attachments.type against these same
     * constants.
     */
    public static final int ATTACHMENT_PHOTO = 1;
    public static final int ATTACHMENT_AUDIO = 2;
    public static final int ATTACHMENT_VIDEO = 3;
    public static final int ATTACHMENT_GIF = 4;
    public static final int ATTACHMENT_GRAFFITI = 5;
    public static final int ATTACHMENT_WALL = 6;
    public static final int ATTACHMENT_DOC = 7;
    public static final int ATTACHMENT_MAP = 8;
    public static final int ATTACHMENT_MESSAGES = 9;
    public static final int ATTACHMENT_LINK = 10;
    public static final int ATTACHMENT_STICKER = 11;
    public static final int ATTACHMENT_GIFT = 12;
    public static final int ATTACHMENT_MARKET = 13;
    public static final int ATTACHMENT_MARKET_ALBUM = 14;
    public static final int ATTACHMENT_PHOTO_ALBUM = 15;
    public static final int ATTACHMENT_AUDIO_MSG = 16;
    public static final int ATTACHMENT_UPLOAD_PHOTO = 20;

    public VKDialog() {

    }

    public VKDialog(JSONObject item) throws JSONException {
        typing = false;

        // read_state wins over status: read_state 0 gives STATUS_UNREAD and any other value gives
        // STATUS_READ. Without either key status is 0, which toJSONObject then leaves out.
        if (item.has("read_state"))
            status = item.getInt("read_state") == 0 ? VKMessage.STATUS_UNREAD : VKMessage.STATUS_READ;
        else if (item.has("status"))
            status = item.getInt("status");
        else
            status = 0;

        date = item.getLong("date");
        media_type = item.has("media_type") ? item.getInt("media_type") : 0;

        // A recognised attach string replaces the media_type read above; any string not listed
        // keeps it.
        if (item.has("attach")) {
            String attach = item.getString("attach");
            if (attach.equals("photo"))
                media_type = ATTACHMENT_PHOTO;
            else if (attach.equals("sticker"))
                media_type = ATTACHMENT_STICKER;
            else if (attach.equals("doc"))
                media_type = ATTACHMENT_DOC;
            else if (attach.equals("video"))
                media_type = ATTACHMENT_VIDEO;
            else if (attach.equals("audio"))
                media_type = ATTACHMENT_AUDIO;
            else if (attach.equals("wall"))
                media_type = ATTACHMENT_WALL;
            else if (attach.equals("link"))
                media_type = ATTACHMENT_LINK;
            else if (attach.equals("gift"))
                media_type = ATTACHMENT_GIFT;
            else if (attach.equals("messages"))
                media_type = ATTACHMENT_MESSAGES;
        }

        // A doc with a preview overrides the type again. When Helper.getTextSize gives a positive
        // value for the doc's item id, the type drops to 0. Otherwise graffiti is checked before
        // audio_msg, then video, so a preview with both graffiti and audio_msg counts as graffiti
        // here.
        if (item.has("doc") && item.getJSONObject("doc").has("preview")) {
            VKDoc doc = new VKDoc(item.getJSONObject("doc"));
            if (Helper.getTextSize(doc.getItemId()) > 0)
                media_type = 0;
            else {
                JSONObject preview = item.getJSONObject("doc").getJSONObject("preview");
                if (preview.has("graffiti"))
                    media_type = ATTACHMENT_GRAFFITI;
                else if (preview.has("audio_msg"))
                    media_type = ATTACHMENT_AUDIO_MSG;
                else if (preview.has("video"))
                    media_type = ATTACHMENT_GIF;
            }
        }

        last_msg_id = item.getInt("id");
        emoji = item.has("emoji") && item.getInt("emoji") == 1;
        peer_id = item.getInt("peer_id");
        from_id = item.getInt("from_id");
        out = item.getInt("out") == 1;
        // A message sent from the current user's id counts as outgoing even when out is 0.
        if (from_id == VK.getInstance().userId)
            out = true;

        unread = item.has("unread") ? item.getInt("unread") : 0;
        in_read = item.has("in_read") ? item.getInt("in_read") : 0;
        out_read = item.has("out_read") ? item.getInt("out_read") : 0;

        body = item.getString("body");
        // An empty body sets media_type to 100, overriding every earlier stage.
        if (TextUtils.isEmpty(body))
            media_type = 100;

        action = null;
        action_mid = 0;
        action_text = "";

        if (item.has("action"))
            action = item.getString("action");
        // action_mid may arrive as a number or as a string; a string goes through Helper.parseInt.
        if (item.has("action_mid"))
            action_mid = (item.get("action_mid") instanceof Integer) ? item.getInt("action_mid") : Helper.parseInt(item.getString
                    ("action_mid"));
        if (item.has("action_text"))
            action_text = item.getString("action_text");

        // For public chats, title replaces action_text and comments replaces action_mid, after the
        // plain keys have been read.
        if (item.has("is_public_chat") && item.has("title"))
            action_text = item.getString("title");

        if (item.has("is_public_chat") && item.has("comments"))
            action_mid = item.getInt("comments");
    }

    /**
     * Writes only optional fields that differ from their defaults. Any JSON failure is swallowed,
     * and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject item = new JSONObject();
        try {
            if (unread != 0)
                item.put("unread", unread);

            if (status != 0)
                item.put("status", status);

            item.put("id", last_msg_id);
            item.put("in_read", in_read);
            item.put("out_read", out_read);

            item.put("peer_id", peer_id);
            item.put("body", body);
            item.put("from_id", from_id);
            item.put("out", out ? 1 : 0);
            item.put("date", date);

            if (emoji)
                item.put("emoji", 1);

            if (media_type != 0)
                item.put("media_type", media_type);

            if (action != null)
                item.put("action", action);

            if (action_mid != 0)
                item.put("action_mid", action_mid);

            if (!TextUtils.isEmpty(action_text))
                item.put("action_text", action_text);

        } catch (Throwable ignored) {

        }
        return item;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }
}
