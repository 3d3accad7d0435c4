/*
 * Wraps the VK API behind a lazily created singleton. The singleton keeps session state (access
 * token, user id, upload session id, dialog counter) in the "vk" SharedPreferences and sends
 * form-encoded POST requests through one shared OkHttpClient. get() adds version, language and
 * auth arguments, posts through sendRequest and unwraps "response". It also stores any profiles,
 * groups or chats it finds through addOwners into the in-memory owners map and the "owners" table,
 * and it handles error replies. list() and the helpers (getFriends, setLike, sendItem, sendPost)
 * are built on get(), mostly as "execute" calls whose code comes from raw resources. getOwner
 * reads cached owners, which come from API replies, pushOwner and addOwner.
 */
package org.sytedor.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import juli.kondr.kdondr.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.SQLiteDatabaseFixed;
import org.sytedor.ui.CaptchaActivity;
import org.sytedor.ui.UI;
import org.sytedor.ui.VKLoginActivity;

public class VK {

    public static final int appId = 5623255;

    /**
     * Collects one API call: method_name becomes the last URL path segment, and args become the
     * POST body built by toString().
     */
    public static class Params {
        String method_name;
        private HashMap<String, String> args = new HashMap<>();

        public Params(String method_name) {
            this.method_name = method_name;
        }

        public boolean contains(String name) {
            return this.args.containsKey(name);
        }

        /**
         * Null values are dropped, so callers can pass optional arguments without checking them.
         * Any other value is stored as its String.valueOf text and replaces an earlier value under
         * the same key.
         */
        public void put(String param, Object value) {
            if (value == null) {
                return;
            }
            try {
                this.args.put(param, String.valueOf(value));
            } catch (Throwable th) {
            }
        }

        /**
         * An absent key yields "" rather than null.
         */
        public String get(String param) {
            return !contains(param) ? "" : this.args.get(param);
        }

        /**
         * Values are UTF-8 URL-encoded but keys are not. Pairs come out in HashMap iteration
         * order, not insertion order, so {owner_id=1, text=a b} gives "owner_id=1&text=a+b" in
         * either order. If encoding throws, the text built so far is returned.
         */
        public String toString() {
            String r = "";
            try {
                for (Map.Entry<String, String> entry : this.args.entrySet()) {
                    if (r.length() != 0) {
                        r = r + "&";
                    }
                    r = r + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
                }
            } catch (Throwable th) {
            }
            return r;
        }
    }

    public interface APIUploadProgress {
        void onUploadProgress(int percent);
    }

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VK Instance;
    /**
     * Static and shared by all callers. It is loaded from "counter_dialogs" in the constructor and
     * written by setCounter and setLogin.
     */
    public static int counterDialogs;
    /**
     * Assigned by every constructor call. Only getInstance creates instances here, so normally it
     * is assigned once.
     */
    static OkHttpClient client;
    /**
     * Persisted under "upload_session". It is created once if missing and replaced on each
     * setLogin.
     */
    String sessionID;
    private String BASE_URL;
    private String accessToken;
    private String lang;
    private SharedPreferences preferences;
    public int userId;
    public VKOwner user;
    /**
     * Owner cache keyed by id. It is filled from the messages thread, from worker threads and from
     * get() callers, hence the concurrent map.
     */
    private ConcurrentHashMap<Integer, VKOwner> owners;
    public static final int supportId = -129032474;

    /**
     * Sent as the User-Agent header with every request in sendRequest.
     */
    public static final String USER_AGENT = "VKAndroidApp/4.3-849 (Android 5.1; SDK 22; x64; Galaxy Note 5 - 5.1 - API 22 - 2560x1440; ru)";

    /**
     * Comma-separated field list passed as "fields" by getFriends.
     */
    public static final String ownerFields = "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message," +
            "screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat";


    public static final int OFFLINE = -1;
    public static final int ONLINE_MOBILE = 1;
    public static final int ONLINE_IPHONE = 2;
    public static final int ONLINE_IPAD = 3;
    public static final int ONLINE_ANDROID = 4;
    public static final int ONLINE_WINDOWS_PHONE = 5;
    public static final int ONLINE_WINDOWS = 6;
    public static final int ONLINE_SITE = 7;

