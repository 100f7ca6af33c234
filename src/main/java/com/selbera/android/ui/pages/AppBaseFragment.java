package com.selbera.android.ui.pages;

import android.app.Activity;

import com.selbera.android.MainService;
import com.selbera.android.ui.activities.IServiceActivity;
import com.solrinia.core.fragment.BaseFragment;

/**
 * Base of the app's pages.
 */
public abstract class AppBaseFragment extends BaseFragment {

    /**
     * The host's MainService; null until it is bound, or when the host is not an IServiceActivity.
     */
    public MainService getMainService() {
        Activity activity = getActivity();
        if (activity instanceof IServiceActivity) {
            return ((IServiceActivity) activity).getMainService();
        }
        return null;
    }

    /**
     * The simple class name unless a page overrides it; ConfirmationCodeFragment and
     * EditProfileFragment return fixed names.
     */
    public String getFragmentName() {
        return getClass().getSimpleName();
    }
}
