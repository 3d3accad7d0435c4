/*
 * Shows one wall post with its comments and, when the post allows posting, an input bar for
 * writing new ones. onViewPage rebuilds the post from the JSON string that newInstance put in the
 * arguments. It then lays out a list under a toolbar, seeds the adapter with the post and a marker
 * item, and calls getComments, which fetches a page on the MessagesController thread and hands it
 * to the adapter on the UI thread. Comments sent through onSend appear at once under a random
 * temporary id, then are swapped for the server's id or removed on failure. Picked attachments,
 * upload progress and attachments chosen in other screens reach chatInputText through
 * onClickAttach and the AppCenter events registered in onConnectApp.
 */
package org.sytedor.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import juli.kondr.kdondr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytedor.api.VK;
import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKComment;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKPost;
import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.Application;
import org.sytedor.messenger.Helper;
import org.sytedor.messenger.MediaController;
import org.sytedor.messenger.MessagesController;
import org.sytedor.ui.Adapters.FeedAdapter;
import org.sytedor.ui.Components.AttachDialog;
import org.sytedor.ui.Components.ChatInputText;
import org.sytedor.ui.Components.FixedFrameLayout;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.RecyclerListView;
import org.sytedor.ui.Components.ToolBar;
import org.sytedor.ui.Components.ZhukovLayout;

public class PostFragment extends FragmentBase implements ChatInputText.OnInputListener, AppCenter.AppListener{

    private LinearLayoutManager layoutManager;
    private FeedAdapter adapter;
    private ChatInputText chatInputText;
    private VKPost post;
    /**
     * prevInputHeight is the input-bar height the list's bottom margin was last set for; postId
     * and ownerId are copied from the parsed post and are used in every request and to match
     * AppCenter events to this post.
     */
    private int prevInputHeight, postId, ownerId;
    private RecyclerListView list;
    /**
     * Read once from the arguments; when set, the list jumps to its last item after the first
     * comment page loads.
     */
    private boolean scrollToComment;

    @Override
    public View onViewPage() {

        scrollToComment = getArguments().getBoolean("scrollToComment");

        // A post that fails to parse or parses to null closes the fragment and returns an empty
        // view, so nothing below runs without a post.
        post = null;
        try {
            post = VKPost.newInstance(new JSONObject(getArguments().getString("post")));
            if(post == null)
                throw  new Throwable();
        } catch(Throwable e) {
            finish();
            return new View(getContext());
        }
        assert post != null;
        postId = post.id;
        ownerId = post.ownerId;

        FixedFrameLayout layout = new FixedFrameLayout(getContext());
        layout.setFitsSystemWindows(true);

        final ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                if(!isRight)
                    finish();
            }

            @Override
            public void onSearch(String text, boolean isSubmit) {}

