/*
 * Lays out a 62dp selectable row for a document. A 58dp preview slot on the left stacks an image
 * and a text placeholder in the same position. A title and an info line sit beside the preview,
 * and a selection marker sits on the right. The constructor only builds views; callers pick
 * whether the image or the placeholder shows and set texts and selection state through the public
 * fields.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.FixedDraweeView;
import org.sytedor.ui.Components.SelectView;
import org.sytedor.ui.UI;

public class DocCell extends FrameLayout {

    public FixedDraweeView image;
    public TextView placeholder;
    public TextView info;
    public TextView title;
    public SelectView selectView;

    public DocCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(62)));
        setPadding(UI.dp(16), UI.dp(8), UI.dp(16), UI.dp(8));

        image = new FixedDraweeView(context);
        image.setBackgroundResource(R.drawable.white_bg);
        // MULTIPLY over the white background tints the tile with #E6EDF4, so the slot shows a
        // coloured square even before an image loads.
        image.getBackground().setColorFilter(Color.parseColor("#E6EDF4"), PorterDuff.Mode.MULTIPLY);
        image.setRound(6);
        addView(image, new FrameLayout.LayoutParams(UI.dp(58), UI.dp(58), Gravity.LEFT | Gravity.CENTER_VERTICAL));

        placeholder = new TextView(context);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.parseColor("#9CB2CB"));
        placeholder.setBackgroundResource(R.drawable.white_bg);
        placeholder.getBackground().setColorFilter(Color.parseColor("#E6EDF4"), PorterDuff.Mode.MULTIPLY);
        placeholder.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Same size and gravity as the image and added after it, so the placeholder draws on top
        // and must be hidden for the image to be seen.
        addView(placeholder, new FrameLayout.LayoutParams(UI.dp(58), UI.dp(58), Gravity.LEFT | Gravity.CENTER_VERTICAL));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(54));
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // The 68dp left margin clears the 58dp preview by 10dp, and the 46dp right margin keeps
        // the text away from the 28dp selectView.
        params.setMargins(UI.dp(68), UI.dp(4), UI.dp(46), 0);
        addView(linearLayout, params);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.parseColor("#2e3033"));
        title.setSingleLine(true);
        title.setLines(1);
        title.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        // Both lines wrap their content and are single-line, so long titles and info are cut to
        // one line each.
        linearLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        info = new TextView(context);
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        info.setTextColor(Color.parseColor("#909499"));
        info.setSingleLine(true);
        info.setLines(1);
        info.setPadding(0, UI.dp(2), 0, 0);
        linearLayout.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        selectView = new SelectView(context);
        params = new FrameLayout.LayoutParams(UI.dp(28), UI.dp(28));
        params.setMargins(UI.dp(18), UI.dp(8), 0, 0);
        // RIGHT gravity with no vertical gravity keeps the marker at the top of the padded area,
        // pushed down by its 8dp top margin.
        params.gravity = Gravity.RIGHT;
        addView(selectView, params);
    }
}
