/*
 * Draws a divider row that marks where unread messages begin. A centred label on a white band sits
 * above a dp(3) shadow strip at the bottom. setText replaces the fixed default label, and
 * onMeasure fixes the height whatever the parent offers.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class MessageUnreadCell extends FrameLayout {

    private TextView textView;

    public MessageUnreadCell(Context context) {
        super(context);
        // These params request a dp(27) height with dp(3) vertical margins. onMeasure forces
        // dp(40) regardless, so only the margins have an effect.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(27));
        layoutParams.setMargins(0, UI.dp(3), 0, UI.dp(3));
        setLayoutParams(layoutParams);
        textView = new TextView(context);
        textView.setBackgroundColor(Color.parseColor("#ffffff"));
        textView.setPadding(0, 0, 0, UI.dp(1));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(AppTheme.colorPrimary());
        textView.setText("Новые сообщения");
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
        // The bottom margin of dp(3) equals the shadow height, so the white band ends where the
        // shadow strip begins.
        layoutParams1.setMargins(0, 0, 0, UI.dp(3));
        addView(textView, layoutParams1);

        View view = new View(context);
        view.setBackgroundResource(R.drawable.header_shadow);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3), Gravity.BOTTOM));
    }

    public void setText(String text){
        textView.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width keeps the parent's size but becomes EXACTLY, and the height is always dp(40).
        // For example, an AT_MOST 1080 width spec becomes EXACTLY 1080, so the band spans the full
        // width even inside a wrap-content parent.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(UI.dp(40), MeasureSpec.EXACTLY));
    }
}
