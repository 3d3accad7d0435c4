/*
 * Shows a centred system notice. A single TextView on the system_bg background wraps its text and
 * is centred horizontally, with dp(16) side margins and dp(8) vertical margins.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public class MessageSystemCell extends LinearLayout {

    public TextView text;

    public MessageSystemCell(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        text = new TextView(context);
        text.setBackgroundResource(R.drawable.system_bg);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        // The same font path is used by MessageUnreadCell, OwnerCell and OwnerPhotosCell, so these
        // labels share one typeface.
        text.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setPadding(UI.dp(10), UI.dp(4), UI.dp(10), UI.dp(4));
        LayoutParams lin = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lin.gravity = Gravity.CENTER_HORIZONTAL;
        lin.setMargins(UI.dp(16), UI.dp(8), UI.dp(16), UI.dp(8));
        addView(text, lin);
    }

}
