/*
 * Builds a chat header row with an avatar on the left and a name over a subtitle to its right.
 * setOwner fills these from a VKOwner and works out a default subtitle text by owner type. For
 * users, it also decides from status data whether a mobile icon is shown. setSubtitle and
 * setDefaultText later change only the subtitle line, so setSubtitle's fallback text and icon come
 * from the most recent setOwner or setDefaultText call.
 */
package org.sytedor.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import juli.kondr.kdondr.R;

import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LocaleController;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class ChatContainer extends FrameLayout {

    private AvatarView avatarView;
    private SimpleTextView name;
    private SimpleTextView subtitle;
    private String defaultText;
    /**
     * Set by setOwner and read there to pick the system-messages text.
     */
    private int ownerId = 0;
    /**
     * Whether the subtitle's fallback text carries the mobile icon, decided in setOwner for users
     * with status data.
     */
    private boolean isMobileIcon;

    public ChatContainer(Context context) {
        super(context);
        init();
    }

    private void init() {
        isMobileIcon = false;
        defaultText = "оффлайн";
        avatarView = new AvatarView(getContext());
        addView(avatarView, new LayoutParams(UI.dp(42), UI.dp(42)));
        LinearLayout info = new LinearLayout(getContext());
        info.setOrientation(LinearLayout.VERTICAL);
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, UI.dp(56));
        // The 54dp left margin places the text 12dp clear of the 42dp avatar, since both sit
        // inside the same 8dp padding.
        infoParams.setMargins(UI.dp(54), UI.dp(2), 0, 0);
        addView(info, infoParams);

        name = new SimpleTextView(getContext());
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.LEFT);
        name.setTypeface(UI.getTypeface("fonts/roboto_medium.ttf"));
        name.setTextSize(18);
        info.addView(name);

        subtitle = new SimpleTextView(getContext());
        subtitle.setTextColor(Color.parseColor("#80ffffff"));
        subtitle.setTextSize(14);
        info.addView(subtitle);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(56)));
        setPadding(UI.dp(8), UI.dp(8), 0, 0);
    }

    public void setSubtitle(String _subtitle) {
        // TextUtils.isEmpty treats null and "" alike, so either falls back to defaultText.
        if (!TextUtils.isEmpty(_subtitle)) {
            subtitle.setText(_subtitle);
            subtitle.setRightDrawable(null);
        } else {
            subtitle.setText(defaultText);
            if (isMobileIcon)
                subtitle.setRightDrawable(R.drawable.ic_left_online_mobile);
        }
    }

    /**
     * Leaves the subtitle's right drawable as it is, and the next setOwner overwrites the text
     * stored here.
     */
    public void setDefaultText(String text) {
        this.defaultText = text;
        subtitle.setText(defaultText);
    }

    public void setOwner(VKOwner owner) {
        ownerId = owner.id;
        // Reset first so only a user whose status data names a mobile platform turns it back on.
        isMobileIcon = false;
        avatarView.set(owner.getUri(), owner.name);
        name.setText(owner.name);
        if (! owner.notificationSound)
            name.setRightDrawable(AppTheme.getDrawable(R.drawable.ic_messages_muted_white));
        else name.setRightDrawable(null);
        if (owner.type == VKOwner.CHAT) {
            if (owner.screenName.equals("kicked"))
                defaultText = "Вас удалили из чата";
            else if (owner.screenName.equals("left"))
                defaultText = "Вы вышли из чата";
            else {
                // Requires owner.object to hold an Integer for a chat that is neither kicked nor
                // left, otherwise the cast throws ClassCastException.
                int count = (int) owner.object;
                defaultText = Helper.
                        declOfNum(count, new String[]{"участник", "участника", "участников"}, false);
            }
        } else if (owner.type == VKOwner.PUBLIC_CHAT) {
            defaultText = "Общий чат";
        } else if (owner.type == VKOwner.GROUP) {
            defaultText = "Сообщество";
        } else if (owner.type == VKOwner.USER) {
            if (-2000000000 > owner.id) {
                defaultText = "Email";
            } else if (ownerId == 100 ||
                    ownerId == 101 || ownerId == -129032474) {
                defaultText = "Системные сообщения";
            } else {
                defaultText = LocaleController.userStatus(owner.object, owner.sex);
                // No status data, or index 0 equal to -1, keeps platform at -1, which the switch
                // maps to no mobile icon.
                int platform = owner.object == null ? -1 : (int)((Object[])owner.object)[0];
                // Index 0 is only checked against -1; the switch below reads the value taken from
                // index 2.
                if (platform == -1) {
                    isMobileIcon = false;
                } else {
                    // the last-seen platform is stored at index 2
                    platform = (int)((Object[])owner.object)[2];
                }
                // For example, a stored platform of 3 shows the icon, while 2 or -1 hides it.
                switch (platform) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        isMobileIcon = true;
                        break;
                    default:
                        isMobileIcon = false;
                }
            }
        }
        subtitle.setText(defaultText);
        // The icon follows this owner, so one set for an earlier owner goes.
        if (isMobileIcon)
            subtitle.setRightDrawable(R.drawable.ic_left_online_mobile);
        else subtitle.setRightDrawable(null);
    }
}
