/*
 * Builds a notification settings screen: a toolbar above a RecyclerListView whose rows come from a
 * fixed list of SettingObject entries filled in onViewPage. The adapter picks a cell class by each
 * entry's type and fills it from AppSettings every time a row is bound. A click is routed by the
 * row's type and id to one of three actions: a switch toggle, a do-not-disturb dialog or the
 * system ringtone picker. Each action writes an AppSettings key and then calls
 * notifyDataSetChanged, so the rebound rows re-read the stored values. The list and settings
 * fields are shared by the click handler, adapter and callbacks, so onViewPage must run before any
 * of them.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.LocaleController;
import org.sytedor.messenger.SettingObject;
import org.sytedor.ui.Cells.SettingInfoCell;
import org.sytedor.ui.Cells.SettingTitleCell;
import org.sytedor.ui.Cells.ShadowCell;
import org.sytedor.ui.Cells.SwitchCell;
import org.sytedor.ui.Cells.TitleCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Screen fragment that reads its initial state from AppSettings and writes every change straight
 * back to it, with no local copy of the values.
 */
public class NotificationSettingsFragment extends FragmentBase{

    //region Override Method
    private  RecyclerListView list;
    /**
     * Creates the whole view tree and the row data in one pass and returns the root FrameLayout.
     * The list is added first with a top margin of toolBar.barSize, so its rows start below the
     * toolbar. The toolbar is added second, so it draws on top.
     */
    @Override
    public View onViewPage(){
        // Returning false lets the framework skip the offscreen buffer it would otherwise use when
        // alpha is applied to this container.
        FrameLayout layout = new FrameLayout(getContext()){
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        list = new RecyclerListView(getContext());
        // Every update here is a full notifyDataSetChanged rebind, so removing the animator and
        // layout animation makes rows redraw in place without change animations.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        list.setHasFixedSize(true);
        // Predictive item animations are turned off to match the list having no item animator.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        ToolBar toolBar = new ToolBar(getContext());
        // Either toolbar icon closes the screen, and the search and action callbacks do nothing.
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                finish();
            }

            @Override
            public void onSearch(String text, boolean enter) {
            }

            @Override
            public void onClickAction(int id) {
            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Уведомления");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0,toolBar.barSize,0,0);
        layout.addView(list,params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        layout.addView(toolBar,params);
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The position indexes settings directly because the same list backs the
                    // adapter. Title, line and shadow rows reach the inner switch below with no
                    // matching id and do nothing.
                    SettingObject obj = settings.get(position);
                    if(obj.type == SettingObject.TYPE_SWITCH){
                        // This cast holds because onCreateViewHolder builds a SwitchCell for every
                        // TYPE_SWITCH entry.
                        SwitchCell cell = (SwitchCell) view;
                        // The row id is passed through so the listener set up in
                        // onCreateViewHolder can map the toggle to its settings key. The switch ids
                        // must match both switch statements.
                        cell.setChecked(!cell.isChecked(),true,obj.id);
                    }else {
                        // Rows of type TYPE_ITEM and TYPE_INFO are told apart only by id, so each
                        // action id must be unique across both groups.
                        switch (obj.id){
                            case SettingObject.ITEM_NOTIFCATION:{
                                notDisturb(false);
                                break;
                            }
                            case SettingObject.ITEM_NOTIFCATION_CHAT:{
                                notDisturb(true);
                                break;
                            }
                            case SettingObject.SELECT_SOUND:{
                                selectSound();
                                break;
                            }
                            case SettingObject.SELECT_SOUND_CHAT:{
                                selectSoundChat();
                                break;
                            }
                        }
                    }
                }catch (Throwable e){
                }
            }
        });
        // The order of these adds is the order of the rows. There are two groups of nine entries
        // each: a title, a do-not-disturb item, a sound entry, two switches, and lines between
        // them, with a closing shadow. For example, position 1 is the personal do-not-disturb item
        // and position 10 is the chat one.
        settings = new ArrayList<>();
        settings.add(new SettingObject(SettingObject.TYPE_TITLE,"Личные сообщения"));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM,"Не беспокоить",SettingObject.ITEM_NOTIFCATION));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_INFO,"Звук",SettingObject.SELECT_SOUND));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH,"Вибрация",SettingObject.USER_VIBRO));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH,"Текст сообщения",SettingObject.SHOW_TEXT));
        settings.add(new SettingObject(SettingObject.TYPE_SHADOW));
        settings.add(new SettingObject(SettingObject.TYPE_TITLE,"Сообщения в беседах"));
        settings.add(new SettingObject(SettingObject.TYPE_ITEM,"Не беспокоить",SettingObject.ITEM_NOTIFCATION_CHAT));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_INFO,"Звук",SettingObject.SELECT_SOUND_CHAT));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH,"Вибрация",SettingObject.CHAT_VIBRO));
        settings.add(new SettingObject(SettingObject.TYPE_LINE));
        settings.add(new SettingObject(SettingObject.TYPE_SWITCH,"Текст сообщения",SettingObject.SHOW_TEXT_CHAT));
        settings.add(new SettingObject(SettingObject.TYPE_SHADOW));
        // The adapter is set only after settings is filled, because it reads the list's size and
        // entries right away.
        list.setAdapter(new SettingsAdapter());
        return  layout;
    }

    /**
     * Opens the system ringtone picker for notification sounds, with the default entry shown and
     * the stored sound preselected. In the result, null data (picker dismissed) changes nothing. A
     * null picked URI, which the picker returns for the silent choice, is stored as the marker
     * "not_ringtone", which onBindViewHolder checks. Any other URI is stored as its string form
     * under "notification_sound".
     */
    private void selectSound(){
        Intent tmpIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AppSettings.getInstance().getSoundURI()));
        // The resultCode flag is not checked. Only the presence of data decides whether anything
        // is saved.
        Helper.startActivityForResult(tmpIntent,0,new Helper.OnResultActivity() {
            @Override
            public void onActivityResult(Intent data, int requestCode, boolean resultCode) {
                if(data != null){
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri == null){
                        AppSettings.getInstance().setString("notification_sound","not_ringtone");
                    }else {
                        AppSettings.getInstance().setString("notification_sound",String.valueOf(uri));
                    }
                    list.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shows a four-item list and stores a deadline under "disturb_user" or, when isChat is true,
     * under "disturb_chat". The index maps to an offset from Helper.getUnix(): 0 adds 3600, 1 adds
     * 3600*8 and 2 adds 3600*24. Index 3 stores -1, which the bind code reads as off with no end.
     * For example, if getUnix() returns 1000, choosing index 1 stores 29800. Dismissing the dialog
     * without a choice writes nothing.
     */
    private void notDisturb(final boolean isChat){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Не беспокоить");
        builder.setItems(new String[]{"1 час","8 часов","24 часа","Отключить оповещения"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String key = "disturb_user";
                if(isChat)
                    key = "disturb_chat";
                // The which index follows the order of the labels array above, so reordering the
                // labels changes which offset each label stores.
                switch (which){
                    case 0:{
                        AppSettings.getInstance().setLong(key,Helper.getUnix() + 3600L);
                        break;
                    }
                    case 1:{
                        AppSettings.getInstance().setLong(key,Helper.getUnix() + 3600L * 8);
                        break;
                    }
                    case 2:{
                        AppSettings.getInstance().setLong(key,Helper.getUnix() + 3600L * 24);
                        break;
                    }
                    case 3:{
                        AppSettings.getInstance().setLong(key,-1);
                        break;
                    }
                }
                list.getAdapter().notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * Same flow as selectSound, but it preselects getSoundChatURI() and writes
     * "notification_sound_chat". The "not_ringtone" marker has the same meaning here.
     */
    private void selectSoundChat(){
        Intent tmpIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(AppSettings.getInstance().getSoundChatURI()));
        Helper.startActivityForResult(tmpIntent,0,new Helper.OnResultActivity() {
            @Override
            public void onActivityResult(Intent data, int requestCode, boolean resultCode) {
                if(data != null){
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if(uri == null){
                        AppSettings.getInstance().setString("notification_sound_chat","not_ringtone");
                    }else {
                        AppSettings.getInstance().setString("notification_sound_chat",String.valueOf(uri));
                    }
                    list.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Row data shared by the click handler and the adapter. Each entry's type is also its view
     * type.
     */
    private ArrayList<SettingObject> settings;

    /**
     * The view-type switch in onCreateViewHolder and the type switch in onBindViewHolder must
     * cover the same SettingObject types that the settings list uses.
     */
    private class SettingsAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Holder holder;
            switch (viewType){
                case SettingObject.TYPE_SHADOW:{
                    holder = new Holder(new ShadowCell(parent.getContext()));
                    break;
                }
                case SettingObject.TYPE_TITLE:{
                    holder = new Holder(new TitleCell(parent.getContext()));
                    break;
                }
                case SettingObject.TYPE_SWITCH:{
                    SwitchCell switchCell = new SwitchCell(parent.getContext());
                    // The listener is attached once per created cell and maps the id it receives
                    // to an AppSettings key. An id that matches no case, such as the -1 passed
                    // when binding, writes nothing.
                    switchCell.setOnCheckedListener(new SwitchCell.OnCheckedListener() {
                        @Override
                        public void onChecked(boolean checked, int id) {
                            switch (id){
                                case SettingObject.USER_VIBRO:{
                                    AppSettings.getInstance().setBoolean("notification_user_vibro",checked);
                                    break;
                                }
                                case SettingObject.SHOW_TEXT:{
                                    AppSettings.getInstance().setBoolean("notification_user_text",checked);
                                    break;
                                }
                                case SettingObject.CHAT_VIBRO:{
                                    AppSettings.getInstance().setBoolean("notification_chat_vibro",checked);
                                    break;
                                }
                                case SettingObject.SHOW_TEXT_CHAT:{
                                    AppSettings.getInstance().setBoolean("notification_chat_text",checked);
                                    break;
                                }
                            }
                        }
                    });

                    holder = new Holder(switchCell);
                    break;
                }
                case SettingObject.TYPE_ITEM:{
                    holder = new Holder(new SettingTitleCell(parent.getContext()));
                    break;
                }
                case SettingObject.TYPE_LINE:{
                    View view = new View(parent.getContext());
                    view.setBackgroundColor(Color.parseColor("#D8D8D8"));
                    // The divider row is a plain View, 0.5dp tall and matching the parent's width.
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UI.dp(0.5f)));
                    holder = new Holder(view);
                    break;
                }
                case SettingObject.TYPE_SPACE:{
                    View view = new View(parent.getContext());
                    // A blank 88dp-tall row with no content.
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,UI.dp(88)));
                    holder = new Holder(view);
                    break;
                }
                case SettingObject.TYPE_INFO:{
                    holder = new Holder(new SettingInfoCell(parent.getContext()));
                    break;
                }
                default:{
                    holder = new Holder(new View(parent.getContext()));
                }
            }
            return  holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SettingObject obj = settings.get(position);
            switch (obj.type){
                case SettingObject.TYPE_TITLE:{
                    TitleCell cell = (TitleCell) holder.itemView;
                    cell.setText(obj.title);
                    cell.setTextColor(AppTheme.colorPrimary());
                    break;
                }
                case SettingObject.TYPE_SWITCH:{
                    SwitchCell cell = (SwitchCell) holder.itemView;
                    cell.setColor(AppTheme.colorPrimary());
                    cell.setText(obj.title);
                    // setSwitchId ties the recycled cell to this row's id before its checked state
                    // is restored.
                    cell.setSwitchId(obj.id);
                    switch (obj.id){
                        case SettingObject.USER_VIBRO:{
                            // An absent key reads as true, so each switch shows on until it is
                            // first turned off. The false argument and the -1 id go with restoring
                            // the state rather than reporting a user toggle.
                            cell.setChecked(AppSettings.getInstance().getBoolean("notification_user_vibro",true),false,-1);
                            break;
                        }
                        case SettingObject.SHOW_TEXT:{
                            cell.setChecked(AppSettings.getInstance().getBoolean("notification_user_text",true),false,-1);
                            break;
                        }
                        case SettingObject.CHAT_VIBRO:{
                            cell.setChecked(AppSettings.getInstance().getBoolean("notification_chat_vibro",true),false,-1);
                            break;
                        }
                        case SettingObject.SHOW_TEXT_CHAT:{
                            cell.setChecked(AppSettings.getInstance().getBoolean("notification_chat_text",true),false,-1);
                            break;
                        }
                    }
                    break;
                }
                case SettingObject.TYPE_ITEM:{
                    SettingTitleCell cell = (SettingTitleCell) holder.itemView;
                    cell.setText(obj.title);
                    if(obj.id == SettingObject.ITEM_NOTIFCATION){
                        // The stored value is decoded in three ways. 0, the default for an absent
                        // key, means not set. -1 means off with no end. Any other value is a
                        // deadline, shown with a date while getUnix() is at or before it. For
                        // example, a stored 29800 with getUnix() at 30000 has passed, so the info
                        // is empty, but the value stays stored.
                        long unix = AppSettings.getInstance().getLong("disturb_user",0);
                        if(unix == -1 || (unix != 0 && Helper.getUnix() <= unix)){
                            if(unix == -1){
                                cell.setInfo("Выкл.");
                            }else {
                                cell.setInfo("до " + LocaleController.dialogDate(unix));
                            }
                        }else {
                            cell.setInfo("");
                        }
                    }else if(obj.id == SettingObject.ITEM_NOTIFCATION_CHAT) {
                        // Same decoding as above, applied to the chat key.
                        long unix = AppSettings.getInstance().getLong("disturb_chat", 0);
                        if (unix == -1 || (unix != 0 && Helper.getUnix() <= unix)) {
                            if (unix == -1) {
                                cell.setInfo("Выкл.");
                            } else {
                                cell.setInfo("до " + LocaleController.dialogDate(unix));
                            }
                        } else {
                            cell.setInfo("");
                        }
                    }else {
                        cell.setInfo("");
                    }
                    break;
                }
                case SettingObject.TYPE_SHADOW:{
                    // Shadow rows use half alpha (127) when AppSettings.appOpacity is set, and
                    // full alpha (255) otherwise.
                    holder.itemView.getBackground().setAlpha(AppSettings.appOpacity ? 127 : 255);
                    break;
                }
                case SettingObject.TYPE_INFO:{
                    SettingInfoCell cell = (SettingInfoCell) holder.itemView;
                    cell.title.setText(obj.title);
                    if(obj.id == SettingObject.SELECT_SOUND){
                        // "not_ringtone" is the marker written when silence was picked. Any other
                        // stored string is parsed as a URI and turned into a display name.
                        if(AppSettings.getInstance().getSoundURI().equals("not_ringtone"))
                            cell.decs.setText("Без звука");
                        else
                            cell.decs.setText(getRingtoneName(Uri.parse(AppSettings.getInstance().getSoundURI())));
                    }else if(obj.id == SettingObject.SELECT_SOUND_CHAT){
                        if(AppSettings.getInstance().getSoundChatURI().equals("not_ringtone"))
                            cell.decs.setText("Без звука");
                        else
                            cell.decs.setText(getRingtoneName(Uri.parse(AppSettings.getInstance().getSoundChatURI())));
                    }else {
                        // An info row with neither sound id shows its own decs text.
                        cell.decs.setText(obj.decs);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View types are the SettingObject type constants themselves, so RecyclerView recycles
            // cells only between rows of the same type.
            return settings.get(position).type;
        }

        @Override
        public int getItemCount() {
            return settings.size();
        }


        /**
         * A bare holder. Cells are reached through itemView and cast by type in onBindViewHolder.
         */
        class Holder extends RecyclerView.ViewHolder{
            public Holder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * Looks up the Ringtone for the URI and takes its title, calling stop on it before returning.
     * If the lookup returns null or the title is empty, the name falls back to "Default".
     */
    private String getRingtoneName(Uri uri){
        String name = "";
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(),uri);
        if(ringtone != null){
            name = ringtone.getTitle(getContext());
            ringtone.stop();
        }
        if(TextUtils.isEmpty(name))
            name = "Default";

        return  name;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
    //endregion
    //region Fragment Methods
    public NotificationSettingsFragment() {
    }
    /**
     * Factory with no arguments, since the screen needs no input state.
     */
    public  static  NotificationSettingsFragment newInstance(){
        return new NotificationSettingsFragment();
    }
    //endregion
}
