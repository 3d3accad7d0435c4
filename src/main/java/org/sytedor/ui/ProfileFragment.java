/*
 * Shows a group chat's page: a list of three fixed rows followed by one row per member. The
 * members come from storage and are refreshed from the server. onConnectApp reads the peer id and
 * subscribes to chat events. onViewPage builds a toolbar and a list whose Adapter reads the owner
 * and members fields. Taps on the list open confirmation dialogs or a member's page. loadMembers
 * fills those fields from the controller's thread and publishes them through UI.post. onEvent
 * reloads the list whenever a chatUpdate for this chat arrives.
 */
package org.sytedor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.VK;
import org.sytedor.api.models.VKChatUser;
import org.sytedor.api.models.VKOwner;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.BaseStorage;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Cells.DefaultOwnerCell;
import org.sytedor.ui.Cells.ProfileInfoCell;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;

/**
 * Page of a conversation partner, opened from the chat header. Users and communities get their
 * owner page; a group chat gets this screen: its title and member count, clearing its history,
 * leaving it, and its members.
 */
public class ProfileFragment extends FragmentBase implements AppCenter.AppListener {

    // Rows above the members: 0 title and count, 1 clear history, 2 leave.
    private static final int ROWS = 3;

    /**
     * Full peer id of the chat, set only in onConnectApp from the "peer_id" argument that
     * newInstance writes. Chats start at 2000000000, so the plain chat id is peerId - 2000000000;
     * for example, peer 2000000005 is chat 5.
     */
    private int peerId;
    /**
     * The chat as VK holds it. Its name fills row 0, and its screenName picks the text of the
     * leave row and decides whether tapping that row does anything. It is fetched again each time
     * loadMembers publishes, so these rows follow the chat's current state.
     */
    private VKOwner owner;
    private RecyclerListView list;
    /**
     * Member owner ids in stored order. The list starts empty, so only the three fixed rows show
     * before the first load. loadMembers replaces it whole rather than editing it in place.
     */
    private ArrayList<Integer> members = new ArrayList<>();

    @Override
    public View onViewPage() {
        // peerId must already hold the argument here, which onConnectApp sets.
        owner = VK.getInstance().getOwner(peerId);
        // Returning false tells Android this layout has no overlapping drawing, so alpha changes
        // need no offscreen buffer.
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        ToolBar toolBar = new ToolBar(getContext());
        // Only the left icon acts, and it closes the screen; actions and search are ignored.
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                if (!isRight) finish();
            }

            @Override
            public void onClickAction(int id) {

            }

            @Override
            public void onSearch(String text, boolean enter) {

            }
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Беседа");
        list = new RecyclerListView(getContext());
        // With the item animator and layout animation off, notifyDataSetChanged redraws the rows
        // without animation.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new Adapter());
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions match the Adapter: 1 clears the history, 2 leaves the chat, and ROWS
                // and above are members. Row 0 has no action.
                if (position == 1) {
                    confirm("Очистить историю сообщений?", new Runnable() {
                        @Override
                        public void run() {
                            // If the controller then reports dialogDeleted for this peer, onEvent
                            // shows the cleared-history message.
                            MessagesController.getInstance().deleteDialog(peerId);
                        }
                    });
                } else if (position == 2 && "default".equals(owner.screenName)) {
                    confirm("Покинуть беседу?", new Runnable() {
                        @Override
                        public void run() {
                            // The first argument is the plain chat id: peer 2000000005 removes the
                            // account's own user id from chat 5.
                            MessagesController.getInstance().removeUserChat(peerId - 2000000000, VK.getInstance().userId);
                            // Queued behind the leave on the same thread, so the rows show the
                            // chat as left.
                            loadMembers(false);
                        }
                    });
                } else if (position >= ROWS && position - ROWS < members.size()) {
                    // Position 3 opens members.get(0). The size check ignores taps past the end of
                    // the current list.
                    addFragment(OwnerFragment.newInstance(members.get(position - ROWS), 1));
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin of barSize puts the list below the toolbar. The toolbar is added last, so
        // it is drawn over the list.
        params.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(list, params);
        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Shows the stored members at once and then asks the server for the chat.
        loadMembers(true);
        return layout;
    }

