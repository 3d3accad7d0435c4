/*
 * Lays out a 78dp conversation row: an avatar column with an online-status overlay, and a content
 * area with a title above a horizontal strip that holds a small sender avatar and a two-line
 * preview. A date sits at the top right and a counter is added last. The constructor only creates
 * and positions views; callers set texts, images and visibility through the public fields. Title
 * and preview colours are read from AppSettings.isBlackBG once, at construction, so a cell built
 * before that setting changes keeps the old colours.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.AppSettings;
import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.SimpleTextView;
import org.sytedor.ui.UI;

public class DialogCell extends FrameLayout {
    public View onlineStatus;
    public AvatarView avatarView;
    public AvatarView fromAvatarView;
    public SimpleTextView title;
    public TextView text;
    public TextView date;
    public TextView counter;


    public DialogCell(Context context) {
        super(context);

        setBackgroundResource(R.drawable.list_selector);
        setPadding(UI.dp(10), UI.dp(10), 0, 0);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(78)));
        FrameLayout avatarContainer = new FrameLayout(getContext());
        // The column is 56dp wide but full height, so onlineStatus can anchor to its bottom-right
        // corner over the avatar.
        addView(avatarContainer, new LayoutParams(UI.dp(56), LayoutParams.MATCH_PARENT));
        avatarView = new AvatarView(getContext());
        avatarContainer.addView(avatarView, new LayoutParams(UI.dp(56), UI.dp(56)));

        onlineStatus = new View(getContext());

        LayoutParams params = new LayoutParams(UI.dp(14), UI.dp(19));
        // With 10dp top padding the column is 68dp tall. The 8dp bottom margin puts the 14x19dp
        // indicator between 41dp and 60dp, over the avatar's lower-right corner and 4dp past its
        // 56dp bottom.
        params.setMargins(0, 0, 0, UI.dp(8));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        avatarContainer.addView(onlineStatus, params);


        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.setBackgroundResource(R.drawable.item_line);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 68dp = the 56dp avatar column plus a 12dp gap.
        params.setMargins(UI.dp(68), 0, 0, 0);
        addView(dialogView, params);

        title = new SimpleTextView(getContext());
        title.setTextSize(16);
        title.setTextColor(AppSettings.isBlackBG ? Color.WHITE : 0xff212121);
        title.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(20), Gravity.TOP | Gravity.LEFT);
        // The 60dp right margin keeps the title clear of the date drawn at the cell's top right.
        params2.setMargins(0, 0, UI.dp(60), 0);
        dialogView.addView(title, params2);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        params2 = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36));
        params2.gravity = Gravity.LEFT;
        // The 22dp top margin puts the preview strip just below the 20dp-tall title.
        params2.setMargins(UI.dp(1), UI.dp(22), UI.dp(8), 0);
        dialogView.addView(linearLayout, params2);

        fromAvatarView = new AvatarView(getContext());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(UI.dp(34), UI.dp(34));
        params1.setMargins(0, UI.dp(2), UI.dp(8), 0);
        linearLayout.addView(fromAvatarView, params1);

        text = new TextView(getContext());
        // Two lines with single-line mode off give a two-line preview inside the 36dp strip.
        text.setLines(2);
        text.setTextColor(AppSettings.isBlackBG ? Color.WHITE : 0xff8f8f8f);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setSingleLine(false);
        linearLayout.addView(text);

        date = new TextView(getContext());
        date.setTextColor(Color.parseColor("#939393"));
        date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        date.setSingleLine(true);
        date.setLines(1);
        date.setGravity(Gravity.RIGHT);

        params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.RIGHT | Gravity.TOP;
        params2.setMargins(0, UI.dp(2), UI.dp(10), 0);
        // The date is added to the cell itself rather than dialogView. The cell has no right
        // padding, so the 10dp right margin is its only inset from the edge.
        addView(date, params2);


        counter = new TextView(getContext());
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        counter.setGravity(Gravity.CENTER);
        counter.setSingleLine(true);
        counter.setLines(1);
        counter.setTypeface(null, Typeface.BOLD);
        counter.setPadding(UI.dp(9), 0, UI.dp(9), 0);

        // Added last, so in this FrameLayout it draws above all earlier children.
        addView(counter);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha to this row without an offscreen buffer.
        return false;
    }
}
