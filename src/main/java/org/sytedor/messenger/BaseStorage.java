/*
 * Keeps the messenger's local SQLite cache. The helper defines the tables, and the data methods
 * read or write posts, lists, stickers, chat members, friends, dialogs and messages through the
 * shared SQLiteDatabaseFixed instance, closing it at the end of each call. Stored rows hold JSON
 * strings that the readers parse back into model objects. Most readers then collect the ids of the
 * users, groups and chats those objects mention and push matching rows of the owners table into
 * VK's in-memory owner cache; some also send one execute request for profiles still empty there.
 * Each data method catches every Throwable, so a failure ends the call quietly or with one log
 * line, keeping whatever was gathered so far.
 */
package org.sytedor.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKChatUser;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPost;
import org.sytedor.api.models.VKProduct;

public class BaseStorage extends SQLiteOpenHelper {
    /**
     * Lazily created shared instance handed out by getInstance; it is assigned only inside the
     * synchronized block there.
     */
    private static BaseStorage Instance = null;

    /**
     * Opens or creates the database file named "db" with the default cursor factory at schema
     * version 2; onUpgrade runs when an older file is found.
     */
    public BaseStorage(Context context) { super(context, "db", null, 2); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Schema for a fresh install. Most tables use an autoincrement position key, so ordering
        // by position returns rows in insertion order; json blob columns hold the string form of
        // model objects or raw JSON.
        db.execSQL("create table accounts (position integer primary key autoincrement, access_token text, owner_id integer unique, user_id integer);");
        db.execSQL("create table recent_emoji (position integer primary key autoincrement, emoji_code text);");
        // owner_id is unique, so each user, group or chat profile has at most one row; the IN
        // queries below read profiles from here.
        db.execSQL("create table owners (position integer primary key autoincrement, json blob, owner_id integer unique);");
        db.execSQL("create table posts (position integer primary key autoincrement, json blob, list_id text, item_id text);");
        db.execSQL("create table lists (position integer primary key autoincrement, json blob, list_id text);");
        db.execSQL("create table stickers (position integer primary key autoincrement, json blob, from_vk integer);");
        // dialogs and messages are keyed by peer_id and msg_id rather than position, and their
        // readers order them by unix_date instead.
        db.execSQL("create table dialogs (peer_id integer primary key autoincrement, json blob, unix_date integer, status integer, msg_id integer, unread integer);");
        db.execSQL("create table friends (position integer primary key autoincrement, vk_id integer, user_id integer);");
        db.execSQL("create table chat_users (position integer primary key autoincrement, vk_id integer, chat_id integer, invited_by integer);");
        db.execSQL("create table messages (msg_id integer primary key autoincrement, random_id integer, peer_id integer, json blob, unix_date integer, status integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 files lack the posts table, so upgrading from 1 creates it; every other table
        // is left as it was.
        switch (oldVersion) {
            case 1: {
                db.execSQL("create table posts (position integer primary key autoincrement, json blob, list_id text, item_id text);");
            } break;
        }
    }

    /**
     * Stores one page of posts for a list and returns them parsed. Each JSON object goes through
     * VKPost.parse, is saved as String.valueOf of the parsed post with its list id and item id,
     * and is added to the result in array order. With clear_prev true the list's old rows are
     * deleted first, before the transaction starts. On any error it logs and returns the posts
     * parsed so far.
     */
    public ArrayList<VKPost> setPosts(String List_ID, JSONArray array, boolean clear_prev)
    {
        ArrayList<VKPost> items = new ArrayList<VKPost>();
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            if(clear_prev)db.delete("posts","list_id = ?", new String[]{List_ID});
            db.startTransaction();
            VKPost p;
            for (int i = 0; i < array.length(); i++) {
                p = VKPost.parse(array.getJSONObject(i));
                ContentValues cv = new ContentValues();
                cv.put("json", String.valueOf(p));
                cv.put("list_id", List_ID);
                cv.put("item_id", p.getItemId());
                db.insertOrReplace("posts", cv);
                items.add(p);
            }
            db.endTransaction();
        } catch(Throwable e){Log.e("SQLError",String.valueOf(e));}
        // The handle is closed whether or not the try block failed.
        if(db!=null)db.close();
        return items;
    }
    /**
     * Reads the posts of a list in stored order and loads the profiles of their authors. Author
     * ids of each post and of each repost in copy_history are gathered, then handed to getOwners
     * after the cursor and database are closed.
     */
    public ArrayList<VKPost> getPosts(String listid)
    {
        ArrayList<VKPost> posts = new ArrayList<VKPost>();
        ArrayList<Integer> owners = new ArrayList<Integer>();
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            Cursor c = db.query("posts", new String[]{"json"}, "list_id = ?", new String[]{String.valueOf(listid)}, "position");
            VKPost post;
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                do {
                    post = VKPost.parse(new JSONObject(c.getString(ijson)));
                    posts.add(post);
                    // The indexOf check keeps ids distinct, so three posts by one author add a
                    // single id.
                    if(owners.indexOf(post.from_id) == -1) owners.add(post.from_id);
                    if(post.copy_history!=null && post.copy_history.size()!=0) {
                        for (VKPost cp : post.copy_history) {
                            if(owners.indexOf(cp.from_id) == -1) owners.add(cp.from_id);
                        }
                    }
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
        } catch(Throwable e){Log.e("SQLError",String.valueOf(e));}
        if(db!=null)db.close();
        // getOwners takes its own database handle, after this method has closed its own, and fills
        // VK's owner cache; nothing comes back from it.
        BaseStorage.getInstance().getOwners(owners);
        return posts;
    }

