/*
 * Base for album detail pages that list files through a provider and an adapter. These pages
 * switch between normal and delete mode, react to join-album messages, and feed BulletManager with
 * files from the visible rows. onCreate makes the provider and subscribes to transition messages,
 * and onInitView sets the adapter. onResume routes file clicks to the activity. When the
 * preference is on, it also prepares bullets and schedules a start after 500 ms. A drag pauses
 * bullets, and reaching idle reschedules the start; onPause cancels and stops them. startBullet
 * compares the visible row range with the last one used and builds a file list for the new rows.
 * Where the ranges overlap, it lets the file now showing carry on. Subclasses supply the adapter,
 * the provider, the row-range file lookup, the self-file check and the join handling.
 */
package com.selbera.android.ui.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.selbera.R;
import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.AlbumFileBaseProvider;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.adapter.AlbumDetailAdapter;
import com.solrinia.core.utils.LogUtils;

import java.util.List;
import java.util.Set;

public abstract class AlbumFileBaseFragment<T, ADAPTER extends AlbumDetailAdapter> extends AlbumDetailBaseFragment implements IAlbumFileFragment, TransitionManager.TransitionListener {

    /**
     * Created in onCreate and released in onDestroy; it supplies loaded data and follows the
     * select mode.
     */
    protected AlbumFileBaseProvider<T> mAlbumFileProvder;
    protected ADAPTER mAdapter;
    /**
     * Starts at 0; isDeleteMode compares it with MODE_DELETE.
     */
    private int mMode;

    private static final int WHAT_HANDLE_BULLET = 1;
    private static final int DELAY_HANDLE_BULLET = 500;

