package com.selbera.android.listener;

/**
 * Callbacks of PullToZoomRecyclerViewEx.
 */
public interface PullToZoomRecyclerViewListener {

    /**
     * A pull past the top was released.
     */
    void onRefresh();

    /**
     * The list was scrolled to its last item.
     */
    void onLoadMore();

    /**
     * True once the zoom header has scrolled away, false when it is back in sight.
     */
    void showUserName(boolean show);
}
