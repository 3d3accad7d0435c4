/*
 * Feeds a RecyclerView of conversation rows built from DialogCell views, in one of two modes fixed
 * at construction. Public-chat mode keeps its own list, filled by addItems and emptied by clear.
 * The default mode reads MessagesController's shared dialogs map in the order of its dialogIds
 * list. For each row, onBindViewHolder resolves the VKDialog and a VKOwner for its peer, then
 * fills avatar, title icons, sender avatar, preview text, date and the right-hand counter or
 * status badge. The dialog and chat fields are overwritten on every bind, so they only ever
 * describe the most recently bound row.
 */
package org.sytedor.ui.Adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.LinkParser;
import org.sytedor.messenger.LocaleController;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.emoji.EmojiUtil;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.DialogCell;
import org.sytedor.ui.UI;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder> {
    /**
     * Set once by the constructor; every method checks it to decide between the local list and
     * MessagesController.
     */
    private boolean isPublicChats;
    private VKDialog dialog;
    /**
     * Only allocated in public-chat mode and stays null otherwise, which is why each access is
     * guarded by isPublicChats.
     */
    private ArrayList<VKDialog> dialogs;

    private VKOwner chat;

    public DialogsAdapter(boolean _isPublicChats){
        isPublicChats = _isPublicChats;
        if(isPublicChats){
            dialogs = new ArrayList<>();
        }
    }

    /**
     * Empties the loaded public chats, replaces the list with a new one and redraws every row; in
     * the default mode it has no effect.
     */
    public void clear(){
        if(isPublicChats){
            dialogs.clear();
            dialogs = new ArrayList<>();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends the given dialogs after those already loaded, in their given order and without
     * filtering duplicates, then redraws the whole list; ignored in the default mode.
     */
    public void addItems(ArrayList<VKDialog> _dialogs){
        if(isPublicChats){
            for (VKDialog dialog : _dialogs) {
                dialogs.add(dialog);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public DialogsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogsAdapter.Holder(new DialogCell(parent.getContext()));
    }

    /**
     * Returns null in the default mode, and also for an out-of-range position because the lookup
     * error is caught.
     */
    public VKDialog getDialog(int position){
        try {
            if (isPublicChats) {
                return dialogs.get(position);
            }
        } catch (Throwable t){

        }

        return null;
    }

    @Override
    public void onBindViewHolder(DialogsAdapter.Holder holder, int position) {
        // If the dialog cannot be found, for example because the position is out of range or an id
        // has no entry in the map, the method returns before changing the cell.
        try {
            if (isPublicChats) {
                dialog = dialogs.get(position);
                // Rows in public-chat mode always use the emoji rendering path in the preview
                // below.
                dialog.emoji = true;
            } else {
                // dialogIds fixes the display order; the id at this position is the key into the
                // controller's dialogs map.
                dialog = MessagesController.getInstance().dialogs.get(MessagesController.getInstance().dialogIds.get(position));
            }
        } catch (Throwable t){
            return;
        }

        if(isPublicChats) {
            // Public chats are not looked up as owners; a title-only VKOwner is built from the
            // dialog, with action_text as its name and no photo.
            chat = new VKOwner();
            chat.id = dialog.peer_id;
            chat.type = VKOwner.PUBLIC_CHAT;
            chat.name = dialog.action_text;
            chat.isPhoto = false;
        } else{
            chat = VK.getInstance().getOwner(dialog.peer_id);
        }

        DialogCell dialogCell = (DialogCell) holder.itemView;
        dialogCell.avatarView.set(chat.getUri(), chat.name);
        dialogCell.title.setText(chat.name);

        // The owner type picks the title's left icon and whether the online dot can show; only
        // USER owners can show it.
        switch (chat.type) {
            case VKOwner.USER:
                if (chat.object != null) {
                    // The first element of chat.object holds a status code. -1 hides the dot, 1,
                    // 3, 4 and 5 use the mobile overlay, and any other value uses the plain
                    // overlay.
                    int onlineStatus = (int) ((Object[]) chat.object)[0];
                    if (onlineStatus == -1) {
                        dialogCell.onlineStatus.setVisibility(View.GONE);
                    } else {
                        dialogCell.onlineStatus.setVisibility(View.VISIBLE);
                        switch (onlineStatus) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                                dialogCell.onlineStatus.setBackgroundResource(R.drawable.ic_online_overlay_mobile_for_64dp);
                                break;
                            default:
                                dialogCell.onlineStatus.setBackgroundResource(R.drawable.ic_online_overlay_for_64dp);
                        }
                    }
                } else {
                    dialogCell.onlineStatus.setVisibility(View.GONE);
                }
                dialogCell.title.setLeftDrawable(null);
                break;
            case VKOwner.GROUP:
                dialogCell.onlineStatus.setVisibility(View.GONE);
                dialogCell.title.setLeftDrawable(R.drawable.ic_group_dialog);
                break;
            case VKOwner.CHAT:
                dialogCell.onlineStatus.setVisibility(View.GONE);
                dialogCell.title.setLeftDrawable(R.drawable.ic_chat_dialog);
                break;
            case VKOwner.PUBLIC_CHAT:
                dialogCell.onlineStatus.setVisibility(View.GONE);
                dialogCell.title.setLeftDrawable(null);
                break;
        }

        // Owners with notificationSound false get the muted icon on the right of the title.
        if (chat.notificationSound) {
            dialogCell.title.setRightDrawable(null);
        } else {
            dialogCell.title.setRightDrawable(AppTheme.getDrawable(R.drawable.ic_messages_muted_gray_16dp));
        }

        // Ids above 2000000000 show the sender's avatar, taken from from_id. Otherwise outgoing
        // messages show the signed-in user's avatar, and incoming ones hide the small avatar and
        // top-align the text.
        if (chat.id > 2000000000) {
            VKOwner chatOwner = VK.getInstance().getOwner(dialog.from_id);
            dialogCell.text.setGravity(Gravity.CENTER_VERTICAL);
            dialogCell.fromAvatarView.setVisibility(View.VISIBLE);
            dialogCell.fromAvatarView.set(chatOwner.getUri(), chatOwner.name);
        } else if (dialog.out) {
            dialogCell.text.setGravity(Gravity.CENTER_VERTICAL);
            dialogCell.fromAvatarView.setVisibility(View.VISIBLE);
            dialogCell.fromAvatarView.set(VK.getInstance().user.getUri(), VK.getInstance().user.name);
        } else {
            dialogCell.fromAvatarView.setVisibility(View.GONE);
            dialogCell.text.setGravity(Gravity.LEFT | Gravity.TOP);
        }

        // Preview priority: typing indicator first, then a service action, then the message body
        // when media_type is zero or less, else a media label.
        if (dialog.typing) {
            dialogCell.text.setText(Html.fromHtml("<font color=\"" + AppTheme.hexColor + "\">Печатает...</font>"));
        } else if (dialog.action != null) {
            String text = dialog.action;
            // A zero action_mid is replaced by the sender id, so the self-action branches below
            // (leaving or returning) match; the replacement is written back onto the dialog
            // object.
            if (dialog.action_mid == 0) {
                dialog.action_mid = dialog.from_id;
            }
            VKOwner owner = VK.getInstance().getOwner(dialog.action_mid);
            VK.getInstance().getOwner(dialog.from_id);

            // Each known action chooses a feminine or masculine phrase by owner.sex == 1; an
            // action string not listed here is shown unchanged.
            if (dialog.action.equals("chat_kick_user")) {
                if (dialog.action_mid == dialog.from_id) {
                    if (owner.sex == 1) {
                        text = "Вышла из беседы";
                    } else {
                        text = "Вышел из беседы";
                    }
                } else {
                    text = "Удалил <b>" + owner.name + "</b> из беседы";
                }
            } else if (dialog.action.equals("chat_invite_user")) {
                if (dialog.action_mid == dialog.from_id) {
                    if (owner.sex == 1) {
                        text = "Вернулась в беседу";
                    } else {
                        text = "Вернулся в беседу";
                    }
                } else {
                    if (owner.sex == 1) {
                        text = "Пригласила <b>" + owner.name + "</b> в беседу";
                    } else {
                        text = "Пригласил <b>" + owner.name + "</b> в беседу";
                    }
                }
            } else if (dialog.action.equals("chat_create")) {
                if (owner.sex == 1) {
                    text = "Создала в беседу";
                } else {
                    text = "Создал в беседу";
                }
            } else if (dialog.action.equals("chat_title_update")) {
                if (owner.sex == 1) {
                    text = "Изменила название беседы на <b>" + dialog.action_text + "</b>";
                } else {
                    text = "Изменил название беседы на <b>" + dialog.action_text + "</b>";
                }
            } else if (dialog.action.equals("chat_photo_update")) {
                if (owner.sex == 1) {
                    text = "Обновила фотографию чата";
                } else {
                    text = "Обновил фотографию чата";
                }
            } else if (dialog.action.equals("chat_photo_remove")) {
                if (owner.sex == 1) {
                    text = "Удалила фотографию чата";
                } else {
                    text = "Удалил фотографию чата";
                }
            }

            // The result goes through Html.fromHtml inside a theme-coloured font tag, so the <b>
            // around owner names and titles renders bold.
            dialogCell.text.setText(Html.fromHtml("<font color=\"" + AppTheme.hexColor + "\">" + text + "</font>"));
        } else if (dialog.media_type <= 0) {
            if (dialog.emoji) {
                // In public-chat mode the body has mentions stripped and is parsed as HTML;
                // otherwise the raw body text is used.
                SpannableStringBuilder builder = new SpannableStringBuilder(isPublicChats ? Html.fromHtml(LinkParser.stripMentions(dialog.body + "")) : dialog.body + "");
                // Emoji sequences in the builder are turned into 20dp images aligned using the
                // text's font descent.
                EmojiUtil.addEmojis(dialogCell.text.getContext(), builder, UI.dp(20), dialogCell.text.getPaint().getFontMetricsInt().descent, UI.dp(20));
                dialogCell.text.setText(builder);
            } else {
                dialogCell.text.setText(isPublicChats ? Html.fromHtml(LinkParser.stripMentions(dialog.body + "")) : dialog.body + "");
            }
        } else {
            // Media types without a case below keep this generic attachment label.
            String titleMedia = "Вложение";
            switch (dialog.media_type) {
                case VKDialog.ATTACHMENT_PHOTO:
                    titleMedia = "Фотография";
                    break;
                case VKDialog.ATTACHMENT_AUDIO:
                    titleMedia = "Аудиозапись";
                    break;
                case VKDialog.ATTACHMENT_VIDEO:
                    titleMedia = "Видеозапись";
                    break;
                case VKDialog.ATTACHMENT_GIF:
                    titleMedia = "Анимация";
                    break;
                case VKDialog.ATTACHMENT_GRAFFITI:
                    titleMedia = "Граффити";
                    break;
                case VKDialog.ATTACHMENT_WALL:
                    titleMedia = "Запись на стене";
                    break;
                case VKDialog.ATTACHMENT_DOC:
                    titleMedia = "Документ";
                    break;
                case VKDialog.ATTACHMENT_MAP:
                    titleMedia = "Карта";
                    break;
                case VKDialog.ATTACHMENT_MESSAGES:
                    titleMedia = "Пересланные сообщения";
                    break;
                case VKDialog.ATTACHMENT_LINK:
                    titleMedia = "Ссылка";
                    break;
                case VKDialog.ATTACHMENT_STICKER:
                    titleMedia = "Стикер";
                    break;
                case VKDialog.ATTACHMENT_GIFT:
                    titleMedia = "Подарок";
                    break;
                case VKDialog.ATTACHMENT_MARKET:
                    titleMedia = "Товар";
                    break;
                case VKDialog.ATTACHMENT_MARKET_ALBUM:
                    titleMedia = "Альбом товаров";
                    break;
                case VKDialog.ATTACHMENT_PHOTO_ALBUM:
                    titleMedia = "Фото альбом";
                    break;
                case VKDialog.ATTACHMENT_AUDIO_MSG:
                    titleMedia = "Голосовое сообщение";
                    break;
            }
            dialogCell.text.setText(Html.fromHtml("<font color=\"" + AppTheme.hexColor + "\">" + titleMedia + "</font>"));
        }

        // The preview text row is 36dp high. A 50dp right margin is added whenever the badge is
        // visible so the text stops short of it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(36));
        dialogCell.date.setText(LocaleController.dialogDate(dialog.date));
        if (dialog.out) {
            // Outgoing: a read message hides the badge. Any other status shows an empty 20dp badge
            // anchored bottom-right, with an icon chosen by status.
            if (dialog.status == VKMessage.STATUS_READ) {
                params.setMargins(0, 0, 0, 0);
                dialogCell.counter.setVisibility(View.GONE);
            } else {
                params.setMargins(0, 0, UI.dp(50), 0);

                dialogCell.counter.setVisibility(View.VISIBLE);
                dialogCell.counter.setText("");
                switch (dialog.status) {
                    case VKMessage.STATUS_ERROR:
                        dialogCell.counter.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_dialog_error));
                        break;
                    case VKMessage.STATUS_SENDING:
                        dialogCell.counter.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_dialog_sending));
                        break;
                    case VKMessage.STATUS_UNREAD:
                        dialogCell.counter.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.ic_dialog_unread));
                        break;
                }

                FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(UI.dp(20), UI.dp(20));
                statusParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                statusParams.setMargins(0, 0, UI.dp(9), UI.dp(16));

                dialogCell.counter.setLayoutParams(statusParams);
            }
        } else {
            // Incoming: the count badge shows only when unread is nonzero and the status is
            // unread. Counts above 999 are capped in the label, so 1200 shows as 999+.
            if (dialog.unread != 0 && dialog.status == VKMessage.STATUS_UNREAD) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(36));
                params.setMargins(0, 0, UI.dp(50), 0);

                dialogCell.counter.setVisibility(View.VISIBLE);
                dialogCell.counter.setText(dialog.unread > 999 ? "999+" : dialog.unread + "");
                dialogCell.counter.setBackgroundResource(R.drawable.counter_bg);
                // The badge background is tinted with the theme's primary colour using MULTIPLY.
                dialogCell.counter.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);

                FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UI.dp(25));
                statusParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                statusParams.setMargins(0, 0, UI.dp(9), UI.dp(12));

                dialogCell.counter.setLayoutParams(statusParams);
            } else {
                params.setMargins(0, 0, 0, 0);
                dialogCell.counter.setVisibility(View.GONE);
            }
        }

        dialogCell.text.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        // Must match the source that onBindViewHolder reads, so both modes use the same list for
        // counting and binding.
        return isPublicChats ? dialogs.size() : MessagesController.getInstance().dialogIds.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
