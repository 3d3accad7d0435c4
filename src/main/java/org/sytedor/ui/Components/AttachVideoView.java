/*
 * Shows a video preview: a black frame holding a preview image, a duration label in the
 * bottom-right corner and an optional play icon. Every constructor calls init, so the child views
 * exist before setInfo fills them. setInfo loads the preview URI, sizes the preview to the given
 * width and height centered in the frame, and writes the label as the own text, a bullet and the
 * formatted duration.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.Helper;
import org.sytedor.ui.UI;

public class AttachVideoView extends FrameLayout {

    private FixedDraweeView bgView;
    private TextView durationView;

    private void init() {
        setBackgroundColor(Color.BLACK);

        bgView = new FixedDraweeView(getContext());
        // bgView starts with default layout params; setInfo replaces them with the requested size.
        addView(bgView);

        durationView = new TextView(getContext());
        durationView.setPadding(UI.dp(4), UI.dp(4), UI.dp(4), UI.dp(4));
        durationView.setTextColor(Color.WHITE);
        durationView.setBackgroundResource(R.drawable.system_bg);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        durationView.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        LayoutParams durationLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        durationLayoutParams.setMargins(0, 0, UI.dp(2), UI.dp(2));
        addView(durationView, durationLayoutParams);
    }

    public void setInfo(Uri preview, int duration, int width, int height, boolean showPlay, String own) {
        bgView.setImageURI(preview);
        bgView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
        // With own set to "Clip", the label reads "Clip • " followed by whatever Helper.duration
        // returns for duration.
        durationView.setText(own + " • " + Helper.duration(duration));

        if (showPlay) {
            // The play icon fills the frame centered over the preview; being added last, it draws
            // above both the preview and the label.
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.ic_attach_video_play);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public AttachVideoView(Context context) {
        super(context);
        init();
    }

    public AttachVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttachVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
