/*
 * Audio track model read from and written back to JSON, with -1 marking missing lyrics, album and
 * genre ids. Equality and hashing ignore ids and compare title and artist case-insensitively, so
 * the same song from two owners counts as one entry in sets and maps.
 */
package org.sytedor.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAudio extends VKModel {
    public int id, owner_id;
    public String title, artist, url;
    public int duration;
    public int lyrics_id = -1;
    public int album_id = -1;
    public int genre_id = -1;
    public long date = 0;

    @Override
    public int hashCode() {
        // Lowercases title and artist and joins them with a newline. Title "A B" with artist "C"
        // gives "a b\nc", which differs from title "A" with artist "B C", "a\nb c". Matches
        // equals, and needs title and artist set, as newInstance does.
        return (title.toLowerCase() + "\n" + artist.toLowerCase()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof VKAudio) {
            VKAudio audio = (VKAudio) obj;
            if (audio.title.toLowerCase().equals(this.title.toLowerCase()) && audio.artist.toLowerCase().equals(this.artist.toLowerCase()))
                equal = true;
        }
        return equal;
    }

    /**
     * Returns null instead of throwing when the text is not JSON or a required field is missing.
     */
    public static VKAudio parse(String json) {
        VKAudio model = null;
        try {
            model = VKAudio.newInstance(new JSONObject(json));
        } catch (Throwable e) {
        }
        return model;
    }

    /**
     * id, owner_id, title, artist, duration and date are required; a missing one throws
     * JSONException. title and artist are trimmed before storing.
     */
    public static VKAudio newInstance(JSONObject response) throws JSONException {
        VKAudio audio = new VKAudio();
        audio.id = response.getInt("id");
        audio.owner_id = response.getInt("owner_id");
        audio.title = response.getString("title").trim();
        audio.artist = response.getString("artist").trim();
        audio.duration = response.getInt("duration");
        audio.date = response.getLong("date");
        // A content_restricted marker blanks the url even when one is present, so url is "" rather
        // than null whenever no usable link is given.
        if (response.has("url") && !response.has("content_restricted")) {
            audio.url = response.getString("url");
        } else {
            audio.url = "";
        }
        if (response.has("lyrics_id")) {
            audio.lyrics_id = response.getInt("lyrics_id");
        }
        if (response.has("album_id")) {
            audio.album_id = response.getInt("album_id");
        }
        if (response.has("genre_id")) {
            audio.genre_id = response.getInt("genre_id");
        }
        return audio;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("owner_id", owner_id);
        json.put("title", title);
        json.put("artist", artist);
        json.put("duration", duration);
        json.put("date", date);
        json.put("url", url);
        // Ids still at -1 are left out, so newInstance on this output restores -1 for them.
        if (lyrics_id != -1) json.put("lyrics_id", lyrics_id);
        if (album_id != -1) json.put("album_id", album_id);
        if (genre_id != -1) json.put("genre_id", genre_id);

        return json;
    }

    @Override
    public String toString() {
        String json = "{}";
        try {
            json = toJSONObject().toString();
        } catch (JSONException e) {

        }
        return json;
    }

    @Override
    public String getItemId() {
        return "audio" + owner_id + "_" + id;
    }
}
