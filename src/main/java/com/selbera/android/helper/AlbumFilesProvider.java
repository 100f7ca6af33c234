/*
 * Supplies an album's files as a flat list in pages of 100, sorted by the chosen FileSort and
 * optionally limited to one owner. The database is read only after the album has loaded its
 * earliest file; until then loadDataFromDB yields null and the base provider goes to the server. A
 * first-page server reply clears the in-memory list. Replies are stored in the database for joined
 * albums and then passed to the base onResponse.
 */
package com.selbera.android.helper;

import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.BatchFilesData;
import com.selbera.android.data.FileEntity;
import com.selbera.android.helper.db.FileDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.http.RequestClient;
import com.selbera.android.util.DatabaseUtils;
import com.solrinia.core.http.RequestListener;

import java.util.Collection;
import java.util.List;

public class AlbumFilesProvider extends AlbumFileBaseProvider<FileEntity> {

    private FileDBHelper mFileDBHelper;
    /**
     * When set, both database and server queries are limited to this owner.
     */
    private String mOwnerUid;
    private Consts.FileSort mSortType;

    public AlbumFilesProvider(AlbumEntity albumEntity, boolean hasJoin,
            OnFileArrivedListener onBatchArrivedListener, Consts.FileSort sortType) {
        super(albumEntity, hasJoin, onBatchArrivedListener);
        mSortType = sortType;
    }

    public void setOwnerUid(String ownerUid) {
        mOwnerUid = ownerUid;
    }

    @Override
    protected List<FileEntity> loadDataFromDB(int startPos) {
        List<FileEntity> fileList = null;
        if (mAlbumEntity.hasLoadEarliestFile()) {
            prepareDBHelper();
            fileList = mFileDBHelper.listForNomal(mAlbumEntity.getId(),
                    mOwnerUid, mSortType.getDb_sort(), startPos, 100);
        }

        return fileList;
    }

    @Override
    protected void loadDataFromServer(final int startPos,
            final boolean isLeastLoadOnePage, final Object tag) {
        // Set before the request, so the base onResponse always goes straight to notifyResult for
        // this provider and never takes its first-reply path.
        mHasRefreshData = true;
        RequestClient.listAlbumFiles(mAlbumEntity.getId(), mOwnerUid,
                startPos, 100, mSortType).execute (
                BatchFilesData.class, null,
                new RequestListener<BatchFilesData>() {

                    @Override
                    public void onResponse(int statusCode,
                            BatchFilesData value, Object tag) {
                        List<FileEntity> files = null;
                        if (value != null) {
                            files = value.getFileList();
                        }

                        // An empty or missing reply leaves memory and database untouched but is
                        // still forwarded, so the listener learns that the load ended.
                        if (!ListUtils.isEmpty(files)) {

                            // A load from position 0 replaces what is held in memory.
                            if (startPos <= 0) {
                                clearData();
                            }

                            if (hasJoin()) {
                                final List<FileEntity> fileList = files;
                                DatabaseUtils.handleDatabase(new Runnable() {

                                    @Override
                                    public void run() {
                                        prepareDBHelper();
                                        mFileDBHelper
                                                .updateOrCreateList(fileList);
                                    }
                                });
                            }
                        }


                        AlbumFilesProvider.this.onResponse(statusCode, files,
                                tag);

                    }
                });
    }

    /**
     * Nothing is copied at join time; files reach the database only as server pages arrive.
     */
    @Override
    public void onJoinAlbum() {

    }

    private void prepareDBHelper() {
        if (mFileDBHelper == null) {
            mFileDBHelper = FileDBHelper.newInstance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFileDBHelper != null && mFileDBHelper.isOpen()) {
            mFileDBHelper.release();
        }
    }

    /**
     * Removes the given files from the loaded list; false when nothing is loaded or nothing
     * matched.
     */
    @Override
    public boolean deleteFiles(Collection<FileEntity> deletedFiles) {
        List<FileEntity> fileList = getLoadedDataList();
        return !ListUtils.isEmpty(fileList) ? fileList.removeAll(deletedFiles)
                : false;
    }

    /**
     * Takes effect on the next query; items already loaded are not re-sorted.
     */
    public void setSortType(Consts.FileSort sortType) {
        mSortType = sortType;
    }

}
