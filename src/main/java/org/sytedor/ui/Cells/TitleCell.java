/*
 * A section header with a primary-colored medium-font title at the left and an optional white
 * button at the right, which stays hidden until setButton gives it a label.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class TitleCell extends FrameLayout{
    private TextView title;
    private TextView button;

    public TitleCell(Context context) {
        super(context);
        // WRAP_CONTENT height lets the cell grow to the taller of the title and the button.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        title.setTextColor(AppTheme.colorPrimary());
        title.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        addView(title, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        button = new TextView(context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        button.setPadding(UI.dp(8), UI.dp(5), UI.dp(8), UI.dp(8));
        button.setBackgroundResource(R.drawable.login_button);
        // It starts GONE, so headers without an action show only the title; setButtonVisible can
        // hide or show it later without touching its label.
        button.setVisibility(GONE);
        addView(button, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        // Padding is 16 on the top and sides but only 4 below, so the text sits close to the
        // cell's bottom edge.
        setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(4));
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    /**
     * Setting a label always makes the button visible, even if setButtonVisible(false) hid it
     * earlier.
     */
    public void setButton(String title) {
        button.setVisibility(VISIBLE);
        button.setText(title);
    }

    public void setButtonVisible(boolean setVisible) {
        button.setVisibility(setVisible ? VISIBLE : GONE);
    }

}
