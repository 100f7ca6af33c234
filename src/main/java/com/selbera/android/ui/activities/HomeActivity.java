/*
 * Wires the three tab views and the create-album button to onClick, then waits for
 * onServicePrepared before showing any tab page. showTab builds each tab's page on first use,
 * caches it in mTabFragments and marks only that tab's view as selected. The create-album flow
 * runs its pages over the current tab and, once photos are chosen, asks MainService to create the
 * album and opens its detail screen. The registration steps replace the current page, while
 * mobileLogin hands the area and phone to LoginActivity and closes this screen.
 */
package com.selbera.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.UploadImage;
import com.selbera.android.listener.CreateNewAlbumUploadFilesListener;
import com.selbera.android.manager.SensitiveWordGrepManager;
import com.selbera.android.ui.pages.AlbumCreateNewFragment;
import com.selbera.android.ui.pages.BaseHomeFragment;
import com.selbera.android.ui.pages.ConfirmationCodeFragment;
import com.selbera.android.ui.pages.DiscoverHomeFragment;
import com.selbera.android.ui.pages.MomentsFragment;
import com.selbera.android.ui.pages.RegisterFragmentNew;
import com.selbera.android.ui.pages.UserAlbumFragment;
import com.solrinia.core.fragment.BaseFragment;
import com.solrinia.core.helper.INavActivity;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: tabs Moments, Discover and Me over a bottom bar with the create-album action.
 * The tab pages use MainService, so the first one shows once the service is bound.
 */
