/*
 * Builds the settings screen as a flat list of SettingObject rows, which showList creates and
 * SettingsAdapter maps to one cell class per row type. A switch row is toggled in the click
 * listener, and its SwitchCell reports back through setChecked, which stores the value. Other rows
 * go to onClickItem, which opens a choice dialog via choose, a picker via selectWallpaper, another
 * fragment, or logout. After any dialog choice the whole list is redrawn, so the values shown are
 * read again from AppSettings and AppTheme by getInfo, isChecked and getWallpaperInfo.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MediaController;
import org.sytedor.messenger.SettingObject;
import org.sytedor.ui.Cells.SettingInfoCell;
import org.sytedor.ui.Cells.SettingTitleCell;
import org.sytedor.ui.Cells.ShadowCell;
import org.sytedor.ui.Cells.SwitchCell;
import org.sytedor.ui.Cells.TitleCell;
import org.sytedor.ui.Components.FragmentBaseMain;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Drawer section with the settings AppSettings reads. Each change is written under the key
 * AppSettings reads and into its cached static field, which is filled only once.
 */
public class SettingsFragment extends FragmentBaseMain {

    /**
     * COLOR_NAMES and COLORS are parallel arrays indexed by the dialog choice; for example, 2
     * gives "Зелёный" and 0xFF4CAF50. Their lengths must match.
     */
    private static final String[] COLOR_NAMES = {"Синий", "Голубой", "Зелёный", "Красный", "Фиолетовый", "Чёрный"};
    private static final int[] COLORS = {0xFF5181B8, 0xFF2196F3, 0xFF4CAF50, 0xFFE53935, 0xFF7E57C2, 0xFF212121};
    /**
     * The chosen index itself is stored as "msgType", and getInfo maps it back to one of these
     * labels.
     */
    private static final String[] MSG_TYPES = {"Обычные", "Скруглённые", "Облачка"};
    /**
     * The chosen index is what gets stored as the image size.
     */
    private static final String[] IMAGE_SIZES = {"Маленькие", "Средние", "Авто"};
    /**
     * These labels double as values: the chosen string is parsed into AppSettings.textSize.
     */
    private static final String[] TEXT_SIZES = {"12", "14", "16", "18", "20"};
    /**
     * Wallpaper choices: the colours are stored as "#RRGGBB", "none" is no wallpaper.
     */
    private static final String[] WALLPAPER_NAMES = {"Стандартный", "Белый", "Тёмный", "Из галереи", "Без обоев"};
    /**
     * Parallel to WALLPAPER_NAMES. The null at index 3 opens the gallery picker instead of storing
     * a value.
     */
    private static final String[] WALLPAPERS = {"#EBF0F4", "#FFFFFF", "#37474F", null, "none"};

