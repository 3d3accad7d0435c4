/*
 * A bottom-anchored dialog that places a subclass's content view under a 3dp shadow strip and
 * splits closing into two steps. The constructor calls onCreateView before any subclass
 * constructor body runs, so that view cannot depend on fields the subclass sets there. dismiss
 * only marks the dialog and calls onDismiss once. The window closes only when the subclass calls
 * dismissInternal, which goes straight to Dialog.dismiss.
 */
package org.sytedor.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.ui.UI;

public abstract class FixedDialog extends Dialog {

    public FrameLayout rootContainer;
    protected View shadow;
    public boolean dismissed = false;

    public FixedDialog(Context context) {
        super(context, R.style.SyteDor_MenuTheme);

        shadow = new View(getContext());
        View view = onCreateView();

        rootContainer = new FrameLayout(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        rootContainer.addView(shadow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3.0F), Gravity.TOP));

        // The content view must already carry layout params, because their width and height are
        // copied into the frame's params.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(params.width, params.height);
        contentParams.gravity = Gravity.TOP;
        // The top margin equals the shadow's 3dp height, so the content starts right below the
        // shadow strip.
        contentParams.setMargins(0, UI.dp(3.0F), 0, 0);
        rootContainer.addView(view, contentParams);

        setContentView(rootContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window wnd = getWindow();
        if (wnd != null) {
            WindowManager.LayoutParams lp = wnd.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            // Hardware acceleration is cleared for this window, and FLAG_ALT_FOCUSABLE_IM reverses
            // how the window interacts with the input method.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            wnd.setAttributes(lp);
            // onDialogCreated is registered only when a window exists and runs each time the
            // dialog is shown.
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    onDialogCreated();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (!dismissed) {
            // The flag is set before onDismiss runs, so a second dismiss, even one made from
            // inside onDismiss, does nothing.
            dismissed = true;
            onDismiss();
        }
    }

    public abstract void onDismiss();
    public abstract void onDialogCreated();
    public abstract View onCreateView();

    public void dismissInternal() {
        super.dismiss();
    }
}
