/*
 * Describes one row of a settings list. type says what kind of row it is, id which setting it
 * stands for, and title, decs and checked carry its text and on-off state. Each constructor fills
 * only the fields it takes and the rest keep their defaults. title and decs stay null and checked
 * stays false unless given, and id is ITEM_DEFAULT unless passed.
 */
package org.sytedor.messenger;

public class SettingObject {
    /**
     * Row kinds, stored in type.
     */
    public static final int TYPE_SHADOW     =  1;
    public static final int TYPE_TITLE      =  2;
    public static final int TYPE_INFO       =  3;
    public static final int TYPE_LINE       =  4;
    public static final int TYPE_SPACE      =  5;
    public static final int TYPE_ITEM       =  6;
    public static final int TYPE_SWITCH     =  7;

    /**
     * Setting identifiers, stored in id; the numbering skips 13 and 29.
     */
    public static final int ITEM_DEFAULT    =  1;
    public static final int ITEM_WALLPAPER  =  2;
    public static final int ITEM_ANIMATION  =  3;
    public static final int ITEM_SWIPEBACK  =  4;
    public static final int ITEM_EMOJI      =  5;
    public static final int ITEM_TEXT_SIZE  =  6;
    public static final int ITEM_SEND_ENTER =  7;
    public static final int ITEM_IMAGE_SIZE =  8;
    public static final int ITEM_VK_CLUB    =  9;
    public static final int ITEM_BUGS       =  10;
    public static final int ITEM_IDEAS      =  11;
    public static final int ITEM_WRITE_DEV  =  12;
    public static final int ITEM_COLOR      =  14;
    public static final int ITEM_MSG_BG     =  15;
    public static final int ITEM_OPACITY    =  16;
    public static final int ITEM_MSG_OPACITY =  17;
    public static final int ITEM_BG_COLOR   =  18;
    public static final int ITEM_LOGOUT     =  19;
    public static final int ITEM_NOTIFCATION =  20;
    public static final int SELECT_SOUND    =  21;
    public static final int USER_VIBRO      =  22;
    public static final int SHOW_TEXT       =  23;
    public static final int SELECT_SOUND_CHAT =  24;
    public static final int CHAT_VIBRO      =  25;
    public static final int SHOW_TEXT_CHAT  =  26;
    public static final int SOUND_NEW              =  27;
    public static final int ITEM_NOTIFCATION_CHAT  =  28;
    public static final int IS_OFFLINE  =  28;

    public static final int STICKERS_SETTINGS    =  30;

    public String title;
    public String decs;
    public int  type;
    /**
     * Rows built without an id keep ITEM_DEFAULT.
     */
    public int id = ITEM_DEFAULT;
    /**
     * False unless a constructor that takes _checked sets it.
     */
    public boolean checked = false;

    /**
     * Only the row kind is set: id stays ITEM_DEFAULT, checked false, and both text fields null.
     */
    public SettingObject(int _type) {
        type = _type;
    }

    public SettingObject(int _type, int _id) {
        type = _type;
        id = _id;
    }

    public SettingObject(int _type, int _id, boolean _checked) {
        type = _type;
        id = _id;
        checked = _checked;
    }

    public SettingObject(int _type, String _title) {
        type  = _type;
        title = _title;
    }

    public SettingObject(int _type, String _title, int _id) {
        type  = _type;
        title = _title;
        id    = _id;
    }

    public SettingObject(int _type, String _title, int _id, boolean _checked) {
        type    = _type;
        title   = _title;
        id      = _id;
        checked = _checked;
    }

    /**
     * No id is given, so the row keeps ITEM_DEFAULT while carrying both title and description
     * text.
     */
    public SettingObject(int _type, String _title, String _decs) {
        type  = _type;
        title = _title;
        decs  = _decs;
    }

    public SettingObject(int _type, String _title, String _decs, int _id) {
        type  = _type;
        title = _title;
        decs  = _decs;
        id    = _id;
    }

    public SettingObject(int _type, String _title, String _decs, int _id, boolean _checked) {
        type    = _type;
        title   = _title;
        decs    = _decs;
        id      = _id;
        checked = _checked;
    }

    public SettingObject(int _type, String _title, String _decs, boolean _checked) {
        type    = _type;
        title   = _title;
        decs    = _decs;
        checked = _checked;
    }

    public SettingObject(int _type, String _title, boolean _checked) {
        type    = _type;
        title   = _title;
        checked = _checked;
    }

    /**
     * Sets only the kind and the flag, leaving the text fields null and id at ITEM_DEFAULT.
     */
    public SettingObject(int _type, boolean _checked) {
        type = _type;
        checked = _checked;
    }
}
