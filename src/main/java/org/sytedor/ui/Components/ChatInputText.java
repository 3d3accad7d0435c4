/*
 * Builds a vertical chat composer: a shadow strip, a hideable forward bar, a horizontal strip of
 * pending attachments, and an input row with attach, text, emoji and send buttons. Attachments can
 * be reordered by long-press drag and removed by tapping them. The send button, the IME send
 * action, Enter when AppSettings.sendEnter is on, and the text-size slider all go through send().
 * send() hands the text, the adapter's attachments and the emoji flag to the OnInputListener, then
 * resets the composer. Stickers and graffiti skip send() and call onSend directly. The host must
 * call setKeyboardHeight as the soft keyboard opens and closes, because isKeyboard decides how the
 * emoji button and a long-press on send behave, and must call setOnInputListener first, since
 * send() does nothing while the listener is null.
 */
package org.sytedor.ui.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import juli.kondr.kdondr.R;

import org.sytedor.api.models.VKAttachments;
import org.sytedor.api.models.VKDialog;
import org.sytedor.api.models.VKDoc;
import org.sytedor.api.models.VKPhoto;
import org.sytedor.api.models.VKSticker;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.emoji.EmojiUtil;
import org.sytedor.ui.Adapters.AttachmentsAdapter;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

public class ChatInputText extends LinearLayout implements EmojiKeyboard.OnEmojiListener {

    private View attachmentsDivider, forwardDivider;

    private RecyclerListView attachments;
    private AttachmentsAdapter adapter;

    private FrameLayout forward;
    private SimpleTextView forwardTitle, forwardInfo;

    private ImageView emojiIcon;
    private EditText textInput;

    /**
     * Tracks whether the emoji panel is showing; the panel's show and dismiss callbacks flip it,
     * and the emoji button reads it to choose between showing and hiding.
     */
    private boolean isEmojiKeyboard = false;
    private EmojiKeyboard emojiKeyboard = null;
    /**
     * Created on the first qualifying long-press on send and reused after that.
     */
    private TextSizeDialog dialogTextSize = null;

    /**
     * Set once any emoji is inserted and cleared after each send, so a send reports whether an
     * emoji was inserted since the last one.
     */
    private boolean isEmoji = false;
    /**
     * True while the soft keyboard counts as open, meaning setKeyboardHeight last got a height
     * above 100. It gates emoji toggling and the text-size dialog, and it is passed to
     * onClickAttach.
     */
    private boolean isKeyboard = false;

    @Override
    public void onEmojiClicked(String emojiString) {
        isEmoji = true;
        // Inserts at the end of the selection, so a selected range is kept and the emoji goes
        // after it; -1 (no cursor) falls back to the start.
        int index = textInput.getSelectionEnd();
        if (index < 0) {
            index = 0;
        }
        // An exception at any step is swallowed, and isEmoji is already set by then.
        try {
            SpannableStringBuilder editable = new SpannableStringBuilder(emojiString);
            // Replaces emoji characters with image spans 24dp in size, aligned using the field's
            // font descent, before insertion.
            EmojiUtil.addEmojis(getContext(), editable, UI.dp(24), textInput.getPaint().getFontMetricsInt().descent, UI.dp(24));
            textInput.setText(textInput.getText().insert(index, editable));
            // Moves the caret past the inserted text; for example, a 2-char emoji inserted at
            // index 5 leaves the caret at 7.
            int newIndex = index + editable.length();
            textInput.setSelection(newIndex, newIndex);
        } catch (Throwable th) {

        }
    }

    public void addText(final String text) {
        // String concatenation turns the current Editable into plain text, so existing spans such
        // as emoji images are not carried into the new content. Text is appended at the end, not
        // at the cursor.
        textInput.setText(textInput.getText() + text);
    }

    /**
     * Stickers are sent at once as ATTACHMENT_STICKER with empty text, skipping the field and pending
     * attachments. onInputListener is not null-checked here.
     */
    @Override
    public void onStickerClicked(VKSticker sticker) {
        VKAttachments att = new VKAttachments();
        att.sticker = sticker;
        att.type = VKDialog.ATTACHMENT_STICKER;
        onInputListener.onSend("", false, att, 0);
    }

