/*
 * Both start methods build the same intent for LocalImageFolderActivity, carrying the four choices
 * as extras, and launch it for a result under REQUEST_CODE_SELECT_PHOTO. The caller must match
 * that code in onActivityResult to read the picked items.
 */
package com.selbera.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.selbera.android.ui.activities.LocalImageFolderActivity;

/**
 * Starts the photo picker; it answers request code 10090 with RESULT_OK and "path_list" (a list
 * of UploadImage).
 */
public class PhotoUtils {

    public static final int REQUEST_CODE_SELECT_PHOTO = 10090;

    /**
     * The arguments are LocalImageFolderFragment.setMaxChoosen's, with four pictures a row.
     */
    public static void startSelectPhoto(Fragment fragment, int maxChoosen, boolean includeVideo, boolean chooseOne, int from) {
        // Started through the fragment, so the result comes back to the fragment's
        // onActivityResult. The fragment must be attached, because getActivity supplies the
        // intent's context.
        fragment.startActivityForResult(createIntent(fragment.getActivity(), maxChoosen, includeVideo, chooseOne, from),
                REQUEST_CODE_SELECT_PHOTO);
    }

    public static void startSelectPhoto(Activity activity, int maxChoosen, boolean includeVideo, boolean chooseOne, int from) {
        activity.startActivityForResult(createIntent(activity, maxChoosen, includeVideo, chooseOne, from),
                REQUEST_CODE_SELECT_PHOTO);
    }

    /**
     * The extra keys are LocalImageFolderActivity's own constants, so both sides agree on them.
     */
    private static Intent createIntent(Context context, int maxChoosen, boolean includeVideo, boolean chooseOne, int from) {
        Intent intent = new Intent(context, LocalImageFolderActivity.class);
        intent.putExtra(LocalImageFolderActivity.EXTRA_MAX_CHOOSEN, maxChoosen);
        intent.putExtra(LocalImageFolderActivity.EXTRA_INCLUDE_VIDEO, includeVideo);
        intent.putExtra(LocalImageFolderActivity.EXTRA_CHOOSE_ONE, chooseOne);
        intent.putExtra(LocalImageFolderActivity.EXTRA_FROM, from);
        return intent;
    }
}
