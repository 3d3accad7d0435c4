/*
 * Builds one comment row: a 50dp avatar pinned top-left and, beside it, a vertical column holding
 * the author name, a body container and the date. The constructor creates the fixed views once,
 * and bindItem fills them from a VKComment. bindItem can run many times on the same cell, so it
 * empties the body before adding new content. The author is looked up through the VK singleton by
 * from_id, and the comment text and then its attachments are appended to the body in that order.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKComment;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LinkParser;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.FixedTextView;
import org.sytedor.ui.UI;

public class CommentCell extends FrameLayout{
    public LinearLayout linearLayout;
    public AvatarView avatarView;
    public TextView name;
    public TextView date;
    public LinearLayout body;

    public CommentCell(Context context) {
        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.top_line);
        setPadding(UI.dp(10), UI.dp(10), UI.dp(10), UI.dp(10));

        avatarView = new AvatarView(context);
        // The avatar is 50dp wide, so the column's 64dp left margin below leaves a 14dp gap beside
        // it.
        addView(avatarView, new LayoutParams(UI.dp(50), UI.dp(50), Gravity.LEFT | Gravity.TOP));

        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(UI.dp(64), 0, 0, 0);

        addView(linearLayout, params);

        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setSingleLine(true);
        name.setLines(1);
        name.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        name.setTextColor(AppTheme.colorPrimary());
        linearLayout.addView(name, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Holds the variable part of a comment (text, then attachments). bindItem rebuilds it on
        // every call, while name and date are only re-set.
        body = new LinearLayout(context);
        body.setPadding(0, UI.dp(6), 0, 0);
        body.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(body);

        // The date is added after body, so it always sits below the content, however tall that is.
        date = new TextView(context);
        date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        date.setSingleLine(true);
        date.setLines(1);
        date.setTextColor(Color.GRAY);
        linearLayout.addView(date, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void bindItem(final VKComment item) {
        // The owner is used without a null check, so the VK instance must already know the owner
        // for from_id before this cell is bound.
        VKOwner owner = VK.getInstance().getOwner(item.from_id);
        avatarView.set(owner.getUri(), owner.name);
        name.setText(owner.name);

        // Clearing first stops views from a previously bound comment from piling up when the cell
        // is reused.
        body.removeAllViews();
        if (!TextUtils.isEmpty(item.text)) {
            // Null or empty text adds no text view. Otherwise the text goes through
            // LinkParser.truncatePost, and its 6dp bottom padding separates it from any
            // attachments that follow.
            FixedTextView textView = UI.createText(LinkParser.truncatePost(item.text), true, false, item.addTextSize, false);
            textView.setPadding(0, 0, 0, UI.dp(6));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            body.addView(textView, params);
        }

        // Each attachment view comes back through the callback and goes straight into body after
        // the text, so attachments appear below it. A null list adds nothing.
        if (item.attachments != null)
            UI.createAttachments(item.attachments, new UI.OnAddView() {
                @Override
                public void addView(View v) {
                    body.addView(v);
                }
            }, "", body.getContext(), item.id, false);

        date.setText(Helper.dateForFeed(item.date));
    }
}
