package com.selbera.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.util.MimeTypeUtil;
import com.solrinia.core.utils.UIUtils;

/**
 * One page of the photo viewer: the file's picture at screen size; getBitmap is null until it has
 * loaded.
 */
public class PhotoPreview extends FrameLayout {

    private ImageView mIvPhoto;
    private FileEntity mFileEntity;
    private Bitmap mBitmap;

    public PhotoPreview(Context context) {
        super(context);
        mIvPhoto = new ImageView(context);
        mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mIvPhoto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFile(FileEntity fileEntity) {
        mFileEntity = fileEntity;
    }

    public boolean isVideo() {
        return MimeTypeUtil.getMime(mFileEntity.getMimeType()) == MimeTypeUtil.Mime.VID;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Loads the picture, again even when one is shown if force is set.
     */
    public void showFile(boolean force) {
        if (mBitmap != null && !force) {
            return;
        }
        final String fileId = mFileEntity.getId();
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // the page may show another file by now
                if (mFileEntity != null && fileId.equals(mFileEntity.getId())) {
                    mBitmap = loadedImage;
                    mIvPhoto.setImageBitmap(loadedImage);
                }
            }
        };
        ImageSize size = new ImageSize(UIUtils.getWidthPixels(), UIUtils.getHeightPixels());
        if (mFileEntity.isUploading() && !TextUtils.isEmpty(mFileEntity.getFilePath())) {
            ImageLoader.getInstance().loadImage("file://" + mFileEntity.getFilePath(), listener);
        } else {
            ImageManager.instance().loadBitmap(fileId, size, listener);
        }
    }

    public void release() {
        mIvPhoto.setImageBitmap(null);
        mBitmap = null;
    }
}
