/*
 * A PopupWindow whose content is a GridView page above a tab row. selectTab fills the shared
 * PageAdapter from the static EMOJI table or from MessagesController's active sticker packs. It
 * can also start background loads of recent emoji and graffiti, which post their results back
 * through UI.post. Taps go through onItem to the OnEmojiListener, and a tapped emoji is also
 * written to the recent_emoji table. Those posted callbacks check currentTab and finished, so a
 * late result is shown only if its tab is still open and finish() has not run.
 */
package org.sytedor.ui.Components;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKProduct;
import org.sytedor.api.models.VKSticker;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.messenger.SQLiteDatabaseFixed;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Panel shown in place of the soft keyboard, as high as the keyboard was: pages of emoji (the
 * first one holds the recently used ones), the stickers of the user's active packs and the user's
 * graffiti, with a tab row and a backspace key at the bottom.
 */
public class EmojiKeyboard extends PopupWindow {
    /**
     * The last known soft keyboard height in px; 0 until one is known.
     */
    public static int keyboardHeight = 0;

    /**
     * Cap on recent emoji, used both when reading the table and when trimming it.
     */
    private static final int MAX_RECENT = 32;
    /**
     * Tab numbers are also child indices in the tab row: 0 to 6 are the emoji pages in EMOJI
     * order, 7 is stickers, 8 is graffiti, and backspace comes last.
     */
    private static final int TAB_RECENT = 0;
    private static final int TAB_STICKERS = 7;
    private static final int TAB_GRAFFITI = 8;

    private static final int[] EMOJI_ICONS = {R.drawable.recent, R.drawable.emoticon, R.drawable.cat,
            R.drawable.flower, R.drawable.car, R.drawable.phone, R.drawable.pound};
    private static final String[] EMOJI_NAMES = {"Недавние", "Смайлы", "Животные", "Природа и еда",
            "Транспорт и места", "Предметы", "Символы"};
    /**
     * Indexed by tab number. Entry 0 is empty because the recent page is filled from the database
     * instead. Each row is split on single spaces, so entries must be separated by exactly one
     * space.
     */
    private static final String[][] EMOJI = {
            {},
            ("😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 😘 😗 😋 😛 😜 😝 😎 😏 😒 😞 😔 "
                    + "😟 😕 🙁 😣 😖 😫 😩 😢 😭 😤 😠 😡 😳 😱 😨 😰 😥 😓 🤔 😐 😑 😬 🙄 😯 😮 "
                    + "😲 😴 😪 😵 😷 🤒 🤕 😈 👍 👎 👌 ✌️ 👏 🙏 💪 👋").split(" "),
            ("🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🙈 🙉 🙊 🐔 🐧 🐦 🐤 🦆 🦉 🐺 🐴 "
                    + "🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🐙 🐠 🐟 🐬 🐳 🐘").split(" "),
            ("🌸 🌹 🌺 🌻 🌼 🌷 🌱 🌲 🌳 🌴 🌵 🍀 🍁 🍂 🍄 🌍 🌙 ⭐ ☀️ ⛅ ☁️ ⛄ 🔥 💧 🌊 🍏 "
                    + "🍎 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🍍 🍅 🌽 🍞 🧀 🍗 🍔 🍟 🍕 🍰 🎂 🍫 🍭 ☕ 🍺 🍷").split(" "),
            ("🚗 🚕 🚙 🚌 🚎 🚓 🚑 🚒 🚐 🚚 🚜 🚲 🛵 🚨 🚃 🚄 🚂 🚇 ✈️ 🚁 🚀 ⛵ 🚤 🚢 ⚓ ⛽ "
                    + "🚦 🏠 🏢 🏰 🗽 🗼 ⛪ 🎡 🏖 🏔 🌋 🗺").split(" "),
            ("📱 💻 ⌨️ 🖥 🖨 💾 💿 📷 📹 🎥 📞 ☎️ 📺 📻 ⏰ ⌛ 🔋 🔌 💡 🔦 💰 💳 💎 🔧 🔨 🔑 "
                    + "🔒 ✉️ 📦 📝 📌 📎 ✂️ 📚 🎁 🎈 🎉 ⚽ 🏀 🎮 🎸 🎧").split(" "),
            ("❤️ 🧡 💛 💚 💙 💜 🖤 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 ☮️ ☯️ ⛔ 🚫 💯 ❗ ❓ ‼️ ⁉️ ⚠️ "
                    + "♻️ ✅ ❌ ➕ ➖ ➗ ✔️ 🆗 🆕 🆒 🔴 🔵 ⚪ ⚫").split(" "),
    };

