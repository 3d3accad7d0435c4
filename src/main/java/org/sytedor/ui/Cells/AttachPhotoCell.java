/*
 * Builds a 98 by 70 dp photo attachment tile. A rounded thumbnail sits under a coating layer of
 * the same size, which holds a centered 46 dp circular progress bar, and a detach badge sits on
 * top of both. setPhoto loads a local file path into the thumbnail. The coating and the progress
 * bar are public so callers can drive or hide them.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

import juli.kondr.kdondr.R;

import org.sytedor.ui.Components.CircularProgressBar;
import org.sytedor.ui.UI;

public class AttachPhotoCell extends FrameLayout{
    public SimpleDraweeView thumb;
    public FrameLayout opacityBg;
    public CircularProgressBar progressView;
    /**
     * Turns the path into a file URI and passes it as is, without checking that the file exists.
     */
    public void setPhoto(String file){
        thumb.setImageURI(Uri.fromFile(new File(file)));
    }
    public AttachPhotoCell(Context context) {
        super(context);

        setLayoutParams(new LayoutParams(UI.dp(98), UI.dp(70)));

        thumb = new SimpleDraweeView(getContext());
        LayoutParams params = new LayoutParams(UI.dp(88), UI.dp(60));
        params.setMargins(0, UI.dp(8), UI.dp(8), 0);

        RoundingParams roundingParams = RoundingParams.fromCornersRadius(UI.dp(3));
        thumb.getHierarchy().setRoundingParams(roundingParams);

        addView(thumb, params);

        opacityBg = new FrameLayout(context);
        opacityBg.setBackgroundResource(R.drawable.coating);

        // Uses the same size and margins as the thumbnail, so the coating exactly covers it.
        LayoutParams params1 = new LayoutParams(UI.dp(88), UI.dp(60));
        params1.setMargins(0, UI.dp(8), UI.dp(8), 0);
        addView(opacityBg, params1);

        progressView = new CircularProgressBar(getContext());

        LayoutParams params2 = new LayoutParams(UI.dp(46), UI.dp(46));
        params2.gravity = Gravity.CENTER;
        opacityBg.addView(progressView, params2);

        View removeContainer = new View(getContext());
        removeContainer.setBackgroundResource(R.drawable.ic_deattach_28dp);
        addView(removeContainer, new LayoutParams(UI.dp(28), UI.dp(28), Gravity.RIGHT | Gravity.TOP));

    }
}
