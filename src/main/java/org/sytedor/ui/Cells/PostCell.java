/*
 * Builds one feed entry as a vertical stack: an owner header with avatar, name, date and a menu
 * icon, then a body that bindPost refills for each post. Below the body come a thin divider, a row
 * of like, comment and repost counters, and a ShadowCell strip at the bottom. bindPost fills the
 * header from the owner found by the post's from_id. It then appends text, attachments and nested
 * copies of reposted posts to the body before updating the counters. setLike is static so other
 * code can update a counter view without a whole cell.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LinkParser;
import org.sytedor.messenger.RecoloredDrawable;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.FixedTextView;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.OverlayTextView;
import org.sytedor.ui.Components.PostView;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.PostFragment;
import org.sytedor.ui.UI;

public class PostCell extends LinearLayout {
    public AvatarView avatarView;
    public SimpleTextView ownerName;
    public SimpleTextView dateText;
    /**
     * Holds only per-post content; bindPost empties and refills it, so views added here from
     * outside are dropped on the next bind.
     */
    public LinearLayout body;
    public ImageView more;
    public LinearLayout ownerBlock;

    /**
     * Counter views; their icons recolor with the view's selected state, and setLike or setComment
     * sets their text.
     */
    public OverlayTextView like;
    public OverlayTextView repost;
    public OverlayTextView comment;
    public LinearLayout counters;
    public View line;
    public ShadowCell shadowCell;

    /**
     * Returning false tells Android that the children never overlap, so alpha changes can be drawn
     * without an offscreen buffer; the counter frames below do the same.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public PostCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ownerBlock = new LinearLayout(getContext());
        ownerBlock.setOrientation(HORIZONTAL);
        // The header row is fixed at 68 high. The 10 top padding plus the avatar's 4 top margin
        // place the 50 high avatar inside it, and the selector background gives the whole row
        // press feedback.
        ownerBlock.setPadding(UI.dp(10), UI.dp(10), 0, 0);
        ownerBlock.setBackgroundResource(R.drawable.list_selector);
        addView(ownerBlock, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(68)));

        avatarView = new AvatarView(getContext());
        LayoutParams params = new LayoutParams(UI.dp(50), UI.dp(50));
        params.setMargins(0, UI.dp(4), 0, 0);
        ownerBlock.addView(avatarView, params);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setPadding(UI.dp(10), UI.dp(10), 0, 0);
        ownerName = new SimpleTextView(getContext());
        ownerName.setTextSize(16);
        ownerName.setTextColor(Color.BLACK);
        layout.addView(ownerName);

        dateText = new SimpleTextView(getContext());
        dateText.setTextColor(Color.GRAY);
        dateText.setTextSize(14);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(0, UI.dp(2), 0, 0);
        layout.addView(dateText, params2);
        // Weight 1 lets the name and date column take whatever width the avatar and the 50 wide
        // menu icon leave over, which keeps the icon at the right edge.
        ownerBlock.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), 1));

        more = new ImageView(context);
        more.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        more.setImageDrawable(AppTheme.getDrawable(R.drawable.more_gray));
        ownerBlock.addView(more, new ViewGroup.LayoutParams(UI.dp(50), UI.dp(50)));

        body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        body.setPadding(0, UI.dp(10), 0, 0);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        line = new View(context);
        line.setBackgroundColor(Color.parseColor("#D8D8D8"));
        // A half-unit divider between body and counters; bindPost hides it together with counters
        // and shadowCell when the post is shown unclickable.
        LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(0.5f));
        params3.setMargins(0, UI.dp(6), 0, 0);
        addView(line, params3);

        counters = new LinearLayout(context);
        counters.setOrientation(HORIZONTAL);
        addView(counters, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50)));

        FrameLayout likeFrame = new FrameLayout(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        likeFrame.setBackgroundResource(R.drawable.list_selector);
        // Each of the three frames asks for full width with weight 1. The overflow is shared out
        // evenly, so like, comment and repost each end up with one third of the row.
        counters.addView(likeFrame, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), 1));
        like = new OverlayTextView(context);
        like.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // ColorStateList takes the first matching entry: selected views get the primary color and
        // every other state falls to gray. The same list is reused for all three icons, so only
        // the selected state decides their color.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_selected}};
        int[] colors = new int[]{AppTheme.colorPrimary(), Color.GRAY};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        like.setSrc(new RecoloredDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_like_24dp), colorStateList));
        likeFrame.addView(like, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout commentFrame = new FrameLayout(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        commentFrame.setBackgroundResource(R.drawable.list_selector);
        counters.addView(commentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), 1));
        comment = new OverlayTextView(context);
        comment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        comment.setSrc(new RecoloredDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_comment_24dp), colorStateList));
        commentFrame.addView(comment, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout repostFrame = new FrameLayout(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        repostFrame.setBackgroundResource(R.drawable.list_selector);
        counters.addView(repostFrame, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), 1));
        repost = new OverlayTextView(context);
        repost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        repost.setSrc(new RecoloredDrawable(AppTheme.getDrawable(R.drawable.ic_repost_24dp), colorStateList));
        repostFrame.addView(repost, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        shadowCell = new ShadowCell(getContext());
        addView(shadowCell, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(12)));
    }

    /**
     * isClick true means a list item: LinkParser.truncatePost shortens the text, and tapping it
     * opens PostFragment for the full post. false shows the full text with no tap action and hides
     * the divider, counters and shadow. Nested reposts are always bound with true, so they render
     * truncated and tappable.
     */
    public void bindPost(final VKPost post, boolean isClick) {
        // The owner is used without a null check, so an owner must already be available for this
        // from_id.
        VKOwner owner = VK.getInstance().getOwner(post.from_id);
        avatarView.set(owner.getUri(), owner.name);
        ownerName.setText(owner.name);
        dateText.setText(Helper.dateForFeed(post.date));
        // Clearing first lets a recycled cell be rebound without stacking the previous post's
        // text, attachments and reposts.
        body.removeAllViews();
        // Null or empty text adds no text view, so the body starts directly with attachments.
        if(!TextUtils.isEmpty(post.text)) {
            FixedTextView postText = UI.createText(isClick ? LinkParser.truncatePost(post.text) : post.text, true, false, 0, false);
            if (isClick) {
                postText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentBase.openFragment(PostFragment.newInstance(post, false));
                    }
                });
            }
            postText.setPadding(UI.dp(10), UI.dp(0), UI.dp(10), UI.dp(6));
            body.addView(postText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if(post.attachments != null) {
            // Views handed back through the callback are appended to body after the text, in the
            // order they arrive.
            UI.createAttachments(post.attachments, new UI.OnAddView() {
                @Override
                public void addView(View v) {
                    body.addView(v);
                }
            }, "", body.getContext(), post.id, true);
        }

        if(post.copy_history != null && post.copy_history.size() > 0) {
            // Each post in copy_history becomes its own PostView below the attachments, in list
            // order.
            for(VKPost _p : post.copy_history) {
                PostView p = new PostView(getContext());
                p.bindPost(_p, true);
                body.addView(p);
            }
        }
        // Likes and reposts share setLike because both carry a count and a flag for the current
        // user; comments only have a count.
        setLike(post.like_count, post.user_likes, like);
        setLike(post.repost_count, post.user_reposted, repost);
        setComment(post.comment_count);
        if(!isClick) {
            shadowCell.setVisibility(GONE);
            counters.setVisibility(GONE);
            line.setVisibility(GONE);
        }
    }

    /**
     * A zero count shows no number, so only the icon remains; otherwise the count gets two leading
     * spaces, e.g. 12 becomes "  12". status sets both the selected state, which recolors the
     * icon, and the text color, so icon and number match.
     */
    public static void setLike(int count, boolean status, OverlayTextView text) {
        if(count == 0)
            text.setText("");
        else
            text.setText("  " + String.valueOf(count));
        text.setSelected(status);
        if (status) {
            text.setTextColor(AppTheme.colorPrimary());
        } else {
            text.setTextColor(Color.GRAY);
        }
    }

    /**
     * Same zero rule as setLike, but the comment view's selected state and text color are left
     * alone.
     */
    public void setComment(int count) {
        if(count == 0)
            comment.setText("");
        else
            comment.setText("  " + String.valueOf(count));
    }
}
