/*
 * Stand-in for PhotoDraweeView (not served here): a Fresco SimpleDraweeView that, once told the
 * image's size, fits the whole image inside the view keeping its aspect ratio. No pinch zoom.
 */
package me.relex.photodraweeview;

import android.content.Context;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {

    public PhotoDraweeView(Context context) {
        super(context);
    }

    public void update(int imageInfoWidth, int imageInfoHeight) {
        if (imageInfoWidth > 0 && imageInfoHeight > 0) {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            invalidate();
        }
    }
}
