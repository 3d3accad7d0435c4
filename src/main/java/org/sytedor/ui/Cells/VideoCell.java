/*
 * Builds one horizontal list row for a video. The row holds a fixed-size black cover frame with
 * the thumbnail and a duration badge in its lower right corner. Next to it is a vertical text
 * column with a two-line title, an author line and a views line, and the row ends with a 28 dp
 * SelectView. All child views are created once in the constructor and exposed as public fields, so
 * binding code sets text and images on them directly; the cell holds no data and has no binding
 * method of its own.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.FixedDraweeView;
import org.sytedor.ui.Components.SelectView;
import org.sytedor.ui.UI;

public class VideoCell extends LinearLayout {
    /**
     * These are public so binding code can write to the views without setters; each is assigned
     * once in the constructor and never replaced.
     */
    public TextView title;
    public TextView author;
    public TextView views;
    public TextView duration;
    public FixedDraweeView image;
    public SelectView selectView;

    public VideoCell(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setOrientation(HORIZONTAL);
        setPadding(UI.dp(16), UI.dp(8), UI.dp(16), UI.dp(8));
        // Padding does not act as a clip boundary here, so children may draw into the 16 dp and 8
        // dp insets.
        setClipToPadding(false);
        // The row height equals the vertical padding plus the cover, 8 + 77 + 8 = 93 dp, so the
        // thumbnail fills the row's inner height exactly.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(93)));

        FrameLayout cover = new FrameLayout(context);
        cover.setBackgroundColor(Color.parseColor("#000000"));
        addView(cover, new FrameLayout.LayoutParams(UI.dp(136), UI.dp(77)));

        image = new FixedDraweeView(context);
        // The image is the same 136 by 77 dp as its frame, so the black frame background only
        // shows where the image draws nothing.
        cover.addView(image, new FrameLayout.LayoutParams(UI.dp(136), UI.dp(77)));
        duration = new TextView(context);
        duration.setBackgroundResource(R.drawable.system_bg);
        duration.setTextColor(Color.WHITE);
        duration.setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, UI.dp(2), UI.dp(2));
        // Anchored bottom-right with a 2 dp inset, the duration badge overlays the thumbnail
        // corner instead of taking space in the row.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        cover.addView(duration, params);

        LinearLayout infoOverall = new LinearLayout(context);
        infoOverall.setOrientation(VERTICAL);
        infoOverall.setPadding(UI.dp(16), 0, 0, 0);
        addView(infoOverall, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));


        title = new TextView(context);
        title.setSingleLine(false);
        // Two fixed lines keep the author and views lines at the same vertical position in every
        // row, whether the title is short or wraps.
        title.setLines(2);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTextColor(Color.parseColor("#2e3033"));
        title.setLineSpacing(UI.dp(2), 1.0f);
        infoOverall.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        author = new TextView(context);
        author.setSingleLine(true);
        author.setLines(1);
        author.setTextColor(Color.parseColor("#909499"));
        author.setLineSpacing(UI.dp(1.66f), 1.0f);
        author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Negative top margins on the author and views lines pull each one up by a little over 2
        // dp and 1 dp, tightening the gap left by the line spacing of the text above.
        authorParams.setMargins(0, -UI.dp(2.33f), 0, 0);
        infoOverall.addView(author, authorParams);

        views = new TextView(context);
        views.setTextColor(Color.parseColor("#909499"));
        views.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        views.setSingleLine(true);
        views.setLines(1);
        LinearLayout.LayoutParams viewsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewsParams.setMargins(0, -UI.dp(1.33f), 0, 0);
        infoOverall.addView(views, viewsParams);

        selectView = new SelectView(context);
        LinearLayout.LayoutParams selectViewParams = new LinearLayout.LayoutParams(UI.dp(28), UI.dp(28));
        selectViewParams.setMargins(UI.dp(18), UI.dp(8), 0, 0);
        addView(selectView, selectViewParams);
    }
}
