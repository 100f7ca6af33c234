package com.solrinia.core;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solrinia.core.fragment.BaseFragment;

/**
 * Navigation between the BaseFragments of one activity's container.
 * <p>
 * A first fragment is a root screen (e.g. a tab): it replaces the current one without a back
 * stack entry, and the one it replaces is kept detached (or dropped, when popped) so it can be
 * shown again. replaceFragment pushes a screen that Back returns from. A screen started for a
 * result hands it, when Back closes it, to the screen that comes back (BaseFragment.onResume).
 */
public class LocalFragmentManager {
    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private BaseFragment mCurrentFragment;
    private boolean mNeedDeliverResult;

    public LocalFragmentManager(FragmentManager fragmentManager, int containerId) {
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
    }

    public boolean addFirstFragment(BaseFragment fragment) {
        return addFirstFragment(fragment, false);
    }

    public boolean addFirstFragmentAndPopCurrent(BaseFragment fragment) {
        return addFirstFragment(fragment, true);
    }

    private boolean addFirstFragment(BaseFragment fragment, boolean popCurrent) {
        // Already showing, so no transaction. A current fragment that was detached or removed
        // falls through and is shown again.
        if (fragment == mCurrentFragment && fragment.isAdded() && !fragment.isDetached()) {
            return true;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Only a fragment still in the manager can be detached or removed.
        if (mCurrentFragment != null && mCurrentFragment.isAdded()) {
            if (popCurrent) {
                transaction.remove(mCurrentFragment);
            } else {
                transaction.detach(mCurrentFragment);
            }
        }
        // A detached root is still added, and adding it again would throw "Fragment already
        // added". Reattaching also keeps its state.
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else {
            transaction.add(mContainerId, fragment);
        }
        // Allowing state loss keeps navigation after onSaveInstanceState from throwing, but the
        // change may be lost on restore.
        transaction.commitAllowingStateLoss();
        // Set at once, although the commit runs later.
        mCurrentFragment = fragment;
        return true;
    }

    /**
     * Pushes the fragment; Back returns to the current one unless the fragment isn't added to the
     * back stack.
     */
    public void replaceFragment(BaseFragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(mContainerId, fragment);
        // Without a back stack entry, Back skips past this screen to the one before.
        if (fragment.isAddToBackStack()) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    public void replaceFragmentForResult(int requestCode, BaseFragment fragment) {
        // Set before the push, so the screen carries its request code from the start.
        fragment.setRequestCode(requestCode);
        replaceFragment(fragment);
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public void setCurrentFragment(BaseFragment fragment) {
        mCurrentFragment = fragment;
    }

    public boolean needDeliverResult() {
        return mNeedDeliverResult;
    }

    public void resetNeedDeliverResult() {
        mNeedDeliverResult = false;
    }

    /**
     * The current fragment may consume Back first; otherwise the last push is undone.
     *
     * @return false when there is nothing to go back to in this container
     */
    public boolean onBackPressed() {
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
            return true;
        }
        // Nothing was pushed, so the activity handles Back itself.
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }
        // Read before the pop, while mCurrentFragment is still the closing screen. It keeps naming
        // that screen until setCurrentFragment is called.
        mNeedDeliverResult = mCurrentFragment != null && mCurrentFragment.needDeliverResult();
        // Immediate, so the screen that comes back resumes and can read the flag before this
        // returns.
        mFragmentManager.popBackStackImmediate();
        return true;
    }
}
