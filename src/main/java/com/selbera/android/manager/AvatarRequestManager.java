package com.selbera.android.manager;

import com.selbera.android.http.RequestClient;
import com.solrinia.core.http.IProgressListener;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

/**
 * Uploads the signed-in user's avatar (PUT user/avatar).
 */
public class AvatarRequestManager {

    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static AvatarRequestManager sInstance = new AvatarRequestManager();

    private AvatarRequestManager() {
    }

    public static AvatarRequestManager getsInstance() {
        return sInstance;
    }

    /**
     * On success the cached copy of the old avatar is dropped, so the new one is fetched next
     * time it shows. The listener hears the result on the main thread, tagged with the path.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void uploadAvatar(final String filePath, final RequestListener listener, IProgressListener progressListener) {
        // filePath is passed as the tag, so the tag the listener gets is the uploaded file's path.
        RequestClient.uploadAvatar(filePath, progressListener).execute(String.class, filePath, new RequestListener<String>() {
            @Override
            public void onResponse(int statusCode, String value, Object tag) {
                // Only a 200 drops the cached avatar. Any other status leaves the old picture
                // cached.
                if (statusCode == HttpStatus.SC_OK) {
                    ImageManager.instance().clearAvatarCache(UserManager.getInstance().getUserId());
                }
                // The listener hears every status, failures included, and may be null.
                if (listener != null) {
                    listener.onResponse(statusCode, value, tag);
                }
            }
        });
    }
}
