/*
 * Builds a 66 dp high audio list row in code. A 60 dp play icon sits on the left. The rest of the
 * row is a block with the item_line background that holds title and artist stacked on the left and
 * a 50 dp column on the right, with the duration above a 28 dp select mark. Callers set the public
 * title, artist and duration texts and drive selectView, and the list selector background gives
 * press feedback on the whole row.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Components.SelectView;
import org.sytedor.ui.UI;

public class AudioCell extends LinearLayout {
    public TextView title, artist;
    public TextView duration;

    public SelectView selectView;
    public AudioCell(Context context) {
        super(context);

        // Only the left side is padded, by 6 dp, so the icon keeps a small gap from the row's
        // edge.
        setPadding(UI.dp(6), 0,0,0);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(66)));

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_play));
        addView(icon, new LinearLayout.LayoutParams(UI.dp(60), UI.dp(66)));

        LinearLayout textInfo = new LinearLayout(context);
        textInfo.setOrientation(HORIZONTAL);
        textInfo.setPadding(UI.dp(6), UI.dp(7), UI.dp(6), 0);
        textInfo.setBackgroundResource(R.drawable.item_line);
        // Takes the width left after the 60 dp icon and the full row height.
        addView(textInfo, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout textMainInfo = new LinearLayout(context);
        textMainInfo.setPadding(0,0,0,UI.dp(6));
        textMainInfo.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the title and artist block take whatever width remains once the fixed 50
        // dp duration column is placed.
        textInfo.addView(textMainInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        title = new TextView(context);
        title.setSingleLine(true);
        title.setLines(1);

        title.setTextColor(Color.parseColor("#1E1E1E"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        textMainInfo.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        artist = new TextView(context);
        artist.setSingleLine(true);
        artist.setLines(1);
        artist.setTextColor(Color.parseColor("#8B8C90"));
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textMainInfo.addView(artist, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout durationCont = new LinearLayout(context);
        durationCont.setOrientation(LinearLayout.VERTICAL);
        durationCont.setPadding(0,0,  UI.dp(6), 0);
        // The fixed 50 by 66 dp column keeps the duration and select mark aligned from row to row,
        // whatever the title length.
        textInfo.addView(durationCont, new ViewGroup.LayoutParams(UI.dp(50), UI.dp(66)));

        duration = new TextView(context);
        duration.setTextColor(Color.parseColor("#87888A"));
        duration.setGravity(Gravity.RIGHT);
        duration.setSingleLine(true);
        duration.setLines(1);
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(UI.dp(2), 0,0,0);
        durationCont.addView(duration, params);

        selectView = new SelectView(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(UI.dp(28), UI.dp(28));
        // The margins offset the select mark 18 dp right of the column's left edge and 8 dp below
        // the duration text.
        params1.setMargins(UI.dp(18), UI.dp(8), 0,0);
        durationCont.addView(selectView, params1);
    }
}
