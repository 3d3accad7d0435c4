/*
 * Models a conversation party (a user, group, chat, public chat or link) and converts it between
 * several JSON shapes. parse calls parse_, which picks a branch by the keys present, and falls
 * back to a placeholder owner on any error. toJSON writes a compact form tagged with "sql", and
 * the first branch of parse_ reads that form back, so key names on both sides must stay in step.
 * The id-only constructor infers type and screen name from numeric id ranges, and these match the
 * offsets parse_ adds for chats, public chats and groups. The loosely typed object field carries
 * per-type state: an Object[] for users and a count for chats.
 */
package org.sytedor.api.models;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.messenger.Helper;

public class VKOwner extends VKModel {

    /**
     * Indices into names, in the order parse_ adds the declined forms; getOtherName resolves only
     * NAME_ACC from the list.
     */
    public static final int NAME_INS = 0;
    public static final int NAME_ACC = 1;
    public static final int NAME_DAT = 2;

    /**
     * Values of type; toJSON writes them and the sql branch of parse_ reads them back, so
     * renumbering one breaks stored owners.
     */
    public static final int USER = 1;
    public static final int GROUP = 2;
    public static final int CHAT = 3;
    public static final int LINK = 4;
    public static final int PUBLIC_CHAT = 5;
    
    public String name;
    /**
     * Holds three declined names in NAME_INS, NAME_ACC, NAME_DAT order, or stays empty; only user
     * branches fill it.
     */
    private ArrayList<String> names = new ArrayList<String>();
    public String photo = null;
    public String photoBig = null;
    /**
     * Extra text: a link's url, a user's mobile phone (an empty string when there is none), or the
     * stored value.
     */
    public String other = null;
    public int id = 0;
    public String status = null;
    /**
     * Chats reuse this for the admin id, which toJSON writes as admin_id.
     */
    public int sex = 0;
    /**
     * For chats this holds membership state (left, kicked or default) instead of a handle.
     */
    public String screenName;
    public int type;
    public boolean verified;
    /**
     * Per-type state: for users an Object[] of online type, last-seen time (Integer or Long) and a
     * device or last_type code; for chats and public chats an Integer; otherwise null. toJSON
     * casts it by type, so any other shape throws there.
     */
    public Object object;
    /**
     * Set by parse_ and checked by toJSON; the isPhoto() method instead checks that both URLs are
     * present.
     */
    public boolean isPhoto = false;
    public boolean writeMessage = true;

    public boolean notificationSound = true;

    public VKOwner()
    {
    }

    /**
     * Builds a placeholder from an id alone. Above 2100000000 it is a public chat, e.g. 2100000005
     * gets topic suffix 5. Negative ids give a group, e.g. -42 gives club42. 0 gives a link with
     * no screen name. Exactly 1000000000, and 2000000000 up to 2100000000, give a chat. Other
     * positive ids give a user, e.g. 5 gives id5.
     */
    public VKOwner(int id) {
        this.id = id;
        object = null;
        // The support id gets a fixed display name; any other id gets "...", which isEmpty()
        // treats as not loaded.
        if(this.id==VK.supportId) this.name = "Помощь";
        else this.name = "...";
        this.photo = null;
        this.photoBig = null;


        if(id>2100000000)
        {
            type = VKOwner.PUBLIC_CHAT;
            screenName = "topic-127135082_" + Math.abs(id - 2100000000);
        } else if((1000000000<=id) || (0>=id && -2000000000<=id)) {
            // Negative ids and ids strictly between 1000000000 and 2000000000 become groups here;
            // 2000000000 and above fall to the chat branch.
            if ((id > 1000000000 && 2000000000 > id) || id < 0) {
                type = VKOwner.GROUP;
                screenName = "club" + Math.abs(id);
            } else
            if(id == 0){
                type = VKOwner.LINK;
            }
            else {
                screenName = "default";
                // Chats start with a member count of 0, the Integer that toJSON casts for CHAT.
                object=0;
                type = VKOwner.CHAT;
            }
        }
        else {
            type = VKOwner.USER;
            screenName = "id" + id;
        }


        this.verified = false;
    }

    /**
     * Only NAME_ACC reads the names list; any other index returns name. An empty list makes get
     * throw, and the catch then falls back to name as well.
     */
    public String getOtherName(int i) {
        try {
            if (i == VKOwner.NAME_ACC) {
                return names.get(VKOwner.NAME_ACC);
            } else {
                return name;
            }
        } catch(Throwable e) {
            return name;
        }
    }

    public boolean isEmpty() {
        // Links (id 0) and placeholders still named "..." count as empty. id is tested first, so a
        // default-constructed owner with a null name never reaches equals.
        return id == 0 || name.equals("...");
    }

    public boolean isPhoto() {
        return photo!=null && photoBig!=null;
    }

