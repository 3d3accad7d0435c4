/*
 * Models one chat message, including system actions, attachments, forwarded messages and a
 * location, with a bubble type chosen for display. The JSON constructor accepts both API items and
 * the objects toJSONObject writes, so a key changed on one side must change on the other.
 * Forwarded messages are parsed and serialised recursively as further VKMessage objects.
 */
package org.sytedor.api.models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.messenger.Helper;

public class VKMessage {
    public boolean out, emoji;
    /**
     * peer_id puts users and chats in one number space: a chat id is stored plus 2000000000.
     * addTextSize is written back as text_size only when it is non-zero.
     */
    public int id, type, random_id, from_id, peer_id, status, addTextSize;
    public String body;
    public String action, action_text;
    public int action_mid;
    public long date;
    public VKAttachments attachments;
    public ArrayList<VKMessage> forwards;
    public String geo_coordinates;

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_TRANSPARENT = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_NEW = 3;

    /**
     * Delivery and read states held in status; 0 means none was given.
     */
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SENDING = 3;
    public static final int STATUS_READ = 4;
    public static final int STATUS_UNREAD = 5;

    public VKMessage(JSONObject item) throws JSONException {
        action_mid = 0;
        type = TYPE_DEFAULT;
        action = null;
        addTextSize = item.has("text_size") ? item.getInt("text_size") : 0;
        action_text = item.has("action_text") ? item.getString("action_text") : "";
        date = item.getLong("date");
        emoji = item.has("emoji") && item.getInt("emoji") == 1;
        id = item.has("id") ? item.getInt("id") : 0;
        // A chat_id of 5 gives peer_id 2000000005. Without chat_id, user_id is required.
        peer_id = item.has("chat_id") ? item.getInt("chat_id") + 2000000000 : item.getInt("user_id");
        // The sender falls back to user_id, then to peer_id.
        from_id = item.has("from_id") ? item.getInt("from_id") : item.has("user_id") ? item.getInt("user_id") : peer_id;
        random_id = item.has("random_id") ? item.getInt("random_id") : 0;
        body = item.getString("body");
        // Line break tags in the body become newlines before display.
        body = body.replaceAll("<br>", "\n");
        out = item.has("out") && item.getInt("out") == 1;

        status = item.has("status") ? item.getInt("status") : 0;
        // read_state is applied after status, so it wins: 0 means unread and anything else means
        // read.
        if (item.has("read_state"))
            status = item.getInt("read_state") == 0 ? VKMessage.STATUS_UNREAD : VKMessage.STATUS_READ;

        // Any action marks the message as a system message. action_mid may be a number or a string
        // parsed by Helper.parseInt.
        if (item.has("action")) {
            type = TYPE_SYSTEM;
            action = item.getString("action");
            if (item.has("action_mid"))
                action_mid = (item.get("action_mid") instanceof Integer) ? item.getInt("action_mid") : Helper.parseInt(item.getString
                        ("action_mid"));
        }
        if (item.has("attachments")) {

            attachments = VKAttachments.parse(item.getJSONArray("attachments"), false);

            // A text-size document found among the attachments overrides the text_size key.
            if (attachments.textSizeDoc != null)
                addTextSize = Helper.getTextSize(attachments.textSizeDoc);

            // In system messages the first media item is cast to VKPhoto and rounded; graffiti
            // and sticker attachments make the bubble transparent instead.
            if (type == TYPE_SYSTEM && attachments.media.size() != 0)
                ((VKPhoto) attachments.media.get(0)).round = 10;
            else if (attachments.type == VKDialog.ATTACHMENT_GRAFFITI || attachments.type == VKDialog.ATTACHMENT_STICKER)
                type = TYPE_TRANSPARENT;
        } else
            attachments = null;
        // Forwards reset the type to TYPE_DEFAULT, undoing system or transparent. Each forward is
        // parsed recursively with the same rules.
        if (item.has("fwd_messages")) {
            type = TYPE_DEFAULT;
            forwards = new ArrayList<VKMessage>();
            JSONArray messages = item.getJSONArray("fwd_messages");
            for (int i = 0; i < messages.length(); i++)
                forwards.add(new VKMessage(messages.getJSONObject(i)));
        }
        if (item.has("geo")) {
            geo_coordinates = item.getJSONObject("geo").getString("coordinates");
            String[] coords = geo_coordinates.split(" ");
            // Coordinates arrive as two space-separated numbers and are stored swapped, joined by
            // a comma: 55.75 37.61 becomes 37.61,55.75. Fewer than two parts throws.
            geo_coordinates = coords[1] + "," + coords[0];
            // Geo keeps any parsed attachments and otherwise gets an empty set.
            if (attachments == null)
                attachments = new VKAttachments();
        } else if (item.has("geo_coordinates")) {
            geo_coordinates = item.getString("geo_coordinates");
            if (attachments == null)
                attachments = new VKAttachments();
        } else {
            geo_coordinates = null;
        }


        // Public chats show their title in action_text, replacing any action_text read earlier.
        if (item.has("is_public_chat") && item.has("title"))
            action_text = item.getString("title");

    }

    public VKMessage() {

    }

    /**
     * Errors while writing are logged and the partly built object is returned. geo_coordinates is
     * written in its stored, already swapped form, which the constructor reads back unchanged.
     */
    public JSONObject toJSONObject() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            // Reverses the chat offset: peer_id 2000000005 writes chat_id 5.
            if (peer_id > 2000000000)
                item.put("chat_id", peer_id - 2000000000);
            else
                item.put("user_id", peer_id);
            item.put("from_id", from_id);
            // In a chat user_id carries the sender; in a one-to-one dialog it stays the peer.
            if (!item.has("user_id"))
                item.put("user_id", from_id);
            item.put("body", body);

            item.put("date", date);
            item.put("out", out ? 1 : 0);
            item.put("status", status);
            if (random_id != 0)
                item.put("random_id", random_id);
            if (emoji)
                item.put("emoji", 1);

            if (attachments != null) {
                item.put("attachments", attachments.toJSONArray());
            }

            if(action != null)
                item.put("action", action);

            if (action_mid != 0)
                item.put("action_mid", action_mid);

            if (!TextUtils.isEmpty(action_text))
                item.put("action_text", action_text);

            if (forwards != null && forwards.size() != 0) {
                JSONArray fwd_messages = new JSONArray();
                for (VKMessage msg : forwards)
                    fwd_messages.put(msg.toJSONObject());
                item.put("fwd_messages", fwd_messages);
            }

            if (!TextUtils.isEmpty(geo_coordinates)) {
                item.put("geo_coordinates", geo_coordinates);
            }

            if (addTextSize != 0)
                item.put("text_size", addTextSize);

        } catch (Throwable ignored) {
            Log.e("ErrorMsgParse", "parse: "+ignored);
        }
        return item;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

}
