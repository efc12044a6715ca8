package com.alraro.lollicam.listener;

import android.content.Context;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView row as onItemClick(row view, adapter position). The
 * touch itself is not consumed, so the list keeps scrolling and the row keeps its own touches.
 */
public class ItemTouchHandler extends RecyclerItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public ItemTouchHandler(Context context, final OnItemClickListener listener) {
        super(context, listener == null ? null : new RecyclerItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                listener.onItemClick(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }
}
