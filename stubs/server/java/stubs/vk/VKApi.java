package stubs.vk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the VK API's methods (stubs/server): each method the app and its execute scripts
 * call, with the parameters they send, computed over VKStore and answered in API version 5.59's
 * shapes. execute runs the VKScript it is given in Rhino, with Args bound to the request's
 * parameters and API.section.method(params) bound to these methods.
 */
public class VKApi {

    /** An API error: error_code and error_msg, plus captcha_sid and captcha_img for code 14. */
    public static class Error extends Exception {
        final int code;
        String captchaSid;

        Error(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A request's parameters. */
    static class P {
        final Map<String, String> map;

        P(Map<String, String> map) {
            this.map = map;
        }

        boolean has(String k) {
            return map.containsKey(k) && !map.get(k).isEmpty();
        }

        String str(String k) {
            return has(k) ? map.get(k) : "";
        }

        int num(String k, int def) throws Error {
            if (!has(k)) return def;
            try {
                return (int) Long.parseLong(map.get(k).trim());
            } catch (NumberFormatException e) {
                throw new Error(100, "One of the parameters specified was missing or invalid: " + k + " not integer");
            }
        }

        int need(String k) throws Error {
            if (!has(k)) throw new Error(100, "One of the parameters specified was missing or invalid: " + k + " is undefined");
            return num(k, 0);
        }

        List<Integer> ids(String k) throws Error {
            List<Integer> ids = new ArrayList<>();
            for (String s : str(k).split(",")) {
                s = s.trim();
                if (s.isEmpty()) continue;
                try {
                    ids.add(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    throw new Error(100, "One of the parameters specified was missing or invalid: " + k);
                }
            }
            return ids;
        }

        Set<String> fields() {
            return new HashSet<>(Arrays.asList(str("fields").split(",")));
        }
    }

    private final VKStore s;
    private final Map<String, Integer> perSecond = new HashMap<>();

    public VKApi(VKStore store) {
        this.s = store;
    }

    /** Answers one request to /method/<method>: {"response": ...} or {"error": {...}}. */
    public JSONObject request(String method, Map<String, String> params) throws JSONException {
        P p = new P(params);
        try {
            synchronized (s) {
                if (!s.tokens.containsKey(p.str("access_token"))) {
                    throw new Error(5, "User authorization failed: " + (p.has("access_token") ? "invalid access_token." : "no access_token passed."));
                }
                String second = p.str("access_token") + (System.currentTimeMillis() / 1000);
                perSecond.keySet().removeIf(k -> !k.equals(second));
                int count = perSecond.merge(second, 1, Integer::sum);
                // Each token may make up to 40 requests per second here. VK allows a user token
                // only 3 requests per second, so a burst that passes here can fail there with
                // error 6.
                if (count > 40) throw new Error(6, "Too many requests per second");
                // Only the one method named in captchaMethod is challenged, and one right answer
                // lifts the challenge. VK chooses for itself when to ask for a captcha.
                if (method.equals(s.captchaMethod)) {
                    if (p.has("captcha_sid") && p.str("captcha_key").equals(s.captchas.get(p.str("captcha_sid")))) {
                        s.captchaMethod = null;
                        s.captchas.remove(p.str("captcha_sid"));
                    } else {
                        Error error = new Error(14, "Captcha needed");
                        error.captchaSid = String.valueOf(100000 + s.newId());
                        s.captchas.put(error.captchaSid, Integer.toString(Math.abs(error.captchaSid.hashCode()) % 90000 + 10000, 36));
                        throw error;
                    }
                }
            }
            JSONArray errors = new JSONArray();
            Object response = method.equals("execute") ? execute(p, errors) : call(method, p);
            JSONObject answer = new JSONObject().put("response", response);
            // errors of the calls inside execute ride beside its response
            return errors.length() == 0 ? answer : answer.put("execute_errors", errors);
        } catch (Error e) {
            JSONObject error = new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage());
            if (e.captchaSid != null) {
                error.put("captcha_sid", e.captchaSid).put("captcha_img", s.host + "/captcha/" + e.captchaSid + ".png");
            }
            JSONArray requestParams = new JSONArray();
            requestParams.put(new JSONObject().put("key", "method").put("value", method));
            error.put("request_params", requestParams);
            return new JSONObject().put("error", error);
        }
    }

    // ---- execute ----

    private Object execute(P p, JSONArray errors) throws Error, JSONException {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            ScriptableObject scope = cx.initStandardObjects();
            NativeObject args = new NativeObject();
            for (Map.Entry<String, String> e : p.map.entrySet()) {
                if (!e.getKey().equals("code")) args.defineProperty(e.getKey(), e.getValue(), ScriptableObject.EMPTY);
            }
            scope.defineProperty("Args", args, ScriptableObject.READONLY);
            int[] calls = {0};
            scope.defineProperty("API", new Section(null, errors, calls), ScriptableObject.READONLY);
            cx.evaluateString(scope, "function parseDouble(x) { return parseFloat(x); }", "vkscript", 1, null);
            Object result;
            try {
                // Rhino runs the code as ES6 JavaScript. VKScript on VK is a narrower language, so
                // a script that uses wider JavaScript can run here and still be rejected there.
                result = cx.evaluateString(scope, "(function () {\n" + p.str("code") + "\n})()", "code", 0, null);
            } catch (EvaluatorException e) {
                throw new Error(12, "Unable to compile code: " + e.details());
            } catch (RhinoException e) {
                throw new Error(13, "Runtime error occurred during code invocation: " + e.details());
            } catch (RuntimeException e) {
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw e;
            }
            if (result instanceof Undefined || result == null) return false;
            return new JSONTokener(String.valueOf(NativeJSON.stringify(cx, scope, result, null, null))).nextValue();
        } finally {
            Context.exit();
        }
    }

    /** API and API.section in a script: a property read gives the next section or the method. */
    private class Section extends ScriptableObject {
        private final String name;
        private final JSONArray errors;
        private final int[] calls;

        Section(String name, JSONArray errors, int[] calls) {
            this.name = name;
            this.errors = errors;
            this.calls = calls;
        }

        @Override
        public String getClassName() {
            return "API";
        }

        @Override
        public Object get(String property, Scriptable start) {
            if (name == null) return new Section(property, errors, calls);
            final String method = name + "." + property;
            return new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    if (++calls[0] > 25) throw new RuntimeException(new Error(13, "Runtime error occurred during code invocation: Too many API calls"));
                    Map<String, String> params = new HashMap<>();
                    if (args.length > 0 && args[0] instanceof Scriptable) {
                        Scriptable o = (Scriptable) args[0];
                        for (Object id : o.getIds()) {
                            String value = param(o.get(String.valueOf(id), o));
                            if (value != null) params.put(String.valueOf(id), value);
                        }
                    }
                    try {
                        Object result = VKApi.this.call(method, new P(params));
                        String json = result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
                        return new JsonParser(cx, scope).parseValue(json);
                    } catch (JsonParser.ParseException e) {
                        throw new RuntimeException(e);
                    } catch (Error e) {
                        // a failed call gives false, and its error rides beside the response
                        try {
                            errors.put(new JSONObject().put("method", method).put("error_code", e.code).put("error_msg", e.getMessage()));
                        } catch (JSONException ignored) {
                        }
                        return false;
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }
    }

    /** A script value as a request parameter: whole numbers without ".0", arrays joined by commas. */
    private static String param(Object v) {
        if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) return null;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof NativeArray) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (NativeArray) v) {
                if (sb.length() != 0) sb.append(',');
                sb.append(param(item));
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }

    // ---- methods ----

