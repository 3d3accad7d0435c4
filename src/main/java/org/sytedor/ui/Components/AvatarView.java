package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Round avatar. Under the photo it draws a coloured circle with the initials of the name, which
 * shows while the photo loads or when there is none; setIcon shows a fixed icon instead.
 */
public class AvatarView extends FrameLayout {
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d,
            0xff5fbed5, 0xff549cdd, 0xfff2749a, 0xffd1a536};

    private final SimpleDraweeView photo;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";
    private Drawable icon;

    public AvatarView(Context context) {
        super(context);
        // FrameLayout skips its own onDraw by default, which would leave neither circle nor
        // initials.
        setWillNotDraw(false);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));

        photo = new SimpleDraweeView(context);
        photo.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A null uri leaves only the initials of the name. The circle's colour is picked from the
     * name, so one name always gets the same colour.
     */
    public void set(Uri uri, String name) {
        icon = null;
        initials = initials(name);
        // String.valueOf lets a null name through; it is hashed as "null".
        circlePaint.setColor(COLORS[Math.abs(String.valueOf(name).hashCode()) % COLORS.length]);
        photo.setImageURI(uri);
        invalidate();
    }

    public void setIcon(int resId) {
        icon = AppTheme.getDrawable(resId);
        initials = "";
        circlePaint.setColor(AppTheme.colorAccent);
        // Clearing the photo keeps an earlier picture from covering the icon.
        photo.setImageURI((Uri) null);
        invalidate();
    }

    /**
     * First letters of the first two words, e.g. "Павел Дуров" gives "ПД".
     */
    private static String initials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            // Stops after two letters; words that start with a sign are skipped, e.g. "— Павел
            // Дуров" gives "ПД".
            if (word.length() > 0 && result.length() < 2 && Character.isLetterOrDigit(word.charAt(0))) {
                result.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return result.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the radius, so the circle fits a view that is not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        if (icon != null) {
            // The icon keeps its own size, cut down to the view's size, and is centred.
            int w = Math.min(icon.getIntrinsicWidth(), getWidth());
            int h = Math.min(icon.getIntrinsicHeight(), getHeight());
            icon.setBounds((int) cx - w / 2, (int) cy - h / 2, (int) cx - w / 2 + w, (int) cy - h / 2 + h);
            icon.draw(canvas);
        } else if (initials.length() > 0) {
            // Text height follows the view, e.g. a 40px radius gives 32px text.
            textPaint.setTextSize(radius * 0.8f);
            // Ascent is negative and descent positive, so this offset puts the middle of the
            // glyphs on cy.
            canvas.drawText(initials, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
