package com.selbera.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selbera.R;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.manager.ImageManager;

/**
 * One cell of the album's photo grid: the photo, and a check mark in select mode.
 */
public class PhotoView extends FrameLayout {

    private ImageView mIvPhoto;
    private View mVChecked;
    private ImageSize mImageSize;
    private FileEntity mFileEntity;

    public PhotoView(Context context) {
        super(context);
        int padding = (int) context.getResources().getDisplayMetrics().density;
        mIvPhoto = new ImageView(context);
        mIvPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIvPhoto.setBackgroundResource(R.color.photo_bg_detail);
        LayoutParams photoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        photoParams.setMargins(padding, padding, padding, padding);
        addView(mIvPhoto, photoParams);

        mVChecked = new View(context);
        mVChecked.setBackgroundResource(R.drawable.photo_checked_detail);
        mVChecked.setVisibility(View.GONE);
        int checkedSize = 22 * padding;
        LayoutParams checkedParams = new LayoutParams(checkedSize, checkedSize, Gravity.TOP | Gravity.RIGHT);
        checkedParams.setMargins(0, 4 * padding, 4 * padding, 0);
        addView(mVChecked, checkedParams);
    }

    public void setData(ImageSize imageSize, FileEntity fileEntity) {
        mImageSize = imageSize;
        mFileEntity = fileEntity;
    }

    public FileEntity getFileEntity() {
        return mFileEntity;
    }

    /**
     * A photo still being uploaded is shown from the phone; others come from the server, or from
     * the copy this phone uploaded.
     */
    public void showPhoto() {
        if (mFileEntity.isUploading() && !TextUtils.isEmpty(mFileEntity.getFilePath())) {
            ImageLoader.getInstance().displayImage("file://" + mFileEntity.getFilePath(), mIvPhoto);
        } else {
            ImageManager.instance().load(mIvPhoto, mFileEntity.getId(), mImageSize, true, null);
        }
    }

    public void checked(boolean isChecked) {
        setSelected(isChecked);
        mVChecked.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
