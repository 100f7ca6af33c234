/*
 * Stand-in for com.eyeem.recyclerviewtools.LoadMoreOnScrollListener of the eyeem
 * RecyclerViewTools library (no registry serves it). Only what the app's files use: the
 * Listener interface a page implements.
 */
package com.eyeem.recyclerviewtools;

import android.support.v7.widget.RecyclerView;

/**
 * Nothing here ever calls onLoadMore, unlike the library listener, which calls it once the list
 * scrolls near its end.
 */
public class LoadMoreOnScrollListener extends RecyclerView.OnScrollListener {

    public interface Listener {
        void onLoadMore(RecyclerView recyclerView);
    }
}
