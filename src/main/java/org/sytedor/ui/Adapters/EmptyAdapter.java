/*
 * A RecyclerView adapter that always reports one item and shows the constructor's text in a
 * TextView built in code, so a list can show a message just by having this adapter set on it.
 */
package org.sytedor.ui.Adapters;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.sytedor.ui.UI;

/**
 * One row filling the list with a centred gray message, e.g. "Список пуст", in place of the
 * real adapter.
 */
public class EmptyAdapter extends RecyclerView.Adapter<EmptyAdapter.Holder> {
    private final String text;

    public EmptyAdapter(String text) {
        this.text = text;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xff8a8a8a);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setPadding(UI.dp(16), UI.dp(16), UI.dp(16), UI.dp(16));
        // MATCH_PARENT both ways makes the single row as large as the RecyclerView, so CENTER
        // gravity puts the message in the middle of the whole list, not at its top.
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(text);
    }

    @Override
    public int getItemCount() {
        // Fixed at one whatever the text is, even when it is null or empty.
        return 1;
    }

    class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