    /**
     * Reads Application.context, so the application context must be set before the first
     * getInstance call. A missing user.language property gives the text "null" through
     * String.valueOf.
     */
    public VK() {
        client = new OkHttpClient.Builder().connectTimeout(20L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(20L, TimeUnit.SECONDS).build();
        counterDialogs = 0;
        this.lang = String.valueOf(System.getProperty("user.language")).toLowerCase();
        this.owners = new ConcurrentHashMap();
        // The api.host system property can replace the default host. "/method/" is appended here
        // so that sendRequest only adds the method name.
        this.BASE_URL = System.getProperty("api.host", "https://api.vk.com") + "/method/";
        this.preferences = Application.context.getSharedPreferences("vk", Context.MODE_PRIVATE);
        this.sessionID = this.preferences.getString("upload_session", "");
        // The upload session id is generated once and then reused across launches until setLogin
        // or logout replaces or removes it.
        if (TextUtils.isEmpty(this.sessionID)) {
            this.sessionID = String.valueOf(UUID.randomUUID());
            this.preferences.edit().putString("upload_session", this.sessionID).apply();
        }
        this.accessToken = this.preferences.getString("access_token", null);
        // An empty stored token is turned into null, so an empty token and no token behave the
        // same in isLogin and get.
        if (TextUtils.isEmpty(this.accessToken)) {
            this.accessToken = null;
        }
        this.userId = this.preferences.getInt("user_id", 0);
        counterDialogs = this.preferences.getInt("counter_dialogs", 0);
        this.owners = new ConcurrentHashMap();
        // The user placeholder exists only when a nonzero id was stored; otherwise user stays null
        // until login or pushOwner.
        if (this.userId != 0) {
            this.user = new VKOwner(this.userId);
        }
    }

    /**
     * Builds the SDK auth intent with API version 5.59, this appId, revoke set to false and the
     * scope list from getScopes. Starting it and reading its result is left to the caller.
     */
    public Intent createVKIntent() {
        // com.vkontakte.android.action.SDK_AUTH
        Bundle b = new Bundle();
        b.putString("version", "5.59");
        b.putInt("client_id", appId);
        b.putBoolean("revoke", false);
        b.putString("scope", getScopes());
        Intent i = new Intent("com.vkontakte.android.action.SDK_AUTH", null);
        i.putExtras(b);
        return i;
    }

    public String getScopes() {
        // The scopes are joined by commas with no spaces, which is the form the "scope" extra
        // receives.
        return  "stats" +
                ","+"market" +
                ","+"notify" +
                ","+"friends" +
                ","+"photos" +
                ","+"audio" +
                ","+"video" +
                ","+"docs" +
                ","+"status" +
                ","+"notes" +
                ","+"pages" +
                ","+"wall" +
                ","+"groups" +
                ","+"messages" +
                ","+"offline" +
                ","+"notifications";
    }

    /**
     * Reads the comma-joined "my_chats" preference and falls back to the built-in list when it is
     * unset or empty. Each token is converted with Helper.parseInt, in stored order.
     */
    public ArrayList<Integer> getMyChats() {
        String chats = this.preferences.getString("my_chats", "");
        if (TextUtils.isEmpty(chats)) {
            chats = "34619558,34620601,34619567,34643366,34634114,34951287,34632377,34951329";
        }
        String[] my_chats = chats.split(",");
        ArrayList<Integer> result = new ArrayList();
        for (String i : my_chats) {
            result.add(Helper.parseInt(i));
        }
        return result;
    }

    public void setMyChats(ArrayList<Integer> chats) {
        // Stored in the comma-joined form that getMyChats splits again.
        this.preferences.edit().putString("my_chats", TextUtils.join(",", chats)).apply();
    }

    /**
     * Runs on the messages controller thread. Only a VKPost gets type, owner_id and item_id, and
     * only then is its local "posts" row rewritten with the post's string form. Any other object
     * sends the execute call with just the code. The row is updated before the request, so it
     * changes even if the request fails. Every exception is swallowed and the database is closed
     * afterwards.
     */
    public void setLike(final Object post) {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.getInstance();
                    Params params = new Params("execute");
                    params.put("code", Helper.getRaw(R.raw.set_like));
                    ContentValues values = new ContentValues();
                    if (post instanceof VKPost) {
                        VKPost vkPost = (VKPost) post;
                        params.put("type", "post");
                        params.put("owner_id", vkPost.ownerId);
                        params.put("item_id", vkPost.id);
                        values.put("json", String.valueOf(post));
                        database.update("posts", values, "item_id = ?", new String[]{vkPost.getItemId()});
                    }
                    VK.getInstance().get(params);
                } catch (Throwable th) {
                }
                if (database != null) {
                    database.close();
                }
            }
        });
    }

    /**
     * Starts a new thread for each call and ignores the reply. Both id lists are comma-joined, so
     * an empty list is sent as an empty string rather than left out.
     */
    public void sendItem(final ArrayList<Integer> users, final ArrayList<Integer> peerIds, final String attachmentId, final String text_msg) {
        new Thread(new Runnable() {
            public void run() {
                Params params = new Params("execute");
                params.put("code", Helper.getRaw(R.raw.share_msg));
                params.put("users", TextUtils.join(",", users));
                params.put("peers", TextUtils.join(",", peerIds));
                params.put("attachment_id", attachmentId);
                params.put("text_msg", text_msg);
                VK.getInstance().get(params);
            }
        }).start();
    }

    /**
     * Same pattern as sendItem. The int arguments become strings through Params.put, and null
     * strings are left out of the request.
     */
    public void sendPost(final int type, final int owner_id, final String text_msg, final String attachments) {
        new Thread(new Runnable() {
            public void run() {
                Params params = new Params("execute");
                params.put("code", Helper.getRaw(R.raw.share_post));
                params.put("type_object", type);
                params.put("owner_id", owner_id);
                params.put("text_msg", text_msg);
                params.put("attachments", attachments);
                VK.getInstance().get(params);
            }
        }).start();
    }

    /**
     * Updates the shared counter first, so the updateCounter event, which is posted to the UI
     * thread, finds the new value. The value is then persisted.
     */
    public void setCounter(int counter) {
        counterDialogs = counter;
        UI.post(new Runnable() {
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.updateCounter, new Object[0]);
            }
        });
        this.preferences.edit().putInt("counter_dialogs", counter).apply();
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(this.accessToken);
    }

    /**
     * Each login gets a fresh upload session id. The counter is reset only in memory; the stored
     * "counter_dialogs" keeps its old value until setCounter runs.
     */
    public void setLogin(String _accessToken, int _userId) {
        this.sessionID = String.valueOf(UUID.randomUUID());
        counterDialogs = 0;
        this.accessToken = _accessToken;
        this.userId = _userId;
        this.user = new VKOwner(this.userId);
            this.preferences.edit()
                    .putString("upload_session", this.sessionID)
                    .putString("access_token", this.accessToken)
                    .putInt("user_id", this.userId)
                    .apply();
    }

    /**
     * Setting the token to "" makes isLogin false, and get then sends api_id instead of
     * access_token. The stored session, token and user id keys are removed.
     */
    public void logout() {
        this.accessToken = "";
        this.userId = 0;
        this.preferences.edit().remove("upload_session")
                .remove("access_token")
                .remove("user_id")
                .apply();
    }

    /**
     * Owners reported as empty are ignored, so they never overwrite a cached entry. A match with
     * the signed-in id also replaces user.
     */
    public void pushOwner(VKOwner _owner) {
        if (_owner.isEmpty()) {
            return;
        }
        if (_owner.id == this.userId) {
            this.user = _owner;
        }
        this.owners.put(_owner.id, _owner);
    }

    /**
     * On a miss this returns a new, uncached VKOwner(id), so callers always get an object.
     */
    public VKOwner getOwner(int id) {
        return this.owners.containsKey(id) ? this.owners.get(id) : new VKOwner(id);
    }

    /**
     * The local "friends" table is read only for the signed-in user's full list when fromAPI is
     * false. Any other case, or an empty table, goes to the API. Only that full own list is
     * written back: old rows are deleted, then the new ids are inserted. The result keeps the
     * first five ids in their returned order and sorts the rest by name.
     */
    public ArrayList<Integer> getFriends(int UserId, boolean fromAPI, boolean isOnline) {
        ArrayList<Integer> result = new ArrayList();
        // For example, with fromAPI=false, isOnline=false and UserId equal to the signed-in id,
        // the table is read. Flip any one of these and the API is called instead.
        if (!(fromAPI || isOnline || UserId != VK.getInstance().userId)) {
            result = BaseStorage.getInstance().getFriends(UserId);
        }
        if (result.size() == 0) {
            Params params = new Params("execute");
            params.put("code", Helper.getRaw(R.raw.friends));
            params.put("user_id", UserId);
            params.put("online", isOnline ? 1 : 0);
            params.put("fields", ownerFields);
            JSONArray friendsAPI = VK.getInstance().list(params);
            SQLiteDatabaseFixed database = null;
            try {
                if (!(isOnline || UserId != VK.getInstance().userId)) {
                    database = SQLiteDatabaseFixed.getInstance();
                    // The delete runs before startTransaction, so it is not part of the
                    // transaction that holds the inserts.
                    database.delete("friends", "user_id = ?", new String[]{String.valueOf(UserId)});
                    database.startTransaction();
                }
                for (int i = 0; i < friendsAPI.length(); i++) {
                    int id = friendsAPI.getInt(i);
                    result.add(id);
                    if (!(isOnline || UserId != VK.getInstance().userId)) {
                        ContentValues values = new ContentValues();
                        values.put("vk_id", id);
                        values.put("user_id", UserId);
                        database.insertOrReplace("friends", values);
                    }
                }
                if (!(isOnline || UserId != VK.getInstance().userId)) {
                    database.endTransaction();
                }
            } catch (Throwable th) {
            }
            if (database != null) {
                database.close();
            }
        }
        // The comparator below reads names through getOwner. An id missing from the cache compares
        // by the name of a new VKOwner(id).
        BaseStorage.getInstance().getOwners(result);
        ArrayList<Integer> peoples = new ArrayList();
        if (result.size() != 0) {
            // the first five stay in their original order, the rest is sorted by name
            int top = Math.min(5, result.size());
            for (int i = 0; i < top; i++) {
                // remove(0) shifts the list each time, so the first top ids move across in order.
                // With 8 friends, ids 1 to 5 keep their places and the last 3 are sorted.
                peoples.add(result.remove(0));
            }

            Collections.sort(result, new Comparator<Integer>() {
                @Override
                public int compare(Integer id1, Integer id2) {
                    VKOwner user1 = VK.getInstance().getOwner(id1);
                    VKOwner user2 = VK.getInstance().getOwner(id2);
                    // The comparison ignores case, so "anna" and "Anna" compare as equal and can
                    // end up in either order.
                    return user1.name.compareToIgnoreCase(user2.name);
                }
            });

            Iterator it = result.iterator();
            while (it.hasNext()) {
                peoples.add((Integer) it.next());
            }
        }
        return peoples;
    }


    /**
     * Loads an owner from the database on the messages thread. On a hit it announces updateOwner
     * on the UI thread and caches it (as user too when it is the signed-in user). On a miss or a
     * parse error it falls back to the API.
     */
    public void addOwner(final int id) {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            public void run() {
                SQLiteDatabaseFixed database = null;
                VKOwner user = null;
                Cursor cursor = null;
                try {
                    database = SQLiteDatabaseFixed.getInstance();
                    cursor = database.rawQuery("SELECT json FROM owners WHERE owner_id = ?", new String[]{String.valueOf(id)});

                    // Only the first matching row is used.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        user = VKOwner.parse(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
                        VKOwner loadedOwner = user;
                        UI.post(new Runnable() {
                            public void run() {
                                // loadedOwner is captured for the posted runnable, since user is
                                // reassigned in this method and cannot be captured.
                                AppCenter.getInstance().sendEvent(AppCenter.updateOwner, loadedOwner.id, loadedOwner);
                            }
                        });
                    }
                } catch (Throwable th) {
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
                // A missing row, bad JSON or any database error leaves user null and triggers the
                // API fallback. The cache is filled only on a database hit.
                if (user == null) {
                    MessagesController.getInstance().getOwnerFromAPI(id);
                } else {
                    VK.this.pushOwner(user);
                }
            }
        });
    }

    public boolean isOwner(int id) {
        return this.owners.containsKey(id);
    }

    /**
     * Returns the unwrapped reply. If sendRequest fails, the result is the empty object created
     * below. It is null for a reply with neither "response" nor "error", and for error codes 5, 18
     * and 213. A redirect error returns the raw reply.
     */
    public JSONObject get(Params request_params) {
        // A caller-set "v" is kept; otherwise 5.59 is sent.
        if (!request_params.contains("v")) {
            request_params.put("v", "5.59");
        }
        request_params.put("lang", this.lang);
        // A signed-in call sends the token; otherwise api_id is sent.
        if (!TextUtils.isEmpty(this.accessToken)) {
            request_params.put("access_token", this.accessToken);
        } else {
            request_params.put("api_id", appId);
        }
        JSONObject returnJsonObject = new JSONObject();
        try {
            // A null body from sendRequest makes the JSONObject constructor throw, and the catch
            // keeps the empty object.
            returnJsonObject = new JSONObject(sendRequest(request_params.method_name, request_params.toString()));
            Object response;
            JSONObject value;
            if (returnJsonObject.has("response")) {
                response = returnJsonObject.get("response");
                // Non-object replies are wrapped so callers always get an object. The number 123
                // becomes {"id":123}, and an array becomes {"items":[...]}, which list() reads.
                // Any other type leaves the whole reply, "response" key included.
                if (response instanceof JSONObject) {
                    returnJsonObject = returnJsonObject.getJSONObject("response");
                } else if (response instanceof Integer) {
                    value = new JSONObject();
                    value.put("id", response);
                    returnJsonObject = value;
                } else if (response instanceof JSONArray) {
                    value = new JSONObject();
                    value.put("items", response);
                    returnJsonObject = value;
                }
                // Embedded profiles, groups and chats arrays are stored through addOwners and then
                // removed, so callers see only the rest of the payload.
                if (!(returnJsonObject.isNull("profiles") || !(returnJsonObject.get("profiles") instanceof JSONArray))) {
                    addOwners(returnJsonObject.getJSONArray("profiles"));
                    returnJsonObject.remove("profiles");
                }
                if (!(returnJsonObject.isNull("groups") || !(returnJsonObject.get("groups") instanceof JSONArray))) {
                    addOwners(returnJsonObject.getJSONArray("groups"));
                    returnJsonObject.remove("groups");
                }
                if (!(returnJsonObject.isNull("chats") || !(returnJsonObject.get("chats") instanceof JSONArray))) {
                    addOwners(returnJsonObject.getJSONArray("chats"));
                    returnJsonObject.remove("chats");
                }
            } else if (returnJsonObject.has("error")) {
                JSONObject error = returnJsonObject.getJSONObject("error");
                // Opens CaptchaActivity from the UI thread, waits 500 ms, then polls every 270 ms,
                // blocking the calling thread until isReady is set. The flag is cleared for the
                // next captcha.
                if (error.has("captcha_sid")) {
                    final String captchaImage = error.getString("captcha_img");
                    UI.post(new Runnable() {
                        public void run() {
                            Application.context.startActivity(new Intent(Application.context, CaptchaActivity.class).putExtra("img", captchaImage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
                    Thread.sleep(500);
                    while (!CaptchaActivity.isReady) {
                        Thread.sleep(270);
                    }
                    CaptchaActivity.isReady = false;
                    // An empty key gives up and returns {}. Otherwise the same params are resent
                    // with the sid and key, and a new captcha repeats this step.
                    if (TextUtils.isEmpty(CaptchaActivity.lastKey)) {
                        returnJsonObject = new JSONObject();
                    } else {
                        request_params.put("captcha_sid", error.getString("captcha_sid"));
                        request_params.put("captcha_key", CaptchaActivity.lastKey);
                        returnJsonObject = get(request_params);
                    }
                } else if (error.has("redirect_uri")) {
                    // Opens the login screen with the given URL. The calling thread does not wait,
                    // and the raw error reply is returned.
                    final String redirectUri = error.getString("redirect_uri");
                    UI.post(new Runnable() {
                        public void run() {
                            Application.context.startActivity(new Intent(Application.context, VKLoginActivity.class).putExtra("url", redirectUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
                } else {
                    switch (error.getInt("error_code")) {
                        case 5:
                            // Error 5 signs the user out and returns null.
                            logout();
                            returnJsonObject = null;
                            break;
                        case 6:
                            // Error 6 waits Helper.rand(350, 1000) milliseconds and resends the
                            // same params. This repeats for as long as error 6 comes back.
                            Thread.sleep(Helper.rand(350, 1000));
                            returnJsonObject = get(request_params);
                            break;
                        case 18:
                            UI.msg("Этот пользователь заблокирован или удален.");
                            returnJsonObject = null;
                            break;
                        case 213:
                            UI.msg("Комментирование запрещено. Вас добавили в черный список.");
                            returnJsonObject = null;
                            break;
                        default:
                            // error_text is preferred over error_msg. The caller gets {}, not
                            // null.
                            UI.msg(error.has("error_text") ? error.getString("error_text") : error.getString("error_msg"));
                            returnJsonObject = new JSONObject();
                            break;
                    }
                }
            } else {
                returnJsonObject = null;
            }
        } catch (Throwable th) {
        }
        return returnJsonObject;
    }

    /**
     * Never returns null: a null result, a missing "items" key or a non-array "items" all give an
     * empty array.
     */
    public JSONArray list(Params params) {
        JSONObject result = get(params);
        if (result != null) {
            try {
                if (result.has("items") && (result.get("items") instanceof JSONArray)) {
                    return result.getJSONArray("items");
                }
            } catch (Throwable th) {
            }
        }
        return new JSONArray();
    }

    /**
     * Each item's nested "users" are written to "chat_users" and cached as owners before the item
     * itself is parsed and cached. All rows go into one transaction. An exception stops the loop,
     * so later items are skipped.
     */
    private void addOwners(JSONArray objects) {
        if (objects != null && objects.length() != 0) {
            SQLiteDatabaseFixed database = null;
            try {
                database = SQLiteDatabaseFixed.getInstance();
                database.startTransaction();
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject item = objects.getJSONObject(i);
                    if (item.has("users") && (item.get("users") instanceof JSONArray)) {
                        JSONArray users = item.getJSONArray("users");
                        for (int n = 0; n < users.length(); n++) {
                            if (users.get(n) instanceof JSONObject) {
                                JSONObject object = users.getJSONObject(n);
                                ContentValues values = new ContentValues();
                                // A member without "invited_by" is stored with 0.
                                values.put("invited_by", object.optInt("invited_by"));
                                values.put("vk_id", object.getInt("id"));
                                // The parent item's id is stored as the chat id of each member
                                // row.
                                values.put("chat_id", item.getInt("id"));
                                database.insertOrReplace("chat_users", values);
                                VKOwner owner = VKOwner.parse(users.getJSONObject(n));
                                if (owner != null) {
                                    // The signed-in user's record replaces user here as well.
                                    if (owner.id == VK.getInstance().userId) {
                                        VK.getInstance().user = owner;
                                    }
                                    this.owners.put(owner.id, owner);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("json", String.valueOf(owner));
                                    contentValues.put("owner_id", owner.id);
                                    database.insertOrReplace("owners", contentValues);
                                }
                            }
                        }
                    }
                    // The item itself, whether a profile, group or chat, is cached and stored
                    // whether or not it had members.
                    VKOwner vkOwner = VKOwner.parse(item);
                    if (vkOwner != null) {
                        this.owners.put(vkOwner.id, vkOwner);
                        ContentValues ownerValues = new ContentValues();
                        ownerValues.put("json", String.valueOf(vkOwner));
                        ownerValues.put("owner_id", vkOwner.id);
                        database.insertOrReplace("owners", ownerValues);
                    }
                }
                database.endTransaction();
            } catch (Throwable th) {
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Returns the response body as a string, or null on any failure, including an empty body. The
     * HTTP status is not checked, so any non-empty body is passed to get().
     */
    private String sendRequest(String method, String post) {
        String response = null;
        int ID = Helper.rand();
        try {
            Log.e("VKSendRequest", "OkHttp: id=" + ID + ": " + BASE_URL + "/" + method);
            // A null media type creates a body with no Content-Type of its own.
            RequestBody body = RequestBody.create(null, post);

            Request.Builder request = new Request.Builder()
                    .url(BASE_URL + method)
                    .post(body)
                    .addHeader("User-Agent", USER_AGENT);

            Response resp = client.newCall(request.build()).execute();
            response = resp.body().string();
            if (!TextUtils.isEmpty(response)) {
                Log.e("VKSendRequest", "OkHttp: id=" + ID + ": result: " + response);
            } else {
                // An empty body is treated as a failure, so get() receives null and keeps its
                // empty object.
                throw new Throwable();
            }
        } catch (Throwable th) {
            Log.e("VKSendRequest", "OkHttp: id=" + ID + ": error: " + th);
            response = null;
        }
        return response;
    }

    /**
     * Reads the whole stream in 1024-char chunks using the platform default charset. The stream is
     * always closed in finally. A close failure is only printed, while a read failure still throws
     * IOException after the close.
     */
    public static String streamToString(InputStream is) throws IOException {
        InputStreamReader input = new InputStreamReader(is);
        StringWriter writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                writer.write(buffer, 0, read);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * Double-checked locking: the first check avoids locking once the instance exists, and the
     * second check, made under the lock, stops two threads from each building one.
     */
    public static VK getInstance() {
        VK localInstance = Instance;
        if (localInstance == null) {
            synchronized (VK.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    localInstance = new VK();
                    Instance = localInstance;
                }
            }
        }
        return localInstance;
    }
}
