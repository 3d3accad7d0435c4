/*
 * Builds and runs an attach menu dialog: a white panel with a horizontal strip of recent photo
 * thumbnails above two rows of four action buttons. onCreateView builds the panel hidden,
 * registers for the photosLoaded event and requests photos; onEvent then swaps the strip's loading
 * adapter for a photo or empty-state adapter. Tapping thumbnails toggles them in an ordered
 * selection of up to ten, which relabels the eighth button as a send action with a count.
 * onDialogCreated reveals the panel with a circular animation when animations are enabled on
 * Lollipop or later, and onDismiss plays it in reverse before closing. Button taps report a tag to
 * the OnButtonClick listener or hand over the selected images.
 */
package org.sytedor.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import juli.kondr.kdondr.R;

import org.sytedor.messenger.AppCenter;
import org.sytedor.messenger.AppSettings;
import org.sytedor.messenger.MediaController;
import org.sytedor.ui.Adapters.EmptyAdapter;
import org.sytedor.ui.Adapters.ProgressAdapter;
import org.sytedor.ui.AppTheme;
import org.sytedor.ui.UI;

/**
 * Bottom-sheet attach menu: a horizontal strip of recent photos over two rows of four action
 * buttons. It listens for AppCenter.photosLoaded from onCreateView until it closes.
 */
public class AttachDialog extends FixedDialog implements AppCenter.AppListener {
    /**
     * Root panel returned by onCreateView; kept so the reveal animations can read its bounds and
     * toggle its visibility.
     */
    private LinearLayout container;
    /**
     * Receiver for button taps and selected images; onCreateView resets it to null, so a listener
     * assigned before the view is built is cleared.
     */
    public OnButtonClick onButtonClick;
    /**
     * Selected image ids mapped to their positions in images; the LinkedHashMap keeps tap order,
     * which drives the numbers on the check boxes and the order images are delivered in.
     */
    private LinkedHashMap<Integer, Integer> selectImages;
    private RecyclerListView photos;
    /**
     * Photo list from the last photosLoaded event; positions in the strip and the values in
     * selectImages index into it.
     */
    private ArrayList<MediaController.Image> images;
    /**
     * One popup animation shared by all eight buttons.
     */
    private Animation animationPopup;
    /**
     * The eight action buttons in tag order, so buttons[i] carries tag i + 1; index 7 is the slot
     * relabelled by updateAttach.
     */
    private View[] buttons;
    /**
     * Picks the vertical anchor of the reveal pin: the panel's top edge when true, its bottom edge
     * otherwise; reset to false on each onCreateView.
     */
    public boolean isShowKeyBoard;

    /**
     * onButtonClick receives tags 1 to 7; tag 8 never reaches it, and instead onAddImage is called
     * once per selected image when the eighth button is pressed.
     */
    public interface OnButtonClick {
        void onButtonClick(int id);

        void onAddImage(MediaController.Image image);
    }

    @Override
    public void onEvent(int id, Object... args) {
        // args[0] is expected to be the ArrayList of images; events with any other id are ignored.
        if (id == AppCenter.photosLoaded) {
            images = (ArrayList<MediaController.Image>) args[0];
            // An empty result shows a placeholder adapter with a no-photos message instead of a
            // blank strip.
            if (images.size() == 0) {
                photos.setAdapter(new EmptyAdapter("Нету фотографий"));
            } else {
                photos.setAdapter(new PhotosAdapter());
            }
        }
    }

    public AttachDialog(Context context) {
        super(context);
    }

