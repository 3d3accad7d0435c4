/*
 * Feeds a RecyclerView that shows an owner's profile from one mixed list of objects. The owner is
 * a user when its id is positive and a community when it is negative. getItemViewType picks a row
 * type from each entry's class, or from an Integer's own value. onCreateViewHolder builds an empty
 * view for that type, and onBindViewHolder fills it. The button row and its menus read the owner
 * from position 0, and follow or friend actions go through sendStatus, which updates fStatus and
 * redraws the row on the UI thread. Post rows route like, comment, share, owner and menu taps
 * through PostHolder.
 */
package org.sytedor.ui.Adapters;

import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKBlockInfo;
import org.sytedor.api.models.VKBlockOwner;
import org.sytedor.api.models.VKBlockPhotos;
import org.sytedor.api.models.VKPost;
import org.sytedor.api.models.VKWriteStatus;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.emoji.EmojiUtil;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.OwnerInfoCell;
import org.sytedor.ui.Cells.OwnerPhotosCell;
import org.sytedor.ui.Cells.PostCell;
import org.sytedor.ui.Cells.ShadowCell;
import org.sytedor.ui.ChatFragment;
import org.sytedor.ui.Components.ButtonView;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.OverlayTextView;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ShareDialog;
import org.sytedor.ui.OwnerFragment;
import org.sytedor.ui.PhotoViewer;
import org.sytedor.ui.PostFragment;
import org.sytedor.ui.UI;

public class OwnerAdapter extends RecyclerView.Adapter {

    /**
     * Mixed entries in display order; the class of each entry decides its row type. The button row
     * and the menus only work when position 0 holds a VKBlockOwner.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Gets the adapter position of each tapped row built with a DefaultHolder, which is every row
     * type except posts.
     */
    private OnProfileClickListener listener;

    /**
     * Bounds-checked read: any index below 0, or at or past the size, gives null instead of
     * throwing, so a caller can test the result rather than the range.
     */
    public Object getItem(int position){
        if(position < 0 || position >= items.size()) return null;
        return items.get(position);
    }
    /**
     * Swaps the entry in place by removing it and inserting the new one at the same index, so the
     * size and every other position stay the same and only one row is redrawn. Example: with three
     * items, replaceItem(1, x) leaves x at 1 and the others at 0 and 2. The index is not checked,
     * so an index out of range throws from remove.
     */
    public void replaceItem(int position, Object item){
        items.remove(position);
        items.add(position, item);
        notifyItemChanged(position);
    }

