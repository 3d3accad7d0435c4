/*
 * Shows the media attached to one conversation, picked by a peer id from the arguments, in one of
 * five categories chosen from a drop-down in the toolbar. onViewPage stacks a photo grid and a
 * swipe-to-refresh list under the toolbar, then starts a photo load. The category menu and the
 * refresh gesture both call getList with the category kept in activeList. getList fetches on a
 * background queue, parses the JSON by category, then on the UI thread fills either the grid
 * adapter (photos) or the list adapter (the other categories) and shows only that view. The
 * toolbar search filters only the list adapter.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKAudio;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKLink;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.Helper;
import org.sytedor.ui.Adapters.AttachAdapter;
import org.sytedor.ui.Adapters.EmptyAdapter;
import org.sytedor.ui.Adapters.PhotosAdapter;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Create this fragment through newInstance so that onViewPage finds the peer_id argument it reads.
 */
public class AttachmentsFragment extends FragmentBase {
    private RecyclerListView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Category index shared by the menu, the refresh gesture and getList: 0 photos, 1 video, 2
     * audio, 3 documents, 4 links. These match the menu item ids and the cases in getList's
     * switches.
     */
    private int activeList;
    /**
     * Conversation id read from the arguments in onViewPage and sent with every request.
     */
    private int peer_id;
    private ToolBar toolBar;
    private TextView dropDown;
    /**
     * List adapter for categories 1 to 4. The same instance is kept so getList can attach it again
     * after it has swapped in an empty-state adapter.
     */
    private AttachAdapter adapter;
    private GridView gridView;
    /**
     * Backs the grid for category 0 and supplies the photo list handed to the viewer on tap.
     */
    private PhotosAdapter photosAdapter;