    /**
     * Appends every stored sticker product to MessagesController's products list without clearing
     * that list first; each product keeps its row position in sqlPosition. Errors are swallowed.
     */
    public void getStickers()
    {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            // position DESC gives the reverse of insertion order, so rows inserted as 1, 2, 3 load
            // as 3, 2, 1.
            Cursor c = db.query("stickers", new String[]{"json", "position"}, null, null, "position DESC");
            VKProduct product;
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                int iposition = c.getColumnIndex("position");
                do {
                    product = new VKProduct(new JSONObject(c.getString(ijson)));
                    product.sqlPosition = c.getInt(iposition);
                    MessagesController.getInstance().products.add(product);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
        } catch(Throwable e){}
        if(db!=null)db.close();
    }

    /**
     * Replaces the whole stickers table with MessagesController's current products in list order;
     * autoincrement assigns the new rows fresh positions.
     */
    public void updateStickers()
    {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            db.delete("stickers");
            ContentValues cv;
            for(VKProduct product : MessagesController.getInstance().products){
                cv = new ContentValues();
                // fromVK is stored as 1 or 0 because the column is an integer.
                cv.put("from_vk",product.fromVK ? 1 : 0);
                cv.put("json", String.valueOf(product));
                db.insertOrReplace("stickers", cv);
            }
        } catch(Throwable e){}
        if(db!=null)db.close();
    }

    /**
     * Writes one lists row with an explicit position, the table's primary key, so a caller can
     * target the row whose position getList reported as sql_position.
     */
    public void replaceItem(int position, String json, String listid)
    {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            ContentValues cv = new ContentValues();
            cv.put("json", json);
            cv.put("position", position);
            cv.put("list_id", listid);
            db.insertOrReplace("lists", cv);
        } catch(Throwable e){}
        if(db!=null)db.close();
    }

    /**
     * Replaces all rows of one list with the objects of array, stored in array order as JSON
     * strings; the delete runs before the transaction begins. Errors are ignored.
     */
    public void setList(String listid, JSONArray array)
    {
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            db.delete("lists","list_id = ?", new String[]{listid});
            db.startTransaction();
            for (int i = 0; i < array.length(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("json", String.valueOf(array.getJSONObject(i)));
                cv.put("list_id", listid);
                db.insertOrReplace("lists", cv);
            }
            db.endTransaction();
        } catch(Throwable e){}
        if(db!=null)db.close();
    }

    /**
     * Returns the stored objects of a list in insertion order, each with an added sql_position
     * field holding its row position; the array is empty when nothing is stored or reading fails.
     */
    public JSONArray getList(String listid)
    {
        JSONArray items = new JSONArray();
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            Cursor c = db.query("lists", new String[]{"json", "position"}, "list_id = ?", new String[]{String.valueOf(listid)}, "position");
            JSONObject obj;
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                int ipos = c.getColumnIndex("position");
                do {
                    obj = new JSONObject(c.getString(ijson));
                    obj.put("sql_position", c.getInt(ipos));
                    items.put(obj);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
        } catch(Throwable e){}
        if(db!=null)db.close();
        return items;
    }

    /**
     * Loads the members of a chat from chat_users, pushes their stored profiles into VK's owner
     * cache, and sends one execute request for members whose profile is still empty. Either the
     * plain chat id or the offset peer id may be passed.
     */
    public ArrayList<VKChatUser> getChatUsers(int peer_id)
    {
        // chat peer ids are offset by 2000000000; the table stores the plain chat id
        if(peer_id>2000000000)peer_id = Math.abs(peer_id - 2000000000);
        // Example: 2000000005 becomes 5, while 5 is used as is.
        ArrayList<VKChatUser> chatUsers = new ArrayList<VKChatUser>();
        SQLiteDatabaseFixed db = null;
        try {
            ArrayList<Integer> ownerIds = new ArrayList<Integer>();
            db = SQLiteDatabaseFixed.getInstance();
            Cursor c = db.query("chat_users", new String[]{"vk_id", "invited_by"}, "chat_id = ?", new String[]{String.valueOf(peer_id)}, "position");
            if (c != null && c.moveToFirst()) {
                int uid, ivkid = c.getColumnIndex("vk_id");
                int invitedBy = c.getColumnIndex("invited_by");
                do {
                    uid = c.getInt(ivkid);
                    // The member's peer id is rebuilt from the plain chat id, turning 5 back into
                    // 2000000005.
                    chatUsers.add(new VKChatUser(uid, 2000000000 + peer_id, c.getInt(invitedBy)));
                    ownerIds.add(uid);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            // Member ids are joined into the IN list, so [1, 2] gives IN (1,2).
            c = db.rawQuery("SELECT json FROM owners WHERE owner_id IN (" + TextUtils.join(",", ownerIds) + ")", null);
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                do {
                    VK.getInstance().pushOwner(VKOwner.parse(new JSONObject(c.getString(ijson))));
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            ArrayList<Integer> empty_user_ids = new ArrayList<Integer>(),
                               empty_group_ids = new ArrayList<Integer>(),
                               empty_chat_ids = new ArrayList<Integer>();
            // Members whose profile is still empty in the cache are sorted by type for the
            // request; anything that is neither chat nor group counts as a user.
            for(Integer owner_id : ownerIds){
                VKOwner owner = VK.getInstance().getOwner(owner_id);
                if(owner.isEmpty()) {
                    // Chats are sent as plain chat ids; groups, whose ids are negative, are sent
                    // as positive numbers, for example -123 becomes 123.
                    if(owner.type == VKOwner.CHAT){
                        empty_chat_ids.add(Math.abs(owner.id - 2000000000));
                    } else if(owner.type == VKOwner.GROUP){
                        empty_group_ids.add(Math.abs(owner.id));
                    } else {
                        empty_user_ids.add(owner.id);
                    }
                }
            }
            // At most one request is sent, and only when some id is still unresolved; the result
            // of get is not used here.
            if(empty_user_ids.size() != 0 || empty_group_ids.size() != 0 || empty_chat_ids.size() != 0) {
                VK.Params p = new VK.Params("execute");
                // The execute code comes from a raw resource and each id list is joined with
                // commas; an empty list joins to an empty string.
                p.put("code", Helper.getRaw(R.raw.owners));
                p.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                p.put("users", TextUtils.join(",", empty_user_ids));
                p.put("groups", TextUtils.join(",", empty_group_ids));
                p.put("chats", TextUtils.join(",", empty_chat_ids));
                VK.getInstance().get(p);

            }
        } catch(Throwable e){}
        if(db!=null)db.close();
        return chatUsers;
    }

    /**
     * Loads profiles for the given ids from the owners table into VK's owner cache, then requests
     * those still missing in one execute call. Works on a copy, so the caller's list is left
     * unchanged.
     */
    public void getOwners(ArrayList<Integer> _ownerIds) {
        ArrayList<Integer> ownerIds = new ArrayList<Integer>();
        for(Integer f : _ownerIds)ownerIds.add(f);
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            Cursor c = db.rawQuery("SELECT json FROM owners WHERE owner_id IN (" + TextUtils.join(",", ownerIds) + ")", null);
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                VKOwner us;
                do {
                    us = VKOwner.parse(new JSONObject(c.getString(ijson)));
                    if(!us.isEmpty()){
                        VK.getInstance().pushOwner(us);
                        // Each id found with a non-empty profile is removed by index, so ownerIds
                        // ends up holding only unresolved ids; stored rows that parse to an empty
                        // owner stay in it.
                        int index = ownerIds.indexOf(us.id);
                        if (index != -1) ownerIds.remove(index);
                    }
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            // When every id was found in the table, no cache check or request follows.
            if(ownerIds.size()!=0) {
                ArrayList<Integer> empty_user_ids = new ArrayList<Integer>(),
                        empty_group_ids = new ArrayList<Integer>(),
                        empty_chat_ids = new ArrayList<Integer>();
                for(Integer owner_id : ownerIds){
                    VKOwner owner = VK.getInstance().getOwner(owner_id);
                    // Ids that VK's cache already holds as non-empty are skipped, even if the
                    // table lacked them.
                    if(owner.isEmpty()) {
                        if(owner.type == VKOwner.CHAT){
                            empty_chat_ids.add(Math.abs(owner.id - 2000000000));
                        } else if(owner.type == VKOwner.GROUP){
                            empty_group_ids.add(Math.abs(owner.id));
                        } else {
                            empty_user_ids.add(owner.id);
                        }
                    }
                }
                if(empty_user_ids.size() != 0 || empty_group_ids.size() != 0 || empty_chat_ids.size() != 0) {
                    VK.Params p = new VK.Params("execute");
                    p.put("code", Helper.getRaw(R.raw.owners));
                    p.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                    p.put("users", TextUtils.join(",", empty_user_ids));
                    p.put("groups", TextUtils.join(",", empty_group_ids));
                    p.put("chats", TextUtils.join(",", empty_chat_ids));
                    VK.getInstance().get(p);
                }
            }
        } catch(Throwable e){}
        if(db!=null)db.close();
    }

    /**
     * Returns the friend ids stored for a user in insertion order and pushes every stored profile
     * of those friends into VK's owner cache. Unlike getOwners it sends no request for missing
     * profiles.
     */
    public ArrayList<Integer> getFriends(int uid) {
        ArrayList<Integer> items = new ArrayList<>();
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            Cursor c = db.query("friends", new String[]{"vk_id"}, "user_id = ?", new String[]{String.valueOf(uid)}, "position");
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("vk_id");
                do {
                    items.add(c.getInt(ijson));
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            c = db.rawQuery("SELECT json FROM owners WHERE owner_id IN (" + TextUtils.join(",", items) + ")", null);
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                VKOwner us;
                do {
                    us = VKOwner.parse(new JSONObject(c.getString(ijson)));
                    VK.getInstance().pushOwner(us);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
        } catch(Throwable e){}
        if(db!=null)db.close();
        return items;
    }

    /**
     * Returns up to 20 dialogs, newest unix_date first, taking status, unread count, date and last
     * message id from the table columns rather than the JSON. Profiles of the current user and of
     * each dialog's sender, peer and action member are pushed into VK's owner cache; missing ones
     * are not requested.
     */
    public ArrayList<VKDialog> getDialogs()
    {
        ArrayList<VKDialog> items = new ArrayList<>();
        SQLiteDatabaseFixed db = null;
        try {
            db = SQLiteDatabaseFixed.getInstance();
            VKDialog dialog;
            ArrayList<Integer> owner_id_list = new ArrayList<>();
            owner_id_list.add(VK.getInstance().userId);
            // The LIMIT rides on the order clause, keeping only the 20 most recent rows.
            Cursor c = db.query("dialogs", new String[]{"json", "status", "unread", "msg_id", "unix_date"}, null, null, "unix_date DESC LIMIT 20");
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                int ist = c.getColumnIndex("status");
                int iunr = c.getColumnIndex("unread");
                int imid = c.getColumnIndex("msg_id");
                int idat = c.getColumnIndex("unix_date");
                do {
                    dialog = new VKDialog(new JSONObject(c.getString(ijson)));
                    if(owner_id_list.indexOf(dialog.from_id)==-1)owner_id_list.add(dialog.from_id);
                    if(owner_id_list.indexOf(dialog.peer_id)==-1)owner_id_list.add(dialog.peer_id);
                    if(owner_id_list.indexOf(dialog.action_mid)==-1)owner_id_list.add(dialog.action_mid);
                    dialog.status = c.getInt(ist);
                    // A stored status of 0 is read as STATUS_UNREAD, here and in getMessages.
                    if(dialog.status == 0)dialog.status = VKMessage.STATUS_UNREAD;
                    dialog.unread = c.getInt(iunr);
                    dialog.date = c.getInt(idat);
                    dialog.last_msg_id = c.getInt(imid);
                    items.add(dialog);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            c = db.rawQuery("SELECT json FROM owners WHERE owner_id IN (" + TextUtils.join(",", owner_id_list) + ")", null);
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                VKOwner us;
                do {
                    us = VKOwner.parse(new JSONObject(c.getString(ijson)));
                    VK.getInstance().pushOwner(us);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
        } catch(Throwable e){}
        if(db!=null)db.close();
        return items;
    }

    /**
     * Returns up to the 60 newest messages of a peer, oldest first, with status and random id
     * taken from the table columns. Only for chats are participant profiles loaded from the owners
     * table and the still-empty ones requested in one execute call.
     */
    public ArrayList<VKMessage> getMessages(int peer_id)
    {
        ArrayList<VKMessage> items = new ArrayList<>();
        SQLiteDatabaseFixed db = null;
        try {
            VKMessage message;
            Set<Integer> owner_id_list = new HashSet<>();
            db = SQLiteDatabaseFixed.getInstance();
            // Messages dated 1 to 100 come back as 100 down to 41; the reverse at the end turns
            // that into 41 to 100.
            Cursor c = db.query("messages", new String[]{"json", "status", "random_id"}, "peer_id = ?", new String[]{String.valueOf(peer_id)}, "unix_date DESC LIMIT 60");
            if (c != null && c.moveToFirst()) {
                int ijson = c.getColumnIndex("json");
                int ist = c.getColumnIndex("status");
                int irid = c.getColumnIndex("random_id");
                do {
                    message = new VKMessage(new JSONObject(c.getString(ijson)));
                    // For peers at or below 2000000000 owner_id_list stays empty, so the lookup
                    // loop below does nothing.
                    if(peer_id > 2000000000){
                        owner_id_list.add(message.peer_id);
                        owner_id_list.add(message.from_id);
                        if(message.action_mid!=0)owner_id_list.add(message.action_mid);
                    }
                    message.status = c.getInt(ist);
                    if(message.status == 0)message.status = VKMessage.STATUS_UNREAD;
                    message.random_id = c.getInt(irid);
                    items.add(message);
                } while (c.moveToNext());
            }
            if(c!=null && !c.isClosed())c.close();
            if(peer_id > 2000000000) {
                c = db.rawQuery("SELECT json FROM owners WHERE owner_id IN (" + TextUtils.join(",", owner_id_list) + ")", null);
                if (c != null && c.moveToFirst()) {
                    int ijson = c.getColumnIndex("json");
                    VKOwner us;
                    do {
                        us = VKOwner.parse(new JSONObject(c.getString(ijson)));
                        VK.getInstance().pushOwner(us);
                    } while (c.moveToNext());
                }
                if (c != null && !c.isClosed()) c.close();
            }
            ArrayList<Integer> empty_user_ids = new ArrayList<>(),
                    empty_group_ids = new ArrayList<>(),
                    empty_chat_ids = new ArrayList<>();
            for(Integer owner_id : owner_id_list){
                VKOwner owner = VK.getInstance().getOwner(owner_id);
                if(owner.isEmpty()) {
                    // Here anything that is neither chat nor user is sent as a group, the opposite
                    // default from getChatUsers and getOwners.
                    if(owner.type == VKOwner.CHAT){
                        empty_chat_ids.add(Math.abs(owner.id - 2000000000));
                    } else if(owner.type == VKOwner.USER){
                        empty_user_ids.add(owner.id);
                    } else {
                        empty_group_ids.add(Math.abs(owner.id));
                    }
                }
            }
            if(empty_user_ids.size() != 0 || empty_group_ids.size() != 0 || empty_chat_ids.size() != 0) {
                VK.Params p = new VK.Params("execute");
                p.put("code", Helper.getRaw(R.raw.owners));
                p.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                p.put("users", TextUtils.join(",", empty_user_ids));
                p.put("groups", TextUtils.join(",", empty_group_ids));
                p.put("chats", TextUtils.join(",", empty_chat_ids));
                VK.getInstance().get(p);

            }
        } catch(Throwable e){}
        if(db!=null)db.close();
        // Reversing the descending query result gives chronological order.
        Collections.reverse(items);
        return items;
    }


    /**
     * Closes the helper's open database when this object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second read inside the lock stops two threads from each creating one. The instance is
     * built with Application.context.
     */
    public static BaseStorage getInstance() {
        BaseStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (BaseStorage.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new BaseStorage(Application.context);
                }
            }
        }
        return localInstance;
    }
}
