/*
 * Builds a dp(84) square tile that shows either an image thumbnail or a text block of icon, title
 * and artist. An info label sits in the bottom-right corner, and an optional icon can be centred
 * on top. The constructor creates no children, so createView must run before setImage, setText or
 * setCenterIcon, which would otherwise dereference null fields. setImage and setText switch modes
 * by swapping the visibility of thumb and container; info and centerIcon are not touched by that
 * switch.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class MediaImageCell extends FrameLayout {

    private SimpleDraweeView thumb;
    private TextView title;
    private TextView artist;
    private ImageView centerIcon;
    public TextView info;
    private ImageView icon;
    private LinearLayout container;

    public MediaImageCell(Context context) {
        super(context);

    }

    /**
     * rounded selects both the tile background and whether the thumbnail gets dp(3) corner
     * rounding. Each call adds a new set of children without removing earlier ones.
     */
    public void createView(boolean rounded){
        if (rounded)setBackgroundResource(R.drawable.gray_bg); else
            setBackgroundColor(Color.GRAY);
        // The tile assigns its own dp(84) params with dp(4) side margins and a dp(8) top margin. A
        // parent that passes its own params to addView replaces these.
        FrameLayout.LayoutParams frameLayout = new LayoutParams(UI.dp(84), UI.dp(84));
        frameLayout.setMargins(UI.dp(4), UI.dp(8), UI.dp(4), 0);
        setLayoutParams(frameLayout);

        thumb = new SimpleDraweeView(getContext());
        // thumb stays hidden until setImage is called.
        thumb.setVisibility(View.GONE);

        if (rounded){
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(UI.dp(3));
            thumb.getHierarchy().setRoundingParams(roundingParams);
        }


        // thumb is added first so every later child draws on top of it.
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        info = new TextView(getContext());
        info.setSingleLine(true);
        info.setLines(1);
        info.setTextColor(Color.WHITE);
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        info.setBackgroundResource(R.drawable.system_bg);

        info.setPadding(UI.dp(2), UI.dp(2), UI.dp(2), UI.dp(2));

        FrameLayout.LayoutParams frame = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frame.setMargins(0, 0, UI.dp(2), UI.dp(2));
        // info wraps its text and is inset dp(2) from the bottom-right corner. It is public and
        // starts empty, so callers set its text directly.
        frame.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(info, frame);

        centerIcon = new ImageView(getContext());
        // centerIcon stays hidden until setCenterIcon is called, and nothing in this class hides
        // it again.
        centerIcon.setVisibility(View.GONE);
        centerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(centerIcon, new LayoutParams(UI.dp(32), UI.dp(32), Gravity.CENTER));

        container = new LinearLayout(getContext());
        // The text block stays hidden until setText is called.
        container.setVisibility(View.GONE);
        container.setOrientation(LinearLayout.VERTICAL);

        icon = new ImageView(getContext());
        // The play drawable is only a default; setText replaces it with its own drawable.
        icon.setImageDrawable(AppTheme.getDrawable(R.drawable.play));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams lin = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lin.setMargins(0, UI.dp(4), 0, 0);
        container.addView(icon, lin);


        title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        title.setSingleLine(true);
        title.setLines(1);
        title.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        container.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));

        artist = new TextView(getContext());
        artist.setPadding(UI.dp(6), 0, UI.dp(6), 0);
        artist.setTextColor(Color.WHITE);
        artist.setGravity(Gravity.CENTER);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        artist.setSingleLine(true);
        artist.setLines(1);
        container.addView(artist, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // container wraps its height and is centred in the tile, so the icon, title and artist
        // stack sits in the middle.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    }


    /**
     * Makes the centre icon visible with ic drawn over bg. Passing null for either clears that
     * layer.
     */
    public void setCenterIcon(Drawable ic, Drawable bg){
        centerIcon.setVisibility(View.VISIBLE);
        centerIcon.setBackgroundDrawable(bg);
        centerIcon.setImageDrawable(ic);
    }

    /**
     * Switches to image mode by hiding the text block and showing thumb. The URI is handed to
     * SimpleDraweeView, which loads the image.
     */
    public void setImage(Uri url){
        container.setVisibility(View.GONE);
        thumb.setVisibility(View.VISIBLE);

        thumb.setImageURI(url);
    }

    /**
     * Switches to text mode. _ic replaces the default play icon, and _decs fills the smaller
     * second line.
     */
    public void setText(String _title, String _decs, Drawable _ic){
        container.setVisibility(View.VISIBLE);
        thumb.setVisibility(View.GONE);
        icon.setImageDrawable(_ic);
        title.setText(_title);
        artist.setText(_decs);
    }

}
