/*
 * Holds app-wide static theme state. This is a primary color with a hex string and two translucent
 * variants derived from it, four message-background drawable ids picked by a style number, and a
 * cache of drawables loaded by resource id. Icon tints are applied once, when a drawable is first
 * loaded, and kept in the cache until clear() empties it. setColorPrimary therefore has to run
 * before getDrawable for icons to get the intended color.
 */
package org.sytedor.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.Application;

public class AppTheme {
    /**
     * This holds colorPrimary as a # followed by six hex digits, without alpha, and stays null
     * until the first setColorPrimary call.
     */
    public static String hexColor;
    /**
     * White only means "unset" until a color is set.
     */
    private static int colorPrimary = Color.WHITE;
    public static int colorAccent;
    public static int colorTextAccent;
    public static int outMsgMain;
    public static int outMsgOther;
    public static int msgMain;
    public static int msgOther;


    static {
        outMsgMain = R.drawable.bg_msg_out_full;
        outMsgOther = R.drawable.bg_msg_notail_out_full;
        msgMain = R.drawable.bg_msg_in_full;
        msgOther = R.drawable.bg_msg_btn;
    }

    public static int colorPrimary(){
        return colorPrimary;
    }

    public static void setColorPrimary(int color){
        // Unchanged colors skip recomputing the hex string and tints, once they were computed.
        if (colorPrimary != color || hexColor == null){
            colorPrimary = color;

            // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits. For
            // example, 0xFF2196F3 gives 2196F3, so hexColor is #2196F3, colorAccent is #262196F3
            // (alpha 38 of 255) and colorTextAccent is #402196F3 (alpha 64 of 255).
            String hexColorTemp = String.format("%06X", (0xFFFFFF & colorPrimary));
            hexColor = "#" + hexColorTemp;
            colorAccent = Color.parseColor("#26" + hexColorTemp);
            colorTextAccent = Color.parseColor("#40" + hexColorTemp);
        }
    }


     /**
      * Picks the four message-background drawable ids for style 1 or 2. Any other number restores
      * the same set the static block starts with.
      */
     public static void setMsgType(int type){
         switch (type){
             case 1:
                 outMsgMain = R.drawable.msg_out_tg;
                 outMsgOther = R.drawable.msg_out_full_tg;
                 msgMain = R.drawable.msg_in_tg;
                 msgOther = R.drawable.msg_in_full_tg;
                 break;

             case 2:
                 outMsgMain = R.drawable.balloon_outgoing_normal;
                 outMsgOther = R.drawable.balloon_outgoing_normal_ext;
                 msgMain = R.drawable.balloon_incoming_normal;
                 msgOther = R.drawable.balloon_incoming_normal_ext;
                 break;

             default:
                 outMsgMain = R.drawable.bg_msg_out_full;
                 outMsgOther = R.drawable.bg_msg_notail_out_full;
                 msgMain = R.drawable.bg_msg_in_full;
                 msgOther = R.drawable.bg_msg_btn;
                 break;
         }
     }


    /**
     * Every later call for a cached id returns the same Drawable instance, carrying the tint it
     * got on first load.
     */
    private static final HashMap<Integer, Drawable> drawables = new HashMap<>();

    /**
     * Empties the cache so the next getDrawable call reloads and retints each id.
     */
    public static void clear(){
        drawables.clear();
    }

    /**
     * Loads each drawable once and tints it by id. The first group is multiplied by colorPrimary,
     * the second by gray and the third by a fixed color, and any other id is left untinted.
     */
    public static Drawable getDrawable(int resId){
        Drawable drawable;
        if(drawables.containsKey(resId)){
            drawable = drawables.get(resId);
        }else{
            drawable = ContextCompat.getDrawable(Application.context, resId);

            // The tint uses colorPrimary as it is at this moment. setColorPrimary leaves the cache
            // alone, so only clear() lets a new primary color reach icons already loaded.
            switch (resId) {
                case R.drawable.check:
                case R.drawable.attach_send:
                case R.drawable.ic_msg_panel_send:
                case R.drawable.ic_action_forward:
                case R.drawable.ic_share_groups:
                case R.drawable.ic_share_post:
                case R.drawable.bg_panel_new_posts:
                case R.drawable.counter_bg:
                case R.drawable.ic_dialog_unread:
                case R.drawable.ic_dialog_sending:
                case R.drawable.login_button:
                case R.drawable.ic_arrow_drop_down_primary:
                case R.drawable.owner_more:
                case R.drawable.ic_tablet_list_checkbox_on:
                case R.drawable.ic_attach_audio_play: drawable.setColorFilter(colorPrimary, PorterDuff.Mode.MULTIPLY); break;

                case R.drawable.ic_chat_delete:
                case R.drawable.ic_chat_star:
                case R.drawable.message:
                case R.drawable.more_gray:
                case R.drawable.ic_keyboard:
                case R.drawable.close_gray:
                case R.drawable.backspace:
                case R.drawable.ic_back_gray:
                case R.drawable.camera:
                case R.drawable.emoticon:
                case R.drawable.sticker:
                case R.drawable.plus_gray:
                case R.drawable.recent:
                case R.drawable.flower:
                case R.drawable.car:
                case R.drawable.cat:
                case R.drawable.store:
                case R.drawable.pound:
                case R.drawable.phone:
                case R.drawable.ic_chat_users:
                case R.drawable.search_gray: drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY); break;

                case R.drawable.owner_rss:
                case R.drawable.owner_follows:
                case R.drawable.owner_status: drawable.setColorFilter(Color.parseColor("#AAAFB2"), PorterDuff.Mode.MULTIPLY); break;

            }
            drawables.put(resId, drawable);
        }
        return drawable;
    }
}