    @Override
    public View onCreateView() {
        // Every per-view field is reset here, so reopening the dialog starts with no selection, no
        // listener and the bottom anchor.
        isShowKeyBoard = false;
        images = new ArrayList<>();
        selectImages = new LinkedHashMap<>();
        onButtonClick = null;
        // The shadow stays hidden until onDialogCreated shows it, after the reveal finishes when
        // animated.
        shadow.setVisibility(View.GONE);
        container = new LinearLayout(getContext()) {
            @SuppressLint("NewApi")
            @Override
            public boolean hasOverlappingRendering() {
                // Returning false lets the framework skip the offscreen buffer when the panel's
                // alpha changes.
                return false;
            }
        };
        container.setBackgroundColor(Color.WHITE);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(300)));
        container.setWillNotDraw(false);
        // Invisible rather than gone, so the panel is laid out and has real bounds for the reveal
        // math before it is shown.
        container.setVisibility(View.INVISIBLE);
        // Hardware layer for the reveal; onDismiss drops it back to LAYER_TYPE_NONE once the
        // closing animation ends.
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        photos = new RecyclerListView(getContext());
        photos.setBackgroundResource(R.drawable.item_line);
        photos.setVerticalScrollBarEnabled(true);
        photos.setClipToPadding(false);
        photos.setPadding(UI.dp(8), 0, UI.dp(2), 0);
        // Selection changes redraw through notifyDataSetChanged; with no item animator the cells
        // update in place without change fades.
        photos.setItemAnimator(null);
        photos.setLayoutAnimation(null);
        // The progress adapter stands in until photosLoaded arrives.
        photos.setAdapter(new ProgressAdapter());
        photos.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photos.setLayoutManager(layoutManager);
        photos.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignore taps that no longer map to an adapter position.
                if (position != RecyclerView.NO_POSITION) {
                    try {
                        MediaController.Image img = images.get(position);
                        // Tapping a selected image deselects it; deselecting still works when the
                        // limit is reached.
                        if (selectImages.containsKey(img.id)) {
                            selectImages.remove(img.id);
                        } else {
                            // At most ten images can be selected: the eleventh tap returns early
                            // and nothing is redrawn.
                            if (selectImages.size() >= 10) {
                                return;
                            }
                            selectImages.put(img.id, position);
                        }
                        updateAttach();
                    } catch (Throwable e) {
                        if (photos.getAdapter() != null) {
                            photos.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(98));
        layoutParams.setMargins(0, UI.dp(6), 0, 0);
        container.addView(photos, layoutParams);
        animationPopup = AnimationUtils.loadAnimation(getContext(), R.anim.menu_item_popeup);
        // The offset delays each button's pop-in by 150 ms after startAnimation, so the buttons
        // appear once the 320 ms reveal is under way.
        animationPopup.setStartOffset(150);
        buttons = new View[8];
        AttachButton button;
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(UI.dp(8), UI.dp(12), UI.dp(8), 0);
        {
            button = new AttachButton(getContext());
            button.setTag(1);
            button.setTextAndIcon("Камера", R.drawable.attach_camera);
            // Zero width with weight 1 splits the row's width equally among its four buttons.
            ll.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[0] = button;
        }
        {
            button = new AttachButton(getContext());
            button.setTag(2);
            button.setTextAndIcon("Галерея", R.drawable.attach_gallery);
            ll.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[1] = button;
        }
        {
            button = new AttachButton(getContext());
            button.setTag(3);
            button.setTextAndIcon("Музыка", R.drawable.attach_audio);
            ll.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[2] = button;
        }
        {
            button = new AttachButton(getContext());
            button.setTag(4);
            button.setTextAndIcon("Видео", R.drawable.attach_video);
            ll.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[3] = button;
        }
        container.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(94)));
        ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(UI.dp(8), UI.dp(12), UI.dp(8), 0);
        {
            button = new AttachButton(getContext());
            button.setTag(5);
            button.setTextAndIcon("Документ", R.drawable.attach_document);
            // All four buttons in this row share the same width spec and weight, so they also get
            // equal shares.
            ll.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[4] = button;
        }
        {
            button = new AttachButton(getContext());
            button.setTag(6);
            button.setTextAndIcon("Место", R.drawable.attach_location);
            ll.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[5] = button;
        }
        {
            button = new AttachButton(getContext());
            button.setTag(7);
            button.setTextAndIcon("Граффити", R.drawable.attach_graffiti);
            ll.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[6] = button;
        }
        {
            // The eighth button starts blank with the hidden icon; updateAttach turns it into the
            // send button, and its tag 8 routes taps to the send path in AttachButton.onClick.
            button = new AttachButton(getContext());
            button.setTag(8);
            button.setTextAndIcon("", R.drawable.attach_hidden);
            ll.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            buttons[7] = button;
        }
        container.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(94)));
        // Registering before the request puts the listener in place for the photosLoaded result;
        // onDismiss or a non-send button tap removes it.
        AppCenter.getInstance().addObserver(this, AppCenter.photosLoaded);
        MediaController.getInstance().getPhotos();
        return container;
    }

    @Override
    public void onDialogCreated() {
        // Without animations, or below Lollipop where createCircularReveal is unavailable, panel
        // and shadow simply appear.
        if (AppSettings.isAnimation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimatorSet animatorSet = new AnimatorSet();

                        // The reveal pin sits 28 in from the left and 23 above the panel's bottom
                        // edge, or above its top edge when isShowKeyBoard is set.
                        int cx = UI.dp(28);
                        int cy;
                        if (isShowKeyBoard) {
                            cy = container.getTop() - UI.dp(23);
                        } else {
                            cy = container.getBottom() - UI.dp(23);
                        }

                        // The radius has to reach the corner farthest from the pin: a 360 by 300
                        // panel with its top at 0 puts the pin at (28, 277), so dx = max(28, 332)
                        // = 332, dy = max(277, 23) = 277 and the radius is hypot(332, 277) ≈ 432.
                        int dx = Math.max(cx, container.getWidth() - cx);
                        int dy = Math.max(cy, container.getHeight() - cy);

                        float finalRadius = (float) Math.hypot(dx, dy);
                        ArrayList<Animator> animators = new ArrayList<>(1);
                        // A failure to create the reveal is swallowed, leaving the set with no
                        // animators.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                animators.add(ViewAnimationUtils.createCircularReveal(container, cx, cy, 0, finalRadius));
                            }
                        } catch (Throwable e) {

                        }

                        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                        animatorSet.setDuration(320);
                        animatorSet.playTogether(animators);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                // The buttons pop in as the reveal starts, each running the shared
                                // animation with its 150 ms offset.
                                for (int i = 0; i < 8; i++) {
                                    buttons[i].startAnimation(animationPopup);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The shadow shows only once the panel is fully revealed.
                                shadow.setVisibility(View.VISIBLE);
                            }
                        });

                        // Made visible just before start so the first reveal frame clips it to a
                        // zero radius instead of flashing the whole panel.
                        container.setVisibility(View.VISIBLE);
                        animatorSet.start();
                    }
                });

            } else {
                shadow.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            }
        } else {
            shadow.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss() {
        // Unregistering first means a photosLoaded event arriving during the close animation no
        // longer swaps adapters.
        AppCenter.getInstance().removeObserver(this, AppCenter.photosLoaded);
        if (AppSettings.isAnimation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            int cx = UI.dp(28);
                            int cy;
                            if (isShowKeyBoard) {
                                cy = container.getTop() - UI.dp(23);
                            } else {
                                cy = container.getBottom() - UI.dp(23);
                            }

                            // The closing circle starts at the panel width and shrinks to zero
                            // around the same pin used to open it.
                            int initialRadius = container.getWidth();

                            AnimatorSet animatorSet = new AnimatorSet();
                            ArrayList<Animator> animators = new ArrayList<>(2);

                            try {
                                animators.add(ViewAnimationUtils.createCircularReveal(container, cx, cy, initialRadius, 0));
                            } catch (Exception e) {
                            }

                            animatorSet.setDuration(320);
                            animatorSet.playTogether(animators);
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    // The shadow disappears as soon as closing begins.
                                    shadow.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    container.setVisibility(View.GONE);
                                    // dismissInternal runs only after the panel is gone and its
                                    // hardware layer is released.
                                    container.setLayerType(View.LAYER_TYPE_NONE, null);
                                    dismissInternal();
                                }
                            });

                            animatorSet.start();
                        }
                    }
                });
            } else {
                dismissInternal();
            }
        } else {
            dismissInternal();
        }
    }

    /**
     * Syncs the eighth button with the selection size and redraws the strip so the check boxes
     * show the current order; three selected images, for example, give a label with (3) and the
     * send icon from AppTheme.
     */
    private void updateAttach() {
        AttachButton button = (AttachButton) buttons[7];
        if (selectImages.size() == 0) {
            button.setTextAndIcon("", R.drawable.attach_hidden);
        } else {
            button.setTextAndIcon("Отправить (" + selectImages.size() + ")", AppTheme.getDrawable(R.drawable.attach_send));
        }
        photos.getAdapter().notifyDataSetChanged();
    }

    /**
     * Binds images to ImageCells, loading each thumbnail file through Fresco and marking its place
     * in the selection.
     */
    private class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.Holder> {

        /**
         * Scratch reference to the image of the current bind; overwritten by every
         * onBindViewHolder.
         */
        private MediaController.Image image;

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new ImageCell(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            ImageCell cell = (ImageCell) holder.itemView;
            image = images.get(position);

            // Resizing to 86 by 86 decodes the thumbnail at the cell's photo size instead of full
            // resolution.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(image.thumb)))
                    .setResizeOptions(new ResizeOptions(UI.dp(86), UI.dp(86)))
                    .build();

            // Passing the old controller lets Fresco reuse it when a recycled cell is rebound.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(cell.photo.getController())
                    .setImageRequest(request)
                    .build();
            cell.photo.setController(controller);
            // The check receives the image's zero-based place in tap order: after selecting ids 5,
            // 9 and 2, image 2 gets index 2.
            if (selectImages.containsKey(image.id)) {
                cell.check.setCheckedCount(true, new ArrayList<>(selectImages.keySet()).indexOf(image.id));
            } else {
                cell.check.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Icon above a one-line, end-ellipsized label; each button is its own click listener and
     * dispatches on the Integer tag set in onCreateView.
     */
    private class AttachButton extends FrameLayout implements View.OnClickListener {
        private TextView textView;
        private ImageView imageView;

        public AttachButton(Context context) {
            super(context);

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(UI.dp(54), UI.dp(54), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, UI.dp(4), 0, 0);
            addView(imageView, layoutParams);

            textView = new TextView(context);
            textView.setLines(1);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(0xff757575);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            layoutParams.setMargins(0, UI.dp(64), 0, 0);
            addView(textView, layoutParams);

            setOnClickListener(this);
        }

        public void setTextAndIcon(CharSequence text, int resId) {
            textView.setText(text);
            imageView.setBackgroundResource(resId);
        }

        public void setTextAndIcon(CharSequence text, Drawable drawable) {
            textView.setText(text);
            imageView.setBackgroundDrawable(drawable);
        }

        @Override
        public void onClick(View v) {
            // v is this button, so the tag is its 1 to 8 id; the unboxing cast needs every button
            // to carry an Integer tag.
            int tag = (int) v.getTag();

            // The send slot, or any tap while no listener is set, closes through dismiss();
            // selected images are delivered only when a listener exists.
            if (tag == 8 || onButtonClick == null) {
                if (onButtonClick != null && selectImages.size() != 0) {
                    // Iteration follows tap order, and each stored position indexes into the
                    // current images list.
                    for (Map.Entry<Integer, Integer> entry : selectImages.entrySet()) {
                        int pos = entry.getValue();
                        MediaController.Image img = images.get(pos);
                        onButtonClick.onAddImage(img);
                    }
                }
                dismiss();
            } else {
                onButtonClick.onButtonClick(tag);
                // This branch calls dismissInternal directly, so it unregisters the observer here,
                // as onDismiss does on its own path.
                AppCenter.getInstance().removeObserver(AttachDialog.this, AppCenter.photosLoaded);
                dismissInternal();
            }
        }
    }

    /**
     * A 90-square cell whose 2-unit padding on top, right and bottom frames the 86-square photo,
     * with a 46-square check box pinned over its top-right corner.
     */
    private class ImageCell extends FrameLayout {

        SimpleDraweeView photo;
        CheckBoxView check;

        public ImageCell(Context context) {
            super(context);

            setPadding(0, UI.dp(2), UI.dp(2), UI.dp(2));
            setLayoutParams(new LayoutParams(UI.dp(90), UI.dp(90)));

            photo = new SimpleDraweeView(context);
            // The accent color fills the cell behind the photo until the thumbnail is drawn.
            photo.setBackgroundColor(AppTheme.colorAccent);
            addView(photo, new LayoutParams(UI.dp(86), UI.dp(86)));

            check = new CheckBoxView(context);
            LayoutParams layoutParams = new LayoutParams(UI.dp(46), UI.dp(46));
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            addView(check, layoutParams);
        }
    }
}
