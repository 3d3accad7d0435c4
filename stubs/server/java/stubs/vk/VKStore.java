package stubs.vk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for VK's data (stubs/server): the in-memory store behind VKServer and VKApi. It is
 * loaded from a JSON data file (stubs/server/data.json) whose "{host}" marks are replaced by the
 * server's own address, keeps every change the app makes, and logs the long-poll events those
 * changes raise. Tests reach it through VKServer.store to play the other side: deliver a message,
 * show typing or presence, revoke the token, demand a captcha.
 */
public class VKStore {

    /** The data file's user: the account the sign-in stand-in logs in. */
    public final int me;
    public final String host;
    public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** Communities by positive id, with "members" and "admins" id arrays. */
    public final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    /** Chats by chat id (peer 2000000000 + id), with "members" [{id, invited_by}]. */
    public final Map<Integer, JSONObject> chats = new LinkedHashMap<>();
    public final Map<Integer, JSONArray> friends = new HashMap<>();
    public final Map<Integer, JSONArray> followers = new HashMap<>();
    /** Messages by id: {id, peer_id, from_id, date, text, read, attachments, fwd, random_id, deleted}. */
    public final TreeMap<Integer, JSONObject> messages = new TreeMap<>();
    /** Wall posts keyed "owner_id_id", with "likes" and "reposts" id arrays and "comments". */
    public final Map<String, JSONObject> posts = new LinkedHashMap<>();
    public final Map<String, JSONObject> photos = new LinkedHashMap<>();
    public final Map<String, JSONObject> videos = new LinkedHashMap<>();
    public final Map<String, JSONObject> docs = new LinkedHashMap<>();
    public final Map<String, JSONObject> audios = new LinkedHashMap<>();
    /** Sticker products of VK's store. */
    public final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    /** Sticker packs that the app's own backend keeps, per VK user id. */
    public final Map<Integer, JSONArray> packs = new HashMap<>();
    /** Board topics of the communities by topic id, with their "comments". */
    public final Map<Integer, JSONObject> topics = new LinkedHashMap<>();
    /** Notification setting per peer: disabled_until (0 sound on, -1 off). */
    public final Map<Integer, Integer> silence = new HashMap<>();
    public final Set<String> ignoredPosts = new HashSet<>();
    /** Users banned from a community's boards: "group_user" to the ban's end date. */
    public final Map<String, Long> bans = new HashMap<>();
    /** Uploaded files by upload id. */
    public final Map<Integer, byte[]> uploads = new HashMap<>();

    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final List<JSONArray> events = new ArrayList<>();
    final int tsBase = 1000;
    String captchaMethod;
    String lpKey;
    int nextId = 1;

    public VKStore(String json, String host) throws JSONException {
        this.host = host;
        JSONObject data = new JSONObject(json.replace("{host}", host));
        me = data.getInt("user_id");
        for (JSONObject o : list(data, "users")) users.put(o.getInt("id"), o);
        for (JSONObject o : list(data, "groups")) groups.put(o.getInt("id"), o);
        for (JSONObject o : list(data, "chats")) chats.put(o.getInt("id"), o);
        for (JSONObject o : list(data, "messages")) messages.put(o.getInt("id"), o);
        for (JSONObject o : list(data, "posts")) posts.put(o.getInt("owner_id") + "_" + o.getInt("id"), o);
        for (JSONObject o : list(data, "photos")) photos.put(o.getInt("owner_id") + "_" + o.getInt("id"), o);
        for (JSONObject o : list(data, "videos")) videos.put(o.getInt("owner_id") + "_" + o.getInt("id"), o);
        for (JSONObject o : list(data, "docs")) docs.put(o.getInt("owner_id") + "_" + o.getInt("id"), o);
        for (JSONObject o : list(data, "audios")) audios.put(o.getInt("owner_id") + "_" + o.getInt("id"), o);
        for (JSONObject o : list(data, "products")) products.put(o.getInt("id"), o);
        for (JSONObject o : list(data, "topics")) topics.put(o.getInt("id"), o);
        for (String[] kind : new String[][]{{"friends"}, {"followers"}, {"packs"}}) {
            JSONObject byUser = data.optJSONObject(kind[0]);
            if (byUser == null) continue;
            for (String key : byUser.keySet()) {
                (kind[0].equals("friends") ? friends : kind[0].equals("followers") ? followers : packs)
                        .put(Integer.parseInt(key), byUser.getJSONArray(key));
            }
        }
        JSONObject push = data.optJSONObject("silence");
        if (push != null) for (String key : push.keySet()) silence.put(Integer.parseInt(key), push.getInt(key));
        // new ids go above every id of the file
        for (JSONObject m : messages.values()) nextId = Math.max(nextId, m.getInt("id") + 1);
        for (JSONObject p : posts.values()) {
            nextId = Math.max(nextId, p.getInt("id") + 1);
            for (JSONObject c : list(p, "comments")) nextId = Math.max(nextId, c.getInt("id") + 1);
        }
        for (JSONObject t : topics.values()) for (JSONObject c : list(t, "comments")) nextId = Math.max(nextId, c.getInt("id") + 1);
        for (JSONObject p : photos.values()) nextId = Math.max(nextId, p.getInt("id") + 1);
    }

