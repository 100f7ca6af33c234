package com.selbera.android.ui.pages;

import android.os.Bundle;

import com.selbera.android.helper.IPushUpLayoutProvider;
import com.selbera.android.ui.view.PushUpLayout;
import com.solrinia.core.BaseInfoManager;

/**
 * Base for child pages of a user-detail parent; the parent must implement IPushUpLayoutProvider.
 */
public abstract class UserDetailChildFragment extends AppBaseFragment {
    protected String userId;

    /**
     * Use these arguments when creating the fragment; onCreate reads them without a null check on
     * getArguments().
     */
    public static Bundle createArgument(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getArguments().getString("user_id");
    }

    @Override
    protected boolean isManagedByLocal() {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page becoming visible claims the shared push-up layout, so whichever page was
        // made visible most recently wins.
        if (isVisibleToUser) {
            // Update the child push state provider.
            BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                // Posted to the main handler so it runs after the visibility change has settled;
                // a page detached by then has no parent fragment and is skipped.
                @Override
                public void run() {
                    if (getParentFragment() != null) {
                        ((IPushUpLayoutProvider)getParentFragment()).getPushUpLayout()
                                .setPushStateProvider(getPushStateProvider());
                    }
                }
            });
        }
    }

    public abstract PushUpLayout.PushStateProvider getPushStateProvider();
}