    Object call(String method, P p) throws Error, JSONException {
        synchronized (s) {
            switch (method) {
                case "users.get": return usersGet(p);
                case "groups.getById": return groupsGetById(p);
                case "groups.get": return groupsGet(p);
                case "groups.getMembers": return groupsGetMembers(p);
                case "groups.banUser": return groupsBanUser(p);
                case "friends.get": return friendsGet(p);
                case "friends.add": return friendsAdd(p);
                case "friends.delete": return friendsDelete(p);
                case "users.getFollowers": return usersGetFollowers(p);
                case "messages.send": return messagesSend(p);
                case "messages.getById": return messagesGetById(p);
                case "messages.delete": return messagesDelete(p);
                case "messages.restore": s.restore(p.need("message_id")); return 1;
                case "messages.markAsRead": return messagesMarkAsRead(p);
                case "messages.getDialogs": return messagesGetDialogs(p);
                case "messages.getHistory": return messagesGetHistory(p);
                case "messages.searchDialogs": return messagesSearchDialogs(p);
                case "messages.getChat": return messagesGetChat(p);
                case "messages.getChatUsers": return messagesGetChatUsers(p);
                case "messages.removeChatUser": return messagesRemoveChatUser(p);
                case "messages.createChat": return messagesCreateChat(p);
                case "messages.deleteDialog": return messagesDeleteDialog(p);
                case "messages.getHistoryAttachments": return messagesGetHistoryAttachments(p);
                case "messages.getLongPollServer": return messagesGetLongPollServer();
                case "messages.getLongPollHistory": return messagesGetLongPollHistory(p);
                case "account.setOnline": return setOnline(true);
                case "account.setOffline": return setOnline(false);
                case "account.setSilenceMode": return accountSetSilenceMode(p);
                case "account.getPushSettings": return accountGetPushSettings();
                // The device and its push token are not stored, and the call's parameters are
                // ignored. On VK this call registers the device to receive push notifications.
                case "account.registerDevice": return 1;
                case "account.getCounters": return accountGetCounters(p);
                // Only the user's own status is set, and group_id is ignored. On VK, status.set
                // can also set a community's status.
                case "status.set": s.users.get(s.me).put("status", p.str("text")); return 1;
                case "wall.get": return wallGet(p);
                case "wall.getById": return wallGetById(p);
                case "wall.getComments": return wallGetComments(p);
                case "wall.createComment": return wallCreateComment(p);
                case "wall.post": return wallPost(p);
                case "wall.repost": return wallRepost(p);
                case "likes.add": return likes(p, true);
                case "likes.delete": return likes(p, false);
                case "likes.isLiked": return likesIsLiked(p);
                case "newsfeed.get": return newsfeedGet(p);
                case "newsfeed.ignoreItem": return newsfeedIgnoreItem(p);
                case "photos.get": return photosGet(p);
                case "photos.getAll": return photosGet(p);
                case "photos.getMessagesUploadServer": return uploadServer(0);
                case "photos.getWallUploadServer": return uploadServer(p.num("group_id", 0));
                case "photos.saveMessagesPhoto": return savePhoto(p, 0);
                case "photos.saveWallPhoto": return savePhoto(p, p.num("group_id", 0));
                case "video.get": return mediaGet(s.videos, p, "videos");
                case "docs.get": return mediaGet(s.docs, p, null);
                case "audio.get": return mediaGet(s.audios, p, null);
                case "board.getTopics": return boardGetTopics(p);
                case "board.getComments": return boardGetComments(p);
                case "board.createComment": return boardCreateComment(p);
                case "board.deleteComment": return boardDeleteComment(p);
                case "store.getProducts": return storeGetProducts(p);
                case "store.deactivateProduct": return storeProduct(p, 0);
                case "store.activateProduct": return storeProduct(p, 1);
                default: throw new Error(3, "Unknown method passed");
            }
        }
    }

    // ---- renderers ----

    JSONObject user(int id, Set<String> fields) throws JSONException {
        JSONObject u = s.users.get(id);
        if (u == null) return null;
        JSONObject o = new JSONObject().put("id", id).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
        if (u.has("deactivated")) return o.put("deactivated", u.getString("deactivated"));
        for (String f : fields) {
            switch (f) {
                case "has_photo": o.put(f, u.has("photo_50") ? 1 : 0); break;
                case "can_write_private_message":
                case "can_message": o.put(f, 1); break;
                case "online":
                    o.put(f, u.optInt("online"));
                    if (u.optInt("online") == 1 && u.has("online_app")) o.put("online_app", u.get("online_app"));
                    if (u.optInt("online") == 1 && u.has("online_mobile")) o.put("online_mobile", 1);
                    break;
                default: if (!f.isEmpty() && u.has(f)) o.put(f, u.get(f));
            }
        }
        return o;
    }

