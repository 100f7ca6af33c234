/*
 * Opens a full-screen viewer for one album's photos, either over a list of batches or over a flat
 * list of files, and hosts one PhotoViewer2Fragment that does the paging. The static starters put
 * small values in the Intent but hand the list over through TempDataManager under
 * EXTRA_BATCH_LIST. initData then rebuilds the file list and the starting index before
 * super.onCreate runs. The fragment is created only when onServicePrepared is called. On state
 * save, the list and the fragment's current position go into the Bundle, so a recreated activity
 * reads them from there instead of from TempDataManager.
 */
package com.selbera.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Window;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.MainService;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.manager.TempDataManager;
import com.selbera.android.ui.pages.PhotoViewer2Fragment;
import com.selbera.android.util.AlbumUtils;
import com.solrinia.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhotoViewer2Activity extends AppBaseActivity implements
        IServiceActivity {

    protected static final String TAG = "PhotoViewerActivity";

    private static final String EXTRA_ALBUM_ENTITY = "file_entity";

    private static final String EXTRA_IS_BATCH = "is_batch";

    private static final String EXTRA_FILE_ID = "cur_file_id";

    private static final String EXTRA_BATCH_LIST = "batch_list";

    private static final String EXTRA_IS_SINGLE_FILE = "is_single_file";

    private static final String EXTRA_CUR_POSITION = "cur_position";

    /**
     * Batches shown when mIsBatch is true; stays null in the flat-file case.
     */
    private List<Batch> mBatchList;

    /**
     * Files the viewer pages through; in batch mode AlbumUtils.getFileList derives them from
     * mBatchList.
     */
    private List<FileEntity> mFileList;

    /**
     * Index in mFileList of the file to show first; stays 0 when the requested id is not found.
     */
    private int mInitialPosition;
    private boolean mIsBatch;

    private Consts.FileSort mSortType;

    private String mUserId;

    private boolean mHasJoin;

    private PhotoViewer2Fragment mPhotoViewFragment;

    /**
     * 当前 file 是否只属于当前相册
     */
    private boolean mIsSingleFile;

    private AlbumEntity mAlbumEntity;

    /**
     * 查看 相册中的一张图片.
     *
     * @param list     batch 或 file 列表
     * @param sortType this album sort type
     */
    public static <T> void startActivity(Activity activity, String userId,
                                         AlbumEntity albumEntity, boolean hasJoin, List<?> list,
                                         String fileId, Consts.FileSort sortType) {
        // Album entry point, not a single-file view; userId and sortType may be null, and are then
        // left out of the Intent.
        startActivity(activity, userId, albumEntity, hasJoin, list, fileId,
                sortType, false);
    }

    /**
     * 查看 单个文件.
     */
    public static <T> void startActivity(Activity activity, AlbumEntity albumEntity,
                                         boolean hasJoin, FileEntity fileEntity) {
        // Wraps the one file in a list so the shared starter can treat it like any other; no user
        // id or sort type is passed.
        List<FileEntity> list = new ArrayList<>();
        list.add(fileEntity);
        startActivity(activity, null, albumEntity, hasJoin, list,
                fileEntity.getId(), null, true);
    }

    /**
     * single file 当前图片 只是当前相册的一张图片
     */
    private static <T> void startActivity(Activity activity, String userId,
                                          AlbumEntity albumEntity, boolean hasJoin, List<?> list,
                                          String fileId, Consts.FileSort sortType, boolean isSingleFile) {
        Intent intent = new Intent(activity, PhotoViewer2Activity.class);
        intent.putExtra("has_joined", hasJoin);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        // The first element decides the mode, so the list must hold at least one element, and
        // every element is taken to be of the same kind.
        boolean isBatch = list.get(0) instanceof Batch;
        intent.putExtra(EXTRA_IS_BATCH, isBatch);
        if (sortType != null) {
            intent.putExtra("sort_type", sortType);
        }

        if (!TextUtils.isEmpty(userId)) {
            intent.putExtra("user_id", userId);
        }
        intent.putExtra(EXTRA_IS_SINGLE_FILE, isSingleFile);
        intent.putExtra(EXTRA_ALBUM_ENTITY, albumEntity);
        // The list goes through TempDataManager rather than the Intent; on a fresh start initData
        // takes it back with removeData.
        TempDataManager.getInstance().putData(EXTRA_BATCH_LIST, list);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate, so they are ready before the base class runs
        // its own setup.
        initData(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_photo_viewer);
    }

    private void showPhotoViewerFragment() {
        mPhotoViewFragment = new PhotoViewer2Fragment();
        // Passes both lists; in the single-file case mBatchList stays null.
        mPhotoViewFragment.setInitialData(mAlbumEntity, mIsSingleFile, mUserId,
                mInitialPosition, mHasJoin, mBatchList, mFileList, mSortType);
        getLocalFragmentManager().addFirstFragment(mPhotoViewFragment);
    }

    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mIsBatch = intent.getBooleanExtra(EXTRA_IS_BATCH, false);
        mAlbumEntity = intent.getParcelableExtra(EXTRA_ALBUM_ENTITY);

        mIsSingleFile = intent.getBooleanExtra(EXTRA_IS_SINGLE_FILE, false);
        mUserId = intent.getStringExtra("user_id");
        mHasJoin = intent.getBooleanExtra("has_joined", false);
        mSortType = (Consts.FileSort) intent.getSerializableExtra("sort_type");

        String fileId = intent.getStringExtra(EXTRA_FILE_ID);
        // A restore is detected by the saved list key, which onSaveInstanceState always writes.
        boolean isRestoreData = savedInstanceState != null
                && savedInstanceState.containsKey(EXTRA_BATCH_LIST);
        LogUtils.d(TAG, "initData is restore data: %b", isRestoreData);
        if (mIsBatch) {
            if (isRestoreData) {
                mBatchList = savedInstanceState
                        .getParcelableArrayList(EXTRA_BATCH_LIST);
            } else {
                mBatchList = new ArrayList<>();
                // The unchecked cast relies on the starter having stored a list of Batch whenever
                // the batch flag is true.
                mBatchList.addAll((Collection<Batch>) TempDataManager
                        .getInstance().removeData(EXTRA_BATCH_LIST));
            }
            mFileList = AlbumUtils.getFileList(mBatchList);
        } else {
            if (isRestoreData) {
                mFileList = savedInstanceState
                        .getParcelableArrayList(EXTRA_BATCH_LIST);
            } else {
                mFileList = new ArrayList<>();
                mFileList.addAll((Collection<FileEntity>) TempDataManager
                        .getInstance().removeData(EXTRA_BATCH_LIST));
            }
        }
        // Searches by id when there is no saved position, as on a fresh start; with files [a, b,
        // c] and fileId "b" the index becomes 1. The return inside the loop just ends initData,
        // since this is its last step.
        if (!isRestoreData || !savedInstanceState.containsKey(EXTRA_CUR_POSITION)) {
            for (int i = 0; i < mFileList.size(); i++) {
                FileEntity fileEntity = mFileList.get(i);
                if (fileEntity.getId().equals(fileId)) {
                    mInitialPosition = i;
                    return;
                }
            }
        } else {
            mInitialPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(TAG, "onSaveInstanceState");
        // Saves whichever list initData read, under the key it reads back. Both lists are
        // ArrayList instances at this point, so the cast holds. In batch mode only the batches are
        // saved, and the file list is rebuilt from them on restore.
        outState.putParcelableArrayList(EXTRA_BATCH_LIST, (ArrayList<? extends Parcelable>) (mIsBatch ? mBatchList
                : mFileList));
        // The position is saved only once the fragment exists; otherwise a restore falls back to
        // the id search.
        if (mPhotoViewFragment != null) {
            outState.putInt(EXTRA_CUR_POSITION, mPhotoViewFragment.getCurPosition());
        }
    }

    @Override
    public void onServicePrepared() {
        // Creates a new fragment each time the service reports it is ready.
        showPhotoViewerFragment();
    }

    @Override
    public MainService getMainService() {
        return mMainServiceHelper.getMainService();
    }
}
