package com.selbera.android.ui.pages;

import com.solrinia.core.helper.INavFragment;

/**
 * A page of the home and login screens; it says whether the home's tab bar shows with it.
 */
public abstract class BaseHomeFragment extends AppBaseFragment implements INavFragment {

    /**
     * Off unless a page overrides it; isShowNav() reports this value.
     */
    protected boolean isShowBottomBar() {
        return false;
    }

    @Override
    public boolean isShowNav() {
        return isShowBottomBar();
    }
}
