/*
 * Reads the picker settings from the intent extras and hands them to a single
 * LocalImageFolderFragment, which becomes the first page.
 */
package com.selbera.android.ui.activities;

import android.os.Bundle;

import com.selbera.R;
import com.selbera.android.ui.pages.LocalImageFolderFragment;

/**
 * Hosts the photo picker started by PhotoUtils.startSelectPhoto.
 */
public class LocalImageFolderActivity extends AppBaseActivity {

    /**
     * Callers must put their values under these keys for the picker to read them.
     */
    public static final String EXTRA_MAX_CHOOSEN = "max_choosen";
    public static final String EXTRA_INCLUDE_VIDEO = "include_video";
    public static final String EXTRA_CHOOSE_ONE = "choose_one";
    public static final String EXTRA_FROM = "from";

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_image_folder);
        LocalImageFolderFragment fragment = new LocalImageFolderFragment();
        // Missing extras fall back to one item, no video, not single-choice and a from value of 1;
        // the 4 is always passed as is.
        fragment.setMaxChoosen(getIntent().getIntExtra(EXTRA_MAX_CHOOSEN, 1),
                getIntent().getBooleanExtra(EXTRA_INCLUDE_VIDEO, false),
                getIntent().getBooleanExtra(EXTRA_CHOOSE_ONE, false), 4,
                getIntent().getIntExtra(EXTRA_FROM, 1));
        getLocalFragmentManager().addFirstFragment(fragment);
    }
}
