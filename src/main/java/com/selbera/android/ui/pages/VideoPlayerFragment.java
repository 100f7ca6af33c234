/*
 * Plays a video in a VideoView from its local copy, and first downloads it through VideoManager
 * when it is not yet playable. setFileEntity must run before the view is built, because onInitView
 * makes that choice at once.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.widget.VideoView;

import com.selbera.R;
import com.selbera.android.data.FileEntity;
import com.selbera.android.manager.VideoManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

/**
 * Plays a video of the viewer from the phone; one not yet on the phone is fetched first (through
 * file/dwurl) and played once it is there.
 */
public class VideoPlayerFragment extends AppBaseFragment {

    private FileEntity mFileEntity;
    private VideoView mVideoView;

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
        mVideoView = (VideoView) rootView.findViewById(R.id.vv_video);
        if (VideoManager.instance().playable(mFileEntity)) {
            play();
        } else {
            ToastUtils.showToast(R.string.downloading);
            VideoManager.instance().download(mFileEntity, new RequestListener<String>() {

                @Override
                public void onResponse(int statusCode, String path, Object tag) {
                    // A reply that arrives after the fragment is detached is ignored, since the
                    // VideoView belongs to this fragment.
                    if (isAdded()) {
                        // A 200 reply with a path plays from VideoManager's local path for the
                        // entity, not from the returned path. Anything else shows a failure toast.
                        if (statusCode == HttpStatus.SC_OK && path != null) {
                            play();
                        } else {
                            ToastUtils.showToast(R.string.failed_to_get_file_info);
                        }
                    }
                }
            });
        }
    }

    private void play() {
        mVideoView.setVideoPath(VideoManager.instance().getLocalPath(mFileEntity));
        mVideoView.start();
    }
}
