package com.selbera.android.manager;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.util.FileUtil;
import com.solrinia.core.ApplicationConfig;
import com.solrinia.core.BaseInfoManager;

import java.io.File;

/**
 * Loads pictures and avatars from the API host through Universal Image Loader, and keeps the
 * local copies of the files this device uploads. A file's bytes are at {host}/file/content/{id}
 * (where they are uploaded to), a user's avatar at {host}/user/avatar/{uid}.
 */
public class ImageManager {

    private static ImageManager sInstance;

    private DisplayImageOptions mDefaultOptions;

    public static synchronized ImageManager instance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    private ImageManager() {
        // One set of options for pictures and avatars. Caching on memory and disk is why a changed
        // picture has to be removed from both caches.
        mDefaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    private String getImageUri(String fileId) {
        // This address is also the cache key. deleteLocal, save and loadBitmap find cached bytes
        // only by rebuilding the same string, so a change of host leaves old entries unreachable.
        return ApplicationConfig.getInstance().getHttpsHostApi() + "/file/content/" + fileId;
    }

    private String getAvatarUri(String uid) {
        return ApplicationConfig.getInstance().getHttpsHostApi() + "/user/avatar/" + uid;
    }

    /**
     * A null size gives a null target size.
     */
    private com.nostra13.universalimageloader.core.assist.ImageSize toTargetSize(ImageSize size) {
        return size == null ? null
                : new com.nostra13.universalimageloader.core.assist.ImageSize(size.getWidth(),
                        size.getHeight());
    }

    /**
     * Where the picture prepared for upload (compressed or copied) is kept under the file's id.
     */
    public String getImageCachePath(String fileId) {
        // The folder is made on every call and the path is returned whether or not the file
        // exists.
        File dir = new File(BaseInfoManager.getInstance().getContext().getCacheDir(), "upload");
        dir.mkdirs();
        return new File(dir, fileId).getPath();
    }

    public void deleteLocal(String fileId) {
        // The local copy and both cache entries go together, so the next load cannot show stale
        // bytes.
        new File(getImageCachePath(fileId)).delete();
        MemoryCacheUtils.removeFromCache(getImageUri(fileId), ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(getImageUri(fileId), ImageLoader.getInstance().getDiskCache());
    }

    public void clearAvatarCache(String uid) {
        // Views already showing the avatar keep it until they are loaded again.
        MemoryCacheUtils.removeFromCache(getAvatarUri(uid), ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(getAvatarUri(uid), ImageLoader.getInstance().getDiskCache());
    }

    public void loadAvater(ImageView imageView, String uid) {
        loadAvater(imageView, uid, null);
    }

    public void loadAvater(ImageView imageView, String uid, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(getAvatarUri(uid), imageView, mDefaultOptions, listener);
    }

    /**
     * With localFirst, the local copy of a file this device uploaded is shown when it exists. With
     * no file id, the loader shows its image for an empty address.
     */
    public void load(ImageView imageView, String fileId, ImageSize size, boolean localFirst,
            DisplayImageOptions options) {
        // For an empty file id the address stays null.
        String uri = null;
        if (!TextUtils.isEmpty(fileId)) {
            uri = getImageUri(fileId);
            File local = new File(getImageCachePath(fileId));
            // length() is 0 for a missing file, so this one test covers both a missing and an
            // empty copy.
            if (localFirst && local.length() > 0) {
                uri = "file://" + local.getPath();
            }
        }
        ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView),
                options == null ? mDefaultOptions : options, toTargetSize(size), null, null);
    }

    /**
     * The local copy is never used here, only the server address and the loader's caches.
     */
    public void loadBitmap(String fileId, ImageSize size, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(getImageUri(fileId), toTargetSize(size), mDefaultOptions,
                listener);
    }

    /**
     * Copies the picture, from the phone or from the image cache, into the phone's pictures
     * folder. Returns the new path, or null when no copy of the picture is at hand.
     */
    public String save(FileEntity fileEntity) {
        // Sources are tried in order: the original on the phone, then the upload copy, then the
        // loader's disk cache.
        String srcPath = fileEntity.getFilePath();
        if (srcPath == null || !FileUtil.exists(srcPath)) {
            srcPath = getImageCachePath(fileEntity.getId());
        }
        if (!FileUtil.exists(srcPath)) {
            File cached = DiskCacheUtils.findInCache(getImageUri(fileEntity.getId()),
                    ImageLoader.getInstance().getDiskCache());
            if (cached == null) {
                return null;
            }
            srcPath = cached.getPath();
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The same file id always gives the same name, with .jpg whatever the format.
        String destPath = new File(dir, fileEntity.getId() + ".jpg").getPath();
        if (!FileUtil.copy(srcPath, destPath)) {
            return null;
        }
        // The scan lets the gallery see the new picture.
        MediaScannerConnection.scanFile(BaseInfoManager.getInstance().getContext(), new String[]{destPath}, null, null);
        return destPath;
    }
}