            @Override
            public void onClickAction(int id) {}
        });
        toolBar.setIcon(R.drawable.ic_back);
        toolBar.setTitle("Запись на стене");

        list = new RecyclerListView(getContext());
        list.setItemAnimator(null);
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        list.removeClickListener();
        list.setLayoutAnimation(null);
        list.setAdapter(adapter = new FeedAdapter(false));
        // Predictive animations are turned off here, and the item animator is null, so adapter
        // inserts and removals show without animation.
        list.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        // Layout starts from the top for the lone post; getComments switches to stacking from the
        // end once a first page of more than two comments arrives.
        layoutManager.setStackFromEnd(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Starting height for the input bar. The list's bottom margin is this height minus 3 dp,
        // so it slightly underlaps the bar: 50.5 dp gives a 47.5 dp margin.
        prevInputHeight = UI.dp(50.5f);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if(post.can_post)
            listParams.setMargins(0, toolBar.barSize, 0, prevInputHeight - UI.dp(3f));
        else
            listParams.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(list, listParams);

        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // chatInputText only exists when the post allows comments, so everything that touches it
        // depends on can_post.
        if(post.can_post) {
            chatInputText = new ChatInputText(getContext());
            chatInputText.setOnInputListener(this);
            layout.addView(chatInputText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // On each relayout of the input bar, derives the keyboard height from the bar's top
            // edge and resizes the list when the bar's own height has changed.
            chatInputText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Log.e("ResizeItemView", "start");

                    // Layout changes while the fragment is hidden are ignored, so neither the
                    // keyboard height nor the list margin changes then.
                    if (!isVisible()) {
                        Log.e("ResizeItemView", "stop. Not visible");
                        return;
                    }

                    int screenHeight = UI.displaySize.y;

                    // When the app has no stored status bar height, the system status_bar_height
                    // dimension is taken off the screen height, so the gap below the bar is
                    // measured against the window rather than the whole display.
                    if (UI.statusBarHeight == 0) {
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            screenHeight = Math.abs(screenHeight - getResources().getDimensionPixelSize(resourceId));
                        }
                    }

                    // Keyboard height is the gap below the bar's top minus the bar itself: screen
                    // 1920, top 1200 and bar 150 give |1920 - 1200| - 150 = 570.
                    if (screenHeight != top) {
                        chatInputText.setKeyboardHeight(Math.abs(Math.abs(screenHeight - top) - chatInputText.getHeight()));
                    }

                    Log.e("ResizeItemView", "prevInputHeight: " + String.valueOf(prevInputHeight));
                    Log.e("ResizeItemView", "chatInputText.getHeight(): " + String.valueOf(chatInputText.getHeight()));

                    // The list's params are only replaced, which requests another layout, when the
                    // bar's height really changed; an unchanged height leaves the list alone.
                    if (prevInputHeight == chatInputText.getHeight()) {
                        Log.e("ResizeItemView", "stop. size ok");
                    } else {
                        prevInputHeight = chatInputText.getHeight();
                        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        listParams.setMargins(0, toolBar.barSize, 0, prevInputHeight - UI.dp(3f));
                        list.setLayoutParams(listParams);
                    }
                }
            });
        }

        // First page of items: the post itself followed by the string "1", which the more-click
        // handler re-inserts at index 1.
        ArrayList<Object> preview = new ArrayList<>();
        preview.add(post);
        preview.add("1");

        adapter.addItems(preview, false);

        getComments(0);

        // Offset -100000 minus the top padding puts the last item's top far above the list, so the
        // list shows the end of its content rather than the item's top.
        if(scrollToComment)
            layoutManager.scrollToPositionWithOffset(adapter.getItemCount()-1, -100000 - list.getPaddingTop());

        // Loading older comments removes the adapter's excess items, puts the "1" marker back at
        // index 1, and requests the next page.
        adapter.setOnMoreClick(new FeedAdapter.OnMoreClick() {
            @Override
            public void onMoreClick() {
            adapter.removeExcess();
            adapter.addItem(1, "1");
            // Offset is the item count minus the post and the marker: 22 items give an offset of
            // 20.
            getComments(Math.abs(adapter.getItemCount() - 2));
            }
        });

        return layout;
    }


    /**
     * Fetches one page of comments starting at offset through an execute call, whose code is the
     * raw get_comments resource; only the "items" array of the reply is read.
     */
    private void getComments(final int offset) {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                VK.Params params = new VK.Params("execute");
                params.put("owner_id", ownerId);
                params.put("post_id", postId);
                params.put("offset", offset);
                params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message,can_message,screen_name,contacts,status," +
                        "first_name_ins,last_name_ins,first_name_acc,last_name_acc,first_name_dat,last_name_dat");

                params.put("code", Helper.getRaw(R.raw.get_comments));

                final ArrayList<VKComment> comments = new ArrayList<>();
                try {
                    JSONArray array = VK.getInstance().get(params).getJSONArray("items");
                    for (int i = 0; i < array.length(); i++)
                        comments.add(new VKComment(array.getJSONObject(i)));
                } catch (Throwable ignored) {
                    UI.msg("Не удалось загрузить комментарии");
                }

                // The server list is reversed so the adapter shows comments oldest first; a failed
                // request is reported, leaves the list empty and only the placeholder logic below
                // runs.
                Collections.reverse(comments);
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first page switches the list to stack from the end, and only
                        // when it has more than two comments.
                        if(offset == 0 && comments.size() > 2) {
                            layoutManager.setStackFromEnd(true);
                        }
                        adapter.removeExcess();
                        // Comments are added in one batch; the second argument is true for every
                        // page after the first.
                        adapter.addItems(comments, offset != 0);
                        // When the post counts more comments than the list holds, the shortfall
                        // goes in at index 1: a count of 50 with 21 items inserts 50 - 20 = 30.
                        if(post.comment_count > Math.abs(adapter.getItemCount() - 1)) {
                            adapter.addItem(1, Math.abs(post.comment_count - Math.abs(adapter.getItemCount() - 1) ));
                        }
                        // Jumping to the end happens after the first page only, so paging in older
                        // comments leaves the scroll position where it was.
                        if(scrollToComment) {
                            if (offset == 0)
                                scrollToBottom();
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same large negative offset as the initial scroll, so the end of the last item comes
     * into view.
     */
    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(adapter.getItemCount()-1, -100000 - list.getPaddingTop());
    }

    @Override
    public void onConnectApp() {
        // Each of the three events registered here is removed in onDisconnectApp; onEvent only
        // reacts while they are registered.
        AppCenter.getInstance().addObserver(this, AppCenter.uploadPhoto);
        AppCenter.getInstance().addObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().addObserver(this, AppCenter.addAttachments);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.uploadPhoto);
        AppCenter.getInstance().removeObserver(this, AppCenter.updateOwner);
        AppCenter.getInstance().removeObserver(this, AppCenter.addAttachments);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onEvent(int id, Object... args) {
        // args[0] holds the chosen items and args[1] the peer they were picked for; they are added
        // only when that peer is this post's owner.
        if(id == AppCenter.addAttachments) {
            ArrayList<Object> items = (ArrayList<Object>) args[0];
            final int peerId = (int) args[1];

            if(peerId == ownerId) {
                for (Object item : items)
                    chatInputText.addAttach(item);
            }
        } else if(id == AppCenter.updateOwner) {
            final int updPeerId = (Integer) args[0];
        } else if(id == AppCenter.uploadPhoto) {
            // Upload events carry status, peer id, image id, progress and the photo, in that
            // order; images picked here are tagged with ownerId, so only their uploads match.
            final int status = (Integer) args[0];
            final int peerId = (Integer) args[1];
            final int imgId = (Integer) args[2];
            final int progress = (Integer) args[3];
            final VKPhoto vkPhoto = (VKPhoto) args[4];

            // Input-bar updates go through UI.post, so they run on the UI thread whichever thread
            // raised the event.
            if(peerId == ownerId) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // The start marks the image active, progress reports progress and the
                        // finish gives the finished photo; other values are ignored.
                        switch (status) {
                            case MessagesController.UPLOAD_START:
                                chatInputText.setActiveUpload(imgId);
                                break;
                            case MessagesController.UPLOAD_FINISH:
                                chatInputText.setFinish(imgId, vkPhoto);
                                break;
                            case MessagesController.UPLOAD_PROGRESS:
                                chatInputText.setProgress(imgId, progress);
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The post goes into the arguments as its string form, and onViewPage parses that string with
     * new JSONObject, so the post's text must be JSON that VKPost.newInstance accepts.
     */
    public static PostFragment newInstance(VKPost post, boolean scrollToComment) {
        Bundle args = new Bundle();
        args.putString("post", String.valueOf(post));
        args.putBoolean("scrollToComment", scrollToComment);

        PostFragment postFragment = new PostFragment();
        postFragment.setArguments(args);
        return postFragment;
    }

    @Override
    public void onForwardRemove() {
    }

    /**
     * Sends a comment on the worker thread and shows it at once. A local VKComment with a random
     * id goes into the list first; after the wall.createComment request it is replaced under the
     * returned comment_id, or removed if the request fails.
     */
    @Override
    public void onSend(final String text, boolean isEmoji, final VKAttachments attach, int addTextSize) {
        MessagesController.getInstance().thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The same random number is the request's guid and the local comment's id, which
                // replaceItem uses to find the placeholder later.
                final int randId = Helper.rand();

                VK.Params params = new VK.Params("wall.createComment");
                params.put("owner_id", ownerId);
                params.put("post_id", postId);
                params.put("message", text);
                params.put("guid", randId);

                // A sticker is sent as sticker_id instead of the attachments list; attachment ids
                // are only sent when there is no sticker.
                if(attach != null) {
                    if(attach.sticker != null) {
                        params.put("sticker_id", attach.sticker.id);
                    } else
                        params.put("attachments", attach.getIds());
                }


                final VKComment comment = new VKComment();
                comment.id = randId;
                comment.from_id = VK.getInstance().userId;

                comment.attachments = attach;

                if(attach != null) {
                    comment.attachments = attach;
                    // Thumbnail sizes for media are computed before the comment is shown, so it is
                    // drawn with laid-out media.
                    if(comment.attachments.media != null && comment.attachments.media.size() != 0)
                        ZhukovLayout.processThumbs(UI.maxThumbsWidth, UI.maxThumbsWidth, comment.attachments.media);
                }

                comment.date = Helper.getUnix();
                comment.text = text;
                comment.like_count = 0;
                comment.user_likes = false;
                comment.reply_to_user = 0;
                comment.reply_to_comment = 0;

                // The local comment is shown before the network call, so it appears even while the
                // request is pending.
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addItem(comment);
                        scrollToBottom();
                    }
                });

                try {
                    JSONObject result = VK.getInstance().get(params);
                    // The server id overwrites the local one, while replaceItem still looks the
                    // item up by the random id.
                    comment.id = result.getInt("comment_id");

                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.replaceItem(randId, comment);
                        }
                    });
                } catch (Throwable t) {
                    // On any failure, whether the request or the comment_id read, comment.id still
                    // holds the random id, so the placeholder is removed.
                    UI.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.removeItem(comment.id);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the attach dialog once external storage write permission is held; without it,
     * permission is requested and the method calls itself again only if granted.
     */
    @Override
    public void onClickAttach(final boolean isKeyboard) {
        if(!Helper.isPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Helper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new Helper.PermissionListener() {
                @Override
                public void onPermissionResult(boolean isAllow) {
                    if(isAllow)
                        onClickAttach(isKeyboard);
                }
            });
        } else {
            AttachDialog attachDialog = new AttachDialog(getContext());
            attachDialog.isShowKeyBoard = isKeyboard;
            attachDialog.onButtonClick = new AttachDialog.OnButtonClick() {
                @Override
                public void onButtonClick(final int id) {
                    switch (id) {
                        case 1: //Photo
                            // The camera writes to a file path made beforehand; nothing starts if
                            // no path could be made or no app handles the capture intent.
                            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            final File picturePath = MediaController.getInstance().generatePicturePath();
                            if (picturePath != null && takePictureIntent.resolveActivity(Application.context.getPackageManager()) != null) {
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picturePath));
                                Helper.startActivityForResult(takePictureIntent, 1, new Helper.OnResultActivity() {
                                    @Override
                                    public void onActivityResult(Intent result, int requestCode, boolean success) {
                                        // The result is judged by whether the target file exists,
                                        // not by the returned intent, since the photo goes
                                        // straight to the EXTRA_OUTPUT file.
                                        File file = new File(picturePath.getAbsolutePath());
                                        if (file.exists()) {
                                            MediaController.Image image = MediaController.getInstance().getRealImage(Uri.fromFile(file));
                                            if(image == null) {
                                                Toast.makeText(getContext(), "Нельзя выбрать это фото", Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Tagging the image with ownerId and postId lets the
                                                // upload events from MessagesController be matched
                                                // back to this post.
                                                image.forPeerId = ownerId;
                                                image.forItemId = postId;
                                                MessagesController.getInstance().addImage(image);
                                                chatInputText.addAttach(image);
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case 2: //Galery
                            Intent photoPickerIntent = new Intent();
                            photoPickerIntent.setType("image/*");
                            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                            Helper.startActivityForResult(Intent.createChooser(photoPickerIntent, "Выбрать фото"), 1, new Helper.OnResultActivity() {
                                @Override
                                public void onActivityResult(Intent result, int requestCode, boolean success) {
                                    // A cancelled or empty pick returns without adding anything.
                                    if(result == null || result.getData() == null)
                                        return;
                                    MediaController.Image image = MediaController.getInstance().getRealImage(result.getData());
                                    if(image == null) {
                                        Toast.makeText(getContext(), "Нельзя выбрать это фото", Toast.LENGTH_SHORT).show();
                                    } else {
                                        image.forItemId = postId;
                                        image.forPeerId = ownerId;
                                        MessagesController.getInstance().addImage(image);
                                        chatInputText.addAttach(image);
                                    }
                                }
                            });
                            break;
                        case 3:
                            // The limit passed is 10 minus the attachments already in the bar: 3
                            // attached leave 7. The current ids go along with it.
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_AUDIO, ownerId, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        case 4:
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_VIDEO, ownerId, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        case 5:
                            addFragment(AttachFragment.newInstance(AttachFragment.TYPE_DOC, ownerId, Math.abs(chatInputText.getAttachmentsSize() - 10), chatInputText.getAttachmentsIds()));
                            break;
                        case 6:
                        case 7:
                            // Choices 6 and 7 only show a long toast; no attachment is added.
                            Toast.makeText(getContext(), "Функция будет доступна в следующей версии.", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onAddImage(MediaController.Image image) {
                    MessagesController.getInstance().addImage(image);
                    chatInputText.addAttach(image);
                }
            };
            attachDialog.show();
        }
    }
}
