package com.solrinia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solrinia.core.LocalFragmentManager;
import com.solrinia.core.fragment.BaseFragment;
import com.solrinia.core.utils.ActivityManager;

/**
 * Hosts BaseFragments in the container getContentResId names and reports its lifecycle to
 * ActivityManager. Subclasses set their own content view.
 */
public abstract class BaseActivity extends FragmentActivity {
    private LocalFragmentManager mLocalFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super, once the activity is created.
        ActivityManager.getInstance().onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityManager.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().onDestroy(this);
    }

    /**
     * The id of the view that holds the fragments.
     */
    protected int getContentResId() {
        // Defaults to the window's content root; override this when the layout has its own
        // container.
        return android.R.id.content;
    }

    public LocalFragmentManager getLocalFragmentManager() {
        // Made on first use, not in onCreate, so a subclass's getContentResId runs after its
        // layout is set.
        if (mLocalFragmentManager == null) {
            mLocalFragmentManager = new LocalFragmentManager(getSupportFragmentManager(), getContentResId());
        }
        return mLocalFragmentManager;
    }

    @Override
    public void onBackPressed() {
        // Finishing falls to the default only when the container has nothing to go back to.
        if (!getLocalFragmentManager().onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Results of activities started from a page (e.g. the photo picker) go on to the current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so fragments the support library routes results to still get theirs.
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = getLocalFragmentManager().getCurrentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
