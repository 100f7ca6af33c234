/*
 * Holds what the album grid cells share: the album list, the cell image size, the default cover
 * and the image options, which the constructor builds once. The setters only store values; none of
 * them notifies the list of a change.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.uil.UILUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * Base of the album grids: the albums, the cell image size, the default cover and the image
 * options; subclasses make and bind the cells.
 */
public abstract class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected LayoutInflater inflater;
    protected List<AlbumEntity> dataList;
    protected ImageSize imageSize;
    protected Bitmap defCover;
    protected DisplayImageOptions options;

    public AlbumAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        options = UILUtils.getDiaplayOption().build();
    }

    public void setCover(Bitmap cover) {
        defCover = cover;
    }

    public void setData(List<AlbumEntity> list) {
        dataList = list;
    }

    public void setImageSize(ImageSize size) {
        imageSize = size;
    }

    public AlbumEntity getItem(int position) {
        // Null when no list is set or the position is past its end. For example, with 3 albums,
        // position 3 gives null.
        return dataList == null || position >= dataList.size() ? null : dataList.get(position);
    }
}