    JSONObject group(int id, Set<String> fields) throws JSONException {
        JSONObject g = s.groups.get(Math.abs(id));
        if (g == null) return null;
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "screen_name", "is_closed", "type", "photo_50", "photo_100", "photo_200"}) {
            if (g.has(k)) o.put(k, g.get(k));
        }
        o.put("is_admin", VKStore.contains(g.optJSONArray("admins"), s.me) ? 1 : 0);
        o.put("is_member", VKStore.contains(g.optJSONArray("members"), s.me) ? 1 : 0);
        for (String f : fields) {
            switch (f) {
                case "has_photo": o.put(f, g.has("photo_50") ? 1 : 0); break;
                case "members_count": o.put(f, g.optJSONArray("members") == null ? 0 : g.getJSONArray("members").length()); break;
                default: if (!f.isEmpty() && g.has(f) && !f.equals("members") && !f.equals("admins")) o.put(f, g.get(f));
            }
        }
        return o;
    }

    JSONObject chat(int chatId, Set<String> fields) throws JSONException, Error {
        JSONObject c = s.chats.get(chatId);
        if (c == null) throw new Error(100, "One of the parameters specified was missing or invalid: chat_id");
        JSONObject o = new JSONObject().put("id", chatId).put("type", "chat").put("title", c.getString("title")).put("admin_id", c.getInt("admin_id"));
        if (c.has("photo_50")) o.put("photo_50", c.get("photo_50")).put("photo_100", c.get("photo_100"));
        JSONArray users = new JSONArray();
        boolean member = false;
        for (JSONObject m : VKStore.list(c, "members")) {
            member |= m.getInt("id") == s.me;
            if (fields.size() > 1 || fields.iterator().next().length() != 0) {
                JSONObject u = user(m.getInt("id"), fields);
                if (u != null) users.put(u.put("invited_by", m.getInt("invited_by")));
            } else users.put(m.getInt("id"));
        }
        o.put("users", users);
        if (!member) o.put("left", 1);
        return o;
    }

    /** Profiles and groups named in an answer, added as "profiles" and "groups". */
    class Owners {
        final Set<Integer> ids = new LinkedHashSet<>();

        void add(int id) {
            if (id != 0 && id < 2000000000) ids.add(id);
        }

        JSONObject into(JSONObject answer, Set<String> fields) throws JSONException {
            JSONArray profiles = new JSONArray();
            JSONArray groups = new JSONArray();
            for (int id : ids) {
                JSONObject o = id < 0 ? group(id, fields) : user(id, fields);
                if (o != null) (id < 0 ? groups : profiles).put(o);
            }
            return answer.put("profiles", profiles).put("groups", groups);
        }
    }

    String url(String kind, String id, String size) {
        return s.host + "/img/" + kind + id + "_" + size + ".jpg";
    }

    JSONObject photo(JSONObject p) throws JSONException {
        String id = p.getInt("owner_id") + "_" + p.getInt("id");
        JSONObject o = new JSONObject().put("id", p.getInt("id")).put("album_id", p.getInt("album_id")).put("owner_id", p.getInt("owner_id"));
        if (p.has("user_id")) o.put("user_id", p.getInt("user_id"));
        int w = p.optInt("width", 1280), h = p.optInt("height", 960);
        // the three small sizes always, the larger ones as far as the photo reaches
        for (int size : new int[]{75, 130, 604, 807, 1280, 2560}) {
            if (size <= 604 || size <= Math.max(w, h)) o.put("photo_" + size, url("photo", id, String.valueOf(size)));
        }
        return o.put("width", w).put("height", h).put("text", p.optString("text")).put("date", p.getInt("date"));
    }

    JSONObject sticker(int id, int productId) throws JSONException {
        JSONObject o = new JSONObject().put("id", id).put("product_id", productId).put("width", 256).put("height", 256);
        for (int size : new int[]{64, 128, 256, 352, 512}) o.put("photo_" + size, url("sticker", String.valueOf(id), String.valueOf(size)));
        return o;
    }

    /** One attachment by its id ("photo1_5", "wall-2_7", "sticker12"), or null when unknown. */
    JSONObject attachment(String id) throws JSONException {
        String type = id.replaceAll("[-0-9_].*", "");
        String key = id.substring(type.length()).replaceAll("^(-?\\d+_\\d+)_.*", "$1");
        JSONObject o = new JSONObject().put("type", type);
        switch (type) {
            case "photo": return s.photos.containsKey(key) ? o.put(type, photo(s.photos.get(key))) : null;
            case "video": return s.videos.containsKey(key) ? o.put(type, media(s.videos.get(key), "videos")) : null;
            case "doc": return s.docs.containsKey(key) ? o.put(type, media(s.docs.get(key), null)) : null;
            case "audio": return s.audios.containsKey(key) ? o.put(type, media(s.audios.get(key), null)) : null;
            case "wall": return s.posts.containsKey(key) ? o.put(type, post(s.posts.get(key), null)) : null;
            case "sticker":
                JSONObject st = s.sticker(Integer.parseInt(key));
                return st == null ? null : o.put(type, sticker(st.getInt("id"), st.getInt("product_id")));
            default: return null;
        }
    }

    JSONArray attachments(JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            JSONObject a = attachment(ids.getString(i));
            if (a != null) result.put(a);
        }
        return result;
    }

    /** Attachment ids sent by the app, the unknown ones left out. */
    JSONArray attachmentIds(String list) throws JSONException {
        JSONArray ids = new JSONArray();
        for (String id : list.split(",")) if (!id.trim().isEmpty() && attachment(id.trim()) != null) ids.put(id.trim());
        return ids;
    }

    JSONObject media(JSONObject m, String kind) throws JSONException {
        JSONObject o = new JSONObject(m.toString());
        String id = m.getInt("owner_id") + "_" + m.getInt("id");
        if ("videos".equals(kind)) {
            o.put("photo_130", url("video", id, "130")).put("photo_320", url("video", id, "320"));
        } else if (m.has("ext")) {
            o.put("url", s.host + "/img/doc" + id + "." + m.getString("ext"));
        } else {
            o.put("url", s.host + "/img/audio" + id + ".mp3");
        }
        return o;
    }

    JSONObject message(JSONObject m) throws JSONException {
        int peer = m.getInt("peer_id");
        int from = m.getInt("from_id");
        JSONObject o = new JSONObject().put("id", m.getInt("id")).put("date", m.getInt("date"))
                .put("out", from == s.me ? 1 : 0).put("user_id", VKStore.isChat(peer) ? from : peer).put("from_id", from)
                .put("read_state", m.getInt("read")).put("title", VKStore.isChat(peer) ? s.chatOf(peer).getString("title") : " ... ")
                .put("body", m.getString("text"));
        if (VKStore.isChat(peer)) {
            o.put("chat_id", peer - 2000000000).put("admin_id", s.chatOf(peer).getInt("admin_id"));
            o.put("users_count", s.chatOf(peer).getJSONArray("members").length());
        }
        if (m.has("random_id")) o.put("random_id", m.getInt("random_id"));
        if (m.has("attachments")) o.put("attachments", attachments(m.getJSONArray("attachments")));
        if (m.has("action")) {
            o.put("action", m.getString("action"));
            if (m.has("action_mid")) o.put("action_mid", m.getInt("action_mid"));
            if (m.has("action_text")) o.put("action_text", m.getString("action_text"));
        }
        if (m.has("fwd")) {
            JSONArray fwd = new JSONArray();
            for (int i = 0; i < m.getJSONArray("fwd").length(); i++) {
                JSONObject f = s.messages.get(m.getJSONArray("fwd").getInt(i));
                if (f == null) continue;
                JSONObject item = new JSONObject().put("user_id", f.getInt("from_id")).put("date", f.getInt("date")).put("body", f.getString("text"));
                if (f.has("attachments")) item.put("attachments", attachments(f.getJSONArray("attachments")));
                fwd.put(item);
            }
            o.put("fwd_messages", fwd);
        }
        if (m.optBoolean("deleted")) o.put("deleted", 1);
        return o;
    }

    JSONObject post(JSONObject p, Owners owners) throws JSONException {
        JSONObject o = new JSONObject().put("id", p.getInt("id")).put("owner_id", p.getInt("owner_id"))
                .put("from_id", p.getInt("from_id")).put("date", p.getInt("date")).put("post_type", "post").put("text", p.optString("text"));
        if (owners != null) {
            owners.add(p.getInt("owner_id"));
            owners.add(p.getInt("from_id"));
        }
        if (p.has("attachments")) o.put("attachments", attachments(p.getJSONArray("attachments")));
        if (p.has("copy")) {
            JSONObject copy = s.posts.get(p.getString("copy"));
            if (copy != null) o.put("copy_history", new JSONArray().put(post(copy, owners)));
        }
        JSONArray likes = p.optJSONArray("likes");
        JSONArray reposts = p.optJSONArray("reposts");
        o.put("comments", new JSONObject().put("count", VKStore.list(p, "comments").size()).put("can_post", p.optInt("can_comment", 1)));
        o.put("likes", new JSONObject().put("count", likes == null ? 0 : likes.length())
                .put("user_likes", VKStore.contains(likes, s.me) ? 1 : 0).put("can_like", 1).put("can_publish", 1));
        o.put("reposts", new JSONObject().put("count", reposts == null ? 0 : reposts.length())
                .put("user_reposted", VKStore.contains(reposts, s.me) ? 1 : 0));
        return o;
    }

    JSONObject comment(JSONObject c, Owners owners) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getInt("id")).put("from_id", c.getInt("from_id"))
                .put("date", c.getInt("date")).put("text", c.optString("text"));
        if (c.has("attachments")) o.put("attachments", attachments(c.getJSONArray("attachments")));
        if (c.has("reply_to_user")) o.put("reply_to_user", c.getInt("reply_to_user")).put("reply_to_comment", c.getInt("reply_to_comment"));
        JSONArray likes = c.optJSONArray("likes");
        o.put("likes", new JSONObject().put("count", likes == null ? 0 : likes.length()).put("user_likes", VKStore.contains(likes, s.me) ? 1 : 0));
        if (owners != null) owners.add(c.getInt("from_id"));
        return o;
    }

    static JSONObject list(int count, JSONArray items) throws JSONException {
        return new JSONObject().put("count", count).put("items", items);
    }

    static <T> List<T> page(List<T> all, int offset, int count) {
        int from = Math.max(0, Math.min(offset, all.size()));
        return all.subList(from, Math.min(all.size(), from + Math.max(0, count)));
    }

    // ---- users, groups, friends ----

    private Object usersGet(P p) throws Error, JSONException {
        JSONArray result = new JSONArray();
        List<Integer> ids = p.has("user_ids") ? p.ids("user_ids") : Collections.singletonList(s.me);
        for (int id : ids) {
            JSONObject u = user(id, p.fields());
            if (u == null) throw new Error(113, "Invalid user id");
            if (p.fields().contains("counters")) {
                u.put("counters", new JSONObject().put("friends", s.friends.containsKey(id) ? s.friends.get(id).length() : 0)
                        .put("followers", s.followers.containsKey(id) ? s.followers.get(id).length() : 0)
                        .put("photos", count(s.photos, id)).put("videos", count(s.videos, id)).put("mutual_friends", mutual(id)));
            }
            if (p.fields().contains("friend_status")) {
                boolean mine = VKStore.contains(s.friends.get(s.me), id), theirs = VKStore.contains(s.friends.get(id), s.me);
                u.put("friend_status", mine && theirs || mine && !s.friends.containsKey(id) ? 3 : mine ? 1 : theirs ? 2 : 0);
            }
            if (p.fields().contains("blacklisted_by_me")) u.put("blacklisted_by_me", s.users.get(id).optInt("blacklisted_by_me"));
            result.put(u);
        }
        return result;
    }

    private int mutual(int id) throws JSONException {
        int n = 0;
        JSONArray theirs = s.friends.get(id);
        for (int i = 0; theirs != null && i < theirs.length(); i++) if (VKStore.contains(s.friends.get(s.me), theirs.getInt(i))) n++;
        return id == s.me ? 0 : n;
    }

    private int count(Map<String, JSONObject> items, int owner) throws JSONException {
        int n = 0;
        for (JSONObject o : items.values()) if (o.getInt("owner_id") == owner) n++;
        return n;
    }

    private Object groupsGetById(P p) throws Error, JSONException {
        JSONArray result = new JSONArray();
        List<Integer> ids = p.ids(p.has("group_ids") ? "group_ids" : "group_id");
        for (int id : ids) {
            JSONObject g = group(id, p.fields());
            if (g == null) throw new Error(100, "One of the parameters specified was missing or invalid: group_ids");
            if (p.fields().contains("counters")) g.put("counters", new JSONObject().put("photos", count(s.photos, -Math.abs(id))));
            result.put(g);
        }
        return result;
    }

    private Object groupsGet(P p) throws Error, JSONException {
        int userId = p.num("user_id", s.me);
        JSONArray items = new JSONArray();
        for (JSONObject g : s.groups.values()) {
            if (!VKStore.contains(g.optJSONArray("members"), userId)) continue;
            items.put(p.num("extended", 0) == 1 ? group(g.getInt("id"), p.fields()) : g.getInt("id"));
        }
        return list(items.length(), items);
    }

    /** Members, those of them who are the user's friends, or the managers ({id, role}). */
    private Object groupsGetMembers(P p) throws Error, JSONException {
        JSONObject g = s.groups.get(p.need("group_id"));
        if (g == null) throw new Error(100, "One of the parameters specified was missing or invalid: group_id");
        String filter = p.str("filter");
        JSONArray ids = filter.equals("managers") ? g.optJSONArray("admins") : g.optJSONArray("members");
        List<Object> all = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            int id = ids.getInt(i);
            if (filter.equals("friends") && !VKStore.contains(s.friends.get(s.me), id)) continue;
            JSONObject u = p.has("fields") ? user(id, p.fields()) : filter.equals("managers") ? new JSONObject().put("id", id) : null;
            if (filter.equals("managers")) u.put("role", "administrator");
            all.add(u == null ? id : u);
        }
        return list(all.size(), new JSONArray(page(all, p.num("offset", 0), p.num("count", 1000))));
    }

    private Object groupsBanUser(P p) throws Error, JSONException {
        JSONObject g = s.groups.get(p.need("group_id"));
        if (g == null || !VKStore.contains(g.optJSONArray("admins"), s.me)) throw new Error(15, "Access denied: no access to this group");
        if (!s.users.containsKey(p.need("user_id"))) throw new Error(113, "Invalid user id");
        s.bans.put(g.getInt("id") + "_" + p.num("user_id", 0), (long) p.num("end_date", 0));
        return 1;
    }

    /** A request to the user (1), or the answer to theirs (2): the user in the list of the user's friends. */
    private Object friendsAdd(P p) throws Error, JSONException {
        int id = p.need("user_id");
        if (!s.users.containsKey(id)) throw new Error(113, "Invalid user id");
        if (!VKStore.contains(s.friends.get(s.me), id)) s.friends.get(s.me).put(id);
        return VKStore.contains(s.friends.get(id), s.me) ? 2 : 1;
    }

    /** The user out of the list of the user's friends: a friend deleted or a request withdrawn. */
    private Object friendsDelete(P p) throws Error, JSONException {
        int id = p.need("user_id");
        VKStore.remove(s.friends.get(s.me), id);
        return new JSONObject().put("success", 1).put(VKStore.contains(s.friends.get(id), s.me) ? "friend_deleted" : "out_request_deleted", 1);
    }

    /** Friends in the order the API gives (hints: the first ones are the closest), or online only. */
    private Object friendsGet(P p) throws Error, JSONException {
        int userId = p.num("user_id", s.me);
        List<Integer> ids = new ArrayList<>();
        if (s.friends.containsKey(userId)) for (int i = 0; i < s.friends.get(userId).length(); i++) ids.add(s.friends.get(userId).getInt(i));
        Map<Integer, Integer> talks = new HashMap<>();
        for (JSONObject m : s.messages.values()) {
            if (userId == s.me && !VKStore.isChat(m.getInt("peer_id"))) talks.merge(m.getInt("peer_id"), 1, Integer::sum);
        }
        if (p.str("order").equals("hints")) {
            // the closest first: those the user writes with most
            ids.sort((a, b) -> talks.getOrDefault(b, 0) - talks.getOrDefault(a, 0));
        } else if (p.str("order").equals("name")) {
            ids.sort((a, b) -> name(a).compareTo(name(b)));
        } else {
            Collections.sort(ids);
        }
        JSONArray items = new JSONArray();
        for (int id : ids) {
            if (p.num("online", 0) == 1 && s.users.get(id).optInt("online") != 1) continue;
            items.put(p.has("fields") ? user(id, p.fields()) : id);
        }
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) all.add(items.get(i));
        return list(all.size(), new JSONArray(page(all, p.num("offset", 0), p.num("count", 5000))));
    }

    private String name(int id) {
        JSONObject u = s.users.get(id);
        return u == null ? "" : u.optString("first_name") + " " + u.optString("last_name");
    }

    private Object usersGetFollowers(P p) throws Error, JSONException {
        int userId = p.num("user_id", s.me);
        JSONArray ids = s.followers.containsKey(userId) ? s.followers.get(userId) : new JSONArray();
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) all.add(p.has("fields") ? user(ids.getInt(i), p.fields()) : ids.getInt(i));
        return list(all.size(), new JSONArray(page(all, p.num("offset", 0), p.num("count", 100))));
    }

    // ---- messages ----

    private int peerOf(P p) throws Error {
        if (p.has("peer_id")) return p.num("peer_id", 0);
        if (p.has("chat_id")) return 2000000000 + p.num("chat_id", 0);
        if (p.has("user_id")) return p.num("user_id", 0);
        throw new Error(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
    }

    private void checkPeer(int peer) throws Error, JSONException {
        if (VKStore.isChat(peer)) {
            JSONObject chat = s.chatOf(peer);
            if (chat == null) throw new Error(100, "One of the parameters specified was missing or invalid: chat_id");
            boolean member = false;
            for (JSONObject m : VKStore.list(chat, "members")) member |= m.getInt("id") == s.me;
            if (!member) throw new Error(7, "Permission to perform this action is denied");
        } else if (s.owner(peer) == null) {
            throw new Error(100, "One of the parameters specified was missing or invalid: peer_id");
        } else if (peer > 0 && s.users.get(peer).has("deactivated")) {
            throw new Error(18, "User was deleted or banned");
        }
    }

    private Object messagesSend(P p) throws Error, JSONException {
        int peer = peerOf(p);
        checkPeer(peer);
        int randomId = p.num("random_id", 0);
        if (randomId != 0) {
            for (JSONObject m : s.messages.values()) {
                if (m.optInt("random_id") == randomId && m.getInt("from_id") == s.me) return m.getInt("id");
            }
        }
        JSONArray attachments = attachmentIds(p.str("attachment"));
        if (p.has("sticker_id")) {
            if (s.sticker(p.num("sticker_id", 0)) == null) throw new Error(100, "One of the parameters specified was missing or invalid: sticker_id");
            attachments = new JSONArray().put("sticker" + p.num("sticker_id", 0));
        }
        JSONArray fwd = new JSONArray();
        for (int id : p.ids("forward_messages")) if (s.messages.containsKey(id)) fwd.put(id);
        if (!p.has("message") && attachments.length() == 0 && fwd.length() == 0) {
            throw new Error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        return s.addMessage(peer, s.me, p.str("message"), attachments, fwd, randomId).getInt("id");
    }

    private Object messagesGetById(P p) throws Error, JSONException {
        JSONArray items = new JSONArray();
        for (int id : p.ids("message_ids")) {
            JSONObject m = s.messages.get(id);
            if (m != null) items.put(message(m));
        }
        return list(items.length(), items);
    }

    private Object messagesDelete(P p) throws Error, JSONException {
        JSONObject result = new JSONObject();
        for (int id : p.ids("message_ids")) {
            JSONObject m = s.messages.get(id);
            if (m == null || m.optBoolean("deleted")) throw new Error(100, "One of the parameters specified was missing or invalid: message_ids");
            s.delete(m);
            result.put(String.valueOf(id), 1);
        }
        return result;
    }

    private Object messagesMarkAsRead(P p) throws Error, JSONException {
        int peer = peerOf(p);
        int upTo = p.num("start_message_id", 0);
        for (int id : p.ids("message_ids")) upTo = Math.max(upTo, id);
        if (upTo == 0) {
            for (JSONObject m : s.messages.values()) if (m.getInt("peer_id") == peer) upTo = m.getInt("id");
        }
        s.markRead(peer, upTo);
        return 1;
    }

    /** The peers' last messages, newest first. */
    private List<JSONObject> lastMessages() throws JSONException {
        Map<Integer, JSONObject> last = new HashMap<>();
        for (JSONObject m : s.messages.values()) if (!m.optBoolean("deleted")) last.put(m.getInt("peer_id"), m);
        List<JSONObject> result = new ArrayList<>(last.values());
        result.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return result;
    }

    private int unread(int peer) throws JSONException {
        int n = 0;
        for (JSONObject m : s.messages.values()) {
            if (m.getInt("peer_id") == peer && m.getInt("read") == 0 && m.getInt("from_id") != s.me && !m.optBoolean("deleted")) n++;
        }
        return n;
    }

    private Object messagesGetDialogs(P p) throws Error, JSONException {
        List<JSONObject> all = lastMessages();
        if (p.num("unread", 0) == 1) all.removeIf(m -> {
            try {
                return unread(m.getInt("peer_id")) == 0;
            } catch (JSONException e) {
                return false;
            }
        });
        JSONArray items = new JSONArray();
        for (JSONObject m : page(all, p.num("offset", 0), p.num("count", 20))) {
            JSONObject item = new JSONObject().put("message", message(m));
            int unread = unread(m.getInt("peer_id"));
            if (unread != 0) item.put("unread", unread);
            // the last messages read: incoming by the user, outgoing by the other side
            int inRead = 0, outRead = 0;
            for (JSONObject r : s.messages.values()) {
                if (r.getInt("peer_id") != m.getInt("peer_id") || r.getInt("read") == 0) continue;
                if (r.getInt("from_id") == s.me) outRead = r.getInt("id");
                else inRead = r.getInt("id");
            }
            item.put("in_read", inRead).put("out_read", outRead);
            items.put(item);
        }
        return list(all.size(), items).put("unread_dialogs", s.unreadDialogs());
    }

    private Object messagesGetHistory(P p) throws Error, JSONException {
        int peer = peerOf(p);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject m : s.messages.descendingMap().values()) {
            if (m.getInt("peer_id") == peer && !m.optBoolean("deleted")) all.add(m);
        }
        int offset = p.num("offset", 0);
        if (p.has("start_message_id")) {
            int start = p.num("start_message_id", 0);
            int i = 0;
            while (i < all.size() && all.get(i).getInt("id") > start) i++;
            offset += i;
        }
        if (p.num("rev", 0) == 1) Collections.reverse(all);
        JSONArray items = new JSONArray();
        for (JSONObject m : page(all, offset, p.num("count", 20))) items.put(message(m));
        JSONObject result = list(all.size(), items);
        if (unread(peer) != 0) result.put("unread", unread(peer));
        return result;
    }

    private Object messagesSearchDialogs(P p) throws Error, JSONException {
        String q = p.str("q").toLowerCase();
        JSONArray result = new JSONArray();
        Set<Integer> peers = new LinkedHashSet<>();
        for (JSONObject m : lastMessages()) peers.add(m.getInt("peer_id"));
        if (s.friends.containsKey(s.me)) for (int i = 0; i < s.friends.get(s.me).length(); i++) peers.add(s.friends.get(s.me).getInt(i));
        for (int peer : peers) {
            if (result.length() >= p.num("limit", 20)) break;
            JSONObject o;
            String name;
            if (VKStore.isChat(peer)) {
                o = chat(peer - 2000000000, new HashSet<>(Collections.singletonList(""))).put("type", "chat");
                name = o.getString("title");
            } else if (peer < 0) {
                o = group(peer, p.fields()).put("type", "group");
                name = o.getString("name");
            } else {
                o = user(peer, p.fields()).put("type", "profile");
                name = o.getString("first_name") + " " + o.getString("last_name");
            }
            if (name.toLowerCase().contains(q)) result.put(o);
        }
        return result;
    }

    private Object messagesGetChat(P p) throws Error, JSONException {
        if (p.has("chat_ids")) {
            JSONArray result = new JSONArray();
            for (int id : p.ids("chat_ids")) result.put(chat(id, p.fields()));
            return result;
        }
        return chat(p.need("chat_id"), p.fields());
    }

    private Object messagesGetChatUsers(P p) throws Error, JSONException {
        Set<String> fields = p.has("fields") ? p.fields() : new HashSet<>(Collections.singletonList(""));
        if (p.has("chat_ids")) {
            JSONObject result = new JSONObject();
            for (int id : p.ids("chat_ids")) result.put(String.valueOf(id), chat(id, fields).getJSONArray("users"));
            return result;
        }
        return chat(p.need("chat_id"), fields).getJSONArray("users");
    }

    private Object messagesRemoveChatUser(P p) throws Error, JSONException {
        JSONObject chat = s.chats.get(p.need("chat_id"));
        int userId = p.need("user_id");
        if (chat == null) throw new Error(100, "One of the parameters specified was missing or invalid: chat_id");
        if (userId != s.me && chat.getInt("admin_id") != s.me) throw new Error(15, "Access denied: can't remove this user");
        if (!s.kick(s.me, chat.getInt("id"), userId)) throw new Error(15, "Access denied: user not found in chat");
        return 1;
    }

    /** A chat of the user and user_ids, titled title; it opens with the chat_create action. */
    private Object messagesCreateChat(P p) throws Error, JSONException {
        if (!p.has("title")) throw new Error(100, "One of the parameters specified was missing or invalid: title is undefined");
        int id = 1;
        while (s.chats.containsKey(id)) id++;
        JSONArray members = new JSONArray().put(new JSONObject().put("id", s.me).put("invited_by", s.me));
        for (int user : p.ids("user_ids")) {
            if (!s.users.containsKey(user)) throw new Error(100, "One of the parameters specified was missing or invalid: user_ids");
            members.put(new JSONObject().put("id", user).put("invited_by", s.me));
        }
        s.chats.put(id, new JSONObject().put("id", id).put("title", p.str("title")).put("admin_id", s.me).put("members", members));
        JSONObject m = new JSONObject().put("id", s.newId()).put("peer_id", 2000000000 + id).put("from_id", s.me)
                .put("date", VKStore.now()).put("text", "").put("read", 1).put("action", "chat_create").put("action_text", p.str("title"));
        s.messages.put(m.getInt("id"), m);
        s.messageEvent(m);
        return id;
    }

    private Object messagesDeleteDialog(P p) throws Error, JSONException {
        int peer = peerOf(p);
        int left = p.num("count", 10000);
        for (JSONObject m : new ArrayList<>(s.messages.descendingMap().values())) {
            if (m.getInt("peer_id") == peer && !m.optBoolean("deleted") && left-- > 0) m.put("deleted", true);
        }
        s.counterEvent();
        return 1;
    }

    private Object messagesGetHistoryAttachments(P p) throws Error, JSONException {
        int peer = peerOf(p);
        String type = p.has("media_type") ? p.str("media_type") : "photo";
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject m : s.messages.descendingMap().values()) {
            if (m.getInt("peer_id") != peer || m.optBoolean("deleted") || !m.has("attachments")) continue;
            JSONArray attachments = attachments(m.getJSONArray("attachments"));
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject a = attachments.getJSONObject(i);
                if (a.getString("type").equals(type)) {
                    all.add(new JSONObject().put("message_id", m.getInt("id")).put("attachment", a));
                }
            }
        }
        int offset = p.has("start_from") ? p.num("start_from", 0) : 0;
        List<JSONObject> page = page(all, offset, p.num("count", 30));
        JSONObject result = new JSONObject().put("items", new JSONArray(page));
        if (offset + page.size() < all.size()) result.put("next_from", String.valueOf(offset + page.size()));
        return result;
    }

    private Object messagesGetLongPollServer() throws JSONException {
        if (s.lpKey == null) s.lpKey = Long.toHexString(Double.doubleToLongBits(Math.random()));
        String host = s.host.replaceFirst("^https?://", "");
        return new JSONObject().put("key", s.lpKey).put("server", host + "/im").put("ts", s.ts());
    }

    /** Events since ts (new messages in the short form) and the messages newer than max_msg_id. */
    private Object messagesGetLongPollHistory(P p) throws Error, JSONException {
        int ts = p.need("ts");
        JSONArray history = new JSONArray();
        int limit = p.num("events_limit", 1000);
        for (int i = Math.max(0, ts - s.tsBase); i < s.events.size() && history.length() < limit; i++) {
            JSONArray event = s.events.get(i);
            if (event.getInt(0) == 4) event = new JSONArray().put(4).put(event.get(1)).put(event.get(2)).put(event.get(3));
            history.put(event);
        }
        int maxMsgId = p.num("max_msg_id", 0);
        JSONArray items = new JSONArray();
        Owners owners = new Owners();
        for (JSONObject m : s.messages.values()) {
            if (m.getInt("id") <= maxMsgId || m.optBoolean("deleted") || items.length() >= p.num("msgs_limit", 200)) continue;
            items.put(message(m));
            owners.add(m.getInt("from_id"));
            if (!VKStore.isChat(m.getInt("peer_id"))) owners.add(m.getInt("peer_id"));
        }
        JSONObject result = new JSONObject().put("history", history).put("messages", list(items.length(), items));
        return owners.into(result, p.fields()).put("new_pts", s.ts());
    }

    private Object setOnline(boolean online) throws JSONException {
        JSONObject user = s.users.get(s.me);
        user.put("online", online ? 1 : 0);
        if (!online) user.put("last_seen", new JSONObject().put("time", VKStore.now()).put("platform", 4));
        return 1;
    }

    private Object accountSetSilenceMode(P p) throws Error, JSONException {
        int peer = p.need("peer_id");
        checkPeer(peer);
        s.setSilence(peer, p.num("time", 0) == -1 ? -1 : p.num("time", 0) == 0 ? 0 : VKStore.now() + p.num("time", 0));
        return 1;
    }

    private Object accountGetPushSettings() throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, Integer> e : s.silence.entrySet()) {
            if (e.getValue() == 0) continue;
            items.put(new JSONObject().put("peer_id", e.getKey()).put("sound", 0).put("disabled_until", e.getValue()));
        }
        return new JSONObject().put("disabled", 0).put("conversations", list(items.length(), items));
    }

    /** The counters the filter names; messages: the dialogs with unread messages. */
    private Object accountGetCounters(P p) throws JSONException {
        JSONObject result = new JSONObject();
        int unread = s.unreadDialogs();
        if ((!p.has("filter") || p.str("filter").contains("messages")) && unread != 0) result.put("messages", unread);
        return result;
    }

    // ---- wall, likes, feed ----

    private JSONObject needPost(int ownerId, int postId) throws Error {
        JSONObject post = s.post(ownerId, postId);
        if (post == null) throw new Error(100, "One of the parameters specified was missing or invalid: post not found");
        return post;
    }

    private Object wallGet(P p) throws Error, JSONException {
        int ownerId = p.num("owner_id", s.me);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject post : s.posts.values()) if (post.getInt("owner_id") == ownerId) all.add(post);
        all.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        Owners owners = new Owners();
        JSONArray items = new JSONArray();
        for (JSONObject post : page(all, p.num("offset", 0), p.num("count", 20))) items.put(post(post, owners));
        JSONObject result = list(all.size(), items);
        return p.num("extended", 0) == 1 ? owners.into(result, p.fields()) : result;
    }

    private Object wallGetById(P p) throws Error, JSONException {
        JSONArray items = new JSONArray();
        Owners owners = new Owners();
        for (String id : p.str("posts").split(",")) if (s.posts.containsKey(id.trim())) items.put(post(s.posts.get(id.trim()), owners));
        return p.num("extended", 0) == 1 ? owners.into(new JSONObject().put("items", items), p.fields()) : items;
    }

    private Object wallGetComments(P p) throws Error, JSONException {
        JSONObject post = needPost(p.num("owner_id", s.me), p.need("post_id"));
        List<JSONObject> all = VKStore.list(post, "comments");
        if ("desc".equals(p.str("sort"))) Collections.reverse(all);
        Owners owners = new Owners();
        JSONArray items = new JSONArray();
        for (JSONObject c : page(all, p.num("offset", 0), p.num("count", 10))) items.put(comment(c, owners));
        JSONObject result = list(all.size(), items);
        return p.num("extended", 0) == 1 ? owners.into(result, p.fields()) : result;
    }

    private Object wallCreateComment(P p) throws Error, JSONException {
        JSONObject post = needPost(p.num("owner_id", s.me), p.need("post_id"));
        if (post.optInt("can_comment", 1) == 0) throw new Error(213, "Access to status replies denied");
        JSONArray attachments = p.has("sticker_id") ? new JSONArray().put("sticker" + p.num("sticker_id", 0)) : attachmentIds(p.str("attachments"));
        if (!p.has("message") && attachments.length() == 0) throw new Error(100, "One of the parameters specified was missing or invalid: message is empty");
        if (!post.has("comments")) post.put("comments", new JSONArray());
        JSONObject c = new JSONObject().put("id", s.newId()).put("from_id", s.me).put("date", VKStore.now()).put("text", p.str("message"));
        if (attachments.length() != 0) c.put("attachments", attachments);
        post.getJSONArray("comments").put(c);
        return new JSONObject().put("comment_id", c.getInt("id"));
    }

    private JSONObject newPost(int ownerId, String text, JSONArray attachments) throws JSONException {
        JSONObject post = new JSONObject().put("id", s.newId()).put("owner_id", ownerId).put("from_id", s.me)
                .put("date", VKStore.now()).put("text", text);
        if (attachments != null && attachments.length() != 0) post.put("attachments", attachments);
        s.posts.put(ownerId + "_" + post.getInt("id"), post);
        return post;
    }

    private Object wallPost(P p) throws Error, JSONException {
        int ownerId = p.num("owner_id", s.me);
        if (ownerId != s.me && (ownerId > 0 || !VKStore.contains(s.groups.get(-ownerId).optJSONArray("admins"), s.me))) {
            throw new Error(214, "Access to adding post denied");
        }
        JSONArray attachments = attachmentIds(p.str("attachments"));
        if (!p.has("message") && attachments.length() == 0) throw new Error(100, "One of the parameters specified was missing or invalid: message is empty");
        return new JSONObject().put("post_id", newPost(ownerId, p.str("message"), attachments).getInt("id"));
    }

    private Object wallRepost(P p) throws Error, JSONException {
        String object = p.str("object");
        JSONObject original = attachment(object) == null ? null
                : object.startsWith("wall") ? s.posts.get(object.substring(4)) : object.startsWith("photo") ? s.photos.get(object.substring(5))
                : object.startsWith("video") ? s.videos.get(object.substring(5)) : null;
        if (original == null) throw new Error(100, "One of the parameters specified was missing or invalid: object");
        int ownerId = p.has("group_id") ? -p.num("group_id", 0) : s.me;
        if (ownerId < 0 && !VKStore.contains(s.groups.get(-ownerId).optJSONArray("admins"), s.me)) throw new Error(15, "Access denied");
        // a post is copied; a photo or video becomes the new post's attachment
        JSONObject post = object.startsWith("wall") ? newPost(ownerId, p.str("message"), null).put("copy", object.substring(4))
                : newPost(ownerId, p.str("message"), new JSONArray().put(object));
        if (!original.has("reposts")) original.put("reposts", new JSONArray());
        if (!VKStore.contains(original.getJSONArray("reposts"), s.me)) original.getJSONArray("reposts").put(s.me);
        return new JSONObject().put("success", 1).put("post_id", post.getInt("id"))
                .put("reposts_count", original.getJSONArray("reposts").length())
                .put("likes_count", original.optJSONArray("likes") == null ? 0 : original.getJSONArray("likes").length());
    }

    private JSONObject likeable(P p) throws Error, JSONException {
        String type = p.has("type") ? p.str("type") : "post";
        int ownerId = p.num("owner_id", s.me);
        int itemId = p.need("item_id");
        if (type.equals("post")) return needPost(ownerId, itemId);
        if (type.equals("photo") && s.photos.containsKey(ownerId + "_" + itemId)) return s.photos.get(ownerId + "_" + itemId);
        if (type.equals("video") && s.videos.containsKey(ownerId + "_" + itemId)) return s.videos.get(ownerId + "_" + itemId);
        if (type.equals("comment")) {
            for (JSONObject post : s.posts.values()) {
                for (JSONObject c : VKStore.list(post, "comments")) if (c.getInt("id") == itemId) return c;
            }
        }
        throw new Error(100, "One of the parameters specified was missing or invalid: item_id");
    }

    private Object likes(P p, boolean add) throws Error, JSONException {
        JSONObject item = likeable(p);
        if (!item.has("likes")) item.put("likes", new JSONArray());
        JSONArray likes = item.getJSONArray("likes");
        if (add && !VKStore.contains(likes, s.me)) likes.put(s.me);
        if (!add) VKStore.remove(likes, s.me);
        return new JSONObject().put("likes", likes.length());
    }

    private Object likesIsLiked(P p) throws Error, JSONException {
        JSONObject item = likeable(p);
        return new JSONObject().put("liked", VKStore.contains(item.optJSONArray("likes"), p.num("user_id", s.me)) ? 1 : 0)
                .put("copied", VKStore.contains(item.optJSONArray("reposts"), p.num("user_id", s.me)) ? 1 : 0);
    }

    /** Posts of the user's friends and communities, newest first, less the ignored ones. */
    private Object newsfeedGet(P p) throws Error, JSONException {
        Set<Integer> sources = new HashSet<>();
        if (s.friends.containsKey(s.me)) for (int i = 0; i < s.friends.get(s.me).length(); i++) sources.add(s.friends.get(s.me).getInt(i));
        for (JSONObject g : s.groups.values()) if (VKStore.contains(g.optJSONArray("members"), s.me)) sources.add(-g.getInt("id"));
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : s.posts.entrySet()) {
            JSONObject post = e.getValue();
            if (!sources.contains(post.getInt("owner_id")) || s.ignoredPosts.contains(e.getKey())) continue;
            if (p.has("start_time") && post.getInt("date") < p.num("start_time", 0)) continue;
            all.add(post);
        }
        all.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        int offset = p.num("start_from", 0);
        Owners owners = new Owners();
        JSONArray items = new JSONArray();
        List<JSONObject> page = page(all, offset, p.num("count", 50));
        for (JSONObject post : page) {
            JSONObject item = post(post, owners);
            item.put("type", "post").put("source_id", item.remove("owner_id")).put("post_id", item.remove("id"));
            items.put(item);
        }
        JSONObject result = owners.into(new JSONObject().put("items", items), p.fields());
        if (offset + page.size() < all.size()) result.put("next_from", String.valueOf(offset + page.size()));
        return result;
    }

    private Object newsfeedIgnoreItem(P p) throws Error, JSONException {
        needPost(p.need("owner_id"), p.need("item_id"));
        s.ignoredPosts.add(p.num("owner_id", 0) + "_" + p.num("item_id", 0));
        return 1;
    }

    // ---- photos and media ----

    private Object photosGet(P p) throws Error, JSONException {
        int ownerId = p.num("owner_id", s.me);
        String album = p.str("album_id");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject photo : s.photos.values()) {
            if (photo.getInt("owner_id") != ownerId) continue;
            if (album.equals("profile") && photo.getInt("album_id") != -6) continue;
            if (album.equals("wall") && photo.getInt("album_id") != -7) continue;
            if (album.equals("saved") && photo.getInt("album_id") != -15) continue;
            all.add(photo);
        }
        if (p.num("rev", 1) == 1) all.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        JSONArray items = new JSONArray();
        for (JSONObject photo : page(all, p.num("offset", 0), p.num("count", 50))) items.put(photo(photo));
        return list(all.size(), items);
    }

    private Object uploadServer(int groupId) throws Error, JSONException {
        if (groupId != 0 && !s.groups.containsKey(groupId)) throw new Error(100, "One of the parameters specified was missing or invalid: group_id");
        return new JSONObject().put("upload_url", s.host + "/upload?owner=" + (groupId == 0 ? s.me : -groupId) + "&user=" + s.me)
                .put("album_id", groupId == 0 ? -3 : -14).put("user_id", s.me);
    }

    /** What the upload endpoint answers: the upload's id in "photo", signed by "hash". */
    JSONObject uploaded(int owner, byte[] bytes) throws JSONException {
        int id = s.newId();
        s.uploads.put(id, bytes);
        String photo = "[{\"upload\":" + id + ",\"owner\":" + owner + "}]";
        return new JSONObject().put("server", 1).put("photo", photo).put("hash", hash(photo));
    }

    static String hash(String value) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(("stand-in:" + value).getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Object savePhoto(P p, int groupId) throws Error, JSONException {
        if (!p.has("photo") || !hash(p.str("photo")).equals(p.str("hash"))) throw new Error(121, "Invalid hash");
        JSONObject upload = new JSONArray(p.str("photo")).getJSONObject(0);
        int owner = upload.getInt("owner");
        if (owner != (groupId == 0 ? s.me : -groupId) || !s.uploads.containsKey(upload.getInt("upload"))) {
            throw new Error(100, "One of the parameters specified was missing or invalid: photo");
        }
        int[] size = VKServer.imageSize(s.uploads.get(upload.getInt("upload")));
        JSONObject photo = new JSONObject().put("id", upload.getInt("upload")).put("owner_id", owner)
                .put("album_id", groupId == 0 ? -3 : -14).put("date", VKStore.now()).put("text", "")
                .put("width", size[0]).put("height", size[1]);
        if (groupId != 0) photo.put("user_id", s.me);
        s.photos.put(owner + "_" + photo.getInt("id"), photo);
        return new JSONArray().put(photo(photo));
    }

    private Object mediaGet(Map<String, JSONObject> items, P p, String kind) throws Error, JSONException {
        List<JSONObject> all = new ArrayList<>();
        if (p.has("videos")) {
            for (String id : p.str("videos").split(",")) {
                String key = id.trim().replaceAll("^(-?\\d+_\\d+)_.*", "$1");
                if (items.containsKey(key)) all.add(items.get(key));
            }
        } else {
            int ownerId = p.num("owner_id", s.me);
            for (JSONObject item : items.values()) if (item.getInt("owner_id") == ownerId) all.add(item);
            all.sort((a, b) -> b.optInt("date") - a.optInt("date"));
        }
        JSONArray result = new JSONArray();
        for (JSONObject item : page(all, p.num("offset", 0), p.num("count", 100))) result.put(media(item, kind));
        return list(all.size(), result);
    }

    // ---- boards ----

    private JSONObject topic(P p) throws Error {
        JSONObject topic = s.topics.get(p.need("topic_id"));
        if (topic == null || topic.optInt("group_id") != p.need("group_id")) throw new Error(100, "One of the parameters specified was missing or invalid: topic_id");
        return topic;
    }

    private Object boardGetTopics(P p) throws Error, JSONException {
        int groupId = p.need("group_id");
        List<Integer> wanted = p.ids("topic_ids");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject t : s.topics.values()) {
            if (t.getInt("group_id") == groupId && (wanted.isEmpty() || wanted.contains(t.getInt("id")))) all.add(t);
        }
        int order = p.num("order", 0);
        if (Math.abs(order) == 1) all.sort((a, b) -> Integer.compare(updated(b), updated(a)) * order);
        if (Math.abs(order) == 2) all.sort((a, b) -> (b.optInt("created") - a.optInt("created")) * order / 2);
        Owners owners = new Owners();
        JSONArray items = new JSONArray();
        for (JSONObject t : page(all, p.num("offset", 0), p.num("count", 40))) {
            List<JSONObject> comments = VKStore.list(t, "comments");
            JSONObject first = comments.isEmpty() ? null : comments.get(0);
            JSONObject last = comments.isEmpty() ? null : comments.get(comments.size() - 1);
            JSONObject item = new JSONObject().put("id", t.getInt("id")).put("title", t.getString("title"))
                    .put("created", t.getInt("created")).put("created_by", t.getInt("created_by"))
                    .put("updated", last == null ? t.getInt("created") : last.getInt("date"))
                    .put("updated_by", last == null ? t.getInt("created_by") : last.getInt("from_id"))
                    .put("is_closed", t.optInt("is_closed")).put("is_fixed", t.optInt("is_fixed")).put("comments", comments.size());
            if (p.num("preview", 0) != 0 && first != null) item.put("first_comment", first.getString("text"));
            if (p.num("preview", 0) != 0 && last != null) item.put("last_comment", last.getString("text"));
            owners.add(t.getInt("created_by"));
            if (last != null) owners.add(last.getInt("from_id"));
            items.put(item);
        }
        JSONObject result = list(all.size(), items);
        return p.num("extended", 0) == 1 ? owners.into(result, p.fields()) : result;
    }

    private static int updated(JSONObject topic) {
        JSONArray comments = topic.optJSONArray("comments");
        return comments == null || comments.length() == 0 ? topic.optInt("created") : comments.optJSONObject(comments.length() - 1).optInt("date");
    }

    private Object boardGetComments(P p) throws Error, JSONException {
        JSONObject topic = topic(p);
        List<JSONObject> all = VKStore.list(topic, "comments");
        if ("desc".equals(p.str("sort"))) Collections.reverse(all);
        int offset = p.num("offset", 0);
        if (p.has("start_comment_id")) {
            int i = 0;
            while (i < all.size() && all.get(i).getInt("id") != p.num("start_comment_id", 0)) i++;
            offset = i;
        }
        Owners owners = new Owners();
        JSONArray items = new JSONArray();
        for (JSONObject c : page(all, offset, p.num("count", 20))) items.put(comment(c, owners));
        JSONObject result = list(all.size(), items);
        return p.num("extended", 0) == 1 ? owners.into(result, p.fields()) : result;
    }

    private Object boardCreateComment(P p) throws Error, JSONException {
        JSONObject topic = topic(p);
        Long ban = s.bans.get(topic.getInt("group_id") + "_" + s.me);
        if (topic.optInt("is_closed") == 1 || (ban != null && (ban == 0 || ban > VKStore.now()))) {
            throw new Error(15, "Access denied: you can't post in this topic");
        }
        JSONArray attachments = p.has("sticker_id") ? new JSONArray().put("sticker" + p.num("sticker_id", 0)) : attachmentIds(p.str("attachments"));
        if (!p.has("message") && attachments.length() == 0) throw new Error(100, "One of the parameters specified was missing or invalid: message is empty");
        if (p.has("guid")) {
            for (JSONObject c : VKStore.list(topic, "comments")) if (p.str("guid").equals(c.optString("guid"))) return c.getInt("id");
        }
        if (!topic.has("comments")) topic.put("comments", new JSONArray());
        JSONObject c = new JSONObject().put("id", s.newId()).put("from_id", s.me).put("date", VKStore.now())
                .put("text", p.str("message")).put("guid", p.str("guid"));
        if (attachments.length() != 0) c.put("attachments", attachments);
        topic.getJSONArray("comments").put(c);
        return c.getInt("id");
    }

    private Object boardDeleteComment(P p) throws Error, JSONException {
        JSONObject topic = topic(p);
        JSONArray comments = topic.optJSONArray("comments");
        boolean admin = VKStore.contains(s.groups.get(topic.getInt("group_id")).optJSONArray("admins"), s.me);
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getInt("id") != p.need("comment_id")) continue;
            if (c.getInt("from_id") != s.me && !admin) throw new Error(15, "Access denied");
            comments.remove(i);
            return 1;
        }
        throw new Error(100, "One of the parameters specified was missing or invalid: comment_id");
    }

    // ---- stickers ----

    private Object storeGetProducts(P p) throws Error, JSONException {
        if (!p.str("type").equals("stickers")) throw new Error(100, "One of the parameters specified was missing or invalid: type");
        JSONArray items = new JSONArray();
        for (JSONObject product : s.products.values()) {
            boolean active = product.optInt("active") == 1;
            if (p.str("filters").contains("active") && !active) continue;
            if (p.str("filters").contains("purchased") && product.optInt("purchased") != 1) continue;
            items.put(p.num("extended", 0) == 1 ? new JSONObject(product.toString()) : product.getInt("id"));
        }
        return list(items.length(), items);
    }

    private Object storeProduct(P p, int active) throws Error, JSONException {
        JSONObject product = s.products.get(p.need("product_id"));
        if (product == null || product.optInt("purchased") != 1) throw new Error(100, "One of the parameters specified was missing or invalid: product_id");
        product.put("active", active);
        return 1;
    }
}
