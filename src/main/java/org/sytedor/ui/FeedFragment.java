/*
 * Shows the news feed as a swipe-to-refresh list of posts under a toolbar, with a floating button
 * that announces newer posts. getFeed loads posts on MessagesController's worker thread, either
 * from the posts cached in BaseStorage or from a newsfeed.get request. It then sorts them newest
 * first and hands them to FeedAdapter on the UI thread. When the first page comes from the cache,
 * loadNewPosts asks only for posts since the saved feed_start_time and reveals the button if any
 * arrive. The scroll listener and getFeed share the isLoading flag and the mNextFrom paging
 * cursor.
 */
package org.sytedor.ui;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import juli.kondr.kdondr.R;

import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.FeedAdapter;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.OverlayTextView;
import org.sytedor.ui.Components.ToolBar;

public class FeedFragment extends FragmentBaseMain {

    @Override
    public boolean isBackSwipe() {
        return false;
    }

    @Override
    public View onViewPage() {
        // A rebuilt view starts with no request marked in flight and no paging cursor, so its
        // first load asks for the first page.
        isLoading = false;
        mNextFrom = null;
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onSearch(String q, boolean isSearch) {

            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onClickIcon(boolean isRight) {
                // There is no isRight check here, so either toolbar icon opens the drawer. It goes
                // through the parent BaseFragment when there is one, and otherwise through an
                // AppCenter event.
                if (parentFragment() instanceof BaseFragment) ((BaseFragment)parentFragment()).showDrawer();
                else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
            }
        });
        toolBar.setTitle("Новости");
        toolBar.setIcon(R.drawable.ic_action_menu);

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        // The call is posted rather than made directly, so it runs from the view's message queue.
        // The spinner stays on until a load started by showList or a refresh turns it off.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        list = new RecyclerView(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter = new FeedAdapter(true));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = adapter.getItemCount();
                // Paging starts when the last visible row is within the final three: with 50 rows,
                // index 48 passes (48 > 47) but 47 does not. lastVisibleItem > 0 keeps an empty
                // list (NO_POSITION) or one showing only row 0 from triggering. The two loading
                // flags keep a second request from starting while one is running.
                if (!isLoading && lastVisibleItem > 0 && lastVisibleItem > (totalItemCount - 3)) {
                    if (MessagesController.isLoading) return;
                    // Passes the cursor saved from the last page; true skips the cache, so the
                    // page comes from the network.
                    getFeed(mNextFrom, true);
                }
            }
        });
        refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(refreshLayout, params);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh hides the new-posts button and fetches the first page from the
                // network, which replaces both the cache and the shown list.
                changeButtonVisible(false);
                getFeed(null, true);
            }
        });
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        newPostsButton = new OverlayTextView(getContext());
        newPostsButton.setTextColor(Color.WHITE);
        newPostsButton.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        newPostsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        newPostsButton.setBackgroundDrawable(AppTheme.getDrawable(R.drawable.bg_panel_new_posts));
        newPostsButton.setGravity(Gravity.CENTER);
        newPostsButton.setText("Новые записи");
        newPostsButton.setPadding(UI.dp(15), 0, UI.dp(20), 0);
        newPostsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_new_posts_arrow,
                0, 0, 0);
        newPostsButton.setCompoundDrawablePadding(UI.dp(5));
        if (Build.VERSION.SDK_INT >= 21) newPostsButton.setElevation(UI.dp(6));
        newPostsButton.setVisibility(View.GONE);
        newPostsButton.setOverlay(R.drawable.highlight_new_posts);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, UI.dp(36), Gravity.CENTER_HORIZONTAL);
        // The button sits 8dp below the toolbar, over the top of the list, and stays hidden until
        // loadNewPosts finds posts.
        params1.setMargins(0, toolBar.barSize + UI.dp(8), 0, 0);
        layout.addView(newPostsButton, params1);
        newPostsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping scrolls to the first row and hides the button again.
                list.scrollToPosition(0);
                changeButtonVisible(false);
            }
        });
        return layout;
    }

    private Animator currentButtonAnim;
    /**
     * Only toggles visibility, with no animation.
     */
    private void changeButtonVisible(boolean isVisible) {
        newPostsButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null nextFrom asks for the first page, and fromInternet false then lets cached posts stand
     * in for it. The spinner and isLoading are set on the calling thread, the fetch runs on
     * MessagesController's thread, and the result is applied on the UI thread. isLoading is
     * cleared only in a further post, after the spinner stops.
     */
    private void getFeed(final String nextFrom, final boolean fromInternet) {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        isLoading = true;
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayList<VKPost> feedSQL;
                // The cache is read only for a first page that may come from storage; every other
                // call goes straight to the network.
                if (nextFrom == null && !fromInternet) {
                    feedSQL = BaseStorage.getInstance().getPosts("feed");
                } else {
                    feedSQL = new ArrayList<>();
                }
                boolean fromSQL = feedSQL.size() != 0;
                // The cached posts go on from the cursor saved with them.
                if (fromSQL) mNextFrom = AppSettings.getInstance().getString("feed_next_from", null);
                boolean failed = false;
                // An empty cache also falls through to the request, so a first start with nothing
                // stored still loads from the network.
                if (feedSQL.size() == 0) {
                    VK.Params params = new VK.Params("newsfeed.get");
                    params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                    // Asks for up to 50 posts per page, posts only; start_from carries the cursor
                    // for later pages.
                    params.put("count", 50);
                    params.put("filters", "post");

                    if (nextFrom != null) params.put("start_from", nextFrom);

                    JSONObject response = VK.getInstance().get(params);
                    try {
                        // The third argument is true for a first page, which replaces the cache.
                        // Later pages, like loadNewPosts, store their posts beside those already
                        // cached.
                        feedSQL.addAll(BaseStorage.getInstance()
                                .setPosts("feed", response.getJSONArray("items"), nextFrom == null));

                        // Records when the feed was last fetched; loadNewPosts uses this as its
                        // start_time.
                        AppSettings.getInstance().setLong("feed_start_time", Helper.getUnix());

                        // Without next_from in the response, mNextFrom keeps its previous value.
                        if (response.has("next_from")) {
                            mNextFrom = response.getString("next_from");
                            AppSettings.getInstance().setString("feed_next_from", mNextFrom);
                        }
                    } catch (Throwable ignore) {
                        // Any failure, such as a null response or a missing items array, marks the
                        // load as failed.
                        failed = true;
                    }
                }
                // Null entries are dropped before sorting, since the comparator reads date from
                // both sides.
                feedSQL.removeAll(Collections.singleton(null));
                Collections.sort(feedSQL, new Comparator<VKPost>() {
                    @Override
                    public int compare(VKPost lhs, VKPost rhs) {
                        // Sorts newest first: a later date comes earlier, so posts dated 100 and
                        // 200 end up ordered 200, 100.
                        return lhs.date < rhs.date ? 1 : (lhs.date == rhs.date ? 0 : -1) ;
                    }
                });
                // This is the post id saved by onDisconnectApp; it is empty when none was saved,
                // which skips the scroll below.
                final String scrollTo = AppSettings.getInstance().getString("feed_scroll_post", "");
                // These are final copies, because fromSQL and failed are reassigned and the
                // anonymous Runnable below can only capture effectively final locals.
                final boolean wasFromSQL = fromSQL;
                final boolean wasFailed = failed;
                final ArrayList<VKPost> list = feedSQL;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request keeps the posts already shown.
                        if (nextFrom == null && !wasFailed) {
                            adapter.clear();
                            // Only a first page read from the cache checks for newer posts; a
                            // first page from the network is already current.
                            if (wasFromSQL) loadNewPosts();
                        }

                        adapter.addItems(list, false);
                        if (!TextUtils.isEmpty(scrollTo) && nextFrom == null) {
                            // Restores the saved position on first-page loads only, never when
                            // appending a later page.
                            FeedFragment.this.list.scrollToPosition(adapter.getPositionPost(scrollTo));
                        }
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                                isLoading = false;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches posts newer than feed_start_time and adds them with addItems' flag set to true,
     * unlike getFeed. Errors are swallowed: the list stays empty, feed_start_time is not advanced
     * and the button stays hidden.
     */
    private void loadNewPosts() {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<VKPost> feedSQL = new ArrayList<>();
                VK.Params params = new VK.Params("newsfeed.get");
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                params.put("filters", "post");
                // Falls back to the current time when no fetch time was saved.
                params.put("start_time", AppSettings.getInstance().getLong("feed_start_time", Helper.getUnix()));
                JSONObject response = VK.getInstance().get(params);
                try {
                    feedSQL.addAll(BaseStorage.getInstance().setPosts("feed",
                            response.getJSONArray("items"), false));
                    AppSettings.getInstance().setLong("feed_start_time", Helper.getUnix());
                } catch (Throwable ignore) {
                }
                feedSQL.removeAll(Collections.singleton(null));
                Collections.sort(feedSQL, new Comparator<VKPost>() {
                    @Override
                    public int compare(VKPost lhs, VKPost rhs) {
                        return lhs.date < rhs.date ? 1 : (lhs.date == rhs.date ? 0 : -1) ;
                    }
                });
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button appears only when at least one new post came back.
                        if (feedSQL.size() != 0) changeButtonVisible(true);
                        adapter.addItems(feedSQL, true);
                    }
                });
            }
        });
    }

    private SwipeRefreshLayout refreshLayout;
    private OverlayTextView newPostsButton;
    /**
     * True from the start of getFeed until its final UI post, which blocks scroll paging in the
     * meantime.
     */
    private boolean isLoading;
    private RecyclerView list;
    private ToolBar toolBar;
    private FeedAdapter adapter;
    /**
     * Cursor for the next feed page, taken from the last response or from AppSettings when the
     * cache was used; null until then.
     */
    private String mNextFrom;

    @Override
    public void showList() {
        // Loads cache first: stored posts when there are any, otherwise the first network page.
        getFeed(null, false);
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {
        // Saves the first visible post's id so that the next first-page load can scroll back to
        // it. Nothing is saved when no item is shown or that item is not a VKPost.
        int firstVisibleItem = ((LinearLayoutManager) list.getLayoutManager())
                .findFirstVisibleItemPosition();
        Object object = firstVisibleItem == RecyclerView.NO_POSITION ? null : adapter.getItem(firstVisibleItem);
        if (object instanceof VKPost) {
            AppSettings.getInstance().setString("feed_scroll_post", ((VKPost) object).getItemId());
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }
}
