/*
 * Models a gift attachment as a square thumbnail that the layout sizes like any other
 * ThumbAttachment item.
 */
package org.sytedor.api.models;

import android.net.Uri;

import org.json.JSONObject;

public class VKGift extends VKAttachment implements ThumbAttachment{
    public int id;
    public String thumb;
    public float ratio;

    public int displayW, displayH;
    private boolean floating, breakAfter;

    public VKGift(int _id, String _thumb) {
        id = _id;
        thumb = _thumb;
        // The ratio is fixed at 1, so gifts are always laid out square.
        ratio = 1;
    }

    /**
     * Writes only id and thumb. JSON errors are ignored and the object built so far is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("thumb", thumb);
        } catch (Throwable ignored) {
        }
        return item;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }


    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public Uri getThumbURL() {
        return Uri.parse(thumb);
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    @Override
    public int getWidth(char sz) {
        // Reports a fixed 256 whatever size letter is asked for.
        return 256;
    }

    @Override
    public void setViewSize(float wi, float hi, boolean _breakAfter, boolean _floating) {
        // Stores the rounded layout size; unlike VKDoc, it keeps no flag that this has run.
        displayW = Math.round(wi);
        displayH = Math.round(hi);
        breakAfter = _breakAfter;
        floating = _floating;
    }
}
