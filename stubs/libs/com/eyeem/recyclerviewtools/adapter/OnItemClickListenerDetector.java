/*
 * Stand-in for com.eyeem.recyclerviewtools.adapter.OnItemClickListenerDetector of the eyeem
 * RecyclerViewTools library (no registry serves it). Reports clicks and long clicks on the item
 * views of a WrapAdapter as positions in the wrapped adapter.
 */
package com.eyeem.recyclerviewtools.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class OnItemClickListenerDetector implements View.OnClickListener, View.OnLongClickListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);

        void OnItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    private final RecyclerView recyclerView;
    private final OnItemClickListener listener;

    OnItemClickListenerDetector(RecyclerView recyclerView, OnItemClickListener listener) {
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(recyclerView, view, position, recyclerView.getChildItemId(view));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        listener.OnItemLongClick(recyclerView, view, position, recyclerView.getChildItemId(view));
        return true;
    }
}