    /**
     * Bound to the looper of the thread that creates the fragment; message WHAT_HANDLE_BULLET runs
     * startBullet.
     */
    protected Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_HANDLE_BULLET) {
                startBullet();
            }
        }
    };

    private boolean mIsOpenBullet;
    /**
     * Together with mLastEndVisiblePos, this holds the visible row range used for the last bullet
     * list; both start at 0.
     */
    private int mLastFirstVisiblePos;
    private int mLastEndVisiblePos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here so the provider exists before onInitView, message handling or onDestroy use
        // it.
        mAlbumFileProvder = createAlbumFileProvider();
        // Message types subscribed here; only TYPE_JOIN_ALBUM is handled in onMessageArrived.
        TransitionManager.getInstance().addTransitionListener(this, TransitionManager.TYPE_UPLOAD_FILE,
                TransitionManager.TYPE_JOIN_ALBUM, TransitionManager.TYPE_FILE_DELETED,
                TransitionManager.TYPE_FILE_PROPERTIES_CHANGED, TransitionManager.TYPE_ALBUM_FILE_CREATED_BY_EVENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate before releasing the provider.
        TransitionManager.getInstance().removeTransitionListener(this);
        mAlbumFileProvder.onDestroy();
    }

    @Override
    protected void onInitView(View view) {
        super.onInitView(view);
        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.setOnFileClickListener(mAlbumDetail2Activity);
        // Read on every resume, so a change to the preference takes effect when the page comes
        // back.
        mIsOpenBullet = AppPreference.IS_OPEN_BULLET.get();
        if (mIsOpenBullet) {
            // Bullets are drawn inside the activity's view with id rl_bullet.
            BulletManager.getInstance().prepareBullet(mHasJoined, mAlbumDetail2Activity, (ViewGroup) mAlbumDetail2Activity.findViewById(R.id.rl_bullet));
            // Takes up again a bullet start that onPause dropped.
            startBulletDelayed();
        }
    }

    /**
     * 当子Fragment处于Delete Mode的时候, 是否包含自己上传的文件
     *
     * @return true if album files contains myself uploaded files
     */
    protected abstract boolean containsSelfFile();

    protected abstract ADAPTER createAdapter();

    protected abstract AlbumFileBaseProvider<T> createAlbumFileProvider();

    @Override
    public boolean setMode(int mode, List<FileEntity> selectedFileList) {
        // Asking for the current mode again returns false and changes nothing.
        if (mMode == mode) {
            return false;
        }
        final int oldMode = mMode;
        // mMode is set before the check because isDeleteMode reads it. For example, switching to
        // MODE_DELETE while the adapter is empty makes canDelete false and restores the old mode.
        mMode = mode;
        boolean canDelete = true;
        if (isDeleteMode()) {
            canDelete = hasDeletePermission();
        }

        // 如果当前已经设置成delete mode，但是判断是否可以删除的条件已经发生变化，
        // 则不需要设置mMode并重新设置Adapter
        if (canDelete) {
            // The adapter's select mode follows here, and onModeChanged updates the provider's
            // select mode.
            mAdapter.setSelectMode(isDeleteMode());
            onModeChanged(mode, oldMode, selectedFileList);
            return true;
        } else {
            // 不能设置Delete mode时，需要取消假设的mMode
            mMode = oldMode;
            return false;
        }
    }

    /**
     * 是否有删除文件的权限
     * <ul>
     * <li> 没有文件时不允许删除
     * <li> 我的相册允许删除文件
     * <li> 其他相册只有包含我上传的文件时才允许删除
     * </ul>
     */
    private boolean hasDeletePermission() {
        // Checks run in order: no files means false, the user's own album means true, and any
        // other album asks the subclass.
        if (mAdapter.isEmpty()) {
            return false;
        }
        if (mAlbumEntity.isMyAlbum()) {
            return true;
        } else {
            return containsSelfFile();
        }
    }

    @Override
    public List<T> getLoadedDataList() {
        return mAlbumFileProvder.getLoadedDataList();
    }

    /**
     * 当前模式是否需要处理一下删除权限，子类可根据需要自行决定<br>
     * 默认规则是其他用户上传的相册需要过滤不是自己上传的文件
     *
     * @return true, 如果要过滤不是自己上传的文件
     */
    protected boolean needFilterMyFiles() {
        return isDeleteMode() && !mAlbumEntity.isMyAlbum();
    }

    @Override
    public int getAllFileSize() {
        return mAdapter.getAllFileSize();
    }

    @Override
    public Set<FileEntity> getSelectedFileSet() {
        return mAdapter.getSelectedFileSet();
    }

    @Override
    public void selectAll(boolean isSelectAll) {
        mAdapter.selectAll(isSelectAll);
    }

    @Override
    public void setOnFileClickListener(
            AlbumDetailAdapter.OnFileClickListener onFileClickListener) {
        mAdapter.setOnFileClickListener(onFileClickListener);
    }

    /**
     * Subclasses that override this should call super so the provider's select mode stays in step.
     */
    protected void onModeChanged(int nowMode, int oldMode, List<FileEntity> selectedFileList) {
        mAlbumFileProvder.setSelectMode(isDeleteMode());
    }

    public boolean isDeleteMode() {
        return mMode == MODE_DELETE;
    }

    @Override
    public void onMessageArrived(TransitionMessage transitionMessage) {
        switch (transitionMessage.getMsgType()) {
            case TransitionManager.TYPE_JOIN_ALBUM:
                AlbumEntity album = (AlbumEntity) transitionMessage.getObject("album");
                // Only a join for this page's album id is acted on; other message types fall
                // through with no action.
                if (mAlbumEntity.getId().equals(album.getId())) {
                    onJoinAlbum(album);
                }
        }
    }

    /**
     * 当成功加入相册后，发送此消息给各子Fragment
     */
    protected abstract void onJoinAlbum(AlbumEntity albumEntity);

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // super stores the state that getScrollState returns to startBullet.
        super.onScrollStateChanged(absListView, scrollState);
        if (mIsOpenBullet) {
            // Idle schedules a fresh start after the delay; any other state pauses the bullets at
            // once.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                startBulletDelayed();
            } else {
                BulletManager.getInstance().pauseBullet();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsOpenBullet) {
            // Cancels any pending start so startBullet does not run after the bullets are stopped.
            mMainHandler.removeMessages(WHAT_HANDLE_BULLET);
            BulletManager.getInstance().stopBullet();
        }
    }

    protected void startBulletDelayed() {
        // Removing first means repeated calls keep a single pending start, timed from the last
        // call.
        mMainHandler.removeMessages(WHAT_HANDLE_BULLET);
        mMainHandler.sendEmptyMessageDelayed(WHAT_HANDLE_BULLET, DELAY_HANDLE_BULLET);
    }

    private void startBullet() {
        int nowScrollState = getScrollState();
        LogUtils.d(getFragmentName(), "startBullet nowScrollState: %d", nowScrollState);
        // If the list is moving again when the delay ends, nothing happens; the next idle state
        // schedules another try.
        if (nowScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            List<FileEntity> fileEntityList = null;
            // With an empty adapter, fileEntityList stays null and null goes to setFileList.
            if (!mAdapter.isEmpty()) {
                int nowFirstVisiblePos = mListView.getFirstVisiblePosition();
                int nowEndVisiblePos = mListView.getLastVisiblePosition();

                // An unchanged range resumes the paused bullets instead of rebuilding the list.
                if (mLastFirstVisiblePos == nowFirstVisiblePos && mLastEndVisiblePos == nowEndVisiblePos) {
                    BulletManager.getInstance().resumeBullet();
                    return;
                }

                String currentShowFileId = BulletManager.getInstance().getCurrentShowFileId();
                fileEntityList = getValidBulletFileList(nowFirstVisiblePos, nowEndVisiblePos, currentShowFileId);

                // Saved only after the list is built, because getValidBulletFileList compares
                // against the previous range.
                mLastFirstVisiblePos = nowFirstVisiblePos;
                mLastEndVisiblePos = nowEndVisiblePos;

            }
            BulletManager.getInstance().setFileList(fileEntityList);
        }
    }

    private List<FileEntity> getValidBulletFileList(int nowFirstVisiblePos, int nowEndVisiblePos, String currentShowFileId) {
        List<FileEntity> list = null;
        // Ranges treated as apart use every visible row and no current file; for example, last 0–5
        // and now 8–12.
        if (nowFirstVisiblePos >= mLastEndVisiblePos || nowEndVisiblePos <= mLastFirstVisiblePos) {
            list = getFileList(nowFirstVisiblePos, nowEndVisiblePos, null);
        } else {
            // An empty current id means the last file has finished, so only rows not in the last
            // range are used.
            boolean isLastShowEnd = TextUtils.isEmpty(currentShowFileId);
            // Scrolling up with overlap, for example last 5–10 and now 2–7: rows 5–7 carry the
            // current file on, then rows 2–4 are appended.
            if (nowFirstVisiblePos < mLastFirstVisiblePos && nowEndVisiblePos > mLastFirstVisiblePos) {
                if (!isLastShowEnd) {
                    list = getFileList(mLastFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
                }
                list = concatList(list, getFileList(nowFirstVisiblePos, mLastFirstVisiblePos - 1, null));
            } else if (nowEndVisiblePos > mLastEndVisiblePos && nowFirstVisiblePos < mLastEndVisiblePos) {
                if (!isLastShowEnd) {
                    list = getFileList(nowFirstVisiblePos, mLastEndVisiblePos, currentShowFileId);
                }
                list = concatList(list, getFileList(mLastEndVisiblePos + 1, nowEndVisiblePos, null));
            } else if (nowFirstVisiblePos == mLastFirstVisiblePos) {
                // When the first row is unchanged, a shorter range keeps only the current file's
                // continuation, and a longer one also appends rows past the last end.
                if (nowEndVisiblePos < mLastEndVisiblePos) {
                    if (!isLastShowEnd) {
                        list = getFileList(nowFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
                    }
                } else {
                    if (!isLastShowEnd) {
                        list = getFileList(nowFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
                    }
                    list = concatList(list, getFileList(mLastEndVisiblePos + 1, nowEndVisiblePos, null));
                }
            } else if (nowEndVisiblePos == mLastEndVisiblePos) {
                // When the end row is unchanged and the first row moved later, only the current
                // file's continuation over the new range is kept.
                if (nowFirstVisiblePos > mLastFirstVisiblePos) {
                    if (!isLastShowEnd) {
                        list = getFileList(nowFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
                    }
                } else {
                    if (!isLastShowEnd) {
                        list = getFileList(mLastFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
                    }
                    list = concatList(list, getFileList(nowFirstVisiblePos, nowFirstVisiblePos - 1, null));
                }
            } else if (!isLastShowEnd) {
                // The new range lies inside the last one: the current file goes on over it.
                list = getFileList(nowFirstVisiblePos, nowEndVisiblePos, currentShowFileId);
            }
        }
        return list;
    }

    /**
     * If ListUtils reports the first list empty, the second is returned as it is. Otherwise the
     * second list is appended into the first, which is changed in place.
     */
    private List<FileEntity> concatList(List<FileEntity> firstList, List<FileEntity> secondList) {
        if (ListUtils.isEmpty(firstList)) {
            firstList = secondList;
        } else if (!ListUtils.isEmpty(secondList)) {
            firstList.addAll(secondList);
        }
        return firstList;
    }

    /**
     * Callers pass a row range whose ends are both included, plus the id of the file now showing,
     * or null for a fresh list.
     */
    protected abstract List<FileEntity> getFileList(int firstVisiblePos, int lastVisiblePos, String currentShowFileId);

}
