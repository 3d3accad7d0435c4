/*
 * Shows one conversation: a toolbar, a message list, a selection toolbar, an input bar and a
 * jump-to-bottom button, all built in onViewPage. History comes from one of two paths. For peer
 * ids above 2100000000, getMessagesPublicChat runs a VK "execute" request on the controller thread
 * and then keeps polling for newer comments. Otherwise MessagesController.getMessages is called,
 * and its results come back as AppCenter events handled in onEvent. The selection lives in
 * adapter.selectIds and adapter.actionMode, which the click handlers, the action toolbar, the
 * options dialog and back handling all change, and updateActionBar keeps the toolbar in step with
 * them. onViewPage reads peer_id and owner, which onConnectApp sets, so onConnectApp has to run
 * first.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKMessage;
import org.sytedor.api.models.VKOwner;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.ItemObject;
import org.sytedor.messenger.MediaController;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.MessagesAdapter;
import org.sytedor.ui.Adapters.ProgressAdapter;
import org.sytedor.ui.Components.AttachDialog;
import org.sytedor.ui.Components.ChatContainer;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;
import org.sytedor.ui.Components.ZhukovLayout;

/**
 * Acts as the input bar's listener (onSend, onClickAttach, onForwardRemove) and as an AppCenter
 * observer (onEvent) for the events registered in onConnectApp.
 */
public class ChatFragment extends FragmentBase implements ChatInputText.OnInputListener, AppCenter.AppListener {
    /**
     * Read from the arguments in onConnectApp. Values above 2000000000 set adapter.isChat, and
     * values above 2100000000 select the board-comment path, where peer_id minus 2100000000 is the
     * topic id.
     */
    private int peer_id;
    /**
     * Looked up from VK's owner cache for peer_id and replaced on an updateOwner event. A type of
     * PUBLIC_CHAT switches off selection, forwarding, the profile click and most AppCenter events.
     */
    private VKOwner owner;

    private RecyclerListView list;
    private LinearLayoutManager layoutManager;
    private MessagesAdapter adapter;
    private ToolBar actionToolBar;
    private ChatContainer chatContainer;
    private ChatInputText chatInputText;
    /**
     * Messages that will be attached as forwards to the next send. It is filled from the
     * "messages" or "fwd_messages" arguments or from the current selection, and onSend empties it
     * after use.
     */
    private ArrayList<VKMessage> fwdSelects;
    /**
     * Last known height of the input bar in pixels. It starts at dp(50.5) before the first layout
     * pass, and the list's bottom margin is always this value minus dp(3).
     */
    private int prevInputHeight;
    private ImageView jumpToBottom;
    /**
     * The item count (offset) at which the last older-page request was made, or -1 after a reset.
     * onScrolled compares it with the adapter's count so the same page is not requested twice.
     */
    private int prevOffset;
    /**
     * The delayed poll posted to the UI thread for board chats. It is kept so that a later poll
     * and onDisconnectApp can cancel it.
     */
    private Runnable nextUpdate;
    /**
     * The last load posted to MessagesController's thread, kept so that a fresh first-page load or
     * onDisconnectApp can cancel it.
     */
    private Runnable runnable;
    /**
     * While true, the list's requestLayout override swallows layout requests. Code that changes
     * the adapter sets it to false first so the change is actually laid out.
     */
    private boolean ignoreLayout;

