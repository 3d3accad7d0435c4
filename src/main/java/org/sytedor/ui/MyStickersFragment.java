/*
 * Shows the user's sticker packs from the shared MessagesController.products list, with long-press
 * drag to reorder and an adapter button to remove a pack. The adapter rows and the shared list are
 * kept in the same order: drags move the adapter at each step and the shared list once when the
 * drag ends, and a removal updates both. After each change an updateStickers event is sent, and
 * storage is updated on the MessagesController thread; removals also notify the server.
 */
package org.sytedor.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.Sytedor;
import org.sytedor.api.models.VKProduct;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.StocksAdapter;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

public class MyStickersFragment extends FragmentBase implements StocksAdapter.OnAddSticker {

    /**
     * List of sticker rows, also used to cancel pending clicks when a drag starts.
     */
    private RecyclerListView list;
    private StocksAdapter adapter;

    @Override
    public View onViewPage() {
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // The left icon closes this screen; the right icon opens another instance of it.
                if (!isRight)
                    finish();
                else addFragment(MyStickersFragment.newInstance());
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String text, boolean submit) {

            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Мои стикеры");
        list = new RecyclerListView(getContext());
        list.setFocusable(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // Passing this fragment makes the adapter report button taps to onClickButton.
        list.setAdapter(adapter = new StocksAdapter(this, true));
        adapter.isSwap = true;
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(list);
        // Rows are loaded in shared-list order, so at first adapter positions equal list indices,
        // which the drag handling depends on.
        adapter.addItems(MessagesController.getInstance().products);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The list starts toolBar.barSize below the top; the toolbar is added afterwards, so it
        // draws above the list.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(list, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return layout;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public static MyStickersFragment newInstance() {
        return new MyStickersFragment();
    }

    @Override
    public void onClickButton(int position, VKProduct product) {
        // The last remaining row cannot be removed; with one item only a toast is shown.
        if (adapter.getItemCount() == 1) {
            Toast.makeText(getContext(), "Нельзя убрать последние стикеры", Toast.LENGTH_SHORT).show();
        } else {
            adapter.removeItem(position);
            // The adapter row goes first, then the shared list entry, both on the UI thread where
            // the drag code moves that list. The shared list is searched by id, because positions
            // may no longer match after earlier removals.
            int storageIndex = -1;
            for (int a = 0; a < MessagesController.getInstance().products.size(); a++) {
                if (MessagesController.getInstance().products.get(a).id == product.id) {
                    storageIndex = a;
                    break;
                }
            }
            if (storageIndex != -1) {
                MessagesController.getInstance().products.remove(storageIndex);
                // The sticker update event is sent through UI.post after the shared entry is
                // removed.
                UI.post(() -> AppCenter.getInstance().sendEvent(AppCenter.updateStickers));
            }
            MessagesController.getInstance().thread.postRunnable(() -> {
                BaseStorage.getInstance().updateStickers();
                // Math.abs is applied to the id before it is sent. Packs not from VK are removed
                // through the Sytedor API, and VK packs are deactivated through
                // store.deactivateProduct.
                if (!product.fromVK) {
                    VK.Params params = new VK.Params("remove");
                    params.put("pack_id", Math.abs(product.id));
                    Sytedor.getInstance().get(params);
                } else {
                    VK.Params params = new VK.Params("store.deactivateProduct");
                    params.put("type", "stickers");
                    params.put("product_id", Math.abs(product.id));
                    VK.getInstance().get(params);
                }
            });
        }
    }

    @Override
    public void onSwitchButton(int position, VKProduct product, boolean isActive) {

    }

    private class TouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * dragFrom holds the position where the current drag began and dragTo the latest target;
         * both are -1 between drags.
         */
        int dragFrom = -1, dragTo = -1;

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only vertical dragging is allowed, and no swipe directions are given.
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When a drag starts, pending click handling on the list is cancelled and the row is
            // shown as pressed.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                list.cancelClickRunnables(false);
                viewHolder.itemView.setPressed(true);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Removes the pressed look set when the drag started.
            viewHolder.itemView.setPressed(false);
            try {
                // Runs when a drag ends. The adapter moves freely with each step in onMove, and
                // here the shared list is moved once from the first to the last position. If no
                // move happened, dragFrom is -1 and the exception is swallowed, so the move is
                // skipped.
                adapter.onItemMove(dragFrom, dragTo, true);
                // A single remove and insert gives the same order as the adapter's steps. For
                // example, with [A,B,C,D,E], dragFrom 1 and dragTo 3: removing B gives [A,C,D,E],
                // and inserting at 3 gives [A,C,D,B,E].
                VKProduct product = MessagesController.getInstance().products.remove(dragFrom);
                MessagesController.getInstance().products.add(dragTo, product);
                AppCenter.getInstance().sendEvent(AppCenter.updateStickers);
                MessagesController.getInstance().thread.postRunnable(() -> {
                    BaseStorage.getInstance().updateStickers();
                });
                // Reset so the first onMove of the next drag records a new start position.
                dragTo = dragFrom = -1;
            } catch (Throwable e) {
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Moves between rows of different view types are refused, so the row stays in its
            // section.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // Only the first step of a drag sets dragFrom; later steps only update dragTo.
            if (dragFrom == -1) {
                dragFrom = fromPosition;
            }
            dragTo = toPosition;
            // Moves the adapter row at each step with the flag false, while clearView passes true
            // for its final move.
            adapter.onItemMove(fromPosition, toPosition, false);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }
}
