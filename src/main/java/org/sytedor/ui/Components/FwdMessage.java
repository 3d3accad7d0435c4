/*
 * Builds the frame for a forwarded message as a vertical column with a left border drawable. A 36
 * dp header row puts the avatar on the left and a name line above a hint line beside it. A body
 * container follows, which callers fill with the forwarded content through the public body field.
 * The constructor only lays out empty views, so callers set the avatar, name and hint text
 * afterwards.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class FwdMessage extends LinearLayout {
    public FrameLayout frameLayout;
    public AvatarView avatar;
    public TextView name;
    public TextView hint;
    public LinearLayout body;

    public FwdMessage(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The block stays at least 130 dp wide even when the name and body are short.
        setMinimumWidth(UI.dp(130));
        setPadding(UI.dp(10), 0, 0, 0);
        setBackgroundResource(R.drawable.left_border);
        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, UI.dp(6), UI.dp(10), UI.dp(6));
        linearLayoutParams.gravity = Gravity.LEFT;
        setLayoutParams(linearLayoutParams);

        frameLayout = new FrameLayout(context);
        // The header height is fixed at 36 dp, matching the avatar's size.
        addView(frameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36)));

        avatar = new AvatarView(context);
        frameLayout.addView(avatar, new FrameLayout.LayoutParams(UI.dp(36), UI.dp(36), Gravity.LEFT));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(VERTICAL);
        linearLayout.setPadding(UI.dp(8), 0, UI.dp(8), 0);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36));
        frameLayoutParams.gravity = Gravity.LEFT;
        // The 36 dp left margin places the text column just to the right of the avatar, so the two
        // never overlap inside the shared FrameLayout.
        frameLayoutParams.setMargins(UI.dp(36), 0, 0, 0);
        frameLayout.addView(linearLayout, frameLayoutParams);

        name = new TextView(context);
        name.setTextColor(Color.parseColor("#386890"));
        name.setSingleLine(true);
        // Long names stay on one line rather than pushing the header taller than its fixed 36 dp.
        name.setLines(1);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, 0, 0, UI.dp(2));
        linearLayout.addView(name, linearLayoutParams);

        hint = new TextView(context);
        hint.setTextColor(Color.GRAY);
        hint.setSingleLine(true);
        hint.setLines(1);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        linearLayout.addView(hint);

        body = new LinearLayout(context);
        // The body takes on the pressed and selected states of this block, so its drawables react
        // when the whole block is touched.
        body.setDuplicateParentStateEnabled(true);
        body.setClipToPadding(false);
        // The body is at least 44 dp tall, and its content is centred vertically.
        body.setMinimumHeight(UI.dp(44));
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(0, UI.dp(5), 0, UI.dp(6));
        body.setOrientation(VERTICAL);

        linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.LEFT;
        addView(body, linearLayoutParams);
    }
}
