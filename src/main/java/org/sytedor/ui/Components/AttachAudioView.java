/*
 * Shows a music attachment as a dimmed row with a play icon, the artist name on top, and the title
 * with its formatted duration below. The constructor builds the views through init but gives the
 * view no layout params of its own. setInfo fills the text and picks the size and padding: full
 * width in a feed, or elsewhere the same fixed width that AttachAudioMsgView uses. Tapping the row
 * opens an informational dialog instead of playing anything.
 */
package org.sytedor.ui.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import org.sytedor.messenger.Helper;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class AttachAudioView extends FrameLayout {
    private TextView artist;
    private TextView title;
    private TextView duration;
    private View playButton;

    /**
     * Called only from the constructor, and it assigns every view field, so setInfo relies on it
     * having run first.
     */
    private void init() {
        playButton = new View(getContext());
        playButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_play));
        addView(playButton, new FrameLayout.LayoutParams(UI.dp(42), UI.dp(42)));


        LinearLayout centerInfo = new LinearLayout(getContext());
        centerInfo.setOrientation(LinearLayout.VERTICAL);


        artist = new TextView(getContext());
        artist.setEllipsize(TextUtils.TruncateAt.END);
        artist.setSingleLine();
        artist.setLines(1);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        artist.setTypeface(UI.getTypeface("fonts/roboto_medium.ttf"));
        artist.setTextColor(Color.parseColor("#1E201F"));
        centerInfo.addView(artist);
        FrameLayout bottomLayout = new FrameLayout(getContext());
        bottomLayout.setPadding(0, UI.dp(2), 0, 0);

        title = new TextView(getContext());
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setSingleLine();
        title.setTextColor(Color.parseColor("#787878"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        title.setLines(1);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.LEFT;
        // The 32 dp right margin keeps a long title from running under the duration text, which is
        // anchored at the bottom right of the same frame.
        titleParams.setMargins(0, 0, UI.dp(32), 0);
        bottomLayout.addView(title, titleParams);

        duration = new TextView(getContext());
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        duration.setTextColor(Color.parseColor("#6F6F6F"));
        LayoutParams durationParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        durationParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        bottomLayout.addView(duration, durationParams);

        centerInfo.addView(bottomLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 54 dp left margin clears the 42 dp play icon with a 12 dp gap; the 6 dp right margin
        // adds to the view's own padding.
        centerParams.setMargins(UI.dp(54), 0, UI.dp(6), 0);
        centerParams.gravity = Gravity.LEFT;
        addView(centerInfo, centerParams);
        // Playback is unavailable; tapping only shows an explanatory dialog
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Сообщение");
                builder.setMessage("Прослушивание аудиозаписей было запрещено правообладателем. Дополнительная информация у нас в группе.")
                        .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.show();
            }
        });
        // Drawn at 70 percent opacity, which dims the whole row including the play icon.
        setAlpha(0.7f);
    }

    public void setInfo(String artistString, String titleString, int durationInt, boolean fromFeed) {
        artist.setText(artistString);
        title.setText(titleString);
        // The raw seconds value goes through Helper.duration for display, and only the formatted
        // string is kept.
        duration.setText(Helper.duration(durationInt));
        // A feed item spans the parent width with 10 dp side padding; any other caller gets a
        // width of UI.dp(maxThumbsWidth - 170) with 6 dp padding all round. Both branches keep the
        // height at 56 dp.
        if (fromFeed) {
            setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(56)));
            setPadding(UI.dp(10), UI.dp(6), UI.dp(10), UI.dp(6));
        }
        else{
            setLayoutParams(new LayoutParams(UI.dp(UI.maxThumbsWidth - 170), UI.dp(56)));
            setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));
        }
    }


    public AttachAudioView(Context context) {
        super(context);
        init();
    }
}