    /**
     * Type 1 is the community menu with ids 1 and 2, and any other type is the user menu with ids
     * 3 and 4. Only ids 1 and 3 change state here, through sendStatus. The row is then redrawn at
     * the position captured when the button was bound.
     */
    private void showMenu(View parentView, int type, int position){
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(parentView.getContext(),
                R.style.SyteDor_AppCompat), parentView, Gravity.END);
        Menu menu = popupMenu.getMenu();
        // The type decides which pair of ids exists, so the click handler below can switch on the
        // ids alone.
        if(type == 1) {
            menu.add(Menu.NONE, 1, Menu.NONE, "Отписаться");
            menu.add(Menu.NONE, 2, Menu.NONE, "Скрыть новости сообщества");
        }else{
            menu.add(Menu.NONE, 3, Menu.NONE, "Удалить из друзей");
            menu.add(Menu.NONE, 4, Menu.NONE, "Скрыть новости");
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.e("ItemMenuClick", "click");
                final VKBlockOwner owner;
                // The owner is read again at click time from position 0, not taken from the row,
                // so it is whatever heads the list when the item is chosen.
                if(items.get(0) instanceof VKBlockOwner) owner = (VKBlockOwner) items.get(0);
                else owner = null;
                // Returning false tells PopupMenu the click was not handled, and nothing changes.
                if(owner == null) {
                    Log.e("ItemMenuClick", "null");
                    return false;
                }
                Log.e("ItemMenuClick", "item.getItemId(): " + String.valueOf(item.getItemId()));
                // Ids 2 and 4 match no case, so those menu items only log and redraw the row.
                switch(item.getItemId()){
                    case 1:
                        sendStatus(owner, "groups.leave", 0, position);
                        break;
                    case 3:
                        sendStatus(owner, "friends.delete", 0, position);
                        break;
                }
                Log.e("ItemMenuClick", "position: " + String.valueOf(position));
                // This redraw runs at once, before the background request from sendStatus
                // finishes, so the row shows the old status until the callback redraws it again.
                notifyItemChanged(position);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sends the method for the owner (group_id for a community, user_id for a person). Once the
     * server has taken it, the owner gets the new fStatus, which the button row reads, and the
     * row at the position is redrawn.
     */
    private void sendStatus(final VKBlockOwner owner, final String method, final int status, final int position) {
        // The request runs off the main thread so the network call does not block the UI, and
        // nothing here waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params(method);
                // A negative id marks a community, and its sign is flipped for the request: id
                // -123 is sent as group_id 123, while id 45 is sent as user_id 45.
                if (owner.id < 0) params.put("group_id", -owner.id);
                else params.put("user_id", owner.id);
                JSONObject result = VK.getInstance().get(params);
                // A null or empty JSON result counts as failure: the status stays as it was, the
                // row is not redrawn, and the user gets no message.
                if (result != null && result.length() != 0) {
                    // The status change and the notify are posted to the UI thread, which owns the
                    // adapter and the bound views; the button row reads fStatus on its next bind.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            owner.fStatus = status;
                            notifyItemChanged(position);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Callback for taps on rows other than posts; the argument is the adapter position at tap
     * time, which RecyclerView reports as NO_POSITION for a row being removed.
     */
    public interface OnProfileClickListener {
        public void onItemClick(int position);
    }

    public OwnerAdapter(OnProfileClickListener _listener){
        listener = _listener;
    }

    /**
     * Empties the current list object and then swaps in a fresh one, so any other holder of the
     * old list also sees it empty; the full redraw drops every row.
     */
    public void clear(){
        items.clear();
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Builds an empty view for the type, and onBindViewHolder fills in the content later. Post
     * rows get a PostHolder with its own click wiring. All other types, unknown ones included, get
     * a DefaultHolder that forwards taps to the listener.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        switch(viewType){
            // Type 1 comes only from an Integer entry of value 1, which getItemViewType returns
            // unchanged, so a plain 1 in the list draws a shadow divider.
            case 1:
                view = new ShadowCell(parent.getContext());
                break;
            // The button row is a fixed 48dp horizontal strip with 6dp side padding and 3dp
            // vertical padding; its buttons are created on each bind, not here.
            case 100:
                LinearLayout buttons = new LinearLayout(parent.getContext());
                buttons.setPadding(UI.dp(6), UI.dp(3), UI.dp(6), UI.dp(3));
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                view = buttons;
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(48)));
                break;
            case 101:
                view = new OwnerInfoCell(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 102:
                view = new OwnerPhotosCell(parent.getContext());
                // The photo strip has a fixed height of 130dp, unlike the info rows, which wrap
                // their content.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(130)));
                break;
            case 103:
                return new PostHolder(new PostCell(parent.getContext()));
            case 104:
                // Cover row, 208dp tall, with a light grey background behind the image.
                FrameLayout frameLayout = new FrameLayout(parent.getContext());
                frameLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
                frameLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(208)));
                // The drawee view has to be added first, because onBindViewHolder fetches it with
                // getChildAt(0); adding the gradient first would make that cast fail.
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(parent.getContext());
                frameLayout.addView(simpleDraweeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                View gradientView = new View(parent.getContext());
                gradientView.setBackgroundResource(R.drawable.bottom_gradient);
                // The gradient covers the bottom 66dp of the image and draws above it because it
                // is added later.
                frameLayout.addView(gradientView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(66), Gravity.BOTTOM));
                view = frameLayout;
                break;
            // Any other type gets an empty View with default size, for example an Integer entry
            // other than 1 or 100–104, or an object of an unlisted class (type 0).
            default:
                view = new View(parent.getContext());
                break;
        }

        return new DefaultHolder(view);
    }

