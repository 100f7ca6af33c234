/*
 * Supplies an album's contents grouped into Batch objects, each holding its FileEntity list, by
 * building on the paging base provider. Pages of 40 batches come either from the local database,
 * through two DB helpers opened on demand, or from the server through MainService, whose reply is
 * passed back into the base class's onResponse. For a joined album, batches already in memory are
 * written to the database. A short server page marks the album as fully loaded, both in memory and
 * in the database. addData, deleteFiles and clearEmptyBatch keep the in-memory list in step as
 * files arrive or are removed.
 */
package com.selbera.android.helper;

import com.selbera.android.MainService;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.BatchDBHelper;
import com.selbera.android.helper.db.FileDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.manager.UserManager;
import com.selbera.android.util.AlbumUtils;
import com.selbera.android.util.DatabaseUtils;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AlbumBatchFileProvider extends
        AlbumFileBaseProvider<Batch> implements RequestListener<List<Batch>> {

    /**
     * prepareDBHelper opens these on demand and onDestroy releases them; between those calls they
     * are reused by loadDataFromDB and the join write.
     */
    private BatchDBHelper mBatchDBHelper;
    private FileDBHelper mFileDBHelper;
    private MainService mMainService;

    /**
     * The base constructor may call onJoinAlbum before mMainService is assigned; onJoinAlbum never
     * touches mMainService.
     */
    public AlbumBatchFileProvider(AlbumEntity albumEntity, boolean hasJoin, MainService mainService,
            OnFileArrivedListener onBatchArrivedListener) {
        super(albumEntity, hasJoin, onBatchArrivedListener);
        mMainService = mainService;
    }

    @Override
    public void onJoinAlbum() {
        // The batch list and its flattened file list are taken on the calling thread, then both
        // are upserted on the database thread.
        final List<Batch> loadedBatchList = getLoadedDataList();
        if (!ListUtils.isEmpty(loadedBatchList)) {
            final List<FileEntity> fileList = AlbumUtils.getFileList(loadedBatchList);
            DatabaseUtils.handleDatabase(new Runnable() {

                @Override
                public void run() {
                    prepareDBHelper();
                    mBatchDBHelper.updateOrCreateList(loadedBatchList);

                    // A separate FileDBHelper is created and released right away, so mFileDBHelper
                    // is left untouched.
                    FileDBHelper fileDBHelper = FileDBHelper.newInstance();
                    fileDBHelper.updateOrCreateList(fileList);

                    fileDBHelper.release();
                }
            });
        }
    }

    @Override
    public void loadDataFromServer(int startPos, final boolean isLeastLoadOnePage, final Object tag) {
        // Example: startPos 80 before any refresh becomes startPos 0, anchored on the first loaded
        // batch. startPos 80 after a refresh stays 80 with no anchor. startPos 0 always sends the
        // anchor, which is null when nothing is loaded.
        Batch latestBatch = null;
        if (startPos > 0) {
            if (!hasRefreshData()) {
                startPos = 0;
                latestBatch = getLatestBatch();
            }
        } else {
            latestBatch = getLatestBatch();
        }
        final boolean isJoined = hasJoin();
        // True when paging past the start or when there is no anchor batch. Only then, or on a
        // least-one-page load, can a short page mark the earliest file as reached.
        final boolean isLoadMax = (startPos > 0) || (latestBatch == null);
        final Batch latestBatchCopy = latestBatch;
        mMainService.loadBatchAndFile(mAlbumEntity.getId(), tag,
                new RequestListener<List<Batch>>() {

                    @Override
                    public void onResponse(int statusCode, List<Batch> value,
                            Object tag) {
                        if (statusCode == HttpStatus.SC_OK) {
                            // A least-one-page load replaces what is in memory, so the list is
                            // cleared before the base onResponse adds the reply.
                            if (isLeastLoadOnePage) {
                                clearData();
                            }
                            // fewer than a page returned: the earliest batch has been reached
                            if (hasJoin()
                                    && (isLeastLoadOnePage || isLoadMax)
                                    && (ListUtils.size(value) < 40)) {
                                // The flag is set in memory at once, then persisted and broadcast
                                // on the database thread. From then on checkToLoadFromServer stops
                                // further server paging.
                                mAlbumEntity.setHasLoadEarliestFile(true);
                                DatabaseUtils.handleDatabase(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlbumDBHelper albumDBHelper = AlbumDBHelper.newInstance();
                                        albumDBHelper.setHasLoadEarliestFile(mAlbumEntity.getId());

                                        albumDBHelper.release();
                                        mMainService.notifyAlbumPropertiesChanged(mAlbumEntity.getId());
                                    }
                                });
                            }
                        }
                        // Every status, failures included, reaches the base onResponse, which ends
                        // the load and notifies the listener.
                        AlbumBatchFileProvider.this.onResponse(statusCode, value, tag);
                    }
                }, startPos, isLeastLoadOnePage, latestBatchCopy, isJoined);

    }

    /**
     * Data is put at the head by appendDataList and addData, so index 0 holds the newest batch;
     * null when nothing is loaded.
     */
    private Batch getLatestBatch() {
        return ListUtils.isEmpty(getLoadedDataList()) ? null : getLoadedDataList().get(0);
    }

    /**
     * Reads 40 batches from startPos, limited to the current user's batches when isOnlyLoadMyFiles
     * holds. It then fetches the files of all those batches in one query and attaches them to
     * their batches.
     */
    @Override
    public List<Batch> loadDataFromDB(int startPos) {
        prepareDBHelper();
        List<Batch> batchList = mBatchDBHelper.listBatchSplit(mAlbumEntity.getId(),
                isOnlyLoadMyFiles() ? UserManager.getInstance().getUserId() : null, startPos,
                40);

        if (!ListUtils.isEmpty(batchList)) {
            List<String> batchIdList = AlbumUtils.getBatchIdsForLoadFile(batchList);

            List<FileEntity> fileList = mFileDBHelper.listForBatchId(batchIdList);
            AlbumUtils.fillBatchFile(batchList, fileList);
        }

        return batchList;
    }

    /**
     * Returns only the batches owned by the current user when isOnlyLoadMyFiles holds; otherwise
     * returns the same list instance.
     */
    @SuppressWarnings("unused")
    private List<Batch> filterHasDeletePermissionBatch(List<Batch> batchList) {
        List<Batch> targetBatchList = null;
        if (isOnlyLoadMyFiles()) {
            String userId = UserManager.getInstance().getUserId();
            targetBatchList = new ArrayList<Batch>();
            for (Batch batch : batchList) {
                if (userId.equals(batch.getOwner())) {
                    targetBatchList.add(batch);
                }
            }
        } else {
            targetBatchList = batchList;
        }

        return targetBatchList;
    }

    /**
     * A helper is recreated when it is absent or closed, for example after onDestroy released it,
     * so loads after a release still work.
     */
    private void prepareDBHelper() {
        if (mBatchDBHelper == null || !mBatchDBHelper.isOpen()) {
            mBatchDBHelper = BatchDBHelper.newInstance();
        }

        if (mFileDBHelper == null || !mFileDBHelper.isOpen()) {
            mFileDBHelper = FileDBHelper.newInstance();
        }
    }

    @Override
    public void onDestroy() {
        if (mBatchDBHelper != null && mBatchDBHelper.isOpen()) {
            mBatchDBHelper.release();
        }

        if (mFileDBHelper != null && mFileDBHelper.isOpen()) {
            mFileDBHelper.release();
        }
    }

    /**
     * Incoming batches either become new entries at the head or, when a batch with the same
     * database id is already loaded, merge their files into that batch.
     */
    public void addData(List<Batch> batchList) {
        int batchSize = ListUtils.size(getLoadedDataList());
        int addedBatchSize = 0;

        // check whether need add batch or add file to old batch
        Collections.sort(batchList);
        // Walking from the end and putting each new batch at the head leaves the new batches at
        // the head in the same order as the sorted input.
        for (int index = batchList.size() - 1; index >= 0; index--) {
            Batch batch = batchList.get(index);
            boolean found = false;
            if (batchSize > 0) {
                List<Batch> localBatchList = getLoadedDataList();
                // Each prepended batch shifts the original batches right by one, so only the
                // original range is searched. Example: with 3 loaded and 1 already added, indices
                // 1 to 3 are checked.
                int len = batchSize + addedBatchSize;
                for (int i = addedBatchSize; i < len; i++) {
                    Batch localBatch = localBatchList.get(i);
                    if (localBatch.getBatchIDInDB() == batch.getBatchIDInDB()) {
                        // A batch that is already loaded gains the incoming files instead of being
                        // added twice.
                        localBatch.addFileList(batch.getFileList());
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                super.addData(batch);
                addedBatchSize++;
            }
        }
    }

    @Override
    public boolean deleteFiles(Collection<FileEntity> deletedFiles) {
        // Each deleted file is removed from the first loaded batch whose id matches its batch id.
        // The result is false when nothing is loaded.
        List<Batch> batchList = getLoadedDataList();

        boolean success = false;
        if (!ListUtils.isEmpty(batchList)) {
            for (FileEntity fileEntity : deletedFiles) {
                for (Batch batch : batchList) {
                    if (fileEntity.getBatchId().equals(batch.getBatch_id())) {
                        // True once any file has been removed.
                        success = batch.removeFile(fileEntity) || success;
                        break;
                    }
                }
            }

            // Batches left without files are dropped only after something was actually removed.
            if (success) {
                clearEmptyBatch();
            }
        }


        return success;
    }

    private void clearEmptyBatch() {
        List<Batch> batchList = getLoadedDataList();
        // Walking backwards keeps the positions of the batches not yet visited valid while entries
        // are removed.
        for (int i = batchList.size() - 1; i >= 0; i--) {
            Batch batch = batchList.get(i);
            if (ListUtils.isEmpty(batch.getFileList())) {
                batchList.remove(batch);
            }
        }
    }
}
