package org.sytedor.ui.Adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppSettings;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.MessageInCell;
import org.sytedor.ui.Cells.MessageOutCell;
import org.sytedor.ui.Cells.MessageSystemCell;
import org.sytedor.ui.Cells.MessageUnreadCell;
import org.sytedor.ui.ChatFragment;
import org.sytedor.ui.Components.FlowLayout;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.UI;

import static org.sytedor.ui.UI.dp;

/**
 * Lists the messages of one conversation for a RecyclerView. items and map are parallel lists:
 * map.get(i) is the key of items.get(i), so every insert or remove must touch both at the same
 * index.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.Holder> {
    /**
     * Doubles as the id of the "new messages" separator item and as its view type, so
     * onCreateViewHolder and getItemViewType share it.
     */
    public final static int ITEM_NEW = -33;
    public boolean actionMode = false;
    public boolean isChat = false;
    private OnMessagesListener onMessagesListener;
    private ArrayList<VKMessage> items;
    /**
     * Key per row: the server id, or random_id while the id is still 0, or ITEM_NEW for the
     * separator. getItemId uses the same rule, which keeps stable ids and lookups in step.
     */
    private ArrayList<Integer> map;
    public ArrayList<Integer> selectIds;
    /**
     * Maps a random_id to the server id it was given. The id is 0 while the message is still being
     * sent.
     */
    private HashMap<Integer, Integer> randMap;
    private ArrayList<Integer> adminIds;
    private boolean isPublicChat;

    public MessagesAdapter(boolean _isPublicChat, OnMessagesListener _onMessagesListener) {
        onMessagesListener = _onMessagesListener;
        items = new ArrayList<>();
        map = new ArrayList<>();
        selectIds = new ArrayList<>();
        randMap = new HashMap<>();
        actionMode = false;
        isChat = false;
        adminIds = new ArrayList<>();
        isPublicChat = _isPublicChat;
        // Stable ids come from getItemId, so two rows must never share a key.
        setHasStableIds(true);
    }

    /**
     * Appends without clearing, so calling this twice keeps the old ids and may hold duplicates.
     */
    public void setAdminIds(ArrayList<Integer> _adminIds) {
        for (Integer id : _adminIds) {
            adminIds.add(id);
        }
    }

    public boolean isAdmin(int id) {
        if (adminIds.indexOf(id) != -1)
            return true;
        else
            return false;
    }

    public int getPosition(int id) {
        return map.indexOf(id);
    }

    /**
     * An unsent message is keyed by its random_id, so that is tried first. A sent one is found
     * through randMap. Unknown ids are ignored, and any exception is swallowed.
     */
    public void setError(int random_id) {
        try {
            int index = map.indexOf(random_id);

            if (index == -1)
                if (randMap.containsKey(random_id)) {
                    index = map.indexOf(randMap.get(random_id));
                    if (index == -1) return;
                } else return;

            items.get(index).status = VKMessage.STATUS_ERROR;
            notifyItemChanged(index);
        } catch (Throwable e) {
        }
    }

    /**
     * An int argument makes map.remove act by position, not by value, so both lists drop the same
     * row.
     */
    public void removeMessage(int id) {
        final int index = map.indexOf(id);
        if (index != -1) {
            map.remove(index);
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Every message with an id up to lastId is marked read, whatever its current status.
     */
    public void readMessages(int lastId) {
        for (int i = 0; i < items.size(); i++) {
            int id = items.get(i).id;
            // a message still being sent has id 0 and keeps its sending or error mark
            if (id != 0 && id <= lastId)
                items.get(i).status = VKMessage.STATUS_READ;
        }
        notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread after 100 ms. The comparator orders by date, newest first, and the
     * reverse turns that into oldest first. For example, dates 5, 3, 9 sort to 9, 5, 3 and end as
     * 3, 5, 9. Messages with equal dates end up in the reverse of their order in the list. randMap
     * is not touched.
     */
    public void restoreMessage(final VKMessage message) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                // the list changes only here, together with its index and the notification
                items.add(message);

                // newest first; reversed to oldest first below
                Collections.sort(items, new Comparator<VKMessage>() {
                    @Override
                    public int compare(VKMessage m1, VKMessage m2) {
                        long k = m1.date;
                        long l = m2.date;
                        return (k < l) ? 1 : (k == l) ? 0 : -1;
                    }
                });

                Collections.reverse(items);
                // Rebuilt from scratch because the sort moves every row.
                map = new ArrayList<>();

                for (VKMessage item : items) {
                    if (item.id != 0)
                        map.add(item.id);
                    else
                        map.add(item.random_id);
                }

                notifyDataSetChanged();
            }
        }, 100);
    }

    public void onBindViewHolder(final Holder holder, int position) {
        final VKMessage item = getMessage(position);
        // The separator cell has nothing to bind.
        if (item == null || item.id == ITEM_NEW) return;

        // Selection is matched by server id, so a message still being sent, with id 0, shows as
        // selected when any selected id is 0.
        if (!(holder.itemView instanceof MessageSystemCell)) {
            if (actionMode) {
                if (selectIds.indexOf(item.id) == -1) {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    holder.itemView.setBackgroundColor(Color.parseColor("#80000000"));
                }
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            // At position 0 this is null, which starts a new group. Avatar, name and tail appear
            // only on the first message of a run from one sender.
            final VKMessage prevItem = getMessage(position - 1);
            if (holder.itemView instanceof MessageInCell) {
                final MessageInCell in = (MessageInCell) holder.itemView;
                final VKOwner from = (isChat) ? VK.getInstance().getOwner(item.from_id) : null;

                if (isChat && from != null) {
                    if (prevItem == null || prevItem.from_id != item.from_id) {
                        in.avatar.set(from.getUri(), from.name);
                        in.avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentBase.openFragment(ChatFragment.newInstance(from.id, true));
                            }
                        });
                        in.avatar.setVisibility(View.VISIBLE);
                    } else
                        in.avatar.setVisibility(View.GONE);
                }

                // Cells are recycled, so the body is rebuilt on every bind.
                in.body.removeAllViews();
                if (item.type == VKMessage.TYPE_TRANSPARENT) {
                    in.body.setBackgroundResource(R.drawable.transparent);
                    in.body.setPadding(dp(15), dp(5), dp(5), dp(6));
                } else if (prevItem != null && prevItem.type == VKMessage.TYPE_DEFAULT && prevItem.from_id == item.from_id) {
                    if (isPublicChat && from != null && adminIds.indexOf(from.id) != -1) {
                        in.body.setBackgroundResource(R.drawable.bg_msg_notail_in_full_gift);
                    } else
                        in.body.setBackgroundResource(AppTheme.msgOther);
                    in.body.setPadding(dp(15), dp(5), dp(15), dp(6));
                } else {
                    if (isChat && from != null) {
                        String setName = from.name;

                        // One fixed owner id gets the ADMIN tag and a larger red name. Other ids
                        // in adminIds get MODER.
                        if (from.id == 111977218) setName += " [ADMIN]";
                        else if (isAdmin(from.id)) setName += " [MODER]";
                        TextView name = UI.createText(setName, false, false, 0, isPublicChat);

                        if (from.id == 111977218) {
                            name.setTextColor(Color.parseColor("#D32F2F"));
                            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        } else if (isAdmin(from.id) == true)
                            name.setTextColor(Color.parseColor("#ac9c62"));
                        else
                            name.setTextColor(AppTheme.colorPrimary());
                        name.setTypeface(null, Typeface.BOLD);
                        name.setPadding(name.getPaddingLeft(), name.getPaddingTop(), name.getPaddingRight(), 0);
                        in.body.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    if (isPublicChat && from != null && adminIds.indexOf(from.id) != -1) {
                        in.body.setBackgroundResource(R.drawable.bg_msg_in_full_gift);
                    } else
                        in.body.setBackgroundResource(AppTheme.msgMain);
                    in.body.setPadding(dp(15), dp(5), dp(5), dp(6));
                }

                if (!TextUtils.isEmpty(item.body)) {
                    in.body.addView(UI.createText(item.body, item.emoji, false, item.addTextSize, isPublicChat), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                if (item.attachments != null) {
                    UI.createAttachments(item.attachments, new UI.OnAddView() {
                        @Override
                        public void addView(View v) {
                            in.body.addView(v);
                        }
                    }, item.geo_coordinates, in.body.getContext(), item.id, false);
                }

                if (item.forwards != null && item.forwards.size() != 0) {
                    UI.msg(item.forwards, new UI.OnAddView() {
                        @Override
                        public void addView(View v) {
                            in.body.addView(v);
                        }
                    }, in.body.getContext(), item.id);
                }
            } else if (holder.itemView instanceof MessageOutCell) {
                final MessageOutCell out = (MessageOutCell) holder.itemView;
                if (item.type == VKMessage.TYPE_TRANSPARENT) {
                    out.body.setBackgroundResource(R.drawable.transparent);
                } else if (prevItem != null && prevItem.type == VKMessage.TYPE_DEFAULT && prevItem.from_id == item.from_id) {
                    out.body.setBackgroundResource(AppTheme.outMsgOther);
                } else
                    out.body.setBackgroundResource(AppTheme.outMsgMain);

                out.body.removeAllViews();
                if (!TextUtils.isEmpty(item.body)) {
                    out.body.addView(UI.createText(item.body, item.emoji, false, item.addTextSize, isPublicChat), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                if (item.attachments != null) {
                    UI.createAttachments(item.attachments, new UI.OnAddView() {
                        @Override
                        public void addView(View v) {
                            out.body.addView(v);
                        }
                    }, item.geo_coordinates, out.body.getContext(), item.id, false);
                }

                if (item.forwards != null && item.forwards.size() != 0) {
                    UI.msg(item.forwards, new UI.OnAddView() {
                        @Override
                        public void addView(View v) {
                            out.body.addView(v);
                        }
                    }, out.body.getContext(), item.id);
                }

                // Every status must set or clear the drawable, because a recycled cell still holds
                // the last one. Read messages fall to default and show none.
                switch (item.status) {
                    case VKMessage.STATUS_ERROR:
                        out.status.setBackgroundResource(R.drawable.ic_dialog_error);
                        out.status.setLayoutParams(new FrameLayout.LayoutParams(dp(16), dp(16)));
                        break;
                    case VKMessage.STATUS_SENDING:
                        out.status.setBackgroundResource(R.drawable.ic_dialog_sending);
                        out.status.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
                        out.status.setLayoutParams(new FrameLayout.LayoutParams(dp(16), dp(16)));
                        break;
                    case VKMessage.STATUS_UNREAD:
                        out.status.setBackgroundResource(R.drawable.counter_bg);
                        out.status.getBackground().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
                        out.status.setLayoutParams(new FrameLayout.LayoutParams(dp(8), dp(8)));
                        break;
                    default:
                        out.status.setBackgroundDrawable(null);
                        break;
                }
            }

            if (AppSettings.msgOpacity)
                holder.itemView.setAlpha((float) 0.8);
        } else {
            final MessageSystemCell mSystem = (MessageSystemCell) holder.itemView;

            String newText = item.action;
            // An action_mid of 0 means the sender is also the subject. The value is written back
            // into the message, so later binds skip this step.
            if (item.action_mid == 0) item.action_mid = item.from_id;

            VKOwner aMid = VK.getInstance().getOwner(item.action_mid);
            VKOwner from = VK.getInstance().getOwner(item.from_id);

            // Any action not listed below is shown as its raw action string.
            if (item.action.equals("chat_kick_user")) {
                if (item.action_mid == item.from_id) {
                    if (aMid.sex == 1)
                        newText = "<b>" + aMid.name + "</b> вышла из беседы";
                    else
                        newText = "<b>" + aMid.name + "</b> вышел из беседы";
                } else {
                    newText = "<b>" + from.name + "</b> удалил <b>" + aMid.getOtherName(1) + "</b> из беседы";
                }
            } else if (item.action.equals("chat_invite_user")) {
                if (item.action_mid == item.from_id) {
                    if (aMid.sex == 1)
                        newText = "<b>" + aMid.name + "</b> вернулась в беседу";
                    else
                        newText = "<b>" + aMid.name + "</b> вернулся в беседу";
                } else {
                    if (aMid.sex == 1)
                        newText = "<b>" + from.name + "</b> пригласила <b>" + aMid.getOtherName(1) + "</b> в беседу";
                    else
                        newText = "<b>" + from.name + "</b> пригласил <b>" + aMid.getOtherName(1) + "</b> в беседу";
                }
            } else if (item.action.equals("chat_create")) {
                if (aMid.sex == 1)
                    newText = "<b>" + aMid.name + "</b> создала в беседу";
                else
                    newText = "<b>" + aMid.name + "</b> создал в беседу";
            } else if (item.action.equals("chat_title_update")) {
                if (aMid.sex == 1)
                    newText = "<b>" + aMid.name + "</b> изменила название беседы на <b>" + item.action_text + "</b>";
                else
                    newText = "<b>" + aMid.name + "</b> изменил название беседы на <b>" + item.action_text + "</b>";
            } else if (item.action.equals("chat_photo_update")) {
                if (aMid.sex == 1)
                    newText = "<b>" + aMid.name + "</b> обновила фотографию чата";
                else
                    newText = "<b>" + aMid.name + "</b> обновил фотографию чата";
            } else if (item.action.equals("chat_photo_remove")) {
                if (aMid.sex == 1)
                    newText = "<b>" + aMid.name + "</b> удалила фотографию чата";
                else
                    newText = "<b>" + aMid.name + "</b> удалил фотографию чата";
            }

            // Names are wrapped in b tags, so the text goes through Html.
            mSystem.text.setText(Html.fromHtml(newText));
            // Child 0 is the text. Child 1 is an attachment view left from an earlier bind of this
            // recycled cell.
            if (mSystem.getChildCount() > 1)
                mSystem.removeViewAt(1);
            if (item.attachments != null) {
                UI.createAttachments(item.attachments, new UI.OnAddView() {
                    @Override
                    public void addView(View v) {
                        mSystem.addView(v);
                    }
                }, "", mSystem.getContext(), item.id, false);

                // Only the first view added after the text gets the 6 dp top margin, and only when
                // it is a FlowLayout.
                if (mSystem.getChildCount() > 1 && mSystem.getChildAt(1) instanceof FlowLayout) {
                    FlowLayout flow = (FlowLayout) mSystem.getChildAt(1);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flow.getLayoutParams();
                    lp.setMargins(0, dp(6), 0, 0);
                    flow.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Out of range returns 0 and does not throw.
        if (position < 0 || position >= items.size()) {
            return 0;
        }

        // a message still being sent has id 0, so it is told apart by its random_id, as in map
        return items.get(position).id != 0 ? items.get(position).id : items.get(position).random_id;
    }

    /**
     * Skips messages whose id is already in map. With isTop each message goes in at index 0, so a
     * batch a, b, c ends up as c, b, a above the old rows. end counts the rows added, separator
     * included, for the range notification.
     */
    public void addItems(ArrayList<VKMessage> messages, boolean isTop) {
        int end = 0;

        for (int i = 0; i < messages.size(); i++) {
            VKMessage item = messages.get(i);
            if (map.indexOf(item.id) == -1) {
                // The separator is only added when appending. It is placed before the first unread
                // incoming message that follows a read one within this batch, comparing with the
                // previous message in the batch even when that one was skipped.
                if (i > 0 && !isTop) {
                    VKMessage prevItem = messages.get(i - 1);

                    // insert the "new messages" separator before the first unread incoming message
                    if (prevItem.status == VKMessage.STATUS_READ && !item.out && item.status == VKMessage.STATUS_UNREAD) {
                        VKMessage separator = new VKMessage();
                        separator.id = ITEM_NEW;
                        end++;
                        items.add(separator);
                        map.add(ITEM_NEW);
                    }
                }
                if (isTop) {
                    items.add(0, item);
                    end++;
                    if (item.id != 0)
                        map.add(0, item.id);
                    else
                        map.add(0, item.random_id);
                } else {
                    items.add(item);
                    end++;
                    if (item.id != 0)
                        map.add(item.id);
                    else
                        map.add(item.random_id);
                }
                if (item.id != 0 && item.random_id != 0)
                    randMap.put(item.random_id, item.id);
            }
        }
        // If the range notification throws, a full refresh is used instead.
        try {
            if (!isTop)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(0, end);
        } catch (Throwable e) {
            Log.e("ResultPublicChat", "error = " + e);
            notifyDataSetChanged();
        }
    }

    public void addItem(VKMessage item) {
        // Sending a message removes the unread separator.
        if (item.out && map.indexOf(ITEM_NEW) != -1)
            removeMessage(ITEM_NEW);

        // A known random_id means the row already exists, as a local echo or as an earlier copy.
        // It is updated in place, keyed by random_id while its stored id is 0. When both ids are 0
        // nothing changes.
        if (item.random_id != 0 && randMap.containsKey(item.random_id)) {
            int id = randMap.get(item.random_id);
            if (id != 0 || item.id != 0) {
                int index = map.indexOf((id == 0) ? item.random_id : id);
                if (index != -1) {
                    map.remove(index);
                    map.add(index, item.id);

                    items.get(index).status = item.status;
                    items.get(index).id = item.id;
                    notifyItemChanged(index);
                }
            }
        } else if (item.id == 0 || map.indexOf(item.id) == -1) {
            items.add(item);
            if (item.id == 0)
                map.add(item.random_id);
            else
                map.add(item.id);

            if (item.random_id != 0)
                randMap.put(item.random_id, item.id);
            notifyDataSetChanged();
        }
    }

    /**
     * View types: ITEM_NEW is the separator, 3 a system message, 1 outgoing and 0 incoming.
     * onCreateViewHolder must use the same values.
     */
    @Override
    public int getItemViewType(int position) {
        VKMessage item = items.get(position);
        if (item.id == ITEM_NEW) {
            return ITEM_NEW;
        } else if (item.type == VKMessage.TYPE_SYSTEM) return 3;
        else {
            if (item.out) return 1;
            else {
                if (item.peer_id > 2000000000L)
                    return 0;
                else
                    return 0;
            }
        }
    }

    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case MessagesAdapter.ITEM_NEW:
                v = new MessageUnreadCell(parent.getContext());
                break;
            case 1:
                v = new MessageOutCell(parent.getContext());
                break;
            case 3:
                v = new MessageSystemCell(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            default:
                v = new MessageInCell(parent.getContext());
                // In chats the incoming body is shifted 32 dp right to leave room for the avatar.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                if (isChat) lp.setMargins(UI.dp(32), 0, 0, 0);
                ((MessageInCell) v).body.setLayoutParams(lp);
                break;
        }
        return new Holder(v);
    }

    /**
     * Returns null outside 0 to size-1, which callers use for "no previous message".
     */
    public VKMessage getMessage(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    /**
     * adminIds and isChat are kept.
     */
    public void clear() {
        items = new ArrayList<>();
        map = new ArrayList<>();
        selectIds = new ArrayList<>();
        randMap = new HashMap<>();
        actionMode = false;
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                    // changing, and the listener gets that value as is.
                    onMessagesListener.onMessageClick(getAdapterPosition(), view);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onMessagesListener.onMessageLongClick(getAdapterPosition(), view);
                }
            });
        }
    }

    public interface OnMessagesListener {
        void onMessageClick(int position, View view);

        boolean onMessageLongClick(int position, View view);
    }
}
