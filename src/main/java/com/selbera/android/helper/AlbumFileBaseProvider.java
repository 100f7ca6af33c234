/*
 * Base for paged album content providers. It holds the in-memory list of loaded items, drives each
 * load from the local database or the server, and hands the merged list to an
 * OnFileArrivedListener on the main thread. loadData and refreshData go through checkToLoadData,
 * which allows one load at a time. notifyResult ends a load by adding the data, resetting the
 * flags and calling the listener. Joined albums read pages from the database first and fall back
 * to the server; unjoined ones go to the server. Subclasses supply the queries and pass server
 * replies into onResponse.
 */
package com.selbera.android.helper;

import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.FileEntity;
import com.selbera.android.helper.db.ListUtils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.LocalRunnable;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.UIUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AlbumFileBaseProvider<T> implements
        RequestListener<List<T>> {

    private List<T> mLoadedDataList;
    private boolean mIsLoading;
    private boolean mIsDestroyed;
    /**
     * True once a server reply has been handled, or from the start for unjoined albums; until then
     * onResponse treats the first successful reply specially.
     */
    protected boolean mHasRefreshData;
    private OnFileArrivedListener<T> listener;
    /**
     * Tells whether the running load adds after the current items (true) or puts them at the head
     * (false).
     */
    private boolean mIsLoadMore;
    protected AlbumEntity mAlbumEntity;
    private boolean mHasJoin;
    private boolean mIsSelectMode;

    public interface OnFileArrivedListener<T> {
        void onFileDataArrived(boolean isSuccess, List<T> dataList,
                int startIndex, int batchSize, Object tag, boolean isLoadLocal);
    }

    /**
     * setHasJoin runs here, so a subclass's onJoinAlbum is called before the subclass constructor
     * body has assigned its own fields.
     */
    public AlbumFileBaseProvider(AlbumEntity albumEntity, boolean hasJoin,
            OnFileArrivedListener listener) {
        mAlbumEntity = albumEntity;
        this.listener = listener;
        setHasJoin(hasJoin);
    }

    public boolean hasJoin() {
        return mHasJoin;
    }

    public abstract void onJoinAlbum();

    protected abstract void loadDataFromServer(final int startPos,
            boolean isLeastLoadOnePage, Object tag);

    protected abstract List<T> loadDataFromDB(int startPos);

    public abstract boolean deleteFiles(Collection<FileEntity> deletedFiles);

    public void onDestroy() {
        mIsDestroyed = true;
    }

    /**
     * Own-files filtering applies only in select mode on an album that is not the user's own.
     */
    protected boolean isOnlyLoadMyFiles() {
        return mIsSelectMode && !mAlbumEntity.isMyAlbum();
    }

    public void clearData() {
        if (mLoadedDataList != null) {
            mLoadedDataList.clear();
        }
    }

    public boolean hasRefreshData() {
        return mHasRefreshData;
    }

    @Override
    public void onResponse(int statusCode, List<T> value, Object tag) {
        if (statusCode != HttpStatus.SC_OK) {
            notifyResult(false, value, tag, false);
        } else if (mHasRefreshData) {
            notifyResult(true, value, tag, false);
        } else {
            mHasRefreshData = true;
            // The first successful reply in load-more mode is put at the head without calling the
            // listener, and loadData then resumes paging from the new end. Example: with 80 items
            // from the database, 40 newer server items are put at the head and the next load
            // starts at 120.
            if (mIsLoadMore) {
                appendDataList(value, false);
                mIsLoading = false;
                loadData(tag);
            } else {
                notifyResult(true, value, tag, false);
            }
        }
    }

    public List<T> getLoadedDataList() {
        return mLoadedDataList;
    }

    /**
     * Forces a server load from position 0 in prepend mode; returns false when a load is already
     * running.
     */
    public boolean refreshData(boolean isLeastLoadOnePage, Object tag) {
        boolean shouldLoad = false;
        if (checkToLoadData()) {
            mIsLoadMore = false;
            loadDataFromServer(0, isLeastLoadOnePage, tag);
            shouldLoad = true;
        }

        return shouldLoad;
    }

    public boolean loadData(final Object tag) {
        boolean shouldLoad = true;
        if (!checkToLoadData()) {
            shouldLoad = false;
        } else {
            // Starts at the current list size, so a first load (size 0) puts data at the head and
            // later loads add it at the end.
            final int startPos = ListUtils.size(mLoadedDataList);
            mIsLoadMore = startPos > 0;
            if (!mHasJoin) {
                loadDataFromServer(startPos, false, tag);
            } else {
                // Database reads run on the database handler thread; a fallback server request is
                // also started from there.
                ThreadPoolManager.getDatabaseHandler().post(
                        new LocalRunnable() {

                            @Override
                            public void run() {
                                final List<T> dataList = loadDataFromDB(startPos);
                                if (!ListUtils.isEmpty(dataList)) {
                                    // The loaded list is changed on the UI thread only.
                                    runOnUI(new Runnable() {

                                        @Override
                                        public void run() {
                                            notifyResult(true, dataList, tag, true);
                                        }
                                    });
                                } else {
                                    // An empty database page goes to the server only while the
                                    // earliest file has not been reached and select mode is off.
                                    // Otherwise the load ends with an empty successful result.
                                    if (checkToLoadFromServer()) {
                                        loadDataFromServer(startPos, false, tag);
                                    } else {
                                        runOnUI(new Runnable() {

                                            @Override
                                            public void run() {
                                                notifyResult(true, null, tag, true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        }

        return shouldLoad;
    }

    protected boolean checkToLoadFromServer() {
        return !mAlbumEntity.hasLoadEarliestFile() && !mIsSelectMode;
    }

    private boolean checkToLoadData() {
        // A load already running is not started again; notifyResult clears mIsLoading.
        if (mIsLoading) {
            return false;
        } else {
            // Set here, then overwritten by refreshData and loadData right after.
            this.mIsLoadMore = true;
            mIsLoading = true;
            return true;
        }
    }

    public void setSelectMode(boolean isSelectMode) {
        this.mIsSelectMode = isSelectMode;
    }

    public void setHasJoin(boolean hasJoin) {
        this.mHasJoin = hasJoin;
        // Unjoined albums count as already refreshed, so each of their server replies goes
        // straight to notifyResult; joining instead triggers onJoinAlbum.
        if (!mHasJoin) {
            mHasRefreshData = true;
        } else {
            onJoinAlbum();
        }
    }

    private void notifyResult(final boolean isSuccess, List<T> dataList,
            final Object tag, final boolean isFromDB) {
        // Nothing is added and the listener is not called once onDestroy has run.
        if (mIsDestroyed) {
            return;
        }
        final boolean isLoadMore = mIsLoadMore;
        final int batchSize = ListUtils.size(dataList);
        // Example: with 40 items loaded and a load-more page of 20, startIndex is 40 and batchSize
        // 20; a load that puts data at the head reports startIndex 0.
        int tempStartIndex = 0;

        if (isLoadMore) {
            tempStartIndex = ListUtils.size(mLoadedDataList);
        }

        appendDataList(dataList, isLoadMore);
        // Reset before the listener runs, so that it may start the next load.
        resetState();

        // The listener runs on the main thread, directly or through the main handler, and receives
        // the whole list, not just the new page.
        if (UIUtils.isUIThread()) {
            listener.onFileDataArrived(isSuccess, mLoadedDataList,
                    tempStartIndex, batchSize, tag, isFromDB);
        } else {
            final int startIndex = tempStartIndex;
            BaseInfoManager.getInstance().getMainHandler()
                    .post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onFileDataArrived(isSuccess,
                                    mLoadedDataList, startIndex, batchSize, tag,
                                    isFromDB);
                        }
                    });
        }
    }

    private void resetState() {
        mIsLoadMore = false;
        mIsLoading = false;
    }

    public void appendDataList(List<T> dataList, boolean isLoadMore) {
        // Null or empty input changes nothing, and a list that is still null stays null.
        if (!ListUtils.isEmpty(dataList)) {
            if (mLoadedDataList == null) {
                mLoadedDataList = new ArrayList<T>();
            }

            if (isLoadMore) {
                mLoadedDataList.addAll(dataList);
            } else {
                mLoadedDataList.addAll(0, dataList);
            }
        }
    }

    public void addData(T t) {
        if (mLoadedDataList == null) {
            mLoadedDataList = new ArrayList<T>();
        }

        // A single item is always put at the head of the list.
        mLoadedDataList.add(0, t);
    }

    /**
     * Wraps one file in a set so that subclasses handle single and multiple deletions in
     * deleteFiles alone.
     */
    public boolean deleteFile(FileEntity fileEntity) {
        Set<FileEntity> fileSet = new HashSet<FileEntity>();
        fileSet.add(fileEntity);
        return deleteFiles(fileSet);
    }
}
