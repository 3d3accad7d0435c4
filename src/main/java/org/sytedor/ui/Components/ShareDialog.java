/*
 * Shows a bottom-anchored dialog for sending an item to conversations. A grid fed with
 * MessagesController's dialog ids lets the user toggle recipients into selectIds, and isSelected
 * answers selection queries against that list. The send button opens a second dialog for a
 * message, then sends the item to every selected peer. newInstance is the entry point: it stores
 * the item in mItem, plays the opening animation when animations are enabled, and shows the
 * dialog. dismiss plays a closing animation before the real dismissal.
 */
package org.sytedor.ui.Components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKPost;
import org.sytedor.api.models.VKVideo;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.FriendsAdapter;
import org.sytedor.ui.Adapters.SendGridAdapter;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class ShareDialog extends Dialog implements FriendsAdapter.SelectInterface {
    private LinearLayout mLayout;
    private TextView sendButton;
    /**
     * Holds selected peer ids in tap order, with no duplicates, because a second tap removes an
     * id.
     */
    private ArrayList<Integer> selectIds = new ArrayList<>();
    /**
     * The item to send. Its runtime type decides the attachment string built when the message goes
     * out.
     */
    private Object mItem;

    public ShareDialog(Context context) {
        super(context, R.style.SyteDor_MenuTheme);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);

        {
            View view = new View(context);
            view.setBackgroundResource(R.drawable.header_shadow_reverse);
            mLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(3)));
        }

        mLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout searchLayout = new LinearLayout(context);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setBackgroundColor(Color.WHITE);
        mLayout.addView(searchLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));

        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
        mLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(0.5f)));

        ImageView searchIcon = new ImageView(context);
        searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.search_gray));
        searchLayout.addView(searchIcon, new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50)));

        SearchView searchView = new SearchView(context);
        searchView.setCursor(true);
        searchView.setTextColor(Color.BLACK);
        searchLayout.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50), 1.0f));

        sendButton = new TextView(context);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(Color.GRAY);
        sendButton.setPadding(UI.dp(10), 0, UI.dp(10), 0);
        sendButton.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        sendButton.setBackgroundResource(R.drawable.list_selector);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with nothing selected does nothing. sendItem(0) picks the multi-recipient
                // branch, and its message dialog is shown before this dialog starts closing.
                if (selectIds.size() != 0) {
                    sendItem(0);
                    dismiss();
                }
            }
        });
        sendButton.setText("Отправить");
        searchLayout.addView(sendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UI.dp(50)));

        GridView gridView = new GridView(context);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setColumnWidth(UI.dp(64));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Owner ids -1 and 4 do nothing. Id 3 skips selection and opens the message dialog
                // for VK.getInstance().userId straight away. Any other id is toggled in the
                // selection.
                int ownerId = ((SendGridAdapter) parent.getAdapter()).getOwnerByPosition(position);

                switch (ownerId) {
                    case -1:
                    case 4:
                        break;
                    case 3:
                        sendItem(VK.getInstance().userId);
                        dismiss();
                        break;
                    default:
                        // The entry is removed by the position found here. Passing ownerId itself
                        // to remove would also be taken as a position, because remove(int) is
                        // chosen for an int argument.
                        int index = selectIds.indexOf(ownerId);
                        if (index == -1) {
                            selectIds.add(ownerId);
                        } else {
                            selectIds.remove(index);
                        }
                        ((SendGridAdapter) parent.getAdapter()).notifyDataSetChanged();
                        updateView();
                }
            }
        });
        gridView.setHorizontalSpacing(UI.dp(6));
        gridView.setVerticalSpacing(UI.dp(6));
        gridView.setPadding(UI.dp(6), UI.dp(3), 0, UI.dp(3));
        // This dialog is handed to the adapter; it implements FriendsAdapter.SelectInterface,
        // whose isSelected is defined at the end of the class.
        gridView.setAdapter(new SendGridAdapter(MessagesController.getInstance().dialogIds, this));
        // Weight 1 with a height of 230 lets the grid take the space left under the search row.
        mLayout.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(230), 1.0f));

        setContentView(mLayout);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width, wrapped height and bottom gravity place the dialog along the bottom
            // edge. ADJUST_RESIZE lets it resize when the soft keyboard opens.
            params.gravity = Gravity.BOTTOM;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // Hardware acceleration is cleared from the window flags. FLAG_ALT_FOCUSABLE_IM is
            // set, which inverts the window's usual relation to the input method.
            params.flags &= ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

            // Translucent status is applied only on API 21 and later.
            if (Build.VERSION.SDK_INT >= 21) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            window.setAttributes(params);
        }
    }

    /**
     * ownerId 0 sends to everything in selectIds. Any other value posts the item through sendPost
     * for that owner id instead. Back presses and outside taps cannot cancel the message dialog;
     * only its buttons close it.
     */
    private void sendItem(final int ownerId) {
        FrameLayout layout = new FrameLayout(getAppCompatContext());

        final EditText editText = new EditText(getAppCompatContext());
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);

        // Sets TextView's private cursor drawable field by reflection. Any failure, such as the
        // field not existing, is swallowed, and the default cursor stays.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(editText, R.drawable.search_carret_gray);
        } catch (Throwable _throwable) {
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(80));
        params.setMargins(UI.dp(16), 0, UI.dp(16), 0);
        layout.addView(editText, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(getAppCompatContext());
        builder.setTitle("Сообщение");
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UI.msg("Отправлено");

                // For any mItem type other than post, photo or video, attachment stays empty and only
                // the message goes out.
                String attachment = "";

                // A post with ownerId 5 and id 7 gives "wall5_7". Photos and videos use the same
                // owner, underscore, id form with their own prefix.
                if (mItem instanceof VKPost) attachment = "wall" + ((VKPost) mItem).ownerId + "_" + ((VKPost) mItem).id;

                else if (mItem instanceof VKPhoto)
                    attachment = "photo" + ((VKPhoto) mItem).owner_id + "_" + ((VKPhoto) mItem).id;

                else if (mItem instanceof VKVideo)
                    attachment = "video" + ((VKVideo) mItem).ownerId + "_" + ((VKVideo) mItem).id;

                String message = String.valueOf(editText.getText());

                if (ownerId == 0) {
                    ArrayList<Integer> users = new ArrayList<Integer>();
                    ArrayList<Integer> chatIds = new ArrayList<Integer>();
                    for (Integer peerId : selectIds) {
                        // Ids above 2000000000 go into chatIds. All others, including 2000000000
                        // itself, go into users.
                        if (peerId > 2000000000)
                            chatIds.add(peerId);
                        else
                            users.add(peerId);
                    }

                    // Both lists go out in one call with the same attachment and message, and
                    // either list may be empty.
                    VK.getInstance().sendItem(users, chatIds, attachment, message);
                } else {
                    VK.getInstance().sendPost(1, ownerId, message, attachment);
                }
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    private Context getAppCompatContext() {
        // Each call wraps the dialog's context in a new ContextThemeWrapper with the AppCompat
        // style, so the message dialog and its views use that theme.
        return new ContextThemeWrapper(super.getContext(), R.style.SyteDor_AppCompat);
    }

    /**
     * Keeps the button in line with the selection: two selected ids read "Отправить (2)" in the
     * primary color, and none reads "Отправить" in gray.
     */
    private void updateView() {
        if (selectIds.size() == 0) {
            sendButton.setText("Отправить");
            sendButton.setClickable(false);
            sendButton.setTextColor(Color.GRAY);
        } else {
            sendButton.setClickable(true);
            sendButton.setText("Отправить (" + selectIds.size() + ")");
            sendButton.setTextColor(AppTheme.colorPrimary());
        }
    }

    private void createView() {
        // The animation runs only when AppSettings.isAnimation is on; otherwise the dialog simply
        // appears.
        if (AppSettings.isAnimation) UI.post(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.show_from_bottom);
                mLayout.startAnimation(animation);
            }
        });
    }

    @Override
    public void dismiss() {
        // With animations on, the real dismissal waits until the hide animation ends; otherwise it
        // happens at once. Going through dismissInternal to super.dismiss keeps the listener from
        // re-entering this override.
        if (AppSettings.isAnimation) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.hide_to_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismissInternal();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mLayout.startAnimation(animation);
        } else {
            dismissInternal();
        }

    }

    private void dismissInternal() {
        super.dismiss();
    }

    /**
     * Creates and shows the dialog in one step, and the caller keeps no reference to it.
     */
    public static void newInstance(Context context, Object item) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.mItem = item;
        shareDialog.createView();
        shareDialog.show();
    }

    @Override
    public boolean isSelected(int id) {
        // indexOf compares boxed Integers by value, so an id counts as selected if any entry
        // equals it.
        return selectIds.indexOf(id) != -1;
    }
}
