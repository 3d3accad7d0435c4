/*
 * Styles a Button for the app: 16-size white centered text in the rmedium font with no forced
 * caps, ellipsized at the end, a height held at 32 by equal minimum and maximum, and the themed
 * login_button drawable as background.
 */
package org.sytedor.ui.Components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

@SuppressLint("AppCompatCustomView")
public class ButtonView extends Button {

    public ButtonView(Context context) {
        super(context);

        setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        setMaxHeight(UI.dp(32));
        setMinimumHeight(UI.dp(32));
        setEllipsize(TextUtils.TruncateAt.END);
        setBackgroundDrawable(AppTheme.getDrawable(R.drawable.login_button));
    }
}