    /**
     * Fills a new or recycled holder for the entry at this position. It switches on the holder's
     * view type, so each cast matches the view built in onCreateViewHolder. Types with no case
     * here, such as the shadow and empty rows, need no binding.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        Object item = items.get(position);

        switch(holder.getItemViewType()){
            case 100:
                // The button row ignores its own entry and takes the owner from position 0;
                // without a VKBlockOwner there, the row stays empty.
                final VKBlockOwner owner;
                if(items.get(0) instanceof VKBlockOwner) owner = (VKBlockOwner) items.get(0);
                else owner = null;
                LinearLayout buttons = (LinearLayout) holder.itemView;
                // Holders are recycled, so the old buttons are removed before new ones are added;
                // without this, each bind would append two more buttons.
                buttons.removeAllViews();
                if(owner != null) {
                    ButtonView contactButton = new ButtonView(buttons.getContext());
                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the chat with the owner's id unchanged, so a community chat
                            // gets the negative id.
                            FragmentBase.openFragment(ChatFragment.newInstance(owner.id, false));
                        }
                    });
                    // When the owner cannot be messaged, the button is still shown but disabled.
                    contactButton.setEnabled(owner.canMessage);
                    contactButton.setText("Сообщение");
                    contactButton.setPadding(0, UI.dp(5.5f), 0, UI.dp(7.5f));
                    contactButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    // Both buttons have weight 1 and width MATCH_PARENT, so each takes half the row. Their
                    // inner margins of 4dp each leave an 8dp gap between them. Each outer 6dp
                    // margin adds to the row's 6dp padding, giving 12dp at each edge.
                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    buttonLayoutParams.setMargins(UI.dp(6), UI.dp(3), UI.dp(4), UI.dp(3));
                    buttons.addView(contactButton, buttonLayoutParams);

                    ButtonView followingButton = new ButtonView(buttons.getContext());
                    // Starts with no compound drawable and no drawable padding; only the statuses
                    // that open a menu add the dropdown arrow below.
                    followingButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    followingButton.setCompoundDrawablePadding(0);
                    // Negative ids use the community statuses 0 to 5, and other ids use the user
                    // statuses 0 to 3. A status outside these ranges matches no case and leaves
                    // the button with its default text and look, though the click handler is still
                    // set.
                    if (owner.id < 0) {
                        switch (owner.fStatus) {
                            // Status 0 is the only community status without an arrow, shown as
                            // white text on the filled background, because tapping it joins at
                            // once instead of opening the menu.
                            case 0:
                                followingButton.setTextColor(Color.WHITE);
                                followingButton.setText("Подписаться");
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.login_button));
                                break;
                            case 1:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Вы подписаны");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                            case 2:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Возможно пойду");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                            case 3:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Не пойду");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                            case 4:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Заявка отправлена");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                            case 5:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Вы приглашены");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                        }

                        followingButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is captured at bind time, not read again when the
                                // button is clicked. Status 0 subscribes; the others open the menu.
                                if (owner.fStatus == 0) sendStatus(owner, "groups.join", 1, position);
                                else showMenu(v, 1, position);
                            }
                        });
                    } else {
                        // User statuses follow the same pattern. Status 2 differs: it keeps the
                        // filled background and white text of status 0 and also shows the arrow.
                        switch (owner.fStatus) {
                            case 0:
                                followingButton.setTextColor(Color.WHITE);
                                followingButton.setText("Добавить в друзья");
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.login_button));
                                break;
                            case 1:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("Заявка отправлена");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                            case 2:
                                followingButton.setTextColor(Color.WHITE);
                                followingButton.setText("Принять в друзья");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.login_button));
                                break;
                            case 3:
                                followingButton.setTextColor(AppTheme.colorPrimary());
                                followingButton.setText("У вас в друзьях");
                                followingButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppTheme.getDrawable(R.drawable.ic_arrow_drop_down_primary), null);
                                followingButton.setCompoundDrawablePadding(UI.dp(4));
                                followingButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_shadow_button));
                                break;
                        }

                        followingButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status 0 sends a friend request; the others open the menu.
                                if (owner.fStatus == 0) sendStatus(owner, "friends.add", 1, position);
                                else showMenu(v, 0, position);
                            }
                        });
                    }
                    // Both buttons use the same vertical padding and text size, so their labels
                    // line up.
                    followingButton.setPadding(0, UI.dp(5.5f), 0, UI.dp(7.5f));
                    followingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    LinearLayout.LayoutParams followingButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    // These margins mirror the contact button's, with 4dp on the inner side and
                    // 6dp on the outer side.
                    followingButtonLayoutParams.setMargins(UI.dp(4), UI.dp(3), UI.dp(6), UI.dp(3));
                    buttons.addView(followingButton, followingButtonLayoutParams);
                }
                break;
            case 101:
                // An INFO_MORE row is drawn in the primary colour, an INFO_STATUS row gets emoji
                // spans, and any other id is drawn in a fixed grey.
                VKBlockInfo blockInfo = (VKBlockInfo)item;
                OwnerInfoCell ownerInfoCell = (OwnerInfoCell) holder.itemView;
                ownerInfoCell.icon.setImageDrawable(AppTheme.getDrawable(blockInfo.icon));
                if(blockInfo.id == VKBlockInfo.INFO_MORE){
                    ownerInfoCell.title.setTextColor(AppTheme.colorPrimary());
                    ownerInfoCell.title.setText(blockInfo.text);
                }else if(blockInfo.id == VKBlockInfo.INFO_STATUS) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(blockInfo.text);
                    // The status is copied into a spannable builder so EmojiUtil can add its spans
                    // before the text is set; it gets 20dp sizes and the title font's descent.
                    EmojiUtil.addEmojis(ownerInfoCell.title.getContext(), sb, UI.dp(20), ownerInfoCell.title.getPaint().getFontMetricsInt().descent, UI.dp(20));
                    ownerInfoCell.title.setText(sb);
                }else {
                    ownerInfoCell.title.setTextColor(Color.parseColor("#5E6263"));
                    ownerInfoCell.title.setText(blockInfo.text);
                }
                break;
            case 102:
                VKBlockPhotos blockPhotos = (VKBlockPhotos)item;
                final OwnerPhotosCell ownerPhotosCell = (OwnerPhotosCell) holder.itemView;
                ownerPhotosCell.title.setText("Фотографии " + String.valueOf(blockPhotos.count));
                // A new MediaAdapter is set on every bind, so a recycled cell never shows the
                // photos of an earlier block.
                ownerPhotosCell.photos.setAdapter(new MediaAdapter(false, blockPhotos.photos));
                ownerPhotosCell.photos.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The viewer gets the adapter's photo list and the tapped index plus one,
                        // so a tap on the first photo passes 1. This position belongs to the inner
                        // strip, not to the outer row.
                        PhotoViewer.newInstance(view.getContext(), ((MediaAdapter)ownerPhotosCell.photos.getAdapter()).getPhotos(), position + 1, view);
                    }
                });
                break;
            // Post click handling is wired once in PostHolder, so binding only hands the post to
            // the cell.
            case 103:
                ((PostCell)holder.itemView).bindPost((VKPost)item, true);
                break;
            case 104:
                VKBlockOwner photoOwner = (VKBlockOwner)item;
                SimpleDraweeView draweeView = (SimpleDraweeView)((FrameLayout)holder.itemView).getChildAt(0);
                // The cover loads photo_400_orig into the drawee that onCreateViewHolder added as
                // the first child.
                draweeView.setImageURI(photoOwner.photo_400_orig);
                break;
        }
    }

    /**
     * Maps each entry to a row type by testing, in order, Integer, VKWriteStatus, VKBlockInfo,
     * VKBlockPhotos, VKPost and VKBlockOwner. The first match wins, and anything else gives 0. An
     * Integer returns its own value, so Integer 1 gives type 1, the shadow row. A VKBlockOwner
     * entry is drawn as the cover photo, and the button row reads the same object from position 0.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        return item instanceof Integer ? (int)item : item instanceof VKWriteStatus ? 100 :
                item instanceof VKBlockInfo ? 101 : item instanceof VKBlockPhotos ? 102 : item instanceof VKPost ? 103 :
                item instanceof VKBlockOwner ? 104 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends every element in order, duplicates included, then redraws the whole list instead of
     * notifying the inserted range; an empty list only triggers the redraw.
     */
    public void addItems(ArrayList _items){
        for(Object object : _items) {
            items.add(object);
        }
        notifyDataSetChanged();
    }

