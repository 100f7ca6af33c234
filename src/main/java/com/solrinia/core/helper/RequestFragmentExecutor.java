package com.solrinia.core.helper;

import android.view.View;

/**
 * Keeps a request fragment's loading state: one load at a time, and no reload of data already
 * there unless forced.
 */
public class RequestFragmentExecutor {
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_EMPTY = 0;
    public static final int RESULT_HAS_DATA = 1;

    private final IRequestFragment mRequestFragment;
    private boolean mIsLoading;
    private boolean mHasLoaded;

    public RequestFragmentExecutor(View rootView, IRequestFragment requestFragment) {
        mRequestFragment = requestFragment;
    }

    public void loadData(boolean isForce) {
        // Even a forced load waits while one is already running.
        if (mIsLoading || (!isForce && mHasLoaded)) {
            return;
        }
        // Set before onLoadData, so a call back into loadData from it returns early.
        mIsLoading = true;
        mRequestFragment.onLoadData();
    }

    public void onDataArrived(boolean success) {
        onDataArrived(success ? RESULT_HAS_DATA : RESULT_FAILED);
    }

    /**
     * @param result RESULT_FAILED, RESULT_EMPTY or RESULT_HAS_DATA
     */
    public void onDataArrived(int result) {
        mIsLoading = false;
        notifyResultChanged(result);
    }

    public void notifyResultChanged(int result) {
        // An empty result also counts as loaded, so only a failure lets an unforced load run
        // again.
        if (result != RESULT_FAILED) {
            mHasLoaded = true;
        }
    }

    /**
     * Clears the running flag without marking data loaded.
     */
    public void resetLoadingState() {
        mIsLoading = false;
    }
}
