/*
 * Tests the screen of a single post with its comments, reached from feed cells through
 * FeedFragmentTest's helpers. Each test changes the server's store before or during a run. Because
 * loading and sending finish asynchronously, it then awaits the FeedAdapter's item count or the
 * latest toast. comments reads back only the VKComment items of the adapter, in list order. send
 * fills and taps the post's input bar as a user would.
 */
package org.sytedor.ui;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.sytedor.api.models.VKComment;
import org.sytedor.api.models.VKPost;
import org.sytedor.ui.Adapters.FeedAdapter;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A post opened from the feed, with its comments: -127135082_1 has "Круто!" (50) and "Спасибо за
 * приложение" (51); 3_1 is closed to comments.
 */
public class PostFragmentTest extends ScreenTestCase {

    /** The comments' texts in the list's order. */
    private static List<String> comments(FeedAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Items that are not VKComment are skipped, so the result holds comment texts only.
            if (adapter.getItem(i) instanceof VKComment) texts.add(((VKComment) adapter.getItem(i)).text);
        }
        return texts;
    }

    /** Types the text into the post's input bar and taps send. */
    private static void send(View post, String text) {
        ChatInputText bar = find(post, ChatInputText.class);
        // The bar's last child is the input row: index 1 is the text field and index 3 the send
        // button, as the ChatInputText layout places them.
        ViewGroup row = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        ((EditText) row.getChildAt(1)).setText(text);
        row.getChildAt(3).performClick();
    }

    @Test
    public void theCommentCounterOpensThePostWhoseCommentsPageBackAndTakeANewOne() throws Exception {
        JSONArray comments = server.store.post(-127135082, 1).getJSONArray("comments");
        // Adds twenty comments from owner 4, ids 300 to 319, with dates rising by one second. They
        // follow the two existing comments, so the post has 22 at the server.
        for (int i = 0; i < 20; i++) comments.put(new JSONObject().put("id", 300 + i).put("from_id", 4).put("date", 1700002000 + i).put("text", "Ответ " + i));
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        // Child 1 of the cell's counters is the comment counter, whose click opens the post.
        FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), "-127135082_1").counters.getChildAt(1).performClick();
        await("the post", 5000, () -> top(activity) instanceof PostFragment);
        View post = top(activity).getView();
        RecyclerListView list = find(post, RecyclerListView.class);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        // the newest 20, then the older ones on demand
        await("the comments", 20000, () -> adapter.getItemCount() == 22);
        // 22 items hold the 20 newest comments and two other rows. Ответ 0 is the oldest of those
        // twenty and comes first, so comments run from oldest to newest.
        assertEquals("Ответ 0", comments(adapter).get(0));
        list.scrollToPosition(1);
        // Scrolling near the top and idling the main looper lays out the row that offers the rest,
        // so shown can find it.
        shadowOf(Looper.getMainLooper()).idle();
        // The 2 in the label is 22 comments at the server minus the 20 loaded.
        tap(shown(post, "Показать ещё 2 комментария"));
        await("the older comments", 20000, () -> adapter.getItemCount() == 23);
        // The two older comments go in front of Ответ 0 in date order. 22 comments in 23 items
        // means one of the two other rows is gone.
        assertEquals(Arrays.asList("Спасибо за приложение", "Круто!", "Ответ 0"), comments(adapter).subList(0, 3));

        send(post, "Мой комментарий");
        // The server's array grows from 22 to 23, so index 22 is the comment just sent.
        await("the comment at the stand-in", 20000, () -> comments.length() == 23);
        JSONObject sent = comments.getJSONObject(22);
        assertEquals("Мой комментарий", sent.getString("text"));
        // The list reaches 24 items, and item 23 must carry the id the server stored for the sent
        // comment.
        await("the comment's own id", 5000, () -> adapter.getItemCount() == 24 && ((VKComment) adapter.getItem(23)).id == sent.optInt("id"));
        assertEquals("Мой комментарий", ((VKComment) adapter.getItem(23)).text);
    }

    @Test
    public void aPostClosedToCommentsHasNoInputBarAndARefusedCommentLeavesTheList() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        // the repost's own text opens it
        FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), "3_1").body.getChildAt(0).performClick();
        await("the post", 5000, () -> top(activity) instanceof PostFragment);
        // Post 3_1 is closed to comments, so its screen has no ChatInputText at all.
        assertNull(find(top(activity).getView(), ChatInputText.class));
        // finish closes this post so the feed is on top again for the next cell lookup.
        top(activity).finish();

        // comments closed after the post was shown
        FeedFragmentTest.cell(FeedFragmentTest.feed(activity, 4), "2_1").counters.getChildAt(1).performClick();
        await("the post", 5000, () -> top(activity) instanceof PostFragment);
        View post = top(activity).getView();
        FeedAdapter adapter = (FeedAdapter) find(post, RecyclerListView.class).getAdapter();
        // Two items: the single comment Согласен and one other row.
        await("the comments", 20000, () -> adapter.getItemCount() == 2);
        // Comments are closed at the server only after the post has loaded, so the input bar is
        // still shown and the send reaches the server and is refused.
        server.store.post(2, 1).put("can_comment", 0);
        send(post, "Не пропустят");
        await("the refusal", 20000, () -> "Комментирование запрещено. Вас добавили в черный список.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the comment added while sending is taken out, so the count falls back
        // to 2 with only Согласен left.
        await("the comment gone", 5000, () -> adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("Согласен"), comments(adapter));
        assertNotNull(shown(post, "Согласен"));
    }

    @Test
    public void aPostThatCannotBeReadClosesAndCommentsThatCannotBeLoadedSaySo() throws Exception {
        LaunchActivity activity = launch(BaseFragment.DRAWER_FEED);
        RecyclerView feed = FeedFragmentTest.feed(activity, 4);
        // A post opened with null must not stay on screen: once the looper has run, some other
        // fragment is on top.
        FragmentBase.openFragment(PostFragment.newInstance(null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top(activity) instanceof PostFragment);

        // the post is gone at the stand-in when its comments are asked for
        FeedAdapter adapter = (FeedAdapter) feed.getAdapter();
        // The feed's own VKPost for 2_1 is taken before the server drops it, so the fragment opens
        // with a post while its comment request fails.
        VKPost post = (VKPost) adapter.getItem(adapter.getPositionPost("2_1"));
        server.store.posts.remove("2_1");
        FragmentBase.openFragment(PostFragment.newInstance(post, false));
        // The only outcome checked is the toast saying the comments could not be loaded.
        await("the failure", 20000, () -> "Не удалось загрузить комментарии".equals(ShadowToast.getTextOfLatestToast()));
    }
}
