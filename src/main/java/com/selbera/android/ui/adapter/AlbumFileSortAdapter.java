/*
 * Grid adapter that shows a flat list of FileEntity items three to a row. It reuses the base
 * class's row views, click handling and selection. getDataCount turns the file count into a row
 * count, and getDataView maps row position p to files 3p through 3p+2.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.ui.view.PhotoView;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.utils.ViewUtils;

public class AlbumFileSortAdapter extends AlbumDetailAdapter {

    public static final int COLUMNS = 3;

    /**
     * One thumbnail size, computed once for three columns and shared by every cell.
     */
    private ImageSize mImageSize;

    public AlbumFileSortAdapter(Context context, ILoadMoreProvider callback) {
        super(context, callback, 100);
        mImageSize = createImageSize(COLUMNS);
    }

    @Override
    protected int getDataCount() {
        int count = super.getDataCount();
        // Ceiling division: 7 files give (7+2)/3 = 3 rows.
        return count <= 0 ? 0 : (count + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public FileEntity getItem(int position) {
        return (FileEntity) super.getItem(position);
    }

    @Override
    protected View getDataView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createPhotoView(COLUMNS);
        }
        int dataCount = getDataList().size();
        // With 8 files, row 2 covers indexes 6 to 8; index 8 is past the end, so its cell is
        // hidden.
        int startPosition = position * COLUMNS;
        int endPostion = startPosition + COLUMNS;

        int columnIndex = 0;
        for (int i = startPosition; i < endPostion; i++) {
            PhotoView photoView = (PhotoView) (((ViewGroup) convertView)
                    .getChildAt(columnIndex));
            if (i < dataCount) {
                ViewUtils.setVisibility(photoView, View.VISIBLE);
                photoView.setClickable(true);
                FileEntity fileEntity = getItem(i);
                bindPhoto(photoView, fileEntity, mImageSize);
            } else {
                // INVISIBLE keeps the cell's width so the filled cells stay in place, and making
                // it unclickable stops clicks on the empty slot.
                photoView.setClickable(false);
                ViewUtils.setVisibility(photoView, View.INVISIBLE);
            }
            columnIndex++;
        }
        return convertView;
    }

}