    /**
     * Menu item ids 0 to 4 double as category indexes for getList, so the order of these adds must
     * stay in step with its switches.
     */
    private void showPopup() {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.SyteDor_AppCompat), dropDown, Gravity.END);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 0, 0, "Фотографии");
        menu.add(0, 1, 0, "Видео");
        menu.add(0, 2, 0, "Аудио");
        menu.add(0, 3, 0, "Документы");
        menu.add(0, 4, 0, "Ссылки");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dropDown.setText(item.getTitle());
                // Clearing the list and loading from offset 0 replaces the shown items rather than
                // appending. The photo grid is cleared later in getList because offset is 0.
                activeList = item.getItemId();
                adapter.clear();
                getList(activeList, 0);
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public View onViewPage() {
        activeList = 0;
        // Requires the arguments bundle set by newInstance; without it getArguments returns null
        // and this line throws.
        peer_id = getArguments().getInt("peer_id");
        // Returning false from hasOverlappingRendering lets the frame skip an offscreen buffer
        // when alpha is applied.
        FrameLayout layout = new FrameLayout(getContext()){
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                // The right icon toggles search mode and the left (back) icon closes the fragment.
                if (isRight)
                    toolBar.toggleSearch();
                else
                    finish();
            }

            @Override
            public void onClickAction(int action) {

            }

            @Override
            public void onSearch(String search, boolean byBtn) {
                // Search text goes only to the list adapter, so it has no effect on the photo
                // grid.
                adapter.search(search);
            }
        });
        toolBar.createSearch(false);
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.search));
        toolBar.setTitle("");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin of the toolbar height keeps the refresh layout below the toolbar, which is
        // added last and so drawn on top.
        params.setMargins(0, toolBar.barSize, 0, 0);
        swipeRefreshLayout = new SwipeRefreshLayout(getContext());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down reloads the current category from offset 0, replacing what is
                // shown.
                getList(activeList, 0);
            }
        });
        layout.addView(swipeRefreshLayout, params);
        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // This one AttachAdapter instance is reused for every non-photo category.
        list.setAdapter(adapter = new AttachAdapter(false));
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are dispatched by model type; null items and types not listed below are
                // ignored.
                Object object = adapter.getItem(position);
                if (object != null) {
                    if (object instanceof VKVideo) {
                        VKVideo video = (VKVideo) object;
                        // An empty or missing platform counts as VK and opens the built-in
                        // VideoViewer. Any other platform, compared without regard to case, goes
                        // to Helper.openVideo.
                        if (!TextUtils.isEmpty(video.platform) && !video.platform.toLowerCase().equals("VK".toLowerCase())) {
                            Helper.openVideo(getContext(), video);
                        } else {
                            VideoViewer.newInstance(getContext(), video);
                        }
                    } else if (object instanceof VKDoc) {
                        openFragment(WebViewFragment.newInstance(((VKDoc) object).url));
                    } else if (object instanceof VKAudio) {
                        // Audio items are never played: a dialog with a fixed message is shown,
                        // and its positive button only dismisses it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Сообщение")
                                .setMessage("Прослушивание аудиозаписей было запрещено правообладателем. Дополнительная информация у нас в группе.")
                                .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } else if (object instanceof VKLink) {
                        openFragment(WebViewFragment.newInstance(((VKLink) object).url));
                    }
                }
            }
        });
        swipeRefreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        swipeRefreshLayout.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        gridView = new GridView(getContext());
        // A 95dp column width with AUTO_FIT lets the number of columns follow the screen width.
        gridView.setColumnWidth(UI.dp(95f));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setVerticalSpacing(UI.dp(2f));
        gridView.setHorizontalSpacing(UI.dp(2f));
        gridView.setAdapter(photosAdapter = new PhotosAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the viewer over all loaded photos, passing the tapped position plus one
                // and the tapped cell view.
                PhotoViewer.newInstance(getContext(), photosAdapter.getPhotos(), i + 1, view);
            }
        });

        // The grid is a sibling of the refresh layout in the same frame, also placed below the
        // toolbar. getList shows one of them and hides the other.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(gridView, params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        layout.addView(toolBar, params);
        // Starts the first photo load to match activeList 0 and the drop-down title set below.
        getList(0, 0);

        dropDown = new TextView(getContext());
        dropDown.setGravity(Gravity.LEFT);
        dropDown.setSingleLine(true);
        dropDown.setLines(1);
        dropDown.setMaxLines(1);
        dropDown.setEllipsize(TextUtils.TruncateAt.END);
        dropDown.setTextColor(Color.WHITE);
        dropDown.setText("Фотографии");
        dropDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        dropDown.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        dropDown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
        dropDown.setCompoundDrawablePadding(UI.dp(4));
        dropDown.setPadding(0, 0, UI.dp(10), 0);
        dropDown.setGravity(Gravity.CENTER_VERTICAL);
        dropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup();
            }
        });
        LinearLayout.LayoutParams dropDownParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dropDownParams.setMargins(UI.dp(12), 0, 0, 0);
        // The drop-down sits in the toolbar's custom slot, 12dp from the start edge, and opens the
        // category menu when tapped.
        toolBar.setCustomView(dropDown, dropDownParams);
        return layout;
    }

    /**
     * Loads one page of a category. type picks media_type and the page size (200 for photos, 100
     * for the others), and offset is sent as given. Offset 0 clears the target adapter before
     * adding; any other offset appends. The spinner is switched on through post, the request runs
     * on Helper.globalQueue, and the results are applied inside UI.post.
     */
    private void getList(final int type, final int offset) {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        Helper.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Sends a stored execute script from a raw resource, with the offset, peer id,
                // count and media type as its parameters.
                VK.Params params = new VK.Params("execute");
                params.put("code", Helper.getRaw(R.raw.get_attachments));
                params.put("offset", offset);
                params.put("peer_id", peer_id);
                // A type outside 0 to 4 sends no count or media_type and adds no items.
                switch (type) {
                    case 0:
                        params.put("count", 200);
                        params.put("media_type", "photo");
                        break;
                    case 1:
                        params.put("count", 100);
                        params.put("media_type", "video");
                        break;
                    case 2:
                        params.put("count", 100);
                        params.put("media_type", "audio");
                        break;
                    case 3:
                        params.put("count", 100);
                        params.put("media_type", "doc");
                        break;
                    case 4:
                        params.put("count", 100);
                        params.put("media_type", "link");
                        break;
                }
                final ArrayList items = new ArrayList<>();
                // A null response makes response.length() throw inside the try below, which ends
                // in the failure path.
                JSONArray response = VK.getInstance().list(params);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        // Each element is parsed with the model that matches the requested type,
                        // so one call fills the list with a single model class.
                        switch (type) {
                            case 0:
                                items.add(VKPhoto.parse(object));
                                break;
                            case 1:
                                items.add(VKVideo.parse(object));
                                break;
                            case 2:
                                items.add(VKAudio.newInstance(object));
                                break;
                            case 3:
                                items.add(new VKDoc(object));
                                break;
                            case 4:
                                items.add(new VKLink(object));
                                break;
                        }
                    }
                    // Adapter and visibility changes go through UI.post because this code runs on
                    // the background queue.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                            // Photos fill the grid and hide the refresh layout. Every other type
                            // shows the list and hides the grid.
                            if (type == 0) {
                                if (offset == 0) {
                                    photosAdapter.clear();
                                }
                                photosAdapter.addItems(items);
                                gridView.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setVisibility(View.GONE);
                            } else {
                                // An empty result swaps in an EmptyAdapter and leaves adapter
                                // untouched. The next non-empty result attaches adapter again
                                // before adding to it.
                                if (items.size() == 0) {
                                    list.setAdapter(new EmptyAdapter("Список пуст"));
                                } else {
                                    if (!(list.getAdapter() instanceof AttachAdapter))
                                        list.setAdapter(adapter);
                                    if (offset == 0) {
                                        adapter.clear();
                                    }
                                    adapter.addItems(items);
                                }
                                gridView.setVisibility(View.GONE);
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Throwable ignored) {
                    // A failure while parsing or posting shows a fixed message and stops the
                    // spinner. Items already shown stay as they were.
                    UI.msg("Не удалось загрузить список");
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        // While search is open, back only closes it and returns false; otherwise true is returned.
        if (toolBar.isActiveSearch()) {
            toolBar.toggleSearch();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the peer id under the key that onViewPage reads.
     */
    public static AttachmentsFragment newInstance(int peerId) {
        Bundle args = new Bundle();
        args.putInt("peer_id", peerId);
        AttachmentsFragment fragment = new AttachmentsFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
