package org.sytedor.api;

import org.json.JSONObject;
import org.junit.Test;
import org.sytedor.ServerTestCase;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.MessagesController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.vk.VKStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VKTest extends ServerTestCase {

    @Test
    public void friendsComeClosestFirstThenByNameAndAreCached() throws Exception {
        // login returns the data file's user id, which the test uses as the owner of the friends
        // list.
        int me = login();
        final List<Integer> friends = new ArrayList<>();
        onWorker(() -> friends.addAll(VK.getInstance().getFriends(me, false, false)));
        // the five the user writes with most, then Алексей before Анна
        assertEquals(Arrays.asList(2, 3, 4, 7, 5, 10, 6), friends);
        // All seven friends are also written to the friends table under the user's id.
        assertEquals(7, rows("SELECT vk_id FROM friends WHERE user_id = ?", String.valueOf(me)).size());

        VKStore.remove(server.store.friends.get(me), 10);
        friends.clear();
        onWorker(() -> friends.addAll(VK.getInstance().getFriends(me, false, false)));
        assertEquals(Arrays.asList(2, 3, 4, 7, 5, 10, 6), friends);
    }

    @Test
    public void aLikeIsTakenBackTheSecondTime() throws Exception {
        int me = login();
        VKPost post = VKPost.parse(new JSONObject().put("id", 1).put("owner_id", -127135082).put("from_id", -127135082));
        MessagesController controller = MessagesController.getInstance();
        VK.getInstance().setLike(post);
        drain(controller);
        assertTrue(VKStore.contains(server.store.post(-127135082, 1).getJSONArray("likes"), me));
        VK.getInstance().setLike(post);
        drain(controller);
        assertFalse(VKStore.contains(server.store.post(-127135082, 1).getJSONArray("likes"), me));
    }

    @Test
    public void aPostSharedToDialogsReachesEachOfThem() {
        login();
        VK.getInstance().sendItem(new ArrayList<>(Arrays.asList(3)), new ArrayList<>(Arrays.asList(2000000001)), "wall-127135082_1", "Смотри");
        List<String> sent = new ArrayList<>();
        await("the shared post", 10000, () -> {
            // The list is rebuilt on each poll, so messages found in an earlier pass are not
            // counted twice.
            sent.clear();
            for (JSONObject m : server.store.messages.values()) {
                if (m.optJSONArray("attachments") != null && m.optJSONArray("attachments").optString(0).equals("wall-127135082_1")) {
                    sent.add(m.optInt("peer_id") + " " + m.optString("text"));
                }
            }
            return sent.size() == 2;
        });
        assertEquals(Arrays.asList("3 Смотри", "2000000001 Смотри"), sent);
    }

    @Test
    public void aPostSharedToTheWallIsReposted() {
        int me = login();
        VK.getInstance().sendPost(1, me, "Советую", "wall-127135082_2");
        final JSONObject[] repost = {null};
        await("the repost", 10000, () -> {
            for (JSONObject post : server.store.posts.values()) {
                if (post.optInt("owner_id") == me && post.has("copy")) repost[0] = post;
            }
            return repost[0] != null;
        });
        // The repost's copy names the original as owner_id_id without the wall prefix, and the
        // original post's reposts list gains the user.
        assertEquals("-127135082_2", repost[0].optString("copy"));
        assertEquals("Советую", repost[0].optString("text"));
        assertTrue(VKStore.contains(server.store.post(-127135082, 2).optJSONArray("reposts"), me));
    }

    @Test
    public void aChatMemberWithoutAnInviterIsStoredWithTheChat() {
        login();
        VK.Params params = new VK.Params("execute");
        // The only user in this chat comes without an inviter; the test checks that it still lands
        // in chat_users under chat 9, and that the chat is found as owner 2000000009, which is
        // 2000000000 plus 9.
        params.put("code", "return {chats: [{id: 9, title: \"Кино\", users: [{id: 40, first_name: \"Анна\", last_name: \"Котова\"}]}]};");
        onWorker(() -> VK.getInstance().get(params));
        assertEquals(Arrays.asList("40"), rows("SELECT vk_id FROM chat_users WHERE chat_id = 9"));
        assertEquals("Кино", VK.getInstance().getOwner(2000000009).name);
    }

    @Test
    public void anExpiredTokenLogsOut() {
        // The token is revoked after startMessages has finished its first load, so the setRead
        // request is the one that fails. Once drained, the client must be logged out and the saved
        // access_token removed from the vk preferences.
        MessagesController controller = startMessages();
        server.store.revokeTokens();
        controller.setRead(4, 2);
        drain(controller);
        assertFalse(VK.getInstance().isLogin());
        assertNull(Application.context.getSharedPreferences("vk", 0).getString("access_token", null));
    }
}
