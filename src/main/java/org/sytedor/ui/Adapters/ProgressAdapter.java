/*
 * A RecyclerView adapter with one full-size row: a FrameLayout holding a LoadingView, with nothing
 * to bind because the row has no data.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.sytedor.ui.Components.LoadingView;
import org.sytedor.ui.UI;

/**
 * One row filling the list with a spinner, shown until the real adapter replaces it.
 */
public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.Holder> {

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout layout = new FrameLayout(parent.getContext());
        // The spinner stays a fixed 32dp square while its parent fills the list; Gravity.CENTER in
        // these params centres it.
        layout.addView(new LoadingView(parent.getContext()), new FrameLayout.LayoutParams(UI.dp(32), UI.dp(32), Gravity.CENTER));
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(layout);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