    private OnEmojiListener listener;
    private final GridView grid;
    private final PageAdapter adapter = new PageAdapter();
    private final TextView empty;
    private final LinearLayout tabs;
    /**
     * -1 only until the constructor selects its first page.
     */
    private int currentTab = -1;
    /**
     * null means the graffiti have not been loaded yet; an empty list means they were loaded and
     * there were none.
     */
    private ArrayList<Object> graffiti = null;
    /**
     * Set while a graffiti request runs, so reopening the tab starts no second one.
     */
    private boolean graffitiLoading = false;
    /**
     * Set by finish(); after that, show does nothing and posted results are not displayed.
     */
    private boolean finished = false;

    public EmojiKeyboard(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xfff5f6f8);

        FrameLayout page = new FrameLayout(context);
        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(UI.dp(4), UI.dp(4), UI.dp(4), UI.dp(4));
        // Lets cells scroll into the 4dp padding instead of being cut off at it.
        grid.setClipToPadding(false);
        grid.setSelector(R.drawable.list_selector);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItem(adapter.getItem(position));
            }
        });
        page.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        empty = new TextView(context);
        empty.setGravity(Gravity.CENTER);
        empty.setTextColor(0xff8a8a8a);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        page.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the page all the height left after the divider and the 44dp
        // tab row.
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#D8D8D8"));
        layout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(0.5f)));

        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(Color.WHITE);
        // Tabs are added in number order, so each tab's child index equals its number, which the
        // alpha loop in selectTab relies on.
        for (int i = 0; i < EMOJI_ICONS.length; i++) {
            addTab(AppTheme.getDrawable(EMOJI_ICONS[i]), EMOJI_NAMES[i], i);
        }
        addTab(AppTheme.getDrawable(R.drawable.sticker), "Стикеры", TAB_STICKERS);
        // mutate() gives this drawable its own state, so the gray filter does not tint other uses
        // of the same resource.
        Drawable graffitiIcon = ContextCompat.getDrawable(context, R.drawable.attach_graffiti).mutate();
        graffitiIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        addTab(graffitiIcon, "Граффити", TAB_GRAFFITI);
        ImageView backspace = tabIcon(AppTheme.getDrawable(R.drawable.backspace), "Удалить");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackSpaceClick();
                }
            }
        });
        // Added last, so it is the child that selectTab's alpha loop leaves out.
        tabs.addView(backspace, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        layout.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(44)));

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 258dp applies only until a keyboard height is known; show() sets the height again each
        // time.
        setHeight(keyboardHeight > 0 ? keyboardHeight : UI.dp(258));
        // The popup does not interact with the input method, so it can sit where the soft keyboard
        // would be.
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        // finish() calls dismiss() before it clears listener.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onEmojiDismiss();
                }
            }
        });
        // The panel opens on the Смайлы page, not on the recent page.
        selectTab(1);
    }

    public void setListener(OnEmojiListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the panel along the bottom of the window that holds the view.
     */
    public void show(View root) {
        // Skipped when already open, so the listener is not told twice, and skipped for good after
        // finish().
        if (isShowing() || finished) {
            return;
        }
        // Read again here because keyboardHeight is static and may have changed since
        // construction.
        if (keyboardHeight > 0) {
            setHeight(keyboardHeight);
        }
        showAtLocation(root, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        if (listener != null) {
            listener.onEmojiShow();
        }
    }

    /**
     * Closes the panel for good; loads still running are then dropped.
     */
    public void finish() {
        // finished is set first so that pending posted loads skip their display; listener is
        // cleared last so later taps are dropped.
        finished = true;
        dismiss();
        listener = null;
    }

    private ImageView tabIcon(Drawable drawable, String name) {
        ImageView icon = new ImageView(tabs.getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setBackgroundResource(R.drawable.list_selector);
        icon.setImageDrawable(drawable);
        icon.setContentDescription(name);
        return icon;
    }

    private void addTab(Drawable drawable, String name, final int tab) {
        ImageView icon = tabIcon(drawable, name);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tab);
            }
        });
        tabs.addView(icon, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void selectTab(int tab) {
        currentTab = tab;
        // The last child is backspace, so the loop stops before it; the selected tab gets full
        // opacity and the others half.
        for (int i = 0; i < tabs.getChildCount() - 1; i++) {
            tabs.getChildAt(i).setAlpha(i == tab ? 1.0f : 0.5f);
        }
        ArrayList<Object> items = new ArrayList<>();
        String emptyText = "";
        if (tab == TAB_RECENT) {
            emptyText = "Здесь появятся недавние смайлы";
            // The page first opens empty with this message, and loadRecent refills it when its
            // read finishes.
            loadRecent();
        } else if (tab == TAB_STICKERS) {
            emptyText = "Нет стикеров";
            // Built from the packs as they are right now; changes to them appear the next time
            // this tab is chosen.
            for (VKProduct product : MessagesController.getInstance().products) {
                if (product.active && product.stickers != null) {
                    for (Integer id : product.stickers.sticker_ids) {
                        items.add(sticker(product, id));
                    }
                }
            }
        } else if (tab == TAB_GRAFFITI) {
            // The first visit starts the load and shows a loading message; later visits reuse the
            // cached list without asking again.
            if (graffiti == null) {
                emptyText = "Загрузка...";
                loadGraffiti();
            } else {
                emptyText = "Нет граффити";
                items = graffiti;
            }
        } else {
            // Here tab is 1 to 6, each one indexing its own row of EMOJI.
            for (String emoji : EMOJI[tab]) {
                items.add(emoji);
            }
        }
        showPage(items, emptyText);
    }

    private void showPage(ArrayList<Object> items, String emptyText) {
        boolean images = currentTab == TAB_STICKERS || currentTab == TAB_GRAFFITI;
        // With AUTO_FIT the column count follows the width, e.g. a 360dp grid minus 8dp of padding
        // fits 8 emoji columns of 44dp or 4 picture columns of 80dp.
        grid.setColumnWidth(UI.dp(images ? 80 : 44));
        adapter.setItems(items);
        empty.setText(emptyText);
        // The message covers the grid only when the page has no items.
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A sticker of the pack with its pictures: VK's packs come from VK's host by id, the app's
     * own from its sticker host.
     */
    private static VKSticker sticker(VKProduct product, int id) {
        VKSticker sticker = new VKSticker();
        sticker.id = id;
        sticker.product_id = product.id;
        // Every sticker built here is given 256 by 256 as its size.
        sticker.width = 256;
        sticker.height = 256;
        sticker.photo_64 = stickerUrl(product, id, 64);
        sticker.photo_128 = stickerUrl(product, id, 128);
        sticker.photo_256 = stickerUrl(product, id, 256);
        sticker.photo_352 = stickerUrl(product, id, 352);
        sticker.photo_512 = stickerUrl(product, id, 512);
        return sticker;
    }

    /**
     * Packs with fromVK put the raw id and the size in the path; the others use the absolute value
     * of the id joined to the size.
     */
    private static String stickerUrl(VKProduct product, int id, int size) {
        if (product.fromVK) {
            return "https://vk.com/images/stickers/" + id + "/" + size + ".png";
        }
        return "http://sticker-cdn.example/stickers/images/" + Math.abs(id) + "_" + size + ".png";
    }

    private void onItem(Object item) {
        // Taps before setListener or after finish() are ignored, and nothing is saved to the
        // recent list either.
        if (listener == null) {
            return;
        }
        if (item instanceof String) {
            listener.onEmojiClicked((String) item);
            // Only emoji go into the recent list; stickers and graffiti are reported but not
            // recorded.
            saveRecent((String) item);
        } else if (item instanceof VKSticker) {
            listener.onStickerClicked((VKSticker) item);
        } else if (item instanceof VKDoc) {
            listener.onGraffitiClicked((VKDoc) item);
        }
    }

    /**
     * Reads the recent emoji, newest first, off the main thread.
     */
    private void loadRecent() {
        Helper.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> recent = new ArrayList<>();
                // Any failure keeps whatever was read so far, and the page is still updated below.
                try {
                    Cursor cursor = SQLiteDatabaseFixed.getInstance().query("recent_emoji", new String[]{"emoji_code"}, null, null, "position DESC");
                    if (cursor != null) {
                        // Stops at MAX_RECENT even if the table holds more rows.
                        while (cursor.moveToNext() && recent.size() < MAX_RECENT) {
                            recent.add(cursor.getString(0));
                        }
                        cursor.close();
                    }
                } catch (Throwable ignored) {
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if the user switched tabs or the panel was finished while the
                        // read ran.
                        if (!finished && currentTab == TAB_RECENT) {
                            showPage(recent, "Здесь появятся недавние смайлы");
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves the emoji to the front of the recent list, which keeps the last MAX_RECENT.
     */
    private void saveRecent(final String emoji) {
        Helper.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed db = SQLiteDatabaseFixed.getInstance();
                // Removing any earlier row first keeps a single row per emoji.
                db.delete("recent_emoji", "emoji_code = ?", new String[]{emoji});
                ContentValues values = new ContentValues();
                values.put("emoji_code", emoji);
                db.insertOrReplace("recent_emoji", values);
                // Keeps only the MAX_RECENT rows with the highest positions, e.g. a 33rd distinct
                // emoji pushes out the row with the lowest position.
                db.delete("recent_emoji", "position NOT IN (SELECT position FROM recent_emoji ORDER BY position DESC LIMIT " + MAX_RECENT + ")", null);
            }
        });
    }

    /**
     * Fetches the user's documents once and keeps the graffiti among them.
     */
    private void loadGraffiti() {
        if (graffitiLoading) {
            return;
        }
        graffitiLoading = true;
        Helper.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> docs = new ArrayList<>();
                VK.Params params = new VK.Params("docs.get");
                params.put("owner_id", VK.getInstance().userId);
                // Only the first 200 documents are requested, so the graffiti page lists graffiti
                // from those alone.
                params.put("count", 200);
                JSONArray items = VK.getInstance().list(params);
                for (int i = 0; i < items.length(); i++) {
                    // A document that fails to parse is skipped without stopping the rest.
                    try {
                        VKDoc doc = new VKDoc(items.getJSONObject(i));
                        if (doc.doc_type == VKDoc.TYPE_GRAFFITI) {
                            docs.add(doc);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached even if the tab changed or the panel was finished, so a later
                        // visit needs no reload.
                        graffiti = docs;
                        graffitiLoading = false;
                        if (!finished && currentTab == TAB_GRAFFITI) {
                            showPage(graffiti, "Нет граффити");
                        }
                    }
                });
            }
        });
    }

    /**
     * The items of the open page: emoji as text, stickers and graffiti as pictures.
     */
    private static class PageAdapter extends BaseAdapter {
        private ArrayList<Object> items = new ArrayList<>();

        /**
         * Keeps the given list itself; for the graffiti page this is the cached list.
         */
        void setItems(ArrayList<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make recycling hand back the right class for each item, TextView for
            // emoji and SimpleDraweeView for pictures, which the casts in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object item = items.get(position);
            if (item instanceof String) {
                TextView text = (TextView) view;
                if (text == null) {
                    text = new TextView(parent.getContext());
                    text.setGravity(Gravity.CENTER);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                    text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UI.dp(44)));
                }
                text.setText((String) item);
                return text;
            }
            SimpleDraweeView picture = (SimpleDraweeView) view;
            if (picture == null) {
                picture = new SimpleDraweeView(parent.getContext());
                picture.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                picture.setPadding(UI.dp(4), UI.dp(4), UI.dp(4), UI.dp(4));
                picture.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UI.dp(80)));
            }
            // A sticker loads its 128px picture; any other item here is taken as a VKDoc and loads
            // its src.
            picture.setImageURI(item instanceof VKSticker ? Uri.parse(((VKSticker) item).photo_128) : Uri.parse(String.valueOf(((VKDoc) item).src)));
            return picture;
        }
    }

    /**
     * Implemented by the panel's owner; onEmojiShow and onEmojiDismiss mark the start and end of
     * each time the panel is shown.
     */
    public interface OnEmojiListener {
        void onEmojiClicked(String emoji);

        void onStickerClicked(VKSticker sticker);

        void onGraffitiClicked(VKDoc graffiti);

        void onBackSpaceClick();

        void onEmojiDismiss();

        void onEmojiShow();
    }
}