    @Override
    public void onGraffitiClicked(VKDoc graffiti){
        // Graffiti goes out at once as the only entry of docs, with sticker null but the sticker
        // attachment type. onInputListener is not null-checked here.
        VKAttachments att = new VKAttachments();
        att.sticker = null;
        att.docs = new ArrayList<VKDoc>();
        att.docs.add(graffiti);
        att.type = VKDialog.ATTACHMENT_STICKER;
        onInputListener.onSend("", false, att, 0);
    }

    @Override
    public void onBackSpaceClick() {
        // Only a key-down DEL is dispatched; the EditText handles it like a hardware backspace,
        // deleting before the cursor or the selected text.
        textInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiDismiss() {
        // Restores the smiley icon; together with onEmojiShow this keeps the icon and
        // isEmojiKeyboard in step with the panel.
        emojiIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_msg_panel_smile_normal));
        isEmojiKeyboard = false;
    }

    @Override
    public void onEmojiShow() {
        emojiIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_keyboard));
        isEmojiKeyboard = true;
    }

    /**
     * Drives long-press drag reordering of the attachment strip, with swiping disabled. It records
     * where a drag started and where it currently is, so the adapter gets live moves during the
     * drag and one final move when the item is released.
     */
    private class TouchHelperCallback extends ItemTouchHelper.Callback {

        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed down, left and right but not up; the swipe flags are 0.
            int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // When an item is picked up, pending click runnables on the list are cancelled, the
            // item is shown pressed and UI.blockSwipe is set; clearView undoes the last two.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                attachments.cancelClickRunnables(false);
                viewHolder.itemView.setPressed(true);
                UI.blockSwipe = true;
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            UI.blockSwipe = true;
            int sourcePos = source.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            // dragFrom keeps the first source position of the gesture while dragTo follows the
            // latest target. For example, moving item 0 past two neighbours calls onMove(0,1) then
            // onMove(1,2), leaving dragFrom 0 and dragTo 2.
            if (dragFrom == -1) {
               dragFrom = sourcePos;
            }
            dragTo = targetPos;
            // false marks an intermediate step of the drag; clearView reports the final move with
            // true.
            adapter.onItemMove(sourcePos, targetPos, false);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Reports the whole gesture once, e.g. onItemMove(0, 2, true), then resets both
            // markers to -1 for the next drag.
            adapter.onItemMove(dragFrom, dragTo, true);
            dragTo = dragFrom = -1;
            viewHolder.itemView.setPressed(false);
            UI.blockSwipe = false;
        }
    }

    public ChatInputText(Context context) {
        super(context);

        isEmojiKeyboard = false;
        onInputListener = null;

        removeAllViews();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);

        // Children are added top to bottom in this order: shadow, forward bar, its divider,
        // attachments strip, its divider, input row. Hidden sections are GONE and take no space.
        View separator = new View(getContext());
        separator.setBackgroundResource(R.drawable.header_shadow_reverse);
        separator.getBackground().setAlpha(100);
        addView(separator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(3)));

        setMinimumHeight(UI.dp(50.5f));

        //forward container
        forward = new FrameLayout(getContext());
        forward.setBackgroundColor(Color.WHITE);
        forward.setVisibility(View.GONE);

        ImageView forwardIcon = new ImageView(getContext());
        forwardIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_action_forward));
        forwardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        forward.addView(forwardIcon, new FrameLayout.LayoutParams(UI.dp(46), UI.dp(46)));

        forwardTitle = new SimpleTextView(getContext());
        forwardTitle.setTextColor(AppTheme.colorPrimary());
        forwardTitle.setTextSize(14);
        forwardTitle.setTypeface(UI.getTypeface("fonts/rmedium.ttf"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Title and info sit to the right of the 46dp icon; a 52dp left margin and 6dp/24dp top
        // margins place them on two lines.
        lp.setMargins(UI.dp(52), UI.dp(6), UI.dp(16), 0);
        forward.addView(forwardTitle, lp);

        forwardInfo = new SimpleTextView(getContext());
        forwardInfo.setTextColor(Color.GRAY);
        forwardInfo.setTextSize(12);
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(UI.dp(52), UI.dp(24), UI.dp(16), 0);
        forward.addView(forwardInfo, lp);

        ImageView cancel = new ImageView(context);
        cancel.setBackgroundResource(R.drawable.list_selector);
        cancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cancel.setImageDrawable(AppTheme.getDrawable(R.drawable.close_gray));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first and is not null-checked here; setForward with an
                // empty title then hides the bar and its divider.
                onInputListener.onForwardRemove();
                setForward("", "");
            }
        });
        forward.addView(cancel, new FrameLayout.LayoutParams(UI.dp(46), UI.dp(46), Gravity.RIGHT));

        addView(forward, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(46)));

        forwardDivider = new View(context);
        forwardDivider.setVisibility(View.GONE);
        forwardDivider.setBackgroundColor(Color.parseColor("#D8D8D8"));
        addView(forwardDivider, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(0.5f)));

        //attachments container
        attachments = new RecyclerListView(getContext());
        attachments.setBackgroundColor(Color.WHITE);
        attachments.setVerticalScrollBarEnabled(false);
        attachments.setHorizontalScrollBarEnabled(false);
        attachments.setClipToPadding(false);
        attachments.setVisibility(View.GONE);
        attachments.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        attachments.setFocusable(true);
        attachments.setPadding(UI.dp(8), 0, 0, 0);
        attachments.setItemAnimator(null);
        attachments.setLayoutAnimation(null);
        adapter = new AttachmentsAdapter();
        attachments.setAdapter(adapter);
        attachments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Blocks the outer swipe while a finger is on the strip; returning false leaves
                // scrolling and clicks to the list itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        UI.blockSwipe = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        UI.blockSwipe = false;
                        break;
                }
                return false;
            }
        });
        ItemTouchHelper touchHelper = new ItemTouchHelper(new TouchHelperCallback());
        touchHelper.attachToRecyclerView(attachments);
        // Predictive animations are off, like the item animator above, so adapter moves apply
        // without animation.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()){
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        attachments.setLayoutManager(layoutManager);
        attachments.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping an attachment asks for confirmation before removing it.
                removeItem(position);
            }
        });

        addView(attachments, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(76)));

        attachmentsDivider = new View(context);
        attachmentsDivider.setVisibility(View.GONE);
        attachmentsDivider.setBackgroundColor(Color.parseColor("#D8D8D8"));
        addView(attachmentsDivider, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(0.5f)));


        LinearLayout inputContainer = new LinearLayout(context);
        inputContainer.setBackgroundColor(Color.WHITE);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);

        ImageView attachIcon = new ImageView(getContext());
        attachIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        attachIcon.setBackgroundResource(R.drawable.list_selector);
        attachIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_msg_panel_attach));
        attachIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInputListener != null) {
                    onInputListener.onClickAttach(isKeyboard);
                }
            }
        });
        inputContainer.addView(attachIcon, new LinearLayout.LayoutParams(UI.dp(50), UI.dp(46)));

        textInput = new EditText(context) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                // When sendEnter is on, clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show
                // its action key instead of a newline for this multi-line field.
                InputConnection connection = super.onCreateInputConnection(editorInfo);
                if (AppSettings.sendEnter) {
                    editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                }
                return connection;
            }
        };
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                boolean send = false;
                // The IME send action always sends. With sendEnter on, an Enter delivered as
                // IME_NULL sends only on its key-down, so the key-up does not send again.
                // Returning true consumes the event.
                if (action == EditorInfo.IME_ACTION_SEND) {
                    send(0);
                    send = true;
                } else if (keyEvent != null && action == EditorInfo.IME_NULL && AppSettings.sendEnter && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    send(0);
                    send = true;
                }
                return send;
            }
        });
        textInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Handles Enter arriving as a key event, as from a hardware keyboard; returning
                // true keeps the newline out of the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER && AppSettings.sendEnter && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    send(0);
                    return true;
                }
                return false;
            }
        });
        // IME_FLAG_NO_EXTRACT_UI keeps the IME from opening its fullscreen editor. The field grows
        // to 4 lines and then scrolls, with text anchored to the bottom.
        textInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        textInput.setInputType(textInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        textInput.setSingleLine(false);
        textInput.setMaxLines(4);
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textInput.setGravity(Gravity.BOTTOM);
        textInput.setPadding(UI.dp(6), UI.dp(11), 0, UI.dp(12));
        textInput.setBackgroundDrawable(null);
        textInput.setTextColor(Color.BLACK);
        textInput.setHintTextColor(0xffb2b2b2);
        textInput.setHint("Сообщение");
        inputContainer.addView(textInput, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));


        emojiIcon = new ImageView(context);
        emojiIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        emojiIcon.setBackgroundResource(R.drawable.list_selector);
        emojiIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_msg_panel_smile_normal));
        emojiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the keyboard open, the button toggles the panel. Otherwise it focuses the
                // field, opens the soft keyboard and shows the panel 500 ms later.
                if (isKeyboard) {
                    if (isEmojiKeyboard) {
                        hideEmojiKeyboard();
                    } else {
                        showEmojiKeyboard();
                    }
                } else {
                    textInput.requestFocus();
                    UI.showKeyboard(textInput);
                    showEmojiKeyboard(500);
                }
            }
        });
        inputContainer.addView(emojiIcon, new LinearLayout.LayoutParams(UI.dp(54), UI.dp(46)));

        ImageView sendIcon = new ImageView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Logs every touch event on the send button at error level before normal handling.
                Log.e("SendButtonEvent", String.valueOf(event));
                return super.onTouchEvent(event);
            }
        };
        sendIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        sendIcon.setBackgroundResource(R.drawable.list_selector);
        sendIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_msg_panel_send));
        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(0);
            }
        });
        sendIcon.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Any showing size dialog is dismissed first, whether or not a new one opens.
                if (dialogTextSize != null) {
                    dialogTextSize.dismiss();
                }
                // The size dialog opens only with the keyboard open, fewer than 9 attachments and
                // non-empty text. Otherwise false is returned, so the long-press is not consumed.
                if (isKeyboard && adapter.getItemCount() < 9 && !TextUtils.isEmpty(textInput.getText())) {
                    if (dialogTextSize == null) {
                        dialogTextSize = new TextSizeDialog(getContext());
                        dialogTextSize.setOnTextSizeListener(new TextSizeDialog.OnTextSizeListener() {
                            @Override
                            public void onSizeText(int progress, boolean send) {
                                // The slider adds progress to the 18dip base, e.g. progress 6
                                // gives 24dip; on send, the same progress is passed as
                                // additionalSize.
                                textInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 + progress);
                                if(send) {
                                    send(progress);
                                }
                            }
                        });
                    }
                    dialogTextSize.createSeekBar(view);
                    dialogTextSize.show();
                    return true;
                }
                return false;
            }
        });
        inputContainer.addView(sendIcon, new LinearLayout.LayoutParams(UI.dp(54), UI.dp(46)));
        addView(inputContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFinish(int imgId, VKPhoto image) {
        adapter.setFinishImg(imgId, image);
    }

    public void addAttach(Object vkItem) {
        // Caps the strip at 10 items, and further items are dropped silently. Adding an item makes
        // the strip and its divider visible.
        if (adapter.getItemCount() < 10) {
            attachments.setVisibility(VISIBLE);
            attachmentsDivider.setVisibility(VISIBLE);
            adapter.addItem(vkItem);
        }
    }

    public ArrayList<String> getAttachmentsIds() {
        // Returns a new empty list when the adapter has no attachments object.
        return adapter.getAttachments() == null ? new ArrayList<String>() : adapter.getAttachments().getIdsArrray();
    }

    public void setActiveUpload(int id) {
        adapter.setActiveImg(id);
    }

    public void setProgress(int id, int progress) {
        adapter.setProgress(id, progress);
    }

    public void setForward(String title, String subtitle) {
        // A null or empty title hides the bar and its divider; the texts are set in both cases.
        if (TextUtils.isEmpty(title)) {
            forward.setVisibility(View.GONE);
            forwardDivider.setVisibility(GONE);
        } else {
            forward.setVisibility(View.VISIBLE);
            forwardDivider.setVisibility(VISIBLE);
        }
        forwardTitle.setText(title);
        forwardInfo.setText(subtitle);
    }

    public int getAttachmentsSize() {
        return adapter.getItemCount();
    }

    private void removeItem(final int position) {
        // Out-of-range positions are ignored. The position is captured now and used when Yes is
        // pressed.
        if(position >= 0 && position < adapter.getItemCount()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Убрать");
            alert.setMessage("Удалить этот объект из прикреплений?")
            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // removeItem returns the remaining count; at zero the strip and divider are
                    // hidden and the adapter is cleared.
                    int cnt = adapter.removeItem(position);
                    if(cnt <= 0) {
                        attachments.setVisibility(GONE);
                        attachmentsDivider.setVisibility(GONE);
                        adapter.clear();
                    }
                }
            })
            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            })
            .show();

        }
    }

    /**
     * Common send path; additionalSize is 0 except from the text-size slider. It returns without
     * doing anything when no listener is set.
     */
    private void send(int additionalSize) {
        if (onInputListener != null) {
            UI.blockSwipe = false;
            // The text is trimmed, so whitespace-only input counts as empty.
            String text = String.valueOf(textInput.getText()).trim();
            // With adapter.activeImg at 0, the adapter's attachments (possibly null) are sent,
            // then the strip is hidden and cleared. Nothing is sent or reset only when there are
            // no attachments, the text is empty and the forward bar is hidden.
            if (adapter.activeImg == 0) {
                VKAttachments attachments = adapter.getAttachments();
                if (attachments == null) {
                    if (TextUtils.isEmpty(text)) {
                        if (forward.getVisibility() == GONE) {
                            return;
                        }
                    }
                }
                onInputListener.onSend(text, isEmoji, attachments, additionalSize);
                this.attachments.setVisibility(View.GONE);
                attachmentsDivider.setVisibility(View.GONE);
                adapter.clear();
            } else {
                // With a nonzero activeImg, the attachments stay in the strip and only text is
                // sent; this still needs text or a visible forward bar.
                if (TextUtils.isEmpty(text) && forward.getVisibility() == GONE) {
                    return;
                }
                onInputListener.onSend(text, isEmoji, null, additionalSize);
            }
            // After each actual send, the field is emptied, the emoji flag cleared, the text size
            // reset to 18dip and the size dialog closed.
            textInput.setText("");
            isEmoji = false;
            textInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            if(dialogTextSize != null) {
                dialogTextSize.dismissInternal();
            }
        }
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

    /**
     * Set only through setOnInputListener and null until then.
     */
    private OnInputListener onInputListener;

    public interface OnInputListener {
        /**
         * addTextSize is the extra dip size chosen on the slider, 0 for ordinary sends;
         * attachments may be null.
         */
        void onSend(String text, boolean isEmoji, VKAttachments attachments, int addTextSize);

        /**
         * canHideKeyboard receives isKeyboard, which is true when the soft keyboard counts as
         * open.
         */
        void onClickAttach(boolean canHideKeyboard);

        void onForwardRemove();
    }

    public void setKeyboardHeight(int height) {
        // Heights of 100 or less count as a closed keyboard, e.g. 0 when it hides, and closing
        // also hides the emoji panel and size dialog. An open keyboard's height is stored in the
        // static EmojiKeyboard.keyboardHeight and applied to an existing panel.
        if (height > 100) {
            isKeyboard = true;
            EmojiKeyboard.keyboardHeight = height;
            if (emojiKeyboard != null) {
                emojiKeyboard.setHeight(height);
            }
        } else {
            isKeyboard = false;
            hideEmojiKeyboard();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Hides the panel and dialog, then finishes the emoji keyboard if one was created.
        hideEmojiKeyboard();
        if (emojiKeyboard != null) {
            emojiKeyboard.finish();
        }
    }

    private void showEmojiKeyboard(int time) {
        // Posts the show through UI.post with the given delay in milliseconds.
        UI.post(new Runnable() {
            @Override
            public void run() {
                showEmojiKeyboard();
            }
        }, time);
    }

    private void showEmojiKeyboard() {

        // The panel is created on first use with this view as its listener and shown against the
        // root view.
        if (emojiKeyboard == null) {
            emojiKeyboard = new EmojiKeyboard(getContext());
            emojiKeyboard.setListener(this);
        }
        emojiKeyboard.show(getRootView());
    }

    public void hideEmojiKeyboard() {
        if (emojiKeyboard != null) {
            emojiKeyboard.dismiss();
        }
        // Also closes the text-size dialog, so a closing keyboard or a detach closes both.
        if(dialogTextSize != null) {
            dialogTextSize.dismissInternal();
        }
    }

}