public class HomeActivity extends AppBaseActivity implements IServiceActivity, IRegisterController,
        INavActivity, View.OnClickListener {

    /**
     * Tab constants are indexes into mTabFragments and mTabViews, both sized 3, so a new tab needs
     * both arrays grown.
     */
    public static final int TAB_MOMENTS = 0;
    public static final int TAB_DISCOVER = 1;
    public static final int TAB_ME = 2;

    /**
     * The tab shown first.
     */
    private static final int FIRST_TAB = TAB_ME;

    /**
     * One page per tab, kept after its first showing so that switching back reuses the same
     * instance.
     */
    private final BaseHomeFragment[] mTabFragments = new BaseHomeFragment[3];
    private final View[] mTabViews = new View[3];
    private View mBottomBar;
    /**
     * A value of -1 means no tab has been shown yet; onServicePrepared checks it so that a later
     * callback doesn't reset the user's chosen tab.
     */
    private int mCurrentTab = -1;

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mBottomBar = findViewById(R.id.home_bottom_bar);
        mTabViews[TAB_MOMENTS] = findViewById(R.id.tab_moments);
        mTabViews[TAB_DISCOVER] = findViewById(R.id.tab_discover);
        mTabViews[TAB_ME] = findViewById(R.id.tab_me);
        // Every tab view shares this activity as its click listener, and onClick tells them apart
        // by view id.
        for (View tabView : mTabViews) {
            tabView.setOnClickListener(this);
        }
        findViewById(R.id.tab_create_album).setOnClickListener(this);
    }

    @Override
    public void onServicePrepared() {
        // The event service is started on each prepared callback, but a tab page is shown only the
        // first time.
        getMainService().startEventService();
        if (mCurrentTab < 0) {
            showTab(FIRST_TAB);
        }
    }

    /**
     * The page of each tab, made when the tab is first shown.
     */
    private BaseHomeFragment createTabFragment(int tab) {
        switch (tab) {
            case TAB_MOMENTS:
                return new MomentsFragment();
            case TAB_DISCOVER:
                return new DiscoverHomeFragment();
            case TAB_ME:
                return new UserAlbumFragment();
            default:
                // An unknown tab gives null, and showTab then returns without changing mCurrentTab
                // or the selection.
                return null;
        }
    }

    private void showTab(int tab) {
        if (mTabFragments[tab] == null) {
            mTabFragments[tab] = createTabFragment(tab);
        }
        // Guards an index with no page, for example 3, so the fragment manager never receives
        // null.
        if (mTabFragments[tab] == null) {
            return;
        }
        getLocalFragmentManager().addFirstFragment(mTabFragments[tab]);
        mCurrentTab = tab;
        // For tab 1, views 0 and 2 are unselected and view 1 is selected.
        for (int i = 0; i < mTabViews.length; i++) {
            mTabViews[i].setSelected(i == tab);
        }
    }

    /**
     * The create-album action: AlbumCreateNewFragment (name), then privacy, then photos; the chosen
     * photos create the album (POST album) and its detail screen uploads them.
     */
    private void showCreateAlbum() {
        // The sensitive-word manager is updated before the album name page opens.
        SensitiveWordGrepManager.getInstance().update();
        AlbumCreateNewFragment fragment = new AlbumCreateNewFragment();
        fragment.setCreateAlbumUploadFilesListener(new CreateNewAlbumUploadFilesListener() {
            @Override
            public void onUploadFiles(final List<UploadImage> uploadImages) {
                // The album is created only after photos have been picked, and the result arrives
                // on this listener.
                getMainService().createNewAlbumRequest(new RequestListener<AlbumEntity>() {
                    @Override
                    public void onResponse(int statusCode, AlbumEntity value, Object tag) {
                        // A status other than 200, or an empty body, only shows a toast and leaves
                        // the creation pages open.
                        if (statusCode != HttpStatus.SC_OK || value == null) {
                            ToastUtils.showToast(R.string.create_album_failed);
                            return;
                        }
                        // Back to the tab under the creation pages.
                        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // The new album's id and entity go to the detail screen, with a flag and a
                        // copy of the picked images in an ArrayList, which
                        // putParcelableArrayListExtra requires.
                        Intent intent = AlbumDetail2Activity.createIntent(HomeActivity.this, value.getId(), value, null);
                        intent.putExtra("create_new_album", true);
                        intent.putParcelableArrayListExtra("path_list", new ArrayList<UploadImage>(uploadImages));
                        startActivity(intent);
                    }
                });
            }
        });
        // The name page replaces the current page; the back stack holds the way back to the tab.
        getLocalFragmentManager().replaceFragment(fragment);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_moments) {
            showTab(TAB_MOMENTS);
        } else if (id == R.id.tab_discover) {
            showTab(TAB_DISCOVER);
        } else if (id == R.id.tab_me) {
            showTab(TAB_ME);
        } else if (id == R.id.tab_create_album) {
            showCreateAlbum();
        }
    }

    /**
     * The bottom bar shows with the tab pages and with pages that ask for it.
     */
    @Override
    public void onShowNav(boolean isShow) {
        BaseFragment current = getLocalFragmentManager().getCurrentFragment();
        boolean isTab = false;
        for (BaseHomeFragment fragment : mTabFragments) {
            // Pages are compared by identity, so only the cached tab instances count as tabs.
            isTab |= fragment != null && fragment == current;
        }
        // For example, with the Me page current and isShow false, the bar stays visible.
        mBottomBar.setVisibility(isShow || isTab ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRegister(RegisterBundle bundle) {
        // The phone step takes the bundle that the registration steps share.
        RegisterFragmentNew fragment = new RegisterFragmentNew();
        fragment.setRegisterBundle(bundle);
        getLocalFragmentManager().replaceFragment(fragment);
    }

    /**
     * The phone is already registered: log in with it on the login screen.
     */
    @Override
    public void mobileLogin(RegisterBundle bundle) {
        Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity.onCreate reads these two extras into a new bundle for its login form.
        intent.putExtra("area", bundle.area);
        intent.putExtra("phone", bundle.phone);
        startActivity(intent);
        // Finishing the home screen means Back from the login screen doesn't return to it.
        finish();
    }

    @Override
    public void showConfirmationReceiver(RegisterBundle bundle) {
        ConfirmationCodeFragment fragment = new ConfirmationCodeFragment();
        fragment.setRegisterBundle(bundle);
        // The confirmation step takes the same bundle, so the phone and purpose from earlier steps
        // come with it.
        getLocalFragmentManager().replaceFragment(fragment);
    }
}
