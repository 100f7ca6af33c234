package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.VideoView;

import com.selbera.R;
import com.selbera.android.data.FileEntity;
import com.selbera.android.manager.VideoManager;
import com.selbera.android.util.FileUtil;
import com.solrinia.core.utils.ToastUtils;

/**
 * Plays a video of the viewer from the phone; one not yet on the phone is fetched first.
 */
public class VideoPlayerFragment extends AppBaseFragment {

    private FileEntity mFileEntity;

    public void setFileEntity(FileEntity fileEntity) {
        mFileEntity = fileEntity;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_player;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        String path = mFileEntity.getFilePath();
        if (path != null && FileUtil.exists(path)) {
            VideoView videoView = (VideoView) rootView.findViewById(R.id.vv_video);
            videoView.setVideoPath(path);
            videoView.start();
        } else {
            ToastUtils.showToast(R.string.downloading);
            VideoManager.instance().download(mFileEntity);
        }
    }
}