    private RecyclerListView list;
    /**
     * Null until showList fills it. Its order defines the adapter positions that the click
     * listener indexes.
     */
    private ArrayList<SettingObject> settings;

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
                if (!isRight) {
                    // The left icon opens the drawer through the parent BaseFragment when there is
                    // one, and otherwise broadcasts showDrawer.
                    if (parentFragment() instanceof BaseFragment)
                        ((BaseFragment) parentFragment()).showDrawer();
                    else AppCenter.getInstance().sendEvent(AppCenter.showDrawer);
                }
            }

            @Override
            public void onSearch(String text, boolean enter) {
            }

            @Override
            public void onClickAction(int id) {
            }
        });
        toolBar.setIcon(R.drawable.ic_action_menu);
        toolBar.setTitle("Настройки");
        list = new RecyclerListView(getContext());
        // No animations, so notifyDataSetChanged after a choice redraws rows without them.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // No adapter is set here; showList sets one, so rows and clicks exist only after settings
        // has been filled.
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SettingObject obj = settings.get(position);
                if (obj.type == SettingObject.TYPE_SWITCH) {
                    SwitchCell cell = (SwitchCell) view;
                    // Passing the row's id, unlike the -1 used when binding, makes the cell report
                    // to the listener added in onCreateViewHolder, which stores the new state.
                    cell.setChecked(!cell.isChecked(), true, obj.id);
                } else {
                    // Titles, dividers and other rows whose id matches no case in onClickItem do
                    // nothing.
                    onClickItem(obj.id);
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, toolBar.barSize, 0, 0);
        // The top margin keeps the list below the toolbar, which is added last so it draws on top.
        layout.addView(list, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return layout;
    }

    /**
     * Called once by FragmentBase when the activity is there.
     */
    @Override
    public void showList() {
        // Three sections, each opened by a TYPE_TITLE and closed by a TYPE_SHADOW, with TYPE_LINE
        // dividers between rows. Every clickable row carries the SettingObject id that
        // onClickItem, isChecked and setChecked switch on.
        settings = new ArrayList<>();
        settings.add(new SettingObject(SettingObject.TYPE_TITLE, "Оформление"));
        settings.add(new SettingObject(SettingObject.TYPE_INFO, "Обои", SettingObject.ITEM_WALLPAPER));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM, "Цвет", SettingObject.ITEM_COLOR));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM, "Вид сообщений", SettingObject.ITEM_MSG_BG));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Обои под всеми экранами", SettingObject.ITEM_OPACITY));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Тёмная подложка", SettingObject.ITEM_BG_COLOR));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Прозрачные сообщения", SettingObject.ITEM_MSG_OPACITY));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Анимация", SettingObject.ITEM_ANIMATION));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Закрывать экраны свайпом", SettingObject.ITEM_SWIPEBACK));
        settings.add(new SettingObject(SettingObject.TYPE_SHADOW));
        settings.add(new SettingObject(SettingObject.TYPE_TITLE, "Сообщения"));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM, "Размер текста", SettingObject.ITEM_TEXT_SIZE));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM, "Размер фото", SettingObject.ITEM_IMAGE_SIZE));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Системные смайлы", SettingObject.ITEM_EMOJI));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Отправка по Enter", SettingObject.ITEM_SEND_ENTER));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Звук нового сообщения", SettingObject.SOUND_NEW));
        settings.add(new SettingObject(SettingObject.TYPE_SHADOW));
        settings.add(new SettingObject(SettingObject.TYPE_TITLE, "Аккаунт"));
        settings.add(new SettingObject(SettingObject.TYPE_INFO, "Уведомления", "Звук, вибрация, не беспокоить", SettingObject.ITEM_NOTIFCATION));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH, "Не показывать, что я в сети", SettingObject.IS_OFFLINE));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM, "Выйти", SettingObject.ITEM_LOGOUT));
        settings.add(new SettingObject(SettingObject.TYPE_SHADOW));
        // The adapter is attached only after the list is complete, because it reads settings
        // directly.
        list.setAdapter(new SettingsAdapter());
    }

    /**
     * Handles every row that is not a switch. Ids with no case here fall through and do nothing.
     */
    private void onClickItem(int id) {
        switch (id) {
            case SettingObject.ITEM_WALLPAPER:
                choose("Обои", WALLPAPER_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fixed choices store their "#RRGGBB" string or "none" directly.
                        if (WALLPAPERS[which] != null) AppSettings.getInstance().setWallPaper(WALLPAPERS[which]);
                        else selectWallpaper();
                    }
                });
                break;
            case SettingObject.ITEM_COLOR:
                choose("Цвет", COLOR_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The theme colour is set before the icon cache is cleared, so icons
                        // tinted afterwards use the new colour.
                        AppTheme.setColorPrimary(COLORS[which]);
                        // Drops the icons tinted with the old colour.
                        AppTheme.clear();
                        // The ARGB value is stored as a signed int; for example, 0xFF4CAF50
                        // becomes -11751600.
                        AppSettings.getInstance().setInteger("appColorPrimary", COLORS[which]);
                    }
                });
                break;
            case SettingObject.ITEM_MSG_BG:
                choose("Вид сообщений", MSG_TYPES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index goes to AppTheme at once and is also saved, so the choice
                        // survives a restart.
                        AppTheme.setMsgType(which);
                        AppSettings.getInstance().setInteger("msgType", which);
                    }
                });
                break;
            case SettingObject.ITEM_TEXT_SIZE:
                choose("Размер текста", TEXT_SIZES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 3 parses "18", which sets textSize to 18 and stores 18 under
                        // "text_size".
                        AppSettings.textSize = Integer.parseInt(TEXT_SIZES[which]);
                        AppSettings.getInstance().setInteger("text_size", AppSettings.textSize);
                    }
                });
                break;
            case SettingObject.ITEM_IMAGE_SIZE:
                choose("Размер фото", IMAGE_SIZES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The raw index 0 to 2 is both the cached value and the stored one.
                        AppSettings.imageSize = which;
                        AppSettings.getInstance().setInteger("image_size", which);
                    }
                });
                break;
            case SettingObject.ITEM_NOTIFCATION:
                addFragment(NotificationSettingsFragment.newInstance());
                break;
            case SettingObject.ITEM_LOGOUT:
                // LaunchActivity answers reInit with the login screen.
                VK.getInstance().logout();
                AppCenter.getInstance().sendEvent(AppCenter.reInit);
                break;
        }
    }

    /**
     * A list dialog; after the choice the rows are drawn again with the new values.
     */
    private void choose(String title, String[] items, final DialogInterface.OnClickListener listener) {
        // The caller's listener gets the chosen index, and the list is redrawn after it, so every
        // row reflects the new value and colour.
        new AlertDialog.Builder(getContext()).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(dialog, which);
                list.getAdapter().notifyDataSetChanged();
            }
        }).show();
    }

    private void selectWallpaper() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Helper.startActivityForResult(intent, 1, new Helper.OnResultActivity() {
            @Override
            public void onActivityResult(Intent data, int requestCode, boolean resultCode) {
                // A dismissed picker gives no data and changes nothing.
                if (data == null || data.getData() == null) return;
                // Only a resolved image with a non-empty path is saved; otherwise the wallpaper
                // stays as it was.
                MediaController.Image image = MediaController.getInstance().getRealImage(data.getData());
                if (image != null && !TextUtils.isEmpty(image.path)) {
                    AppSettings.getInstance().setWallPaper(image.path);
                    // Redraws the list so the wallpaper row switches to "Картинка".
                    list.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads the cached static field for each switch id and returns false for unknown ids. Its
     * cases must match setChecked and the switch rows in showList.
     */
    private static boolean isChecked(int id) {
        switch (id) {
            case SettingObject.ITEM_OPACITY: return AppSettings.appOpacity;
            case SettingObject.ITEM_BG_COLOR: return AppSettings.isBlackBG;
            case SettingObject.ITEM_MSG_OPACITY: return AppSettings.msgOpacity;
            case SettingObject.ITEM_ANIMATION: return AppSettings.isAnimation;
            case SettingObject.ITEM_SWIPEBACK: return AppSettings.isBackSwipe;
            case SettingObject.ITEM_EMOJI: return AppSettings.systemEmoji;
            case SettingObject.ITEM_SEND_ENTER: return AppSettings.sendEnter;
            case SettingObject.SOUND_NEW: return AppSettings.isSoundNew;
            case SettingObject.IS_OFFLINE: return AppSettings.isOffline;
        }
        return false;
    }

    /**
     * Each case updates the cached field and picks the storage key. An unknown id leaves the key
     * null, so nothing is written.
     */
    private static void setChecked(int id, boolean checked) {
        String key = null;
        switch (id) {
            case SettingObject.ITEM_OPACITY: AppSettings.appOpacity = checked; key = "app_opacity"; break;
            case SettingObject.ITEM_BG_COLOR: AppSettings.isBlackBG = checked; key = "black_bg"; break;
            case SettingObject.ITEM_MSG_OPACITY: AppSettings.msgOpacity = checked; key = "msg_opacity"; break;
            case SettingObject.ITEM_ANIMATION: AppSettings.isAnimation = checked; key = "is_animation"; break;
            case SettingObject.ITEM_SWIPEBACK: AppSettings.isBackSwipe = checked; key = "is_backswipe"; break;
            case SettingObject.ITEM_EMOJI: AppSettings.systemEmoji = checked; key = "system_emoji"; break;
            case SettingObject.ITEM_SEND_ENTER: AppSettings.sendEnter = checked; key = "send_enter"; break;
            case SettingObject.SOUND_NEW: AppSettings.isSoundNew = checked; key = "is_sound_new"; break;
            case SettingObject.IS_OFFLINE: AppSettings.isOffline = checked; key = "is_offline"; break;
        }
        if (key != null) AppSettings.getInstance().setBoolean(key, checked);
    }

    /**
     * The value shown at the right of an item row.
     */
    private static String getInfo(int id) {
        // Message type is read from stored settings with a default of 0 and clamped to 0 to 2, so
        // a stored 7 shows "Облачка". Ids with no case get an empty string.
        switch (id) {
            case SettingObject.ITEM_COLOR: return AppTheme.hexColor;
            case SettingObject.ITEM_MSG_BG: return MSG_TYPES[Math.max(0, Math.min(2, AppSettings.getInstance().getInt("msgType", 0)))];
            case SettingObject.ITEM_TEXT_SIZE: return String.valueOf(AppSettings.textSize);
            // The clamp keeps out-of-range values inside the array: -1 shows "Маленькие" and 5
            // shows "Авто".
            case SettingObject.ITEM_IMAGE_SIZE: return IMAGE_SIZES[Math.max(0, Math.min(2, AppSettings.imageSize))];
        }
        return "";
    }

    private static String getWallpaperInfo() {
        // An empty or null path shows "Без обоев". "#EBF0F4" shows "Цвет #EBF0F4", and any other
        // non-empty value shows "Картинка".
        String path = AppSettings.getInstance().getWallPaperPath();
        if (TextUtils.isEmpty(path)) return "Без обоев";
        if (path.startsWith("#")) return "Цвет " + path;
        return "Картинка";
    }

    /**
     * The view type of each row is its SettingObject.type, so the cell class follows from the row
     * kind alone.
     */
    private class SettingsAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case SettingObject.TYPE_SHADOW:
                    view = new ShadowCell(parent.getContext());
                    break;
                case SettingObject.TYPE_TITLE:
                    view = new TitleCell(parent.getContext());
                    break;
                case SettingObject.TYPE_INFO:
                    view = new SettingInfoCell(parent.getContext());
                    break;
                case SettingObject.TYPE_ITEM:
                    view = new SettingTitleCell(parent.getContext());
                    break;
                case SettingObject.TYPE_SWITCH:
                    SwitchCell switchCell = new SwitchCell(parent.getContext());
                    // The listener is attached once per created cell. It reports the id that
                    // setSwitchId gives at bind time, so a recycled cell stores the setting of the
                    // row it currently shows.
                    switchCell.setOnCheckedListener(new SwitchCell.OnCheckedListener() {
                        @Override
                        public void onChecked(boolean checked, int id) {
                            setChecked(id, checked);
                        }
                    });
                    view = switchCell;
                    break;
                default:
                    // TYPE_LINE: a 0.5dp divider.
                    view = new View(parent.getContext());
                    view.setBackgroundColor(Color.parseColor("#D8D8D8"));
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(0.5f)));
            }
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SettingObject obj = settings.get(position);
            switch (obj.type) {
                case SettingObject.TYPE_TITLE: {
                    TitleCell cell = (TitleCell) holder.itemView;
                    cell.setText(obj.title);
                    cell.setTextColor(AppTheme.colorPrimary());
                    break;
                }
                case SettingObject.TYPE_INFO: {
                    SettingInfoCell cell = (SettingInfoCell) holder.itemView;
                    cell.title.setText(obj.title);
                    // Only the wallpaper row computes its subtitle at bind time; other info rows
                    // show their fixed decs.
                    cell.decs.setText(obj.id == SettingObject.ITEM_WALLPAPER ? getWallpaperInfo() : obj.decs);
                    break;
                }
                case SettingObject.TYPE_ITEM: {
                    SettingTitleCell cell = (SettingTitleCell) holder.itemView;
                    cell.setText(obj.title);
                    // The value comes fresh from getInfo on each bind, which is why redrawing
                    // after a choice updates it.
                    cell.setInfo(getInfo(obj.id));
                    cell.setInfoColor(AppTheme.colorPrimary());
                    break;
                }
                case SettingObject.TYPE_SWITCH: {
                    SwitchCell cell = (SwitchCell) holder.itemView;
                    cell.setColor(AppTheme.colorPrimary());
                    cell.setText(obj.title);
                    // The id is set before the state, so the cell already knows which setting it
                    // belongs to when it is next toggled.
                    cell.setSwitchId(obj.id);
                    // Binding passes id -1, so showing the state writes nothing back.
                    cell.setChecked(isChecked(obj.id), false, -1);
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The row's type is returned as is, so it must be one of the values handled in
            // onCreateViewHolder; anything else becomes a divider.
            return settings.get(position).type;
        }

        @Override
        public int getItemCount() {
            return settings.size();
        }
    }

    /**
     * No events are observed, so rows change only after this screen's own edits.
     */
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

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}
