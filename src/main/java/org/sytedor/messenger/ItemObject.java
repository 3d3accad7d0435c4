/*
 * Plain data holder for one row in a list, with type choosing how the row is shown. The constants
 * give distinct type codes: row kinds, profile fields, media headers and items, and message
 * actions. Each constructor fills only the fields a given row kind needs, so the rest stay 0,
 * false or null.
 */
package org.sytedor.messenger;

import org.sytedor.api.models.VKChatUser;

public class ItemObject{
    public static final int DEFAULT = 100;
    public static final int NOTIFICATION = DEFAULT + 1; //101
    public static final int INFO = DEFAULT + 2; //102
    public static final int BLOCK = DEFAULT + 3; //103
    public static final int USER = DEFAULT + 4; //104
    public static final int MEDIA_BLOCK = DEFAULT + 5; //105

    /**
     * The ALERT and MEDIA codes share the range 1004..1010, so any new code there must not reuse
     * an existing value.
     */
    public static final int ALERT_REPLY = DEFAULT + 906; //1006
    public static final int ALERT_COPY = DEFAULT + 907; //1007
    public static final int ALERT_FORWARD = DEFAULT + 908; //1008
    public static final int ALERT_DELETE = DEFAULT + 909; //1009
    public static final int ALERT_BAN = DEFAULT + 910; //1010

    public static final int MEDIA_TITLE = DEFAULT + 904; //1004
    public static final int MEDIA_ITEM = DEFAULT + 905; //1005

    public static final int PROFILE_MOBILE = DEFAULT + 100; //200
    public static final int PROFILE_STATUS = DEFAULT + 101; //201
    public static final int PROFILE_SCRENNAME = DEFAULT + 920; //1020

    public int id;
    public int type;
    public int icon;
    public String title;
    public String info;
    public boolean checked;
    /**
     * Set only by the VKChatUser constructor; for every other constructor it stays null.
     */
    public VKChatUser chatUser;

    public ItemObject(int _type){
        type = _type;
    }
    public ItemObject(int _type, String _title){
        type = _type;
        title = _title;
    }
    public ItemObject(int _type, String _title, int _id){
        type = _type;
        title = _title;
        id = _id;
    }
    public ItemObject(int _type, VKChatUser _chatUser){
        type = _type;
        chatUser = _chatUser;
    }
    public ItemObject(int _type, String _title, String _info, int _id, int _icon){
        type = _type;
        title = _title;
        info = _info;
        id = _id;
        icon = _icon;
    }
    /**
     * Used for rows with a checked state, such as toggles. icon and info keep their defaults.
     */
    public ItemObject(int _type, String _title, boolean _checked, int _id){
        type = _type;
        title = _title;
        checked = _checked;
        id = _id;
    }
}