    /**
     * The action runs only on "Да"; "Отмена" has no listener, so it just closes the dialog.
     */
    private void confirm(String message, final Runnable action) {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Shows the members stored for the chat, then, with fromAPI, asks the server for the chat
     * again; its chatUpdate brings the fresh list.
     */
    private void loadMembers(final boolean fromAPI) {
        // Reading storage happens on the controller's thread, and members and owner are assigned
        // only inside the runnable given to UI.post. The server request is made after that post,
        // so the stored rows are published before the fresh ones.
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Integer> ids = new ArrayList<>();
                for (VKChatUser user : BaseStorage.getInstance().getChatUsers(peerId)) {
                    ids.add(user.ownerId);
                }
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        owner = VK.getInstance().getOwner(peerId);
                        members = ids;
                        list.getAdapter().notifyDataSetChanged();
                    }
                });
                // Only the first call asks the server. The reloads that chatUpdate triggers in
                // onEvent pass false, so a server answer does not lead to another request.
                if (fromAPI) MessagesController.getInstance().updateChat(peerId);
            }
        });
    }

    @Override
    public void onConnectApp() {
        peerId = getArguments().getInt("peer_id");
        // These subscriptions are removed in onDisconnectApp; the two pairs of calls must stay
        // matched.
        AppCenter.getInstance().addObserver(this, AppCenter.chatUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.dialogDeleted);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.chatUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.dialogDeleted);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // chatUpdate carries the peer id or the plain chat id, depending on the sender.
        int peer = (int) args[0];
        // With peerId 2000000005, an event carrying 2000000005 or 5 is handled and any other value
        // returns early. args[0] must be an Integer for the cast to work.
        if (peer != peerId && peer + 2000000000 != peerId) return;
        if (id == AppCenter.chatUpdate) {
            loadMembers(false);
        } else if (id == AppCenter.dialogDeleted) {
            UI.msg("История очищена");
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Peer ids below 2000000000 (users and communities) get their owner page, as
     * ChatFragment.newInstance(id, true) does; chats get this screen.
     */
    public static FragmentBase newInstance(int peerId) {
        // Peer 12345 gets OwnerFragment.newInstance(12345, 1). Peer 2000000003 gets this fragment
        // with "peer_id" set to 2000000003.
        if (2000000000 > peerId) return OwnerFragment.newInstance(peerId, 1);
        Bundle args = new Bundle();
        args.putInt("peer_id", peerId);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * View type 0 (ProfileInfoCell) covers the first ROWS positions and type 1 (DefaultOwnerCell)
     * covers the members. With 5 members there are 8 rows, and position 4 binds members.get(1).
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public int getItemViewType(int position) {
            return position < ROWS ? 0 : 1;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(viewType == 0 ? new ProfileInfoCell(parent.getContext()) : new DefaultOwnerCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if (position < ROWS) {
                ProfileInfoCell cell = (ProfileInfoCell) holder.itemView;
                switch (position) {
                    case 0:
                        cell.icon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_chat_users));
                        cell.title.setText(owner.name);
                        // The count is paired with one of three noun forms, chosen by
                        // Helper.declOfNum from members.size().
                        cell.decs.setText(Helper.declOfNum(members.size(), new String[]{"участник", "участника", "участников"}, false));
                        break;
                    case 1:
                        cell.icon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_chat_delete));
                        cell.title.setText("Очистить историю");
                        cell.decs.setText("Удалить все сообщения беседы");
                        break;
                    case 2:
                        cell.icon.setImageDrawable(AppTheme.getDrawable(R.drawable.close_gray));
                        cell.title.setText("Покинуть беседу");
                        // The chat owner is marked "left" or "kicked" once the user is out.
                        if ("left".equals(owner.screenName)) cell.decs.setText("Вы вышли из чата");
                        else if ("kicked".equals(owner.screenName)) cell.decs.setText("Вас удалили из чата");
                        else cell.decs.setText("Вы больше не будете получать сообщения");
                        break;
                }
            } else {
                // Each member's name and avatar are looked up in VK by owner id every time the row
                // is bound.
                VKOwner member = VK.getInstance().getOwner(members.get(position - ROWS));
                DefaultOwnerCell cell = (DefaultOwnerCell) holder.itemView;
                cell.avatarView.set(member.getUri(), member.name);
                cell.name.setText(member.name);
            }
        }

        @Override
        public int getItemCount() {
            return ROWS + members.size();
        }
    }

    /**
     * A plain holder; onBindViewHolder casts itemView to the cell type its position implies.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public Holder(View itemView) {
            super(itemView);
        }
    }
}
