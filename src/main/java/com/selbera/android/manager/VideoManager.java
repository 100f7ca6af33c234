package com.selbera.android.manager;

import android.media.MediaScannerConnection;
import android.os.Environment;

import com.selbera.android.data.FileEntity;
import com.selbera.android.http.RequestClient;
import com.selbera.android.util.FileUtil;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.io.File;

/**
 * Videos are played from the phone: the file this device uploaded, or a copy downloaded (through
 * file/dwurl) into the cache under the file's id.
 */
public class VideoManager {

    private static VideoManager sInstance;

    public static synchronized VideoManager instance() {
        if (sInstance == null) {
            sInstance = new VideoManager();
        }
        return sInstance;
    }

    private String getVideoPath(String fileId) {
        // Kept in a folder apart from the pictures' "upload" folder, so ids cannot collide between
        // the two.
        File dir = new File(BaseInfoManager.getInstance().getContext().getCacheDir(), "video");
        dir.mkdirs();
        return new File(dir, fileId).getPath();
    }

    /**
     * The video on the phone, or null when it has not been fetched yet.
     */
    public String getLocalPath(FileEntity fileEntity) {
        String path = fileEntity.getFilePath();
        // The original file is preferred; the downloaded copy is the fallback.
        if (path == null || !FileUtil.exists(path)) {
            path = getVideoPath(fileEntity.getId());
        }
        return FileUtil.exists(path) ? path : null;
    }

    public boolean playable(FileEntity fileEntity) {
        return getLocalPath(fileEntity) != null;
    }

    /**
     * Once downloaded, the file entity points at the local copy.
     */
    public void download(FileEntity fileEntity) {
        download(fileEntity, null);
    }

    /**
     * The listener (may be null) gets the local path once the video is on the phone.
     */
    public void download(final FileEntity fileEntity, final RequestListener<String> listener) {
        // The download goes straight to the cache path under the id, so getLocalPath finds it
        // later even without fileEntity's path set.
        RequestClient.downloadDWFile(fileEntity.getId(), null, getVideoPath(fileEntity.getId()))
                .execute(String.class, null, new RequestListener<String>() {

                    @Override
                    public void onResponse(int httpStatusCode, String path, Object tag) {
                        // Only this object is updated, and only on a 200 with a path; nothing here
                        // stores it.
                        if (httpStatusCode == HttpStatus.SC_OK && path != null) {
                            fileEntity.setFilePath(path);
                        }
                        // The listener hears failures too.
                        if (listener != null) {
                            listener.onResponse(httpStatusCode, path, tag);
                        }
                    }
                });
    }

    /**
     * Copies the local video into the phone's movies folder; null when there is no local copy.
     */
    public String save(FileEntity fileEntity) {
        String srcPath = getLocalPath(fileEntity);
        if (srcPath == null) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        // The same file id always gives the same name, with .mp4 whatever the format.
        String destPath = new File(dir, fileEntity.getId() + ".mp4").getPath();
        if (!FileUtil.copy(srcPath, destPath)) {
            return null;
        }
        // The scan lets the gallery see the new video.
        MediaScannerConnection.scanFile(BaseInfoManager.getInstance().getContext(), new String[]{destPath}, null, null);
        return destPath;
    }
}
