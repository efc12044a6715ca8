package com.alraro.lollicam.listener;

import android.content.Context;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView row as onItemClick(row view, adapter position). Only the
 * tap's up is consumed (so it is reported once); the list keeps scrolling.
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
