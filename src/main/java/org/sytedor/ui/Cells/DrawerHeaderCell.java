/*
 * Draws the navigation drawer header: the chat wallpaper scaled to cover the view, a bottom
 * gradient, the current account's avatar, name and @screen name, and an account-switch button that
 * starts hidden. While attached to a window it observes AppCenter for owner and wallpaper events,
 * so the registration in onAttachedToWindow must stay paired with the removal in
 * onDetachedFromWindow. setProfile fills the views and writes fallback name and screen name into
 * the object it is given. onMeasure fixes the height, and onDraw scales a non-colour background to
 * fill the view and crops the overflow instead of stretching it.
 */
package org.sytedor.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Application;
import org.sytedor.ui.AccountsFragment;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Components.AvatarView;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.UI;

public class DrawerHeaderCell extends FrameLayout implements AppCenter.AppListener {
    private TextView name;
    private TextView subtitle;

    private AvatarView avatarView;

    public DrawerHeaderCell(Context context) {
        super(context);
        setBackgroundDrawable(Application.getChatWallpaper());
        View gradient = new View(context);
        gradient.setBackgroundResource(R.drawable.bottom_gradient);
        // The 76dp gradient is anchored to the bottom and added before the texts, so it lies
        // behind the name and subtitle.
        addView(gradient, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(76), Gravity.BOTTOM));
        init();
    }

    private void init() {
        avatarView = new AvatarView(getContext());
        LayoutParams params = new LayoutParams(UI.dp(70), UI.dp(70));
        // The 70dp bottom margin stacks the avatar above the name row (34dp) and the subtitle row
        // (14dp).
        params.setMargins(UI.dp(16), 0, 0, UI.dp(70));
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(avatarView, params);

        name = new TextView(getContext());
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        name.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        name.setLines(1);
        name.setMaxLines(1);
        name.setSingleLine(true);
        name.setGravity(Gravity.LEFT);
        name.setEllipsize(TextUtils.TruncateAt.END);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(UI.dp(16), 0, 0, UI.dp(34));
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(name, params);

        subtitle = new TextView(getContext());
        subtitle.setTextColor(Color.parseColor("#D9ffffff"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitle.setLines(1);
        subtitle.setMaxLines(1);
        subtitle.setSingleLine(true);
        subtitle.setGravity(Gravity.LEFT);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(UI.dp(16), 0, 0, UI.dp(14));
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(subtitle, params);

        ImageView cloud = new ImageView(getContext());
        cloud.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cloud.setBackgroundResource(R.drawable.cloud_bg);
        cloud.setPadding(UI.dp(10), UI.dp(10), UI.dp(10), UI.dp(10));
        cloud.setImageDrawable(AppTheme.getDrawable(R.drawable.drawer_account_switch));
        cloud.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBase.openFragment(AccountsFragment.newInstance());
            }
        });

        // The button is wired to open AccountsFragment but starts GONE, and nothing in this class
        // makes it visible.
        cloud.setVisibility(View.GONE);

        params = new LayoutParams(UI.dp(40), UI.dp(40));
        params.setMargins(0, 0, UI.dp(14), UI.dp(14));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(cloud, params);
    }

    public void setProfile(VKOwner object) {
        // photoBig is used only when isPhoto is set; otherwise the avatar gets a null Uri and only
        // the name.
        if (object.isPhoto)
            avatarView.set(Uri.parse(object.photoBig), object.name);
        else avatarView.set(null, object.name);
        // The avatar has already received the original name, which may be empty. The "VK" fallback
        // is written into the passed object itself, not a copy.
        if (TextUtils.isEmpty(object.name))
            object.name = "VK";
        name.setText(object.name);

        // For example, an owner with id 42 and no screen name gets screenName "id42" and shows
        // "@id42".
        if (TextUtils.isEmpty(object.screenName))
            object.screenName = "id" + object.id;
        subtitle.setText("@" + object.screenName);
        // The wallpaper is re-read on every profile update as well as on wallpaperUpdate events.
        setBackgroundDrawable(Application.getChatWallpaper());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On API 21 and above the fixed 168dp height is increased by UI.statusBarHeight.
        if (Build.VERSION.SDK_INT >= 21) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UI.dp(168) + UI.statusBarHeight, MeasureSpec.EXACTLY));
        } else {
            try {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UI.dp(168), MeasureSpec.EXACTLY));
            } catch (Throwable e) {
                // If super.onMeasure throws, this fallback sets only the header's own size, and
                // the children keep whatever measurements they had before.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UI.dp(168));
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCenter.getInstance().addObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().addObserver(this, AppCenter.wallpaperUpdate);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppCenter.getInstance().removeObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().removeObserver(this, AppCenter.wallpaperUpdate);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // Only updates whose args[0] equals the logged-in userId apply. args[0] must be an Integer
        // and args[1] a VKOwner, or the casts throw.
        if (id == AppCenter.updateOwner && (Integer) args[0] == VK.getInstance().userId) {
            setProfile((VKOwner) args[1]);
        } else if (id == AppCenter.wallpaperUpdate) {
            setBackgroundDrawable(Application.getChatWallpaper());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getBackground();
        if (drawable != null) {
            if (drawable instanceof ColorDrawable) {
                // ColorDrawable reports no intrinsic size, so it is simply stretched over the
                // whole view.
                drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                drawable.draw(canvas);
            } else {
                float scaleX = (float) getMeasuredWidth() / (float) drawable.getIntrinsicWidth();
                float scaleY = (float) getMeasuredHeight() / (float) drawable.getIntrinsicHeight();
                // The larger of the two scales makes the image cover both dimensions. For example,
                // a 1080x504 view and a 720x1280 image give scaleX 1.5 and scaleY 0.39375, so the
                // scale is 1.5.
                float scale = scaleX < scaleY ? scaleY : scaleX;

                int width = (int) Math.ceil(drawable.getIntrinsicWidth() * scale);
                int height = (int) Math.ceil(drawable.getIntrinsicHeight() * scale);
                // This centres the scaled image and lets the overflow fall outside the view. In
                // the example the image becomes 1080x1920 with x 0 and y (504 - 1920) / 2 = -708.
                int x = (getMeasuredWidth() - width) / 2;
                int y = (getMeasuredHeight() - height) / 2;
                drawable.setBounds(x, y, x + width, y + height);
                drawable.draw(canvas);
            }
        } else
            super.onDraw(canvas);
    }
}
