/*
 * Backs a RecyclerView feed that mixes wall posts, comments, a loading spinner row and a "show
 * more" button in one untyped list. Each row's class picks its view type, and getItemViewType,
 * onCreateViewHolder and onBindViewHolder must agree on that mapping: VKPost is 1, String is 2,
 * Integer is 3, and anything else is a comment cell. A parallel list of int ids is built by the
 * same rule in every add method. It is used to skip duplicates and to find rows by id. Post cells
 * wire their like, comment, share, owner and overflow-menu clicks in the holder, and each click
 * acts on the row found by getAdapterPosition at tap time.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKComment;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.Cells.CommentCell;
import org.sytedor.ui.Cells.PostCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.LoadingView;
import org.sytedor.ui.Components.OverlayTextView;
import org.sytedor.ui.Components.ShareDialog;
import org.sytedor.ui.OwnerFragment;
import org.sytedor.ui.PostFragment;
import org.sytedor.ui.UI;

public class FeedAdapter extends RecyclerView.Adapter {

    /**
     * Rows of mixed classes; a row's class alone decides its view type and how it is bound.
     */
    private ArrayList items = new ArrayList();
    // ids of the items, kept at the same indexes as items
    private ArrayList<Integer> map = new ArrayList<>();
    /**
     * Passed to every bound PostCell, and gates the comment counter's click that opens the post.
     */
    private boolean isClick;
    /**
     * Called by the button row of type 3; it may stay null, in which case taps on the button do
     * nothing.
     */
    private OnMoreClick onMoreClick;

    /**
     * Empties both lists together so items and map stay index-aligned, then redraws everything.
     */
    public void clear() {
        map.clear();
        items.clear();
        map = new ArrayList<>();
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    public FeedAdapter(boolean _isClick) {
        isClick = _isClick;
        onMoreClick = null;
        // Lets RecyclerView match rows across refreshes through getItemId, so each row must give a
        // steady value there.
        setHasStableIds(true);
    }

    /**
     * Linear scan over posts only, comparing by getItemId. It returns 0 when no post matches,
     * which is also the first row's index.
     */
    public int getPositionPost(String postId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof VKPost) {
                VKPost post = (VKPost) items.get(i);
                if (post.getItemId().equals(postId)) return i;
            }
        }
        return 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is boxed, so indexOf searches map by value, while remove(index) removes by position.
     * An unknown id changes nothing, and any exception is swallowed.
     */
    public void removeItem(int id) {
        try {
            int index = map.indexOf(id);
            if (index != -1) {
                items.remove(index);
                map.remove(index);
                notifyItemRemoved(index);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Keeps the row's position: the old row is removed, then the new item goes in at the same
     * index. If the new item's id is already in map, addItem skips it and the row is simply gone.
     */
    public void replaceItem(int id, Object item) {
        try {
            int index = map.indexOf(id);
            if (index != -1) {
                removeItem(id);
                addItem(index, item);
            }
        } catch (Throwable e) {
        }
    }

    public void setOnMoreClick(OnMoreClick _onMoreClick) {
        onMoreClick = _onMoreClick;
    }

    /**
     * Drops the row at index 1 only when it is neither a post nor a comment, such as a spinner
     * String or a button Integer. With fewer than two rows, get(1) throws and the catch makes this
     * a no-op.
     */
    public void removeExcess() {
        try {
            Object item = items.get(1);
            if(!(item instanceof VKPost) && !(item instanceof VKComment)) {
                items.remove(1);
                map.remove(1);
                notifyItemRemoved(1);
            }
        } catch (Throwable e){}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types come from getItemViewType: 1 is a post cell, 2 is a 102dp frame with a centered
        // 32dp spinner, 3 is a 52dp tappable text button, and anything else is a comment cell.
        if (viewType == 1) {
            holder = new Holder(new PostCell(parent.getContext()));
        } else if (viewType == 2) {
            FrameLayout view = new FrameLayout(parent.getContext());
            view.addView(new LoadingView(parent.getContext()), new FrameLayout.LayoutParams(UI.dp(32.0f), UI.dp(32.0f), Gravity.CENTER));
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(102.0f)));
            holder = new DefaultHolder(view);
        } else if (viewType == 3) {
            TextView item = new TextView(parent.getContext());
            item.setGravity(Gravity.CENTER);
            item.setBackgroundResource(R.drawable.list_selector);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            item.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
            item.setTextColor(AppTheme.colorPrimary());
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(52.0f)));
            // The listener reads onMoreClick at tap time, so a callback set after the view was
            // built still applies.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onMoreClick != null) onMoreClick.onMoreClick();
                }
            });
            holder = new DefaultHolder(item);
        } else {
            holder = new CommentHolder(new CommentCell(parent.getContext()));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // String rows need no binding because the spinner is static. For an Integer row, the value
        // is the count shown on the button, with the noun form chosen by Helper.declOfNum from the
        // three supplied forms.
        Object item = items.get(position);
        if (item instanceof VKPost) {
            ((PostCell) holder.itemView).bindPost((VKPost) item, isClick);
        } else if (item instanceof VKComment) {
            ((CommentCell) holder.itemView).bindItem((VKComment) item);
        } else if (item instanceof Integer) {
            ((TextView) holder.itemView).setText("Показать ещё " + Helper.declOfNum((int) item, new String[]{"комментарий", "комментария", "комментариев"}, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Must match the cases in onCreateViewHolder; a VKComment or any other class falls to 0
        // and gets a comment cell.
        return item instanceof VKPost ? 1 : item instanceof String ? 2 : item instanceof Integer ? 3 : 0;
    }

    /**
     * Stable ids are turned on, so a post keeps its "owner_id" key (post ids repeat across
     * owners) and a comment its API id; other rows fall back to hashCode.
     */
    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        return item instanceof VKPost ?
                ((VKPost) item).getItemId().hashCode() :
                item instanceof VKComment ?
                        ((VKComment) item).id :
                        item.hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(ArrayList _items, boolean addTop) {
        // Counts only items whose id is not yet in map, so items repeated within _items or already
        // present are skipped.
        int newCount = 0;
        for (Object item : _items) {
            // Same id rule as getItemId for posts and comments; other rows are keyed by the hash
            // of their string form.
            int itemId = item instanceof VKPost ? ((VKPost) item).getItemId().hashCode() : item instanceof VKComment ? ((VKComment) item).id : String.valueOf(item).hashCode();
            if (map.indexOf(itemId) == -1) {
                newCount++;
                if(addTop) {
                    // Each new item goes in at index 1, after the first row, so a batch ends up
                    // reversed: adding A then B gives row 0, then B, then A.
                    items.add(1, item);
                    map.add(1, itemId);
                } else {
                    items.add(item);
                    map.add(itemId);
                }
            }
        }
        if (addTop) {
            // Reports the newCount rows inserted from index 1; with none it reports nothing.
            notifyItemRangeInserted(1, newCount);
        } else {
            // Appended rows are not reported as a range; the whole list is redrawn instead.
            notifyDataSetChanged();
        }
    }

    /**
     * Appends unless the id is already present; notifyDataSetChanged runs even when nothing was
     * added.
     */
    public void addItem(Object item) {
        int itemId = item instanceof VKPost ? ((VKPost) item).getItemId().hashCode() : item instanceof VKComment ? ((VKComment) item).id : String.valueOf(item).hashCode();
        if (map.indexOf(itemId) == -1) {
            items.add(item);
            map.add(itemId);
        }
        notifyDataSetChanged();
    }

    /**
     * Same as addItem, but inserts at index and shifts later rows. The index must lie within
     * 0..size or add throws, which replaceItem's catch absorbs.
     */
    public void addItem(int index, Object item) {
        int itemId = item instanceof VKPost ? ((VKPost) item).getItemId().hashCode() : item instanceof VKComment ? ((VKComment) item).id : String.valueOf(item).hashCode();
        if (map.indexOf(itemId) == -1) {
            items.add(index, item);
            map.add(index, itemId);
        }
        notifyDataSetChanged();
    }

    /**
     * Post row holder. All listeners are set once here and find their post through
     * getAdapterPosition, so they follow the row after inserts and removals. A holder with no
     * position returns -1, get throws, and the catch blocks ignore the tap.
     */
    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Holder(View itemView) {
            super(itemView);
            PostCell postCell = (PostCell) itemView;
            // Each counter child is tagged with its index, which onClick reads as the action: 0 is
            // like, 1 is comments, 2 is share.
            for (int i = 0; i < postCell.counters.getChildCount(); i++) {
                postCell.counters.getChildAt(i).setTag(i);
                postCell.counters.getChildAt(i).setOnClickListener(this);
            }
            postCell.ownerBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the page of the post's owner id, passing 1 as the second argument.
                        FragmentBase.openFragment(OwnerFragment.newInstance(((VKPost) items.get(getAdapterPosition())).ownerId, 1));
                    } catch (Throwable e) {
                    }
                }
            });
            postCell.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = getAdapterPosition();
                        final VKPost post = ((VKPost) items.get(position));
                        // The menu ids 1 to 3 added below are matched in the switch of the click
                        // listener.
                        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(view.getContext(), R.style.SyteDor_AppCompat), view, Gravity.END);
                        Menu menu = popupMenu.getMenu();
                        menu.add(Menu.NONE, 1, Menu.NONE, "Копировать ссылку");
                        menu.add(Menu.NONE, 2, Menu.NONE, "Это не интересно");
                        menu.add(Menu.NONE, 3, Menu.NONE, "Открыть запись");
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    switch (item.getItemId()) {
                                        case 1:
                                            // Builds the post link from the owner id and the post
                                            // id, joined by an underscore.
                                            Helper.setClipboard("https://m.vk.com/wall" + post.ownerId + "_" + post.id);
                                            break;
                                        case 2:
                                            // The ignore request runs on its own thread and its
                                            // result is not checked; the row is removed locally at
                                            // once.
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
                                            // Removes the row from items and its id from map, so
                                            // the two stay in step.
                                            notifyItemRemoved(position);
                                            items.remove(position);
                                            map.remove(position);
                                            break;
                                        case 3:
                                            FragmentBase.openFragment(PostFragment.newInstance(post, false));
                                            break;
                                    }
                                } catch (Throwable e) {
                                }
                                return true;
                            }
                        });
                        popupMenu.show();
                    } catch (Throwable e) {
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            try {
                // The counter is a FrameLayout whose first child shows the count; it is updated in
                // place without rebinding the cell.
                OverlayTextView countView = (OverlayTextView) ((FrameLayout) view).getChildAt(0);
                int position = getAdapterPosition();
                int type = (int) view.getTag();
                switch (type) {
                    case 0:
                        ((VKPost) items.get(position)).user_likes = !((VKPost) items.get(position)).user_likes;
                        if (((VKPost) items.get(position)).user_likes)
                            ((VKPost) items.get(position)).like_count++;
                        else
                            ((VKPost) items.get(position)).like_count--;
                        PostCell.setLike(((VKPost) items.get(position)).like_count, ((VKPost) items.get(position)).user_likes, countView);
                        VK.getInstance().setLike(items.get(position));
                        break;
                    case 1:
                        // Opening the post from the comment counter only happens when the adapter
                        // was built with isClick true.
                        if (isClick)
                            FragmentBase.openFragment(PostFragment.newInstance(((VKPost) items.get(position)), true));
                        break;
                    case 2:
                        ShareDialog.newInstance(view.getContext(), items.get(position));
                        break;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Holder for the spinner and button rows, which need no listeners of their own here.
     */
    class DefaultHolder extends RecyclerView.ViewHolder {
        public DefaultHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Comment row holder; the avatar and the name both open the comment author's page, found
     * through getAdapterPosition at tap time.
     */
    class CommentHolder extends RecyclerView.ViewHolder {
        public CommentHolder(View itemView) {
            super(itemView);
            ((CommentCell) itemView).avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FragmentBase.openFragment(OwnerFragment.newInstance(((VKComment) items.get(getAdapterPosition())).from_id, 1));
                    } catch (Throwable e) {
                    }
                }
            });
            ((CommentCell) itemView).name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        FragmentBase.openFragment(OwnerFragment.newInstance(((VKComment) items.get(getAdapterPosition())).from_id, 1));
                    } catch (Throwable e) {
                    }
                }
            });
        }
    }

    public interface OnMoreClick {
        void onMoreClick();
    }
}
