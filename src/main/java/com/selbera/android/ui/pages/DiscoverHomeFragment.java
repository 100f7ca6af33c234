package com.selbera.android.ui.pages;

import android.view.View;

import com.selbera.R;
import com.selbera.android.ui.view.TitleBuilder;

/**
 * The Discover tab: a title over the hot albums page, which it holds as a child.
 */
public class DiscoverHomeFragment extends BaseHomeFragment {

    @Override
    protected boolean isShowBottomBar() {
        // The tab bar shows with this page.
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_discover_home_feeds;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title).setTitleTxt(R.string.tab_discover).hideBackImg();
        // Added through the child fragment manager, so the hot albums page follows this tab's
        // lifecycle.
        getChildFragmentManager().beginTransaction()
                .add(R.id.discover_content, new HotAlbumFragment()).commit();
    }
}
