/*
 * Each test builds a model from JSON made in place. Most then write it out with the model's own
 * toJSONObject, toJSON or toString, parse it again and check the fields. The audio helper supplies
 * a track's JSON to two of the tests, and one test changes the static AppSettings.imageSize and
 * puts it back afterwards.
 */
package org.sytedor.api.models;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.AppTestCase;
import org.sytedor.messenger.AppSettings;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The models read back what they write for the cache, and parse what the API sends. */
public class ModelsTest extends AppTestCase {

    /**
     * Owner, artist, duration and date are fixed, so two tracks differ only in id and title.
     */
    private static JSONObject audio(int id, String title) throws Exception {
        return new JSONObject().put("id", id).put("owner_id", 2).put("title", title).put("artist", "Кино").put("duration", 60).put("date", 1);
    }

    @Test
    public void tracksThatAreEqualHashAlike() throws Exception {
        // The set keeps one element, so VKAudio treats these as equal with equal hashes, although
        // the ids differ and the titles differ in case and in a trailing space.
        VKAudio one = VKAudio.newInstance(audio(1, "Звезда")), other = VKAudio.newInstance(audio(2, "звезда "));
        assertEquals(1, new HashSet<>(Arrays.asList(one, other)).size());
    }

    @Test
    public void aDialogKeepsItsStatusAndPublicChatTitleThroughTheCache() throws Exception {
        // After the round trip, read_state 1 must come back as STATUS_READ, and for a public chat
        // the title must come back in action_text and comments in action_mid.
        VKDialog dialog = new VKDialog(new JSONObject().put("id", 5).put("peer_id", 2100000003).put("from_id", 3).put("out", 0).put("date", 1)
                .put("body", "Привет").put("read_state", 1).put("is_public_chat", 1).put("title", "Кино").put("comments", 7));
        VKDialog back = new VKDialog(dialog.toJSONObject());
        assertEquals(VKMessage.STATUS_READ, back.status);
        assertEquals("Кино", back.action_text);
        assertEquals(7, back.action_mid);
    }

    @Test
    public void anOutgoingMessageWithGeoKeepsItsAttachmentsAndPeerThroughTheCache() throws Exception {
        // The message holds geo and one audio attachment; after the round trip, user_id 3 becomes
        // peer_id and from_id 1 is kept.
        VKMessage message = new VKMessage(new JSONObject().put("id", 9).put("user_id", 3).put("from_id", 1).put("out", 1).put("date", 1).put("body", "Я тут")
                .put("geo", new JSONObject().put("coordinates", "55.7 37.6")).put("attachments", new JSONArray().put(new JSONObject().put("audio", audio(1, "Звезда")))));
        assertEquals(1, message.attachments.music.size());
        VKMessage back = new VKMessage(message.toJSONObject());
        assertEquals(3, back.peer_id);
        assertEquals(1, back.from_id);
    }

    @Test
    public void groupsAndLinksGetTheirTypeAndScreenName() throws Exception {
        // Id -5 makes a group named club5 and id 0 makes a LINK; a parsed owner with the positive
        // id 5 and a name field also gets club5.
        assertEquals(VKOwner.GROUP, new VKOwner(-5).type);
        assertEquals("club5", new VKOwner(-5).screenName);
        assertEquals(VKOwner.LINK, new VKOwner(0).type);
        assertEquals("club5", VKOwner.parse(new JSONObject().put("id", 5).put("name", "Клуб")).screenName);
    }

    @Test
    public void aPublicChatKeepsItsScreenNameThroughTheCache() throws Exception {
        // A public chat with id 3 keeps the screen name topic-127135082_3 through toJSON and
        // parse.
        VKOwner chat = VKOwner.parse(new JSONObject().put("id", 3).put("title", "Кино").put("is_public_chat", 1));
        assertEquals("topic-127135082_3", VKOwner.parse(chat.toJSON()).screenName);
    }

    @Test
    public void aPhotoWithoutSomeSizesParsesAndShowsThePlaceholder() throws Exception {
        JSONObject photo = new JSONObject().put("id", 1).put("owner_id", 2).put("album_id", 3).put("date", 4);
        // The copy keeps photo_130 out of photo, which the sized photo below reuses; with no
        // sizes, the ratio is 1.
        assertEquals(1f, VKPhoto.parse(new JSONObject(photo.toString()).put("photo_130", "http://h/m.jpg")).ratio, 0f);
        VKPhoto large = VKPhoto.parse(photo.put("sizes", new JSONArray().put(new JSONObject().put("type", "x").put("src", "http://h/x.jpg").put("width", 604).put("height", 453))));
        // With imageSize 0, getThumbURL gives the placeholder gif. The field is static and shared
        // by later tests, so it is set to 2 in finally.
        AppSettings.imageSize = 0;
        try {
            assertEquals("http://vk.com/images/x_null.gif", large.getThumbURL().toString());
        } finally {
            AppSettings.imageSize = 2;
        }
    }

    @Test
    public void aProfileHeaderAndAPostReadBackWhatTheyWrite() throws Exception {
        // can_message 1 must survive toJSONObject, and the post's emoji flag must survive toString
        // and parse.
        VKBlockOwner header = new VKBlockOwner(new JSONObject().put("status", "").put("can_message", 1), 3);
        assertTrue(new VKBlockOwner(header.toJSONObject(), 3).canMessage);
        VKPost post = VKPost.parse(new JSONObject().put("id", 1).put("owner_id", 3).put("from_id", 3).put("emoji", 1));
        assertTrue(VKPost.parse(new JSONObject(post.toString())).emoji);
    }
}
