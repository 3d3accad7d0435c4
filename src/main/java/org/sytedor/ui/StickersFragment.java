package org.sytedor.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import juli.kondr.kdondr.R;

import org.sytedor.api.models.VKProduct;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.StocksAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Drawer section with the user's sticker packs from MessagesController.products. A pack opens its
 * stickers, its switch turns it on or off, and the right icon opens "Мои стикеры".
 */
public class StickersFragment extends FragmentBaseMain implements StocksAdapter.OnAddSticker, AppCenter.AppListener {

    /**
     * Built in onViewPage; showList and onEvent use it, so they assume the view exists.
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
                if (isRight) {
                    addFragment(MyStickersFragment.newInstance());
                } else {
                    // Inside a BaseFragment the drawer is opened directly; otherwise an app-wide
                    // showDrawer event is sent.
                    if (parentFragment() instanceof BaseFragment)
                        ((BaseFragment) parentFragment()).showDrawer();
                    else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                }
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String text, boolean submit) {

            }
        });
        toolBar.setIcon(R.drawable.ic_action_menu);
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_drawer_settings));
        toolBar.setTitle("Стикеры");
        list = new RecyclerListView(getContext());
        // Without an item animator, the clear-and-refill in showList redraws at once instead of
        // animating every row.
        list.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // This fragment is the adapter's OnAddSticker, so switch flips reach onSwitchButton.
        list.setAdapter(adapter = new StocksAdapter(this, false));
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                VKProduct product = adapter.getProductItem(position);
                // A position with no product behind it opens nothing.
                if (product != null)
                    addFragment(StickerPackFragment.newInstance(product.id, product.title, String.valueOf(product.stickers), product.fromVK));
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin of one bar height starts the list below the toolbar.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(list, params);
        // Added after the list so the toolbar draws on top of it in the FrameLayout.
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return layout;
    }

    /**
     * Fills the list anew from products, which the dialogs load may have filled since.
     */
    @Override
    public void showList() {
        adapter.clear();
        adapter.addItems(MessagesController.getInstance().products);
    }

    @Override
    public void onConnectApp() {
        // The observer is registered only while connected; onDisconnectApp removes it, so no event
        // arrives after that.
        AppCenter.getInstance().addObserver(this, AppCenter.updateStickers);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.updateStickers);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // "Мои стикеры" reordered or removed packs.
        if (id == AppCenter.updateStickers) showList();
    }

    @Override
    public boolean onBackPressed() {
        // Back always lets this screen close.
        return true;
    }

    @Override
    public void onClickButton(int position, VKProduct product) {
        // The list shows switches only, so there is no remove button to press.
    }

    /**
     * The adapter has already flipped product.active; the saved packs are written again with it.
     */
    @Override
    public void onSwitchButton(int position, VKProduct product, boolean isActive) {
        // The storage write runs on MessagesController's thread, not the main thread.
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                BaseStorage.getInstance().updateStickers();
            }
        });
    }

    /**
     * The drawer asks for type 1, the user's packs, the only list this screen has.
     */
    public static StickersFragment newInstance(int type) {
        // The type is not read; every call gives the same screen.
        return new StickersFragment();
    }
}
