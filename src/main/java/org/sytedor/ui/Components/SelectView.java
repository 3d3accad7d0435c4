/*
 * Acts as a checkbox: the unchecked image is the frame's own background, and setChecked shows or
 * hides a full-size child view that carries the checked image over it.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.ui.AppTheme;

public class SelectView extends FrameLayout {
    private View checkedView;

    public SelectView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.ic_tablet_list_checkbox_off);

        checkedView = new View(getContext());
        checkedView.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_tablet_list_checkbox_on));
        // The child starts hidden, so a new view reads as unchecked until setChecked(true) is
        // called.
        checkedView.setVisibility(GONE);

        addView(checkedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setChecked(boolean checked) {
        if (checked) {
            checkedView.setVisibility(VISIBLE);
        } else {
            checkedView.setVisibility(GONE);
        }
    }
}