    static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    public static boolean contains(JSONArray array, int id) {
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optInt(i) == id) return true;
        return false;
    }

    public static void remove(JSONArray array, int id) {
        for (int i = array.length() - 1; i >= 0; i--) if (array.optInt(i) == id) array.remove(i);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    synchronized int newId() {
        return nextId++;
    }

    // ---- sessions ----

    /** A new access token for the user, as the sign-in page hands out. */
    public synchronized String issueToken(int userId) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(userId);
        tokens.put(token, userId);
        return token;
    }

    /** Revokes every token: the next call answers error 5, as an expired session does. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /** The next call of the method (or of execute) answers error 14 until the captcha is solved. */
    public synchronized void demandCaptcha(String method) {
        captchaMethod = method;
    }

    /** The text the captcha image with this sid shows. */
    public synchronized String captchaKey(String sid) {
        return captchas.get(sid);
    }

    // ---- long poll ----

    public synchronized int ts() {
        return tsBase + events.size();
    }

    synchronized void event(Object... items) {
        JSONArray event = new JSONArray();
        for (Object item : items) event.put(item);
        events.add(event);
        notifyAll();
    }

    /** Events since ts, waiting up to wait seconds for one while the session's key holds. */
    synchronized List<JSONArray> eventsSince(String key, int ts, int wait) throws InterruptedException {
        long end = System.currentTimeMillis() + wait * 1000L;
        while (ts() <= ts && key.equals(lpKey) && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        int from = Math.max(0, Math.min(events.size(), ts - tsBase));
        return new ArrayList<>(events.subList(from, events.size()));
    }

    /** Ends every held long-poll request at once (a test's end). */
    public synchronized void releasePolls() {
        lpKey = null;
        notifyAll();
    }

    // ---- messages ----

    public static boolean isChat(int peer) {
        return peer > 2000000000;
    }

    synchronized JSONObject chatOf(int peer) {
        return chats.get(peer - 2000000000);
    }

    /** Adds a message and raises its long-poll event (code 4) and the unread counter (80). */
    synchronized JSONObject addMessage(int peer, int from, String text, JSONArray attachments, JSONArray fwd, int randomId) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("id", newId());
        m.put("peer_id", peer);
        m.put("from_id", from);
        m.put("date", now());
        m.put("text", text == null ? "" : text);
        m.put("read", 0);
        if (attachments != null && attachments.length() != 0) m.put("attachments", attachments);
        if (fwd != null && fwd.length() != 0) m.put("fwd", fwd);
        if (randomId != 0) m.put("random_id", randomId);
        messages.put(m.getInt("id"), m);
        messageEvent(m);
        counterEvent();
        return m;
    }

    void messageEvent(JSONObject m) throws JSONException {
        int peer = m.getInt("peer_id");
        int from = m.getInt("from_id");
        JSONObject extra = new JSONObject();
        if (isChat(peer)) extra.put("from", String.valueOf(from));
        JSONArray attachments = m.optJSONArray("attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                String id = attachments.getString(i);
                String type = id.replaceAll("[-0-9_].*", "");
                extra.put("attach" + (i + 1) + "_type", type);
                extra.put("attach" + (i + 1), id.substring(type.length()));
            }
        }
        if (m.has("fwd")) extra.put("fwd", m.getJSONArray("fwd").join(","));
        if (m.has("action")) {
            extra.put("source_act", m.getString("action"));
            if (m.has("action_mid")) extra.put("source_mid", String.valueOf(m.getInt("action_mid")));
            if (m.has("action_text")) extra.put("source_text", m.getString("action_text"));
        }
        int flags = (m.getInt("read") == 0 ? 1 : 0) | (from == me ? 2 : 0);
        event(4, m.getInt("id"), flags, peer, m.getInt("date"), isChat(peer) ? chatOf(peer).getString("title") : " ... ",
                m.getString("text"), extra, m.optInt("random_id"));
    }

    /** Dialogs with unread incoming messages. */
    public synchronized int unreadDialogs() throws JSONException {
        Set<Integer> peers = new HashSet<>();
        for (JSONObject m : messages.values()) {
            if (m.getInt("read") == 0 && m.getInt("from_id") != me && !m.optBoolean("deleted")) peers.add(m.getInt("peer_id"));
        }
        return peers.size();
    }

    void counterEvent() throws JSONException {
        event(80, unreadDialogs(), 0);
    }

    /**
     * What the other side does: a message from user `from` to the data file's user (peer is the
     * sender for a private message, 2000000000 + chat id in a chat). Returns its id.
     */
    public int deliver(int from, int peer, String text) throws JSONException {
        return addMessage(peer, from, text, null, null, 0).getInt("id");
    }

    /**
     * User `from` takes user `userId` out of the chat (himself, when he leaves): a chat_kick_user
     * action in the chat. False when the user is no member.
     */
    public synchronized boolean kick(int from, int chatId, int userId) throws JSONException {
        JSONArray members = chats.get(chatId).getJSONArray("members");
        boolean found = false;
        for (int i = members.length() - 1; i >= 0; i--) {
            if (members.getJSONObject(i).getInt("id") == userId) {
                members.remove(i);
                found = true;
            }
        }
        if (found) {
            JSONObject m = new JSONObject().put("id", newId()).put("peer_id", 2000000000 + chatId).put("from_id", from)
                    .put("date", now()).put("text", "").put("read", 1).put("action", "chat_kick_user").put("action_mid", userId);
            messages.put(m.getInt("id"), m);
            messageEvent(m);
        }
        return found;
    }

    /** What the other side does: a comment by user `from` in a board topic. Returns its id. */
    public synchronized int comment(int from, int topicId, String text) throws JSONException {
        JSONObject topic = topics.get(topicId);
        if (!topic.has("comments")) topic.put("comments", new JSONArray());
        JSONObject c = new JSONObject().put("id", newId()).put("from_id", from).put("date", now()).put("text", text);
        topic.getJSONArray("comments").put(c);
        return c.getInt("id");
    }

    /** Marks read the incoming messages of the peer up to id (code 3, flag 1, then 80). */
    synchronized void markRead(int peer, int upTo) throws JSONException {
        for (JSONObject m : messages.values()) {
            if (m.getInt("peer_id") == peer && m.getInt("id") <= upTo && m.getInt("from_id") != me) m.put("read", 1);
        }
        event(3, upTo, 1, peer);
        counterEvent();
    }

    /** The peer reads what the data file's user sent (code 3, flag 1). */
    public synchronized void readByPeer(int peer) throws JSONException {
        int last = 0;
        for (JSONObject m : messages.values()) {
            if (m.getInt("peer_id") == peer && m.getInt("from_id") == me) {
                m.put("read", 1);
                last = m.getInt("id");
            }
        }
        if (last != 0) event(3, last, 1, peer);
    }

    /** Deletes the message (code 2, flag 128), as the app or another of the user's devices does. */
    public synchronized void delete(JSONObject m) throws JSONException {
        m.put("deleted", true);
        event(2, m.getInt("id"), 128, m.getInt("peer_id"));
        counterEvent();
    }

    /** Brings back a deleted message (code 3, flag 128). */
    public synchronized void restore(int id) throws JSONException {
        JSONObject m = messages.get(id);
        m.remove("deleted");
        event(3, id, 128, m.getInt("peer_id"));
        counterEvent();
    }

    /** The user types to the data file's user (61), or in a chat (62). */
    public synchronized void typing(int userId, int chatId) {
        if (chatId == 0) event(61, userId, 1);
        else event(62, userId, chatId);
    }

    /** The user comes online from the web (8) or goes offline (9). */
    public synchronized void setOnline(int userId, boolean online) throws JSONException {
        JSONObject user = users.get(userId);
        user.put("online", online ? 1 : 0);
        // Presence here always reports platform 7 with last_seen set to now, whatever the caller
        // is imitating. VK reports the platform the user is actually on.
        user.put("last_seen", new JSONObject().put("time", now()).put("platform", 7));
        if (online) event(8, -userId, 7, now());
        else event(9, -userId, 0, now());
    }

    synchronized void setSilence(int peer, int disabledUntil) throws JSONException {
        silence.put(peer, disabledUntil);
        event(114, new JSONObject().put("peer_id", peer).put("sound", disabledUntil == 0 ? 1 : 0).put("disabled_until", disabledUntil));
    }

    // ---- look-ups ----

    /** Id of a user, or a group given as a negative id, ready for "profiles" or "groups". */
    public synchronized JSONObject owner(int id) {
        return id < 0 ? groups.get(-id) : users.get(id);
    }

    public synchronized JSONObject post(int ownerId, int id) {
        return posts.get(ownerId + "_" + id);
    }

    /** Stickers of every product, VK's and the backend's, by sticker id. */
    synchronized JSONObject sticker(int id) throws JSONException {
        List<JSONObject> all = new ArrayList<>(products.values());
        for (JSONArray user : packs.values()) for (int i = 0; i < user.length(); i++) all.add(user.getJSONObject(i));
        for (JSONObject product : all) {
            if (contains(product.getJSONObject("stickers").getJSONArray("sticker_ids"), id)) {
                return new JSONObject().put("id", id).put("product_id", product.getInt("id"));
            }
        }
        return null;
    }
}
