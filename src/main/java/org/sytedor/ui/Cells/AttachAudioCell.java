/*
 * Builds a fixed-size attachment tile for an audio item entirely in code. The tile is a 98 by 70
 * dp frame that holds an 88 by 60 dp gray box with a play icon above one-line title and artist
 * texts, plus a 28 dp detach badge in the top-right corner. Callers fill in the text through the
 * public title and artist fields; the badge view is not exposed.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class AttachAudioCell extends FrameLayout{
    public TextView title, artist;
    public AttachAudioCell(Context context) {
        super(context);

        setLayoutParams(new LayoutParams(UI.dp(98), UI.dp(70)));

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(R.drawable.gray_bg);

        // The 8 dp top and right margins place the box at 0..88 dp horizontally and 8..68 dp
        // vertically inside the 98 by 70 frame. The 28 dp badge at the top right spans 70..98 dp,
        // so it overlaps the box's upper-right corner.
        LayoutParams params = new LayoutParams(UI.dp(88), UI.dp(60));
        params.setMargins(0, UI.dp(8), UI.dp(8), 0);
        addView(container, params);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(AppTheme.getDrawable(R.drawable.play));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, UI.dp(4), 0, 0);
        container.addView(icon, layoutParams);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Single-line mode together with a one-line height keeps a long title from growing past
        // the fixed box height.
        title.setSingleLine(true);
        title.setLines(1);
        title.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        container.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        artist = new TextView(context);
        artist.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        artist.setTextColor(Color.WHITE);
        artist.setGravity(Gravity.CENTER);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        artist.setSingleLine(true);
        artist.setLines(1);
        container.addView(artist, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Added last so it draws above the box.
        View removeContainer = new View(getContext());
        removeContainer.setBackgroundResource(R.drawable.ic_deattach_28dp);
        addView(removeContainer, new LayoutParams(UI.dp(28), UI.dp(28), Gravity.RIGHT | Gravity.TOP));
    }
}