    /**
     * Builds the whole view tree and starts the first history load. It also applies any "messages"
     * or "photos" arguments to the input bar. Fields are reset first because the same fragment
     * object can build its view again.
     */
    @Override
    public View onViewPage() {
        ignoreLayout = true;
        prevOffset = -1;
        nextUpdate = null;
        runnable = null;
        fwdSelects = new ArrayList<>();
        // The adapter's first argument marks board chats. The listener decides between toggling
        // the selection and opening the options dialog.
        adapter = new MessagesAdapter(owner.type == VKOwner.PUBLIC_CHAT, new MessagesAdapter.OnMessagesListener() {
            @Override
            public void onMessageClick(int position, View view) {
                // While at least one message is selected, a tap toggles that message. With an
                // empty selection, a tap opens the options dialog instead.
                if (adapter.selectIds.size() != 0) {
                    // The item id, cast to int, is the message id stored in selectIds. indexOf
                    // boxes it and compares by value. remove(index) then uses the int overload, so
                    // it removes by position, which is why the index is looked up first.
                    int id = (int) adapter.getItemId(position);
                    int index = adapter.selectIds.indexOf(id);
                    if (index == -1) {
                        // The highlight is painted straight onto the row view. Only when the
                        // selection becomes empty does updateActionBar call notifyDataSetChanged,
                        // which redraws every row.
                        view.setBackgroundColor(Color.parseColor("#1A000000"));
                        adapter.selectIds.add(id);
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        adapter.selectIds.remove(index);
                    }
                    updateActionBar();
                } else {
                    messageOptions(position);
                }
            }

            @Override
            public boolean onMessageLongClick(int position, View view) {
                try {
                    // In a board chat, a long press does not select. It appends a mention of the
                    // form "[post<id>|<author name>], " to the input. The local owner here is the
                    // message author, not the chat owner field.
                    if (owner.type == VKOwner.PUBLIC_CHAT) {
                        VKMessage message = adapter.getMessage(position);
                        VKOwner owner = VK.getInstance().getOwner(message.from_id);
                        chatInputText.addText("[post" + message.id + "|" + owner.name + "], ");
                        return true;
                    }
                    // A long press only starts a selection. When something is already selected, it
                    // falls through and reports the press as not handled.
                    if (adapter.selectIds.size() == 0) {
                        view.setBackgroundColor(Color.parseColor("#1A000000"));
                        int id = (int) adapter.getItemId(position);
                        adapter.selectIds.add(id);
                        updateActionBar();
                        return true;
                    }
                } catch (Throwable e) {
                }
                return false;
            }
        });
        // Tells the adapter whether this peer is a multi-user chat, using the 2000000000 boundary.
        adapter.isChat = peer_id > 2000000000;
        chatContainer = new ChatContainer(getContext());

        FixedFrameLayout layout = new FixedFrameLayout(getContext());
        layout.setFitsSystemWindows(true);

        ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                if (rightIcon) {
                    showPopup(toolBar.getRightView());
                } else {
                    finish();
                }
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String mSearch, boolean isSubmit) {

            }
        });
        toolBar.setIcon(R.drawable.ic_action_back);
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_more));

        // A list whose layout requests depend on ignoreLayout, and which draws its own background
        // scaled to cover the whole view.
        list = new RecyclerListView(getContext()) {
            @Override
            public void requestLayout() {
                if (!ignoreLayout) {
                    super.requestLayout();
                }
            }

            @Override
            public void onDraw(Canvas canvas) {
                Drawable backgroundDrawable = getBackground();
                if (backgroundDrawable != null) {
                    // Color backgrounds are simply stretched over the measured size. Image
                    // backgrounds go through the cover scaling below.
                    if (backgroundDrawable instanceof ColorDrawable) {
                        backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        backgroundDrawable.draw(canvas);
                    } else {
                        float scaleX = (float) getMeasuredWidth() / (float) backgroundDrawable.getIntrinsicWidth();
                        float scaleY = (float) getMeasuredHeight() / (float) backgroundDrawable.getIntrinsicHeight();
                        // The larger of the two ratios is used, so the image covers both
                        // dimensions and is cropped rather than letterboxed. For a 1080x1920 list
                        // and a 1000x1000 image: scaleX 1.08, scaleY 1.92, scale 1.92.
                        float scale = scaleX < scaleY ? scaleY : scaleX;
                        int width = (int) Math.ceil((float) backgroundDrawable.getIntrinsicWidth() * scale);
                        int height = (int) Math.ceil((float) backgroundDrawable.getIntrinsicHeight() * scale);
                        // Centers the scaled image. Continuing the example, width 1920 gives x =
                        // (1080 - 1920) / 2 = -420 and y = 0, so equal amounts are cut from the
                        // left and right.
                        int x = (getMeasuredWidth() - width) / 2;
                        int y = (getMeasuredHeight() - height) / 2;
                        backgroundDrawable.setBounds(x, y, x + width, y + height);
                        backgroundDrawable.draw(canvas);
                    }
                } else {
                    // Without any background, normal drawing applies.
                    super.onDraw(canvas);
                }
            }
        };
        list.setBackgroundDrawable(Application.getChatWallpaper());
        list.setVerticalScrollBarEnabled(true);
        // With clipToPadding off, rows scroll into the 4dp top and 3dp bottom padding instead of
        // being cut at its edge.
        list.setClipToPadding(false);
        list.removeClickListener();
        list.setPadding(0, UI.dp(4), 0, UI.dp(3));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For the owner with this fixed id, scrolling neither loads older pages nor shows
                // the jump-to-bottom button.
                if (owner.id != 2134634196) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (isVisible()) {
                        // Older pages are only requested once 60 items are present, the page size
                        // used by the requests. The list must not be at the same offset as the
                        // last request, and one of the first five rows must be visible.
                        if (adapter.getItemCount() >= 60) {
                            if (prevOffset != adapter.getItemCount()) {
                                if (5 > linearLayoutManager.findFirstVisibleItemPosition()) {
                                    chatContainer.setSubtitle("Загрузка...");
                                    // Board chats record prevOffset inside getMessagesPublicChat.
                                    // The other branch records it here, before asking the
                                    // controller for the page that starts at the current item
                                    // count.
                                    if (peer_id > 2100000000) {
                                        getMessagesPublicChat(Math.abs(peer_id - 2100000000), adapter.getItemCount(), 0);
                                    } else {
                                        prevOffset = adapter.getItemCount();
                                        // The page comes back as a messagesLoaded event whose
                                        // offset is non-zero, so onEvent appends it instead of
                                        // clearing the list.
                                        MessagesController.getInstance().getMessages(peer_id, adapter.getItemCount(), true);
                                    }
                                }
                            }
                        }
                    }
                    // The jump button is shown whenever the last visible row is more than two rows
                    // from the end (see isBottom).
                    showJumpBottom(!isBottom());
                }
            }
        });
        // Item and layout animations are disabled, so adapter changes appear at once.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);

        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }

        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // stackFromEnd keeps a short history pinned to the bottom, next to the input bar.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // A progress placeholder is shown until the first load replaces it with the messages
        // adapter, either in messagesLoaded or in the public-chat UI update.
        list.setAdapter(new ProgressAdapter());

        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // A second toolbar on the same top gravity, drawn over the main one while a selection
        // exists. updateActionBar shows and hides it.
        actionToolBar = new ToolBar(getContext());
        actionToolBar.setTextColor(Color.BLACK);
        actionToolBar.setToolBarColor(Color.WHITE);
        actionToolBar.setVisibility(View.GONE);
        actionToolBar.shadow.setVisibility(View.GONE);
        actionToolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean rightIcon) {
                if (!rightIcon) {
                    // The back icon drops the whole selection.
                    adapter.selectIds = new ArrayList<>();
                    adapter.actionMode = false;
                    updateActionBar();
                }
            }

            @Override
            public void onClickAction(int id) {
                // The action ids match the addAction calls below: 1 reply, 2 forward, 3 delete.
                switch (id) {
                    case 1: {
                        setForwards(true);
                        break;
                    }
                    case 2: {
                        // Each selected id is mapped back to its message. The message's string
                        // form is passed under "messages", the same key this fragment parses with
                        // new JSONObject when it is opened with it.
                        ArrayList<String> messages = new ArrayList<String>();
                        for (Integer id_msg : adapter.selectIds) {
                            messages.add(String.valueOf(adapter.getMessage(adapter.getPosition(id_msg))));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("messages", messages);
                        addFragment(DialogsFragment.newInstance(DialogsFragment.SEND_ATTACH, bundle));
                        adapter.selectIds = new ArrayList<>();
                        adapter.actionMode = false;
                        updateActionBar();
                        break;
                    }
                    case 3: {
                        deleteMessages();
                        break;
                    }
                }
            }

            @Override
            public void onSearch(String mSearch, boolean isSubmit) {

            }
        });
        actionToolBar.addAction(R.drawable.ic_reply_gray, 1);
        actionToolBar.addAction(R.drawable.ic_forward_gray, 2);
        actionToolBar.addAction(R.drawable.ic_delete_gray, 3);
        actionToolBar.setIcon(R.drawable.ic_back_gray);
        layout.addView(actionToolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        chatInputText = new ChatInputText(getContext());
        chatInputText.setOnInputListener(this);
        layout.addView(chatInputText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Used for the list margin and the jump-button position until the input bar reports its
        // real height.
        prevInputHeight = UI.dp(50.5f);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin is dp(3) less than the input height, so the list slightly underlaps
        // the input bar. Index 0 puts the list beneath the toolbars and the input.
        fl.setMargins(0, toolBar.barSize, 0, prevInputHeight - UI.dp(3));
        layout.addView(list, 0, fl);

        jumpToBottom = new ImageView(getContext());
        jumpToBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        jumpToBottom.setVisibility(View.GONE);
        // On each layout change of the input bar, this estimates the keyboard height, repositions
        // the jump button and shrinks the list whenever the bar's height changed.
        chatInputText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isVisible()) {
                    int realScreenHeight = UI.displaySize.y;
                    // When UI.statusBarHeight is 0, the system status-bar height is subtracted
                    // from the display height. For example, 1920 - 63 = 1857.
                    if (UI.statusBarHeight == 0) {
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            realScreenHeight = Math.abs(realScreenHeight - getResources().getDimensionPixelSize(resourceId));
                        }
                    }
                    // Continuing the example, with top 1100 and a bar height of 150 the keyboard
                    // height is |1857 - 1100| - 150 = 607.
                    if (realScreenHeight != top) {
                        // keyboard up
                        chatInputText.setKeyboardHeight(Math.abs(Math.abs(realScreenHeight - top) - chatInputText.getHeight()));
                    }
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
                    // Places the jump button 8dp from the right and 8dp above the input height
                    // recorded so far.
                    params.setMargins(0, 0, UI.dp(8), prevInputHeight + UI.dp(8));
                    jumpToBottom.setLayoutParams(params);
                    // The list's layout params are only replaced when the input bar's height
                    // actually changed, which avoids an extra layout on every change.
                    if (prevInputHeight != chatInputText.getHeight()) {
                        prevInputHeight = chatInputText.getHeight();
                        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        listParams.setMargins(0, toolBar.barSize, 0, prevInputHeight - UI.dp(3));
                        list.setLayoutParams(listParams);
                    }
                }
            }
        });
        // Static marker of the open peer. onDisconnectApp resets it to 0.
        MessagesController.selectChatId = peer_id;

        chatContainer.setOwner(owner);
        chatContainer.setSubtitle("Загрузка...");
        // Board chats have no profile to open, so only other chats make the header clickable.
        if (owner.type != VKOwner.PUBLIC_CHAT) {
            chatContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFragment(ProfileFragment.newInstance(peer_id));
                }
            });
        }
        toolBar.setCustomView(chatContainer);
        // peer ids above 2100000000 are public board chats
        if (peer_id > 2100000000) {
            // Offset 0 with no start comment loads the first page. For peer 2100000005 the topic
            // id is 5.
            getMessagesPublicChat(Math.abs(peer_id - 2100000000), 0, 0);
        } else {
            // The first load passes false as the third argument. Paging in onScrolled and the
            // refresh item pass true.
            MessagesController.getInstance().getMessages(peer_id, 0, false);
        }
        // Opened with "messages" (see the forward action and newInstance(int, Bundle)): each
        // string is parsed into fwdSelects and shown as a forward header. A parse error stops the
        // loop and keeps what was already added.
        if (getArguments().containsKey("messages")) {
            try {
                ArrayList<String> messages = getArguments().getStringArrayList("messages");
                for (String msg : messages) {
                    fwdSelects.add(new VKMessage(new JSONObject(msg)));
                }
                int size = fwdSelects.size();
                // One message gives the reply title, and more give the forwarded title.
                // Helper.declOfNum supplies the word form for the count.
                chatInputText.setForward(size == 1 ? "Ответ" : "Пересланые сообщения", Helper.declOfNum(size, new String[]{"сообщение", "сообщения", "сообщений"}, false));
            } catch (Throwable e1) {

            }
        } else if (getArguments().containsKey("photos")) {
            ArrayList<String> photos = getArguments().getStringArrayList("photos");
            if (photos != null) {
                try {
                    for (String photo : photos) {
                        chatInputText.addAttach(VKPhoto.parse(new JSONObject(photo)));
                    }
                } catch (Throwable e) {

                }
            }
        }
        jumpToBottom.setImageResource(R.drawable.jmp_to_btn);
        // Added last, so the jump button draws above the list and the input bar.
        layout.addView(jumpToBottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        return layout;
    }

    /**
     * Builds the options dialog for one message. Each ItemObject keeps its type next to its title,
     * and the dialog's clicked index is mapped back through the same items list. A null message
     * shows nothing.
     */
    private void messageOptions(int position) {
        final VKMessage message = adapter.getMessage(position);
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Сообщение");
            final ArrayList<ItemObject> items = new ArrayList<>();
            items.add(new ItemObject(ItemObject.ALERT_REPLY, "Ответить"));
            // Copy is offered only when the message has text.
            if (!TextUtils.isEmpty(message.body)) {
                items.add(new ItemObject(ItemObject.ALERT_COPY, "Копировать"));
            }
            // Forwarding is offered outside board chats only.
            if (owner.type != VKOwner.PUBLIC_CHAT) {
                items.add(new ItemObject(ItemObject.ALERT_FORWARD, "Переслать"));
            }
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                if (adapter.isAdmin(VK.getInstance().userId)) {
                    items.add(new ItemObject(ItemObject.ALERT_DELETE, "Удалить"));
                } else if (message.out) {
                    items.add(new ItemObject(ItemObject.ALERT_DELETE, "Удалить"));
                } else {
                    items.add(new ItemObject(ItemObject.ALERT_DELETE, "Удалить"));
                }
            } else {
                items.add(new ItemObject(ItemObject.ALERT_DELETE, "Удалить"));
            }
            // Ban is offered only in a board chat, when the current user is an admin and the
            // author is not.
            if (owner.type == VKOwner.PUBLIC_CHAT && adapter.isAdmin(VK.getInstance().userId) && !adapter.isAdmin(message.from_id)) {
                items.add(new ItemObject(ItemObject.ALERT_BAN, "Заблокировать"));
            }
            final ArrayList<String> titles = new ArrayList<>();
            for (ItemObject itemObject : items) {
                titles.add(itemObject.title);
            }
            // The titles array is built from items in the same order, so "which" indexes both
            // lists.
            builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ItemObject itemObject = items.get(which);
                    switch (itemObject.type) {
                        case ItemObject.ALERT_COPY: {
                            Helper.setClipboard(message.body);
                            break;
                        }
                        case ItemObject.ALERT_REPLY: {
                            // In a board chat, reply inserts a mention as the long press does.
                            // Elsewhere the selection becomes just this message, which setForwards
                            // turns into a reply header.
                            if (owner.type == VKOwner.PUBLIC_CHAT) {
                                VKOwner owner = VK.getInstance().getOwner(message.from_id);
                                chatInputText.addText("[post" + message.id + "|" + owner.name + "], ");
                            } else {
                                adapter.selectIds = new ArrayList<>();
                                adapter.selectIds.add(message.id);
                                setForwards(true);
                            }
                            break;
                        }
                        case ItemObject.ALERT_FORWARD: {
                            ArrayList<String> messages = new ArrayList<String>();
                            // Forwards the single message the same way as the toolbar's forward
                            // action.
                            messages.add(String.valueOf(message));
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("messages", messages);
                            addFragment(DialogsFragment.newInstance(DialogsFragment.SEND_ATTACH, bundle));
                            adapter.selectIds = new ArrayList<>();
                            break;
                        }
                        case ItemObject.ALERT_DELETE: {
                            // Replaces the selection with this one id, because deleteMessages acts
                            // on adapter.selectIds.
                            adapter.selectIds = new ArrayList<>();
                            adapter.selectIds.add(message.id);
                            deleteMessages();
                            break;
                        }
                        case ItemObject.ALERT_BAN: {
                            // The author's admin status is checked again when the item is picked.
                            if (!adapter.isAdmin(message.from_id)) {
                                banUser(message.from_id);
                            }
                            break;
                        }
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Loads board-chat comments in one of two modes. With start_comment_id 0 it loads a page at
     * the given offset. Otherwise it polls for comments after that id. Results reach the adapter
     * on the UI thread, and offset-0 calls schedule the next poll.
     */
    private void getMessagesPublicChat(final int chatId, final int offset, final int start_comment_id) {
        ignoreLayout = true;
        Log.e("SendChatLog", "getMessagesPublicChat");
        // A new poll replaces any poll that is still pending.
        if (start_comment_id != 0) {
            UI.cancel(nextUpdate);
        }
        // Recorded before the request, so onScrolled will not ask for the same offset while this
        // load runs.
        prevOffset = offset;
        // A first-page load cancels the previous controller-thread load, so two full loads do not
        // overlap.
        if (offset == 0) {
            if (runnable != null) {
                MessagesController.getInstance().thread.cancelRunnable(runnable);
            }
        }
        // A poll made while the fragment is not visible returns here, which ends the polling
        // chain.
        if (start_comment_id != 0) {
            if (!isVisible()) {
                Log.e("SendChatLog", "stop! not visible");
                return;
            }
        }
        // Assigned while posting, so later calls and onDisconnectApp can cancel this runnable.
        MessagesController.getInstance().thread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> adminIds = new ArrayList<>();
                VK.Params params = new VK.Params("execute");
                // The server-side code for the "execute" call is read from a raw resource.
                params.put("code", Helper.getRaw(R.raw.public_messages));
                params.put("chat_id", chatId);
                if (start_comment_id == 0) {
                    params.put("offset", offset);
                } else {
                    params.put("start_comment_id", start_comment_id);
                }
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status,first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");
                // 60 per request. This matches the 60-item threshold onScrolled needs before it
                // pages.
                params.put("count", 60);
                // Blocking network call, made off the UI thread on the controller's thread.
                JSONObject vk = VK.getInstance().get(params);
                final ArrayList<VKMessage> publicMessages = new ArrayList<>();
                try {
                    // When admin ids are returned, this fixed id is added first, followed by each
                    // id from the response.
                    if (vk.has("admin_ids")) {
                        adminIds.add(-127135082);
                        for (int i = 0; i < vk.getJSONArray("admin_ids").length(); i++) {
                            adminIds.add(vk.getJSONArray("admin_ids").getInt(i));
                        }
                    }
                    JSONArray array = vk.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        VKMessage message = new VKMessage(array.getJSONObject(i));
                        message.emoji = true;
                        publicMessages.add(message);
                    }
                } catch (Throwable err) {
                    Log.e("SendChatLog", "getError: " + err);
                }
                // Only offset loads are reversed before being added. Poll results are added in the
                // order returned.
                if (start_comment_id == 0) {
                    Collections.reverse(publicMessages);
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Layout is allowed again before the adapter changes, so the new rows are
                        // laid out.
                        ignoreLayout = false;
                        if (adminIds.size() != 0) {
                            adapter.setAdminIds(adminIds);
                        }
                        // The first result replaces the progress placeholder with the real
                        // adapter.
                        if (!(list.getAdapter() instanceof MessagesAdapter)) {
                            list.setAdapter(adapter);
                        }
                        // Only a fresh first page (offset 0, no start id) clears the list. Polls
                        // pass offset 0 too, but keep their start id, so they append.
                        if (offset == 0) {
                            if (start_comment_id == 0) {
                                adapter.clear();
                            }
                        }
                        // The flag is true only for older pages. First pages and polls both pass
                        // false.
                        adapter.addItems(publicMessages, offset != 0);
                        chatContainer.setSubtitle(null);
                        // After a first page or a poll, the list follows new rows only when the
                        // user is already near the bottom.
                        if (offset == 0) {
                            if (isBottom()) {
                                scrollToBottom();
                            }
                        }
                    }
                });
                // Each offset-0 call, whether a first page or a poll (polls keep offset 0),
                // schedules another poll. This continues while the fragment is visible, and never
                // for the fixed owner id.
                if (offset == 0 && owner.id != 2134634196) {
                    Log.e("SendChatLog", "next update");
                    // The delay comes from Helper.rand(600, 1600). The poll is posted after the
                    // data update, so when it runs the last row already includes the new comments.
                    UI.post(nextUpdate = new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible()) {
                                // Polls from the id of the last row (index |count - 1|), so only
                                // newer comments are asked for.
                                getMessagesPublicChat(chatId, offset, (int) adapter.getItemId(Math.abs(adapter.getItemCount() - 1)));
                            }
                        }
                    }, Helper.rand(600, 1600));
                }
            }
        });
    }

    /**
     * Sets peer_id and owner, which onViewPage needs, and registers this fragment for ten
     * AppCenter events. onDisconnectApp removes the same ten.
     */
    @Override
    public void onConnectApp() {
        peer_id = getArguments().getInt("peer_id");
        owner = VK.getInstance().getOwner(peer_id);
        AppCenter.getInstance().addObserver(this, AppCenter.errorMessage);
        AppCenter.getInstance().addObserver(this, AppCenter.newMessage);
        AppCenter.getInstance().addObserver(this, AppCenter.uploadPhoto);
        AppCenter.getInstance().addObserver(this, AppCenter.deleteMessages);
        AppCenter.getInstance().addObserver(this, AppCenter.restoreMessage);
        AppCenter.getInstance().addObserver(this, AppCenter.readMessages);
        AppCenter.getInstance().addObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().addObserver(this, AppCenter.wallpaperUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.messagesLoaded);
        AppCenter.getInstance().addObserver(this, AppCenter.addAttachments);
    }

    /**
     * Cancels the pending load and poll, hides the emoji keyboard, clears the open-chat marker and
     * unregisters every observer. It touches chatInputText, so the view must have been built.
     */
    @Override
    public void onDisconnectApp() {
        if (runnable != null) {
            MessagesController.getInstance().thread.cancelRunnable(runnable);
        }
        if (nextUpdate != null) {
            UI.cancel(nextUpdate);
        }
        chatInputText.hideEmojiKeyboard();
        MessagesController.selectChatId = 0;
        AppCenter.getInstance().removeObserver(this, AppCenter.errorMessage);
        AppCenter.getInstance().removeObserver(this, AppCenter.newMessage);
        AppCenter.getInstance().removeObserver(this, AppCenter.uploadPhoto);
        AppCenter.getInstance().removeObserver(this, AppCenter.deleteMessages);
        AppCenter.getInstance().removeObserver(this, AppCenter.restoreMessage);
        AppCenter.getInstance().removeObserver(this, AppCenter.readMessages);
        AppCenter.getInstance().removeObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().removeObserver(this, AppCenter.wallpaperUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.messagesLoaded);
        AppCenter.getInstance().removeObserver(this, AppCenter.addAttachments);
    }

    /**
     * Turns the selection (fromCurrent) or the "fwd_messages" argument into fwdSelects and shows
     * the forward header, then clears the selection. count is the selection size taken at entry,
     * and the header title uses it.
     */
    private void setForwards(boolean fromCurrent) {
        int count = adapter.selectIds.size();
        // Replying with nothing selected removes the forward header.
        if (count == 0 && fromCurrent) {
            chatInputText.setForward(null, null);
        } else {
            if (fromCurrent) {
                // getMessage returns null for an id it cannot find. Such nulls can enter
                // fwdSelects, and onSend skips them.
                fwdSelects = new ArrayList<>();
                for (Integer id : adapter.selectIds) {
                    fwdSelects.add(adapter.getMessage(adapter.getPosition(id)));
                }
            } else {
                if (getArguments() != null) {
                    // The argument path appends to the existing fwdSelects instead of replacing
                    // it. A parse error stops the loop.
                    if (getArguments().containsKey("fwd_messages")) {
                        adapter.selectIds = new ArrayList<>();
                        String[] msgs = getArguments().getStringArray("fwd_messages");
                        if (msgs != null) {
                            try {
                                for (String fwd_message : msgs) {
                                    fwdSelects.add(new VKMessage(new JSONObject(fwd_message)));
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
            chatInputText.setForward(count == 1 ? "Ответ" : "Пересланые сообщения", Helper.declOfNum(count, new String[]{"сообщение", "сообщения", "сообщений"}, false));
        }
        adapter.selectIds = new ArrayList<>();
        adapter.actionMode = false;
        updateActionBar();
        // When nothing usable was collected, the header is removed and an error toast is shown.
        if (fwdSelects.size() == 0) {
            chatInputText.setForward(null, null);
            Toast.makeText(getContext(), "Ошибка при прикреплении сообщений.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Bans the user on a background thread through groups.banUser for a fixed group, with a
     * visible comment. The end date is 86400 seconds (one day) after Helper.getUnix(). The
     * response is not read.
     */
    private void banUser(int id) {
        final int user = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("groups.banUser");
                params.put("group_id", 127135082);
                params.put("user_id", user);
                params.put("comment_visible", 1);
                params.put("comment", "Читайте правила чатов.");
                params.put("end_date", Helper.getUnix() + 86400L);
                VK.getInstance().get(params);
            }
        }).start();
    }

    /**
     * Asks for confirmation, then deletes on the server and removes the rows locally. In a board
     * chat with more than one message selected, no dialog appears and the selection stays.
     */
    private void deleteMessages() {
        if (adapter.selectIds.size() == 1 || owner.type != VKOwner.PUBLIC_CHAT) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            // Not cancelable, so only the two buttons close the dialog.
            alert.setCancelable(false);
            alert.setTitle("Удалить сообщения");
            alert.setMessage("Вы действительно хотите удалить " + Helper.declOfNum(adapter.selectIds.size(), new String[]{"сообщение", "сообщения", "сообщений"}, false) + " ?");
            alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (owner.type == VKOwner.PUBLIC_CHAT) {
                        // Board comments are deleted one at a time, and only the first selected id
                        // is sent. This is why the guard above allows a single selection there.
                        deleteComment(adapter.selectIds.get(0));
                    } else {
                        MessagesController.getInstance().deleteMessages(adapter.selectIds);
                    }
                    // Layout is allowed only while rows are removed, then blocked again.
                    ignoreLayout = false;
                    for (Integer id : adapter.selectIds) {
                        adapter.removeMessage(id);
                    }
                    ignoreLayout = true;
                    adapter.selectIds = new ArrayList<>();
                    adapter.actionMode = false;
                    updateActionBar();
                }
            }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    /**
     * Deletes one board comment on a background thread. The topic id is the owner id minus
     * 2100000000, and the response is not read.
     */
    private void deleteComment(int id) {
        final int cid = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("board.deleteComment");
                params.put("group_id", 127135082);
                params.put("topic_id", Math.abs(owner.id - 2100000000));
                params.put("comment_id", cid);
                VK.getInstance().get(params);
            }
        }).start();
    }

    /**
     * Does nothing when the button is already in the requested state. Otherwise it fades the
     * button, or switches it at once when AppSettings.isAnimation is off.
     */
    private void showJumpBottom(boolean show) {
        if (jumpToBottom.getVisibility() != (show ? View.VISIBLE : View.GONE)) {
            Animation animation;
            if (!show) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When hiding, GONE is set only once the fade-out has finished, so the
                        // fade stays visible.
                        jumpToBottom.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (AppSettings.isAnimation) {
                    jumpToBottom.startAnimation(animation);
                } else {
                    jumpToBottom.setVisibility(View.GONE);
                }
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // When showing, VISIBLE is set as the fade-in starts, so the view can be
                        // seen while it animates.
                        jumpToBottom.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (AppSettings.isAnimation) {
                    jumpToBottom.startAnimation(animation);
                } else {
                    jumpToBottom.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Syncs the action toolbar and adapter.actionMode with selectIds. An empty selection fades the
     * toolbar out and redraws every row. Otherwise the title shows the count, and the toolbar
     * fades in if it was hidden.
     */
    private void updateActionBar() {
        int size = adapter.selectIds.size();
        Animation animation;
        if (size == 0) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    actionToolBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            if (AppSettings.isAnimation) {
                actionToolBar.startAnimation(animation);
            } else {
                actionToolBar.setVisibility(View.GONE);
            }
            adapter.actionMode = false;
            // A full refresh clears the highlight colors that the click handlers painted directly
            // onto the rows.
            adapter.notifyDataSetChanged();
        } else {
            adapter.actionMode = true;
            // The title is the number of selected messages, for example "3".
            actionToolBar.setTitle(String.valueOf(size));
            if (actionToolBar.getVisibility() != View.VISIBLE) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        actionToolBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (AppSettings.isAnimation) {
                    actionToolBar.startAnimation(animation);
                } else {
                    actionToolBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With a selection active, back only clears it and returns false. With no selection it returns
     * true.
     */
    @Override
    public boolean onBackPressed() {
        boolean finish = false;
        if (adapter.actionMode) {
            adapter.selectIds = new ArrayList<>();
            adapter.actionMode = false;
            updateActionBar();
            adapter.notifyDataSetChanged();
        } else {
            finish = true;
        }
        return finish;
    }

    /**
     * The offset is far beyond any row height, so the layout ends at the list's very end even when
     * the last row is taller than the screen. Top padding is subtracted so it does not shift the
     * result.
     */
    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, -100000 - list.getPaddingTop());
    }

    /**
     * With profile set and a peer below 2000000000, an OwnerFragment is returned. Otherwise a chat
     * fragment is returned with "type" 1.
     */
    public static FragmentBase newInstance(int peer_id, boolean profile) {
        FragmentBase fragment;
        if (profile && 2000000000 > peer_id) {
            fragment = OwnerFragment.newInstance(peer_id, 1);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("peer_id", peer_id);
            bundle.putInt("type", 1);
            fragment = new ChatFragment();
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Every key in data is merged into the arguments, so "messages", "photos" or "fwd_messages"
     * reach onViewPage and setForwards. A "peer_id" key in data overrides the given one.
     */
    public static ChatFragment newInstance(int peer_id, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putInt("peer_id", peer_id);
        bundle.putInt("type", 2);
        if (data != null) {
            bundle.putAll(data);
        }
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds a local copy of the message as sending right away, then sends it. random_id matches
     * the later result or error to this row.
     */
    @Override
    public void onSend(String text, boolean emoji, VKAttachments attachments, final int addTextSize) {
        Log.e("TextSizeHelper", "addTextSize: " + String.valueOf(addTextSize));
        // The local message has id 0 until the server assigns one. Its random_id is the key that
        // later errors use.
        final VKMessage message = new VKMessage();
        message.body = text;
        message.peer_id = peer_id;
        message.from_id = VK.getInstance().userId;
        message.id = 0;
        message.addTextSize = addTextSize;
        message.random_id = Helper.rand();
        message.date = Helper.getUnix();
        message.out = true;
        message.emoji = emoji;
        message.status = VKMessage.STATUS_SENDING;
        // The graffiti text size goes into the attachments. Media thumbnails are laid out at most
        // UI.maxThumbsWidth square, and a sticker makes the row transparent.
        if (attachments != null) {
            message.attachments = attachments;
            message.attachments.textSizeDoc = Helper.getTextSizeGraffiti(addTextSize);
            Log.e("TextSizeHelper", "textSizeDoc#2: " + message.attachments.textSizeDoc);
            if (message.attachments.media != null && message.attachments.media.size() != 0) {
                ZhukovLayout.processThumbs(UI.maxThumbsWidth, UI.maxThumbsWidth, message.attachments.media);
            }
            if (message.attachments.type == VKDialog.ATTACHMENT_STICKER) {
                message.type = VKMessage.TYPE_TRANSPARENT;
            }
        } else {
            // With no attachments but a non-zero text size, an empty VKAttachments is created just
            // to carry textSizeDoc. Such a message then takes the attachments branch below.
            if (addTextSize != 0) {
                message.attachments = new VKAttachments();
                message.attachments.textSizeDoc = Helper.getTextSizeGraffiti(addTextSize);
                Log.e("TextSizeHelper", "textSizeDoc#1: " + message.attachments.textSizeDoc);
            }
        }
        Log.e("TextSizeHelper", "ok: " + String.valueOf(addTextSize));
        // Built as a leading-comma list of ids. Forwards with ids 10 and 12 give ",10,12", and
        // null entries are skipped.
        String fwd = "";
        if (fwdSelects.size() != 0) {
            message.forwards = new ArrayList<>();
            for (VKMessage msg : fwdSelects) {
                if (msg != null) {
                    message.forwards.add(msg);
                    fwd += "," + msg.id;
                }
            }
            // Forwards are used once. The list and the header are cleared after they are attached.
            fwdSelects = new ArrayList<>();
            chatInputText.setForward(null, null);
        }
        ignoreLayout = false;
        // The row is shown right away with the sending status, and the list jumps to it before any
        // network call.
        adapter.addItem(message);
        scrollToBottom();
        ignoreLayout = false;
        // Board chats post a comment on Helper.globalQueue, with random_id as guid. A sticker is
        // sent as sticker_id, and any other attachments as their ids.
        if (owner.type == VKOwner.PUBLIC_CHAT) {
            Helper.globalQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    VK.Params params = new VK.Params("board.createComment");
                    params.put("group_id", 127135082);
                    params.put("guid", message.random_id);
                    params.put("topic_id", Math.abs(owner.id - 2100000000));
                    params.put("message", String.valueOf(message.body));
                    if (message.attachments != null) {
                        if (message.attachments.sticker != null) {
                            params.put("sticker_id", message.attachments.sticker.id);
                        } else {
                            params.put("attachments", message.attachments.getIds());
                        }
                    }
                    try {
                        // On success the server id and the read status are applied, and the row is
                        // re-added on the UI thread. prevOffset is reset so that paging can run
                        // again.
                        message.id = VK.getInstance().get(params).getInt("id");
                        message.status = VKMessage.STATUS_READ;
                        Log.e("SendChatLog", "id: " + message.id);
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                ignoreLayout = false;
                                // The same message object, now carrying the server id and read
                                // status, is passed to the adapter again.
                                adapter.addItem(message);
                                prevOffset = -1;
                                ignoreLayout = false;
                            }
                        });
                    } catch (Throwable err) {
                        // On any failure the row is marked as failed by random_id, the same key
                        // the errorMessage event passes to setError.
                        message.status = VKMessage.STATUS_ERROR;
                        Log.e("SendChatLog", "error: " + err);
                        UI.post(new Runnable() {
                            @Override
                            public void run() {
                                ignoreLayout = false;
                                adapter.setError(message.random_id);
                                prevOffset = -1;
                                ignoreLayout = true;
                            }
                        });
                    }
                }
            });
        } else {
            // Other chats go through the controller in three cases. No attachments: the text and
            // forwards. A sticker: the sticker id only, with empty text and no forwards. Anything
            // else: the text, the attachment ids and the forwards.
            if (message.attachments == null) {
                MessagesController.getInstance().sendMessage(message, peer_id, text, "", fwd, 0, message.random_id);
            } else if (message.attachments.sticker != null) {
                MessagesController.getInstance().sendMessage(message, peer_id, "", "", "", message.attachments.sticker.id, message.random_id);
            } else {
                MessagesController.getInstance().sendMessage(message, peer_id, text, message.attachments.getIds(), fwd, 0, message.random_id);
            }
        }
    }

    /**
     * Requires storage permission first. After a grant it calls itself again with the same flag,
     * and a refusal does nothing. It then opens AttachDialog, whose button ids pick the source.
     */
    @Override
    public void onClickAttach(final boolean isKeyboard) {
        if (!Helper.isPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            Helper.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", new Helper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        onClickAttach(isKeyboard);
                    }
                }
            });
        } else {
            final AttachDialog attachDialog = new AttachDialog(getContext());
            attachDialog.isShowKeyBoard = isKeyboard;
            attachDialog.onButtonClick = new AttachDialog.OnButtonClick() {
                @Override
                public void onButtonClick(int id) {
                    switch (id) {
                        case 1: {
                            // Camera: the photo is written to a freshly generated file. The result
                            // callback only checks whether that file exists, whatever the result
                            // code.
                            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            final File picturePath = MediaController.getInstance().generatePicturePath();
                            if (picturePath != null) {
                                if (takePictureIntent.resolveActivity(Application.context.getPackageManager()) != null) {
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picturePath));
                                    Helper.startActivityForResult(takePictureIntent, 1, new Helper.OnResultActivity() {
                                        @Override
                                        public void onActivityResult(Intent data, int requestCode, boolean error) {
                                            File file = new File(picturePath.getAbsolutePath());
                                            if (file.exists()) {
                                                MediaController.Image img = MediaController.getInstance().getRealImage(Uri.fromFile(file));
                                                if (img == null) {
                                                    Toast.makeText(getContext(), "Нельзя выбрать это фото", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // The image is tagged with this peer before upload.
                                                    // onEvent handles uploadPhoto only for events whose
                                                    // peer matches.
                                                    img.forPeerId = peer_id;
                                                    MessagesController.getInstance().addImage(img);
                                                    chatInputText.addAttach(img);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        case 2: {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            Helper.startActivityForResult(Intent.createChooser(intent, "Выбрать фото"), 1, new Helper.OnResultActivity() {
                                @Override
                                public void onActivityResult(Intent data, int requestCode, boolean error) {
                                    // Gallery: nothing happens when no data or Uri is returned.
                                    // getRealImage returning null shows a toast instead.
                                    if (data != null && data.getData() != null) {
                                        MediaController.Image img = MediaController.getInstance().getRealImage(data.getData());
                                        if (img == null) {
                                            Toast.makeText(getContext(), "Нельзя выбрать это фото", Toast.LENGTH_SHORT).show();
                                        } else {
                                            img.forPeerId = peer_id;
                                            MessagesController.getInstance().addImage(img);
                                            chatInputText.addAttach(img);
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        case 3: {
                            // The third argument is how many attachments are still allowed out of
                            // 10. With 3 attached, |3 - 10| = 7.
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_AUDIO, peer_id, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        }
                        case 4: {
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_VIDEO, peer_id, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        }
                        case 5: {
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_DOC, peer_id, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        }
                        case 6:
                        // These two ids only show a notice.
                        case 7: {
                            Toast.makeText(getContext(), "Функция будет доступна в следующей версии.", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                @Override
                public void onAddImage(MediaController.Image image) {
                    // Images picked inside the dialog are tagged, queued and attached the same way
                    // as gallery picks.
                    image.forPeerId = peer_id;
                    MessagesController.getInstance().addImage(image);
                    chatInputText.addAttach(image);
                }
            };
            attachDialog.show();
        }
    }

    /**
     * Builds the overflow menu. Attachments (1) and the notification toggle (3) are offered
     * outside board chats only, and refresh (2) is always offered.
     */
    private void showPopup(View v) {
        final PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.SyteDor_AppCompat), v, Gravity.END);
        Menu menu = popupMenu.getMenu();
        if (owner.type != VKOwner.PUBLIC_CHAT) {
            menu.add(0, 1, 0, "Показать вложения");
        }
        menu.add(0, 2, 0, "Обновить");
        if (owner.type != VKOwner.PUBLIC_CHAT) {
            menu.add(0, 3, 0, owner.notificationSound ? "Отключить уведомления" : "Включить уведомления");
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        addFragment(AttachmentsFragment.newInstance(peer_id));
                        break;
                    }
                    case 2: {
                        // Refresh shows the progress placeholder, clears the list and reloads from
                        // offset 0. The controller path passes true here.
                        list.setAdapter(new ProgressAdapter());
                        adapter.clear();
                        if (peer_id > 2100000000) {
                            getMessagesPublicChat(Math.abs(peer_id - 2100000000), 0, 0);
                        } else {
                            MessagesController.getInstance().getMessages(peer_id, 0, true);
                        }
                        break;
                    }
                    case 3: {
                        // Flips the peer's notification setting based on owner.notificationSound.
                        // The label updates when the popup is built again.
                        MessagesController.getInstance().setSilenceMode(peer_id, !owner.notificationSound);
                        break;
                    }
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * True when the last visible row is within two of the end. For 100 items, last visible 98
     * gives true and 97 gives false.
     */
    private boolean isBottom() {
        return layoutManager.findLastVisibleItemPosition() + 2 >= adapter.getItemCount();
    }

    /**
     * Drops the pending forwards. onBackPressed then clears any active selection, and its return
     * value is ignored here.
     */
    @Override
    public void onForwardRemove() {
        fwdSelects = new ArrayList<>();
        onBackPressed();
    }

    /**
     * Dispatches AppCenter events by id. Apart from errorMessage, addAttachments, updateOwner,
     * wallpaperUpdate and uploadPhoto, board chats return early, because their data comes from
     * polling.
     */
    @Override
    public void onEvent(int id, Object... args) {
        if (id == AppCenter.errorMessage) {
            // args[0] is the random_id of the failed message (see onSend).
            adapter.setError((int) args[0]);
        } else if (id == AppCenter.addAttachments) {
            // args[0] is the list of items to attach and args[1] the target peer. Items for other
            // peers are ignored.
            ArrayList<Object> items = (ArrayList<Object>) args[0];
            int peerId = (int) args[1];
            if (peerId == peer_id) {
                for (Object item : items) {
                    chatInputText.addAttach(item);
                }
            }
        } else if (id == AppCenter.updateOwner) {
            int peerId = (int) args[0];
            if (peerId == peer_id) {
                owner = VK.getInstance().getOwner(peerId);
                chatContainer.setOwner(owner);
            }
        } else if (id == AppCenter.newMessage) {
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                return;
            }
            ignoreLayout = false;
            VKMessage message = (VKMessage) args[0];
            // After the add, the count has grown by one, so isBottom's two-row tolerance still
            // passes when the previous last row was visible. For example, 99 + 2 >= 101.
            adapter.addItem(message);
            if (isBottom()) {
                scrollToBottom();
            }
            // Incoming messages that arrive while the chat is open are marked read right away.
            if (!message.out) {
                MessagesController.getInstance().readMessages(message.id, peer_id);
                if (AppSettings.isSoundNew) {

                }
            }
        } else if (id == AppCenter.messagesLoaded) {
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                return;
            }
            // The placeholder is replaced before the peer check, so a load for any peer swaps in
            // the real adapter.
            if (!(list.getAdapter() instanceof MessagesAdapter)) {
                list.setAdapter(adapter);
            }
            // args[0] is the message list, args[1] the peer and args[2] the offset. An offset of 0
            // means a fresh first page.
            int pId = (int) args[1];
            if (pId == peer_id) {
                chatContainer.setSubtitle(null);
                int offset = (int) args[2];
                ArrayList<VKMessage> items = (ArrayList<VKMessage>) args[0];
                if (offset == 0) {
                    if (items.size() != 0) {
                        if (isVisible()) {
                            // The last item's id is marked read, but only while the fragment is
                            // visible.
                            MessagesController.getInstance().setRead(items.get(Math.abs(items.size() - 1)).id, pId);
                        }
                    }
                    adapter.clear();
                    // The history starts again, so its older pages can be asked for again.
                    prevOffset = -1;
                }
                // Layout is allowed for the insert and then blocked again.
                ignoreLayout = false;
                adapter.addItems(items, offset != 0);
                ignoreLayout = true;
                // The subtitle is cleared a second time on the next UI pass.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        chatContainer.setSubtitle(null);
                    }
                });
                if (items.size() != 0) {
                    if (offset == 0) {
                        // -33 is looked up as an item id. If it is found, the list scrolls to it.
                        // If not, it scrolls to the top only when both the first and the last
                        // loaded messages are incoming and unread.
                        int pos = adapter.getPosition(-33);
                        if (pos == -1) {
                            if (!items.get(0).out && items.get(0).status == VKMessage.STATUS_UNREAD) {
                                if (!items.get(Math.abs(items.size() - 1)).out && items.get(Math.abs(items.size() - 1)).status == VKMessage.STATUS_UNREAD) {
                                    // Scrolls to the first row of the list.
                                    list.scrollToPosition(0);
                                }
                            }
                        } else {
                            // Puts the found row at the top of the list.
                            layoutManager.scrollToPositionWithOffset(pos, 0);
                        }
                    }
                }
            }
        } else if (id == AppCenter.deleteMessages) {
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                return;
            }
            // args[0] holds the deleted message ids, and each one is removed from the list.
            ArrayList<Integer> items = (ArrayList<Integer>) args[0];
            for (Integer message_id : items) {
                adapter.removeMessage(message_id);
            }
        } else if (id == AppCenter.restoreMessage) {
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                return;
            }
            adapter.restoreMessage((VKMessage) args[0]);
        } else if (id == AppCenter.readMessages) {
            if (owner.type == VKOwner.PUBLIC_CHAT) {
                return;
            }
            // args[0] is a message id and args[1] the peer. Layout stays allowed after this call.
            int pId = (int) args[1];
            if (pId == peer_id) {
                ignoreLayout = false;
                adapter.readMessages((Integer) args[0]);
            }
        } else if (id == AppCenter.wallpaperUpdate) {
            Drawable drawable = Application.getChatWallpaper();
            // Without a wallpaper, a plain color background is used, which onDraw stretches over
            // the list.
            if (drawable == null) {
                list.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EBF0F4")));
            } else {
                list.setBackgroundDrawable(drawable);
            }
        } else if (id == AppCenter.uploadPhoto) {
            // Upload events carry the status, peer, image id, progress and photo. Start, progress
            // and finish are handled, and any other status is ignored.
            final int status = (int) args[0];
            final int peerId = (int) args[1];
            final int imgId = (int) args[2];
            final int progress = (int) args[3];
            final VKPhoto vkPhoto = (VKPhoto) args[4];
            if (peerId == peer_id) {
                // The input bar is updated on the UI thread.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            case MessagesController.UPLOAD_START: {
                                chatInputText.setActiveUpload(imgId);
                                break;
                            }
                            case MessagesController.UPLOAD_PROGRESS: {
                                chatInputText.setProgress(imgId, progress);
                                break;
                            }
                            case MessagesController.UPLOAD_FINISH: {
                                chatInputText.setFinish(imgId, vkPhoto);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides both the emoji keyboard and the soft keyboard when a swipe-drag starts.
     */
    @Override
    public void onSwipeDragging() {
        chatInputText.hideEmojiKeyboard();
        UI.hideKeyboard(chatInputText);
    }
}
