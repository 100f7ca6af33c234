/*
 * Base list adapter for album grids whose rows are either a SparseArray of files or a single
 * FileEntity; it adds a select mode on top of LoadMoreAdatper. Subclasses build rows with
 * createPhotoView and fill them with bindPhotos or bindPhoto, which make this adapter the click
 * listener of every PhotoView. Outside select mode a click goes to
 * OnFileClickListener.onFileClick. In select mode it toggles the file in mSelectedFileSet and
 * reports the set together with mFileSize, the total file count. loopHandleFile walks every file
 * in the data list and backs both selectAll and that count.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.ui.view.PhotoView;
import com.selbera.android.util.SparseArray;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.utils.UIUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AlbumDetailAdapter extends LoadMoreAdatper implements
        View.OnClickListener {

    private boolean mIsSelectMode;

    /**
     * 选中的文件列表
     */
    private Set<FileEntity> mSelectedFileSet;

    /**
     * 数据列表中所有的文件数目
     */
    private int mFileSize;

    private OnFileClickListener mOnFileClickListener;

    public AlbumDetailAdapter(Context context, ILoadMoreProvider callback) {
        this(context, callback, 1);
    }

    public AlbumDetailAdapter(Context context, ILoadMoreProvider callback,
                              int pageSize) {
        super(context, callback, pageSize);
    }

    /**
     * 创建 含有 columns 个的 行 photoview
     */
    protected View createPhotoView(int columns) {
        LinearLayout llPhotos = new LinearLayout(mContext);
        llPhotos.setOrientation(LinearLayout.HORIZONTAL);

        // Each cell is square and takes an equal share of the screen width; for example, 1080 px
        // over 3 columns gives 360 px.
        int width = UIUtils.getWidthPixels() / columns;

        for (int i = 0; i < columns; i++) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,
                    width);
            PhotoView photoView = new PhotoView(mContext);
            llPhotos.addView(photoView, llp);
        }
        return llPhotos;
    }

    protected void bindPhotos(LinearLayout llPhotos,
                              SparseArray<FileEntity> fileList) {

        // Thumbnails are sized by the number of files in the row, so a row of 2 gets half-screen
        // thumbnails. The row view must have at least as many children as files.
        ImageSize imageSize = createImageSize(fileList.size());

        for (int i = 0; i < fileList.size(); i++) {
            PhotoView photoView = (PhotoView) llPhotos.getChildAt(i);
            FileEntity fileEntity = fileList.valueAt(i);
            bindPhoto(photoView, fileEntity, imageSize);
        }
    }

    protected void bindPhoto(PhotoView photoView, FileEntity fileEntity,
                             ImageSize imageSize) {
        photoView.setData(imageSize, fileEntity);
        photoView.showPhoto();
        // A file shows as checked only in select mode, so leaving select mode unchecks rows when
        // they are rebound.
        photoView.checked(mIsSelectMode && isSelected(fileEntity));
        photoView.setOnClickListener(this);
    }

    private boolean isSelected(FileEntity fileEntity) {
        return mSelectedFileSet != null && mSelectedFileSet.contains(fileEntity);
    }

    protected ImageSize createImageSize(int colums) {
        int width = UIUtils.getWidthPixels() / colums;
        ImageSize imageSize = new ImageSize(width, width);
        imageSize.setThumb(true);
        return imageSize;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof PhotoView) {
            PhotoView photoView = (PhotoView) v;
            FileEntity fileEntity = photoView.getFileEntity();
            if (fileEntity != null) {
                if (!mIsSelectMode) {
                    if (mOnFileClickListener != null) {
                        mOnFileClickListener.onFileClick(fileEntity);
                    }
                } else {
                    // The new state is the inverse of the view's selected state, and it is applied
                    // to both the view and the set.
                    boolean isSelect = !photoView.isSelected();
                    photoView.checked(isSelect);
                    addOrRemoveFile(isSelect, fileEntity);
                    if (mOnFileClickListener != null) {
                        mOnFileClickListener.onSelectChanged(mSelectedFileSet, mFileSize);
                    }
                }
            }
        }
    }

    public void setOnFileClickListener(OnFileClickListener fileClickListener) {
        mOnFileClickListener = fileClickListener;
    }

    public Set<FileEntity> getSelectedFileSet() {
        return mSelectedFileSet;
    }

    public void setSelectMode(boolean isSelectMode) {
        // Any mode change clears the selection; the total is counted only when entering select
        // mode.
        if (mIsSelectMode != isSelectMode) {
            mIsSelectMode = isSelectMode;
            if (mSelectedFileSet != null) {
                mSelectedFileSet.clear();
            }
            if (isSelectMode) {
                mFileSize = getFileSize();
            }
        }
    }

    @Override
    public void setDataList(List dataList) {
        super.setDataList(dataList);
        if (mIsSelectMode) {
            mFileSize = getFileSize();
        }
    }

    @Override
    public void addDataToFirst(List dataList) {
        super.addDataToFirst(dataList);
        if (mIsSelectMode) {
            mFileSize = getFileSize();
        }
    }

    /**
     * 如果全选，对数据列表的所有数据对象元素都选中
     */
    public void selectAll(boolean isSelected) {
        if (!isSelected) {
            // 清除选中 列表
            if (mSelectedFileSet != null) {
                mSelectedFileSet.clear();
            }
        } else {
            // Adds every file in the data list; the HashSet ignores files that are already
            // selected.
            loopHandleFile(new ILoopHandleFileTask() {

                @Override
                public void onHandleFile(FileEntity fileEntity) {
                    addOrRemoveFile(true, fileEntity);
                }

                @Override
                public Object onHandleFileFinish() {
                    return null;
                }
            });
        }

        // Rebinds all rows so the checked marks follow the new selection.
        notifyDataSetChanged();
    }

    private int getFileSize() {
        // Counts files rather than rows: data [array of 3, array of 2, one file] gives 6.
        Integer size = (Integer) loopHandleFile(new ILoopHandleFileTask() {
            int count = 0;

            @Override
            public void onHandleFile(FileEntity fileEntity) {
                count++;
            }

            @Override
            public Integer onHandleFileFinish() {
                return count;
            }
        });

        // loopHandleFile returns null for an empty or null data list, which counts as 0.
        return size != null ? size : 0;
    }

    private Object loopHandleFile(ILoopHandleFileTask handleFileTask) {
        Object result = null;
        List dataList = getDataList();
        if (!ListUtils.isEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); i++) {
                Object obj = dataList.get(i);
                // Entries that are neither a SparseArray nor a FileEntity, such as batch headers,
                // are skipped.
                if (obj instanceof SparseArray) {
                    SparseArray<FileEntity> sparseArray = (SparseArray) obj;
                    for (int j = 0; j < sparseArray.size(); j++) {
                        FileEntity fileEntity = sparseArray.getByIndex(j);
                        handleFileTask.onHandleFile(fileEntity);
                    }
                } else if (obj instanceof FileEntity) {
                    handleFileTask.onHandleFile((FileEntity) obj);
                }
            }

            // The finish callback runs only when the list has data.
            result = handleFileTask.onHandleFileFinish();
        }

        return result;
    }

    private void addOrRemoveFile(boolean addFile, FileEntity fileEntity) {
        if (mSelectedFileSet == null) {
            mSelectedFileSet = new HashSet<>();
        }
        if (addFile) {
            mSelectedFileSet.add(fileEntity);
        } else {
            mSelectedFileSet.remove(fileEntity);
        }
    }

    /**
     * Callback pair used by loopHandleFile: one call per file, then one call whose value becomes
     * the loop's result.
     */
    private interface ILoopHandleFileTask {
        void onHandleFile(FileEntity fileEntity);

        Object onHandleFileFinish();
    }

    public int getAllFileSize() {
        return mFileSize;
    }

    /**
     * Callbacks for opening a file outside select mode and for selection changes, which pass the
     * selected set and the total file count.
     */
    public interface OnFileClickListener {
        void onFileClick(FileEntity fileEntity);

        void onSelectChanged(Set<FileEntity> fileEntities, int allFileSize);
    }
}