    /**
     * Never throws: on any failure it logs and returns new VKOwner(1), a user with screen name id1
     * whose name is "..." unless 1 is VK.supportId.
     */
    public static VKOwner parse(JSONObject jo) {
        try {
            return parse_(jo);
        } catch (Throwable e) {
            Log.e("VKSendRequest", "owner: " + e);
            return new VKOwner(1);
        }
    }

    /**
     * Picks one branch by keys, in this order: sql (stored form), first_name with last_name
     * (user), url (link), is_public_chat, title (chat), name (group). The order decides mixed
     * input; for example, an object with both url and title becomes a link. With none of these
     * keys the owner keeps defaults: id 0 and a null name. A missing required key throws
     * JSONException.
     */
    public static VKOwner parse_(JSONObject jo) throws JSONException {
        VKOwner owner = new VKOwner();
        owner.object = null;
        // can_write_private_message counts by presence alone, since toJSON writes it only when
        // true.
        if(jo.has("sql")) {
            owner.notificationSound = jo.has("notification_sound") && jo.getInt("notification_sound") == 1;
            owner.writeMessage = jo.has("can_write_private_message");
            owner.id = jo.getInt("id");
            owner.name = jo.getString("name");
            if(jo.has("photo") && jo.has("photoBig")) {
                owner.photo = jo.getString("photo");
                owner.photoBig = jo.getString("photoBig");
                owner.isPhoto = true;
            }
            else owner.isPhoto = false;

            owner.type = jo.getInt("type");
            // type and verified are required here; toJSON always writes both.
            owner.verified = jo.getInt("verified")==1;
            if(jo.has("status"))
                owner.status = jo.getString("status");
            if(jo.has("other"))
                owner.other = jo.getString("other");

            switch(owner.type) {
                case USER:
                    owner.screenName = jo.has("screen_name") ? jo.getString("screen_name") : "id" + owner.id;
                    if(jo.has("last_time")) {
                        // Keeps last_time as Integer or Long, depending on how the JSON parsed it,
                        // so toJSON can write the same type back; -1 leaves the online type
                        // unknown.
                        owner.object = new Object[]{ -1, jo.get("last_time") instanceof Integer? jo.getInt("last_time"): jo.getLong("last_time") , jo.getInt("last_type")};
                    } else
                        owner.object = new Object[]{ -1, 0, 0 };
                    // Declined names are restored only when all three exist, so names holds either
                    // 0 or 3 entries.
                    if(jo.has("name_ins") && jo.has("name_acc") && jo.has("name_dat")) {
                        owner.names.add(jo.getString("name_ins"));
                        owner.names.add(jo.getString("name_acc"));
                        owner.names.add(jo.getString("name_dat"));
                    }
                    if(jo.has("sex"))
                        owner.sex = jo.getInt("sex");
                    break;

                case GROUP:
                    owner.screenName = jo.has("screen_name") ? jo.getString("screen_name") : "club" + Math.abs(owner.id);
                    break;

                case PUBLIC_CHAT:
                    if(jo.has("screen_name"))
                        owner.screenName = jo.getString("screen_name");
                    break;

                case CHAT:
                    // Chat state, member count and admin id come from the keys toJSON writes for
                    // CHAT; status_chat and admin_id are required.
                    owner.screenName = jo.getString("status_chat");
                    owner.object = jo.has("members_count") ? jo.getInt("members_count") : 0;
                    owner.sex = jo.getInt("admin_id");
                    break;
            }
        }
        else
        if(jo.has("first_name") && jo.has("last_name")) {
            owner.id = jo.getInt("id");
            owner.screenName = jo.has("screen_name") ? jo.getString("screen_name") : "id" + owner.id;

            owner.name = jo.getString("first_name") + " "
                    + jo.getString("last_name");
            // Each declined form falls back to the plain name, so this branch always leaves three
            // entries in names.
            if(jo.has("first_name_ins") && jo.has("last_name_ins"))
                owner.names.add(jo.getString("first_name_ins") + " " + jo.getString("last_name_ins"));
            else owner.names.add(owner.name);
            if(jo.has("first_name_acc") && jo.has("last_name_acc"))
                owner.names.add(jo.getString("first_name_acc") + " " + jo.getString("last_name_acc"));
            else owner.names.add(owner.name);
            if(jo.has("first_name_dat") && jo.has("last_name_dat"))
                owner.names.add(jo.getString("first_name_dat") + " " + jo.getString("last_name_dat"));
            else owner.names.add(owner.name);





            // A deactivated user gets no photo and cannot be written to, and stores a four-element
            // object with an unknown online type; status and other are not read.
            if(jo.has("deactivated")) {
                owner.photo = null;
                owner.photoBig = null;
                owner.isPhoto = false;
                owner.writeMessage = false;
                owner.sex = 0;
                owner.verified = false;
                owner.type = USER;
                owner.object = new Object[]{-1, 0, 0, 0};
            } else {
                // A has_photo value of 1 requires photo_50 and photo_100, or JSONException
                // follows. Without it, both URLs are still used when photo_50 begins with neither
                // an http nor an https vk prefix.
                if(jo.has("has_photo") && jo.getInt("has_photo") == 1) {
                    owner.isPhoto = true;
                    owner.photo = jo.getString("photo_50");
                    owner.photoBig = jo.getString("photo_100");
                } else if (jo.has("photo_100") && jo.has("photo_50") && !jo.getString("photo_50").startsWith("http://vk") && !jo.getString("photo_50").startsWith("https://vk")) {
                    owner.isPhoto = true;
                    owner.photo = jo.getString("photo_50");
                    owner.photoBig = jo.getString("photo_100");
                } else {
                    owner.isPhoto = false;
                    owner.photo = null;
                    owner.photoBig = null;
                }

                // Only the value 1 allows writing; when the key is absent the result is false.
                owner.writeMessage = jo.has("can_write_private_message") && jo.getInt("can_write_private_message") == 1;

                if(jo.has("sex"))
                    owner.sex = jo.getInt("sex");

                if(jo.has("verified"))
                    owner.verified = jo.getInt("verified")==1;
                else
                    owner.verified = false;

                owner.type = USER;

                if (jo.has("mobile_phone"))
                    owner.other = jo.getString("mobile_phone");
                else
                    owner.other = "";

                if (jo.has("status")) {
                    owner.status = jo.getString("status");
                }
                int onlineType = -1; // не известен
                // Online without an app id gives ONLINE_SITE; a present online_app overrides this
                // below.
                if (jo.has("online")) {
                    if (jo.getInt("online") == 1) {
                        onlineType = VK.ONLINE_SITE;
                    }
                }

                // map the online application id to an online type
                if(jo.has("online_app")) {
                    // Known application ids map to fixed online types; unknown ones become
                    // ONLINE_MOBILE with online_mobile, else ONLINE_SITE.
                    onlineType = Helper.parseInt(String.valueOf(jo.get("online_app")));
                    switch (onlineType) {
                        case 2274003:
                        case 4996844:
                        case 2685278:
                            onlineType = VK.ONLINE_ANDROID;
                            break;

                        case 3087106:
                        case 3140623:
                            onlineType = VK.ONLINE_IPHONE;
                            break;

                        case 3502561:
                            onlineType = VK.ONLINE_WINDOWS_PHONE;
                            break;

                        case 3697615:
                            onlineType = VK.ONLINE_WINDOWS;
                            break;

                        case 3682744:
                            onlineType = VK.ONLINE_IPAD;
                            break;

                        default:
                            VK.getInstance();
                            // The app's own id, VK.appId, also counts as Android.
                            if(onlineType==VK.appId) {
                                onlineType = VK.ONLINE_ANDROID;
                            }  else
                            if(jo.has("online_mobile"))
                                onlineType = VK.ONLINE_MOBILE;
                            else
                                onlineType = VK.ONLINE_SITE;
                    }
                }
                // Platforms 1, 2, 4, 5 and 6 store device 1 and any other stores 2; the time keeps
                // its Long or Integer type for toJSON.
                if (jo.has("last_seen")) {
                    JSONObject last_seen = jo.getJSONObject("last_seen");
                    int device = 2;

                    switch (last_seen.getInt("platform")) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            device = 1;
                    }
                    owner.object = new Object[]{onlineType, last_seen.get("time") instanceof Long? last_seen.getLong("time")
                                                                                                 : last_seen.getInt("time"),
                                                device};
                } else {
                    // Without last_seen, both the time and the device are 0.
                    owner.object = new Object[]{onlineType, 0, 0};
                }
            }
        }
        else if(jo.has("url"))
        {
            // Links have id 0, so isEmpty() is true for them and getItemId() gives owner0; the url
            // goes into other.
            owner.id = 0;
            owner.verified = false;
            owner.name = jo.getString("title");
            owner.type = LINK;
            if (jo.has("photo_100") && jo.has("photo_50")) {
                owner.photo = jo.getString("photo_50");
                owner.photoBig = jo.getString("photo_100");
                owner.isPhoto = true;
            }
            owner.other = jo.getString("url");
        }
        else if(jo.has("is_public_chat"))
        {
            // Public chats are offset by 2100000000, e.g. raw id 5 becomes 2100000005, which the
            // id-only constructor maps back to PUBLIC_CHAT with suffix 5.
            owner.id = jo.getInt("id") + 2100000000;
            owner.name = jo.getString("title");
            owner.type = PUBLIC_CHAT;
            owner.verified = false;
            owner.isPhoto = false;
            owner.sex = 0;
            owner.object = 0;
            owner.screenName = "topic-127135082_" + jo.getInt("id");
        }
        else
        if(jo.has("title"))
        {
            // Chats are offset by 2000000000, e.g. 12 becomes 2000000012. The member count is the
            // length of users when it is an array, and admin_id goes into sex.
            owner.id = jo.getInt("id") + 2000000000;
            owner.name = jo.getString("title");
            owner.type = CHAT;
            owner.verified = false;
            if (jo.has("photo_100") && jo.has("photo_50")) {
                owner.photo = jo.getString("photo_50");
                owner.photoBig = jo.getString("photo_100");
                owner.isPhoto = true;
            }
            if (jo.has("users") && jo.get("users") instanceof JSONArray) {
                owner.object = jo.getJSONArray("users").length();
            } else
                owner.object = 0;

            if(jo.has("admin_id")) {
                owner.sex = jo.getInt("admin_id");
            } else
                owner.sex = 0;

            // left takes precedence over kicked; screenName then carries the chat state that
            // toJSON writes as status_chat.
            if(jo.has("left"))
                owner.screenName = "left";
            else if(jo.has("kicked"))
                owner.screenName = "kicked";
            else owner.screenName = "default";
        }
        else if(jo.has("name"))
        {
            // Groups are stored with negated ids; the fallback screen name takes the id without
            // its sign.
            owner.id = -jo.getInt("id");
            owner.type = GROUP;

            if(jo.has("status"))
                owner.status = jo.getString("status");

            owner.screenName = jo.has("screen_name") ? jo.getString("screen_name") : "club" + Math.abs(owner.id);
            owner.name = jo.getString("name");

            // A group photo needs has_photo equal to 1 and both sizes; otherwise isPhoto stays
            // false and the URLs stay null.
            if(jo.has("has_photo") && jo.getInt("has_photo")==1
                    && jo.has("photo_100") && jo.has("photo_50")) {
                owner.photo = jo.getString("photo_50");
                owner.photoBig = jo.getString("photo_100");

                owner.isPhoto = true;
            }
            if(jo.has("verified"))
                owner.verified = jo.getInt("verified")==1;
            else
                owner.verified = false;
        }
        return owner;
    }

    /**
     * Returns the large photo URL, or null unless both photo and photoBig are set.
     */
    public Uri getUri()
    {
        if(!isPhoto()) return null;
        return Uri.parse(photoBig);
    }

    /**
     * Writes the stored form that the sql branch of parse_ reads. Optional keys are left out when
     * empty or false. For USER, object must be null or an Object[] with at least three items; for
     * CHAT it must be an Integer or null.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("name", name);
        if(isPhoto) {
            jo.put("photo", photo);
            jo.put("photoBig", photoBig);
        }
        if(writeMessage) {
            jo.put("can_write_private_message", 1);
        }
        jo.put("type", type);
        jo.put("verified", verified?1:0);
        jo.put("sql", 1);
        if(this.sex!=0)
            jo.put("sex", this.sex);
        if(this.other!=null) {
            jo.put("other", other);
        }
        if(!TextUtils.isEmpty(this.status)) {
            jo.put("status", status);
        }
        jo.put("notification_sound", notificationSound?1:0);
        if(!TextUtils.isEmpty(this.screenName)) {
            jo.put("screen_name", screenName);
        }
        switch(type)
        {
            case USER:
                if(this.object==null) {
                    jo.put("last_time", 0);
                    jo.put("last_type", 0);
                } else {
                    Object[] ob = (Object[])this.object;
                    // Writes last_time as long or int to match the type that was stored.
                    jo.put("last_time", ob[1] instanceof Long ? (long) ob[1] : (int)ob[1]);
                    jo.put("last_type", (int)ob[2]);
                }
                // names holds 0 or 3 entries, so either all three keys are written or get(0)
                // throws and the catch writes none.
                try {
                    jo.put("name_ins", names.get(0));
                    jo.put("name_acc", names.get(1));
                    jo.put("name_dat", names.get(2));
                } catch (Throwable ignorable) { }
                break;
            case CHAT:
                jo.put("members_count", this.object!=null? (int) this.object : 0);
                jo.put("admin_id", this.sex);
                // An empty chat state becomes default and is also stored back in the field;
                // screen_name was already skipped above in that case.
                if(TextUtils.isEmpty(this.screenName)) this.screenName = "default";
                jo.put("status_chat", this.screenName);
                break;
            default:
                break;
        }
        return jo;
    }

    @Override
    public String toString() {
        // Returns null if serialization fails.
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getItemId() {
        // A group with id -42 gives owner-42.
        return "owner" + id;
    }
}
