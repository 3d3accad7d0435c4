/*
 * Builds a poll block: a title line and a gray description line made in the constructor, then one
 * row per answer added by createAnswers. Each answer row is a FrameLayout that layers a full-size
 * horizontal progress bar under the answer text on the left and a percentage label on the right.
 * The row whose id matches myAnswer shows both texts in bold. Callers fill title and decs directly
 * through the public fields.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.models.VKPoll;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class PollView extends LinearLayout {
    public TextView title;
    public TextView decs;

    public PollView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(UI.dp(10), 0, UI.dp(10), 0);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        decs = new TextView(context);
        decs.setTextColor(Color.GRAY);
        decs.setPadding(0, UI.dp(2), 0, UI.dp(4));
        decs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(decs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Appends one row per answer, in list order, after the existing children. Nothing is removed
     * first, so a second call adds a second set of rows. A myAnswer that matches no answer id
     * leaves every row in normal weight.
     */
    public void createAnswers(ArrayList<VKPoll.VKPollAnswers> answers, int myAnswer) {
        for (VKPoll.VKPollAnswers vkPollAnswers : answers) {
            FrameLayout layoutAnswer = new FrameLayout(getContext());
            ProgressBar mAnswerProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            layoutAnswer.addView(mAnswerProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView mAnswerText = new TextView(getContext());
            mAnswerText.setTextColor(AppTheme.colorPrimary());
            mAnswerText.setGravity(Gravity.CENTER);
            mAnswerText.setPadding(UI.dp(8), 0, 0, 0);
            mAnswerText.setSingleLine(true);
            mAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mAnswerText.setLines(1);
            if (vkPollAnswers.id == myAnswer) mAnswerText.setTypeface(null, Typeface.BOLD);
            mAnswerText.setText(vkPollAnswers.text);
            layoutAnswer.addView(mAnswerText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            // The bar runs on a 0 to 100 scale and the label uses the same intValue(), so both
            // show the same whole number: an intValue() of 42 fills 42 of 100 and reads "42%".
            mAnswerProgressBar.setMax(100);
            mAnswerProgressBar.setProgress(vkPollAnswers.rate.intValue());
            mAnswerProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.poll_progress));

            LayoutParams rateLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36));
            rateLayoutParams.setMargins(0, UI.dp(4), 0, UI.dp(4));
            TextView mRateText = new TextView(getContext());
            mRateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mRateText.setText(vkPollAnswers.rate.intValue() + "%");
            mRateText.setGravity(Gravity.CENTER);
            mRateText.setTextColor(Color.BLACK);
            if(vkPollAnswers.id == myAnswer) { mRateText.setTypeface(null, Typeface.BOLD); }
            // The percentage sits in a fixed square at the right edge, over the bar, while the
            // answer text is pinned to the left edge.
            layoutAnswer.addView(mRateText, new FrameLayout.LayoutParams(UI.dp(36), UI.dp(36), Gravity.RIGHT));
            addView(layoutAnswer, rateLayoutParams);
        }
    }
}
