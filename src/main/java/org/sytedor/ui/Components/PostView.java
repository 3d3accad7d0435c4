/*
 * Shows one wall post: a clickable header with the author's avatar, name and date, and a body that
 * bindPost fills with the post text, its attachments and any reposted posts. The constructor only
 * builds the empty layout, and bindPost must be called to fill it. bindPost can be called again on
 * the same view because it clears the body before adding content. Reposts are drawn by nesting
 * further PostView instances inside the body.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LinkParser;
import org.sytedor.ui.OwnerFragment;
import org.sytedor.ui.PostFragment;
import org.sytedor.ui.UI;

public class PostView extends LinearLayout {
    public LinearLayout ownerBlock;
    public AvatarView avatarView;
    public SimpleTextView ownerName;
    public SimpleTextView dateText;
    public LinearLayout body;

    public PostView(Context context) {
        super(context);

        setOrientation(VERTICAL);

        ownerBlock = new LinearLayout(getContext());
        ownerBlock.setOrientation(HORIZONTAL);
        ownerBlock.setPadding(UI.dp(10), 0, 0, 0);
        ownerBlock.setBackgroundResource(R.drawable.list_selector);
        addView(ownerBlock, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(64)));

        avatarView = new AvatarView(getContext());
        LayoutParams avatarLayoutParams = new LayoutParams(UI.dp(50), UI.dp(50));
        avatarLayoutParams.setMargins(0, UI.dp(4), 0, 0);
        ownerBlock.addView(avatarView, avatarLayoutParams);

        LinearLayout nameLayout = new LinearLayout(getContext());
        nameLayout.setOrientation(VERTICAL);
        nameLayout.setPadding(UI.dp(10), UI.dp(10), 0, 0);
        ownerName = new SimpleTextView(getContext());
        ownerName.setTextSize(16);
        ownerName.setLeftDrawable(R.drawable.ic_retweet);
        ownerName.setTextColor(Color.BLACK);
        nameLayout.addView(ownerName);

        dateText = new SimpleTextView(getContext());
        dateText.setTextColor(Color.GRAY);
        dateText.setTextSize(14);
        LayoutParams dateLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateLP.setMargins(0, UI.dp(2), 0, 0);
        nameLayout.addView(dateText, dateLP);

        // Weight 1 lets the name column take the row width left over after the avatar.
        ownerBlock.addView(nameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), 1));

        body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * isClick selects the compact form: the text goes through LinkParser.truncatePost, and tapping
     * it opens a PostFragment for the full post. With isClick false the whole text is shown and
     * the text gets no tap handler.
     */
    public void bindPost(final VKPost post, boolean isClick) {
        // The owner is looked up by from_id, and its id is what a tap on the header passes to
        // OwnerFragment.
        final VKOwner owner = VK.getInstance().getOwner(post.from_id);

        ownerBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBase.openFragment(OwnerFragment.newInstance(owner.id, 1));
            }
        });

        avatarView.set(owner.getUri(), owner.name);
        ownerName.setText(owner.name);
        dateText.setText(Helper.dateForFeed(post.date));

        // Clearing first keeps a rebind from stacking old content on top of new. Children are then
        // added in the order text, attachments, reposts.
        body.removeAllViews();
        // Empty or null text adds no text view, so the body then starts with the attachments.
        if (!TextUtils.isEmpty(post.text)) {
            FixedTextView text = UI.createText(isClick ? LinkParser.truncatePost(post.text) : post.text, true, false, 0, false);
            if (isClick) {
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentBase.openFragment(PostFragment.newInstance(post, false));
                    }
                });
            }
            text.setPadding(UI.dp(10), UI.dp(0), UI.dp(10), UI.dp(6));
            body.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }


        if(post.attachments != null) {
            UI.createAttachments(post.attachments, new UI.OnAddView() {
                @Override public void addView(View view) {
                    body.addView(view);
                }
            }, "", body.getContext(), post.id, true);
        }

        // Each reposted post gets its own nested PostView bound with isClick true, so reposts
        // always show truncated text that opens the full post when tapped. Their own copy_history
        // is nested the same way in turn.
        if(post.copy_history != null && post.copy_history.size() > 0) {
            for (VKPost vkPost: post.copy_history) {
                PostView view = new PostView(getContext());
                view.bindPost(vkPost, true);
                body.addView(view);
            }
        }
    }
}
