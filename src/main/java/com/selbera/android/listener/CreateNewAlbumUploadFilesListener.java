package com.selbera.android.listener;

import com.selbera.android.data.UploadImage;

import java.util.List;

/**
 * Hears the photos chosen for the album being created (LocalImageFolderFragment).
 */
public interface CreateNewAlbumUploadFilesListener {

    /**
     * Called with the whole selection at once, not once per photo.
     */
    void onUploadFiles(List<UploadImage> uploadImages);
}
