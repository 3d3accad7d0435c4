/*
 * Plain holder for a text, an icon value and an id; the INFO_ constants are the id values 1 to 4.
 */
package org.sytedor.api.models;

public class VKBlockInfo {
    public static final int INFO_STATUS = 1;
    public static final int INFO_FOLLOWS = 2;
    public static final int INFO_MORE = 3;
    public static final int INFO_FRIENDS = 4;

    public CharSequence text;
    public int icon;
    public int id;

    public VKBlockInfo(CharSequence _text, int _icon, int _id) {
        text = _text;
        icon = _icon;
        id = _id;
    }
}
