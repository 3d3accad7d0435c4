/*
 * A Fresco image view whose constructors all run init, which sets a shared hierarchy: a 300 ms
 * fade-in, a translucent black placeholder and center-crop scaling of the image. setRound later
 * changes only the corner rounding of that hierarchy.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class FixedDraweeView extends SimpleDraweeView {

    private void init() {
        // Drawing cache is enabled, and setWillNotDraw(false) makes sure the view's draw pass
        // still runs.
        this.setDrawingCacheEnabled(true);
        this.setWillNotDraw(false);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300)
                .setPlaceholderImage(new ColorDrawable(Color.parseColor("#1A000000")))
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
        setHierarchy(hierarchy);
    }

    /**
     * The radius is in pixels and applies the same rounding to all four corners of the current
     * hierarchy.
     */
    public void setRound(float radius) {
        getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(radius));
    }

    public FixedDraweeView(Context context) {
        super(context);
        init();
    }

    public FixedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
