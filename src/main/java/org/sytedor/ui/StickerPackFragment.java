/*
 * Shows the stickers of one pack in a grid under a white toolbar; its left icon closes the
 * fragment and its right icon opens MyStickersFragment. newInstance puts the title, the pack JSON
 * and a source flag into the arguments. onViewPage parses the JSON into VKStickers, finishing with
 * an empty view if that fails. StickerGridAdapter turns each sticker id into an image address on
 * one of two hosts, chosen by the flag, and StickerCell shows it as a square Fresco image.
 */
package org.sytedor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import juli.kondr.kdondr.R;

import org.json.JSONObject;
import org.sytedor.api.models.VKStickers;
import org.sytedor.ui.Components.FragmentBase;
import org.sytedor.ui.Components.ToolBar;

public class StickerPackFragment extends FragmentBase{

    private GridView gridView;
    private VKStickers stickers;
    /**
     * Picks which image host the adapter builds sticker addresses for.
     */
    private boolean fromVK;

    @Override
    public View onViewPage() {

        fromVK = getArguments().getBoolean("from_vk");

        try {
            stickers = new VKStickers(new JSONObject(getArguments().getString("stickers")));
        } catch (Throwable t) {
            finish();
            return new View(getContext());
        }

        // Reporting no overlapping rendering lets alpha changes on the layout be drawn without an
        // offscreen buffer.
        FrameLayout layout = new FrameLayout(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        final ToolBar toolBar = new ToolBar(getContext());
        toolBar.setOnToolBarListener(new ToolBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                if(!isRight)
                    finish();
                else
                    addFragment(MyStickersFragment.newInstance());
            }

            @Override
            public void onSearch(String text, boolean isSubmit) {}

            @Override
            public void onClickAction(int id) {}
        });
        toolBar.setIcon(R.drawable.close_gray);
        toolBar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_drawer_settings));
        toolBar.setToolBarColor(Color.WHITE);
        toolBar.setTextColor(Color.BLACK);
        toolBar.setTitle(getArguments().getString("title"));

        gridView = new GridView(getContext());
        // Auto-fit columns of 90 dp each, so the number of columns follows the screen width.
        gridView.setColumnWidth(UI.dp(90));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setAdapter(new StickerGridAdapter());

        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridParams.setMargins(0, toolBar.barSize, 0, 0);
        layout.addView(gridView, gridParams);

        layout.addView(toolBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        return layout;
    }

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

    /**
     * The stickers argument must be JSON that VKStickers can parse, otherwise onViewPage closes
     * the fragment.
     */
    public static StickerPackFragment newInstance(int id, String title, String stickers, boolean fromVK) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putBoolean("from_vk", fromVK);
        args.putString("stickers", stickers);
        StickerPackFragment stickerCategoryFragment = new StickerPackFragment();
        stickerCategoryFragment.setArguments(args);
        return stickerCategoryFragment;
    }

    /**
     * One cell per sticker id, in list order; positions double as item ids.
     */
    private class StickerGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stickers.sticker_ids.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup viewGroup) {
            // A recycled cell is reused as is and only its image address changes.
            StickerCell imageView = (StickerCell) convertView;
            if (imageView == null)
                imageView = new StickerCell(viewGroup.getContext());

            int id = stickers.sticker_ids.get(pos);
            // Sticker ids from the first host are used as given; the second host's address uses
            // the id's absolute value, so -5 and 5 load the same image.
            if(fromVK)
                imageView.setImageURI(Uri.parse("https://vk.com/images/stickers/"+id+"/256.png"));
            else
                imageView.setImageURI(Uri.parse("http://sticker-cdn.example/stickers/images/"+ Math.abs(id) +"_352.png"));

            return imageView;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null)
                super.unregisterDataSetObserver(observer);
        }
    }

    private class StickerCell extends SimpleDraweeView {
        public StickerCell(Context context) {
            super(context);

            setBackgroundResource(R.drawable.list_selector);
            getHierarchy().setPlaceholderImage(R.drawable.placeholder);
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);

            setPadding(UI.dp(3), UI.dp(3), UI.dp(3), UI.dp(3));
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is set to the width given by the grid, so every cell is square at the column
            // width whatever height is offered.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
        }
    }
}