    /**
     * Holder for every row type except posts; all it adds is the tap listener.
     */
    class DefaultHolder extends RecyclerView.ViewHolder {
        public DefaultHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it reflects inserts and removals made
                    // since the bind.
                    listener.onItemClick(getAdapterPosition());
                }
            });

        }
    }

    /**
     * Holder for post rows. Its listeners are wired once here and look up the post by adapter
     * position on each tap, so they keep working when the holder is rebound to other posts.
     */
    class PostHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


        public PostHolder(View itemView) {
            super(itemView);

            PostCell postCell = (PostCell) itemView;
            // Each child of the counter strip is tagged with its index and uses this holder as its
            // listener. onClick switches on the tag: child 0 is like, 1 is comments and 2 is
            // share.
            for (int i = 0; i < postCell.counters.getChildCount(); i++) {
                postCell.counters.getChildAt(i).setTag(i);
                postCell.counters.getChildAt(i).setOnClickListener(this);
            }

            postCell.ownerBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any failure is caught here, such as a NO_POSITION index or a non-post entry
                    // at that position, and the tap then does nothing.
                    try {
                        // Opens the profile of the post's owner, always passing 1 as the second
                        // argument.
                        FragmentBase.openFragment(OwnerFragment.newInstance(((VKPost) items.get(getAdapterPosition())).ownerId, 1));
                    }catch(Throwable e){}
                }
            });

            postCell.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Position and post are captured when the menu opens, and both menu items
                        // act on these values.
                        final int position = getAdapterPosition();
                        final VKPost post = (VKPost) items.get(position);
                        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(v.getContext(),
                                R.style.SyteDor_AppCompat), v, Gravity.END);
                        Menu menu = popupMenu.getMenu();
                        menu.add(Menu.NONE, 1, Menu.NONE, "Копировать ссылку");
                        menu.add(Menu.NONE, 2, Menu.NONE, "Это не интересно");
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case 1:
                                            // Builds the post's wall address from the owner id and
                                            // the post id joined by an underscore, so owner -5
                                            // with post 10 ends in wall-5_10, and copies it to the
                                            // clipboard.
                                            Helper.setClipboard("https://m.vk.com/wall" + post.ownerId + "_" + post.id);
                                            break;
                                        case 2:
                                            // The ignore request runs in the background and its
                                            // result is never read; the row is removed locally at
                                            // once, whatever the server answers.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VK.Params params = new VK.Params("newsfeed.ignoreItem");
                                                    params.put("type", "wall");
                                                    params.put("owner_id", post.ownerId);
                                                    params.put("item_id", post.id);
                                                    VK.getInstance().get(params);
                                                }
                                            }).start();
                                            // The row is dropped from the view and from the list
                                            // at the position captured when the menu opened.
                                            notifyItemRemoved(position);
                                            items.remove(position);
                                            break;
                                    }
                                }catch(Throwable e){}
                                return true;
                            }
                        });
                        popupMenu.show();
                    }catch(Throwable e){}
                }
            });

        }

        @Override
        public void onClick(View v) {

            // All casts and lookups sit inside this try, so a child that is not a FrameLayout, a
            // missing tag or a stale position is swallowed and the tap is ignored.
            try {

                // Each counter child is expected to be a FrameLayout whose first child is the
                // count text; only the like case uses it.
                OverlayTextView countView = (OverlayTextView) ((FrameLayout) v).getChildAt(0);
                int position = getAdapterPosition();
                int id = (int)v.getTag();

                switch (id) {
                    // The like toggles locally before the server call. With like_count 5 and
                    // user_likes false, a tap sets user_likes true and like_count to 6, redraws
                    // the counter, then passes the post to VK.setLike. A second tap goes back to
                    // false and 5.
                    case 0:
                        ((VKPost)items.get(position)).user_likes = !((VKPost)items.get(position)).user_likes;
                        if (((VKPost)items.get(position)).user_likes) ((VKPost)items.get(position)).like_count++;
                        else ((VKPost)items.get(position)).like_count--;
                        PostCell.setLike(((VKPost)items.get(position)).like_count, ((VKPost)items.get(position)).user_likes, countView);
                        VK.getInstance().setLike(items.get(position));
                        break;
                    case 1:
                        // Opens the post screen for this post, passing true as the second
                        // argument.
                        FragmentBase.openFragment(PostFragment.newInstance((VKPost)items.get(position), true));
                        break;
                    case 2:
                        // The share dialog gets the raw entry; tags above 2 match no case and do
                        // nothing.
                        ShareDialog.newInstance(v.getContext(), items.get(position));
                        break;
                }

            }catch(Throwable e){}

        }
    }
}
