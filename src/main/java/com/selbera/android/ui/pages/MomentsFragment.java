/*
 * Shows a two-column grid of albums that belong to the user's contacts who are registered in the
 * app, with a guide view and bottom button when there is nothing to list. On view creation it
 * builds the adapter and, if the user agreed to reading contacts, loads albums from the local
 * database on a worker thread and posts them back to the main thread. Pull-to-refresh and the
 * bottom button start a contact sync; mContactListener receives its result, and matched contacts
 * then drive loadAlbums with mAlbumsListener. The static isRefreshing and lastSyncTime are shared
 * by every instance and keep syncs from overlapping or repeating within 2000 ms.
 */
package com.selbera.android.ui.pages;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selbera.R;
import com.selbera.android.AppPreference;
import com.selbera.android.UserPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Contact;
import com.selbera.android.data.ImageSize;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.ContactDBHelper;
import com.selbera.android.manager.ContactManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.adapter.MomentsAdapter;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.Utils;
import com.selbera.android.util.ViewUtil;
import com.eyeem.recyclerviewtools.OnScrollListener;
import com.eyeem.recyclerviewtools.adapter.OnItemClickListenerDetector;
import com.eyeem.recyclerviewtools.adapter.WrapAdapter;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.UIUtils;

import org.apache.http.HttpStatus;

import java.util.LinkedList;
import java.util.List;

public class MomentsFragment extends AbsMomentsFragment implements
        OnItemClickListenerDetector.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private TitleBuilder mTitle;

    /**
     * The injected fields are filled by ButterKnife.inject in onInitView, so none of them may be
     * used before that call.
     */
    @InjectView(R.id.refresh)
    SwipeRefreshLayout mSwipeRefresh;

    @InjectView(R.id.recycler)
    RecyclerView mRecyclerView;

    @InjectView(R.id.null_view)
    View mEmptyView;

    @InjectView(R.id.iv_center_logo)
    ImageView mImgView;

    @InjectView(R.id.tv_center_content)
    TextView mTxtView;

    @InjectView(R.id.tv_bottom_button)
    Button mButton;

    private WrapAdapter mWrapAdapter;

    private OnScrollListener onScrollListener;

    // Prevents overlapping contact syncs
    private static boolean isRefreshing = false;

    /**
     * Time in milliseconds when the last sync was started; being static, the 2000 ms gate in
     * onRefresh holds across fragment instances.
     */
    private static long lastSyncTime;

    /**
     * Receives the albums requested by loadAlbums in checkMatchContact.
     */
    RequestListener<List<AlbumEntity>> mAlbumsListener = new RequestListener<List<AlbumEntity>>() {

        @Override
        public void onResponse(int statusCode, List<AlbumEntity> value,
                Object tag) {
            LogUtils.d(
                    TAG,
                    statusCode + "  " + tag + " "
                            + (value == null ? ".." : String
                            .valueOf(value.size())));
            // Only a 200 response reaching a fragment still attached to its activity updates the
            // grid; an empty or null list leaves what is already shown.
            if (isAdded() && HttpStatus.SC_OK == statusCode) {
                if (!isEmpty(value)) {
                    showAlbumList(value);
                }
            }
        }
    };

    /**
     * Results of syncContactToServer. Each of them ends the sync, so each clears isRefreshing.
     */
    ContactManager.ContactListener mContactListener = new ContactManager.ContactListener() {

        @Override
        public void isFriendInApp(List<Contact> matchList) {
            if (isAdded()) {
                // The match list drives the guide text and album loading; the flag is cleared even
                // when the fragment is detached, since the sync has ended either way.
                checkMatchContact(matchList);
            }
            isRefreshing = false;
        }

        @Override
        public void notInApp(List<Contact> noMatchList) {
            isRefreshing = false;
        }

        @Override
        public void noContact() {
            isRefreshing = false;
        }

        @Override
        public void noPermission() {
            // Besides ending the sync, a missing contacts permission shows an alert and swaps the
            // list for the empty view.
            isRefreshing = false;
            if (isAdded()) {
                ViewUtil.aleartMessage(R.string.cant_get_contact,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        },
                        getActivity());
                setSwipeRefreshInvisible();
            }
        }

    };

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        ButterKnife.inject(this, rootView);
        // Both the list and the empty view start hidden; readDB or the consent check below decides
        // which one is shown.
        mSwipeRefresh.setVisibility(View.INVISIBLE);
        mEmptyView.setVisibility(View.INVISIBLE);
        mButton.setText(R.string.all_right);
        // The left title image opens the contacts screen; it is hidden here and shown only once
        // matched contacts exist.
        mTitle = new TitleBuilder(rootView,
                R.id.title)
                .setTitleTxt(getString(R.string.friends_albums))
                .setTitleTxtSize(20)
                .setLiftImgListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showContactsFragment();
                    }
                }).setLiftImgResId(R.drawable.me)
                .hideLiftImg().hideBackImg();
        initAdapter();
        // Without consent to read contacts no database read happens and the empty view, with its
        // guide and button, is shown at once.
        if (UserPreference.IS_AGREE_READ_CONTACT.get()) {
            readDB();
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void initAdapter() {
        // The adapter is built once and kept; when the view is created again only the new
        // RecyclerView and layout manager are bound to it.
        if(mGridAdapter == null){
            mGridAdapter = new MomentsAdapter(getActivity());
            mGridAdapter.setCover(mAlbumCover);
            mGridAdapter.setData(mFriendsAlbumList);
            mWrapAdapter = new WrapAdapter(mGridAdapter);
            mWrapAdapter.setOnItemClickListener(mRecyclerView, this);

            TextView footerView = new TextView(getActivity());
            footerView.setHeight(Utils.dp2px(getActivity(), 70));
            // An empty 70 dp footer leaves space below the last row of the grid.
            mWrapAdapter.addFooter(footerView);
        }

        mRecyclerView.setAdapter(mWrapAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(), 2);
        // The wrapper's span lookup is given the same column count, 2, as the layout manager.
        gridLayoutManager.setSpanSizeLookup(mWrapAdapter
                .createSpanSizeLookup(2));
        mRecyclerView.setLayoutManager(gridLayoutManager);

        int padding = getResources().getDimensionPixelSize(
                R.dimen.home_album_margin);
        // For example, a 1080 px wide screen with a 16 px margin gives 1080 - 48 = 1032, so each
        // square thumbnail is 516 by 516 px.
        int gvWidth = UIUtils.getWidthPixels() - padding * 3;
        int width = gvWidth / 2;
        ImageSize imageSize = new ImageSize(width, width);
        imageSize.setThumb(true);
        mGridAdapter.setImageSize(imageSize);

        // With width 516, (516 - 10) / 27 = 18, so the adapter is limited to 324 avatars; any
        // width below 64 gives 1 or less and leaves the adapter's own limit.
        int avatarsPerRow = (width - 10) / 27;
        if (avatarsPerRow > 1) {
            mGridAdapter.setMaxAvatarNum(avatarsPerRow * avatarsPerRow);
        }

        mSwipeRefresh.setOnRefreshListener(this);
        onScrollListener = new OnScrollListener();
        mRecyclerView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide is refreshed on resume only while the list is hidden, that is, while the empty
        // view is in use.
        if (mSwipeRefresh.getVisibility() != View.VISIBLE) {
            checkCompontent();
        }
    }

    /**
     * Sets mInfo, which onButterKnifeClick reads to pick the same three cases: no user, user
     * without a bound phone, and bound user.
     */
    private void checkCompontent() {
        mInfo = UserManager.getInstance().getUserInfo();
        if (mInfo == null) {
            mImgView.setImageResource(R.drawable.find_phone_friends);
        } else if (!mInfo.isBindMobile()) {
            mTxtView.setText(R.string.binding_phone_guide_content_moments);
            mImgView.setImageResource(R.drawable.find_phone_friends);
        } else {
            mImgView.setImageResource(R.drawable.binding_phone_guide_icon);
            // Cached matches are used only after contacts have been pushed and reading them is
            // allowed; otherwise the text asks the user to upload contacts.
            if (AppPreference.HSA_PUSH_CONTACTS.get() && UserPreference.IS_AGREE_READ_CONTACT.get()) {
                List<Contact> matchList = ContactManager
                        .getInstance().getMatchContact();
                checkMatchContact(matchList);
            } else {
                mTxtView.setText(R.string.upload_contacts_guide_content);
            }
        }
    }

    private void checkMatchContact(List<Contact> matchList) {
        mButton.setText(R.string.invite_contacts_friends);
        if (isEmpty(matchList)) {
            mTxtView.setText(R.string.invite_friends);
        } else {
            // Matched contacts make a request for their albums, show the title's contacts entry
            // and store the match list.
            loadAlbums(matchList, mAlbumsListener);
            mTitle.showLiftImg();
            mTxtView.setText(R.string.invite_friends_uploadPhoto);
            setMatchContactList(matchList);
        }

        // Album filtering only runs while the fragment is visible.
        if(isVisible()){
            filterAlbums(matchList);
        }
    }

    @SuppressWarnings("unused")
    @OnClick({R.id.tv_bottom_button})
    public void onButterKnifeClick(View view) {
        // Each branch mirrors checkCompontent: no user opens registration, a user without a bound
        // phone opens binding, and a bound user either opens contacts or starts a sync.
        if (mInfo == null) {
            IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
            bundle.setRegisterType(IRegisterController.RegisterType.register);
            bundle.newUserBindPhone(true);
            ((IRegisterController) getActivity()).showRegister(bundle);
        } else if (!mInfo.isBindMobile()) {
            IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
            bundle.setRegisterType(IRegisterController.RegisterType.bind);
            bundle.newUserBindPhone(false);
            ((IRegisterController) getActivity()).showRegister(bundle);
        } else {
            if (AppPreference.HSA_PUSH_CONTACTS.get() && UserPreference.IS_AGREE_READ_CONTACT.get()) {
                showContactsFragment();
            } else {
                // Tapping the button counts as consent to read contacts, so it is stored before
                // the sync starts.
                if (!UserPreference.IS_AGREE_READ_CONTACT.get()) {
                    UserPreference.IS_AGREE_READ_CONTACT.put(true);
                }
                syncContactToServer(mContactListener);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_moments;
    }

    private void readDB() {
        // Before contacts have been pushed there is nothing local to read, so a sync is started
        // and the empty view shown.
        if(!AppPreference.HSA_PUSH_CONTACTS.get()){
            onRefresh();
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        // The database helpers run on the database thread; the UI is only touched in the runnable
        // posted to the main handler.
        ThreadPoolManager.getDatabaseHandler().post(new Runnable() {

            @Override
            public void run() {
                final AlbumDBHelper helper = AlbumDBHelper.newInstance();
                final List<AlbumEntity> albums = new LinkedList<AlbumEntity>();
                final ContactDBHelper contactHelper = ContactDBHelper
                        .newInstance();
                final List<Contact> contacts = contactHelper.listAllContacts();
                // With no stored contacts, every stored friend album is used instead of filtering
                // by contact.
                if (isEmpty(contacts)) {
                    List<AlbumEntity> list = helper.listAllFriendAlbums();
                    if (!isEmpty(list)) {
                        albums.addAll(list);
                    }
                } else {
                    for (Contact c : contacts) {
                        if (c.isRegister()) {
                            // The current user's own contact entry is skipped so their albums do
                            // not appear among friends'.
                            if (c.getReg_user_id().equals(UserManager.getInstance().getUserId())) {
                                continue;
                            }
                            List<AlbumEntity> list = helper.listAlbums(false,
                                    c.getReg_user_id());
                            if (!isEmpty(list)) {
                                albums.addAll(list);
                            }
                        }
                    }
                }

                // Both helpers are released before results are handed to the main thread.
                helper.release();
                contactHelper.release();

                BaseInfoManager.getInstance().getMainHandler()
                        .post(new Runnable() {

                            @Override
                            public void run() {
                                // With no cached matches a sync is started, whether or not albums
                                // were found locally.
                                if (isEmpty(ContactManager.getInstance()
                                        .getMatchContact())) {
                                    MomentsFragment.this.onRefresh();
                                }
                                if (isEmpty(albums)) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                } else {
                                    mFriendsAlbumList.addAll(albums);
                                    if (isEmpty(ContactManager.getInstance()
                                            .getMatchContact())) {
                                        // Without cached matches, the contacts read from the
                                        // database serve as the match list and the title entry
                                        // stays hidden.
                                        setMatchContactList(contacts);
                                    } else {
                                        setMatchContactList(ContactManager
                                                .getInstance()
                                                .getMatchContact());
                                        mTitle.showLiftImg();
                                    }
                                    showAlbumList();
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position,
            long id) {
        // A click is ignored when Utils.isClick() returns true or when the position is at or past
        // the end of the album list.
        if (!Utils.isClick() && !isEmpty(mFriendsAlbumList) && mFriendsAlbumList.size() > position) {
            openAlbum(mFriendsAlbumList.get(position));
        }
    }

    @Override
    public void OnItemLongClick(RecyclerView parent, View view, int position,
            long id) {

    }

    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            mSwipeRefresh.setRefreshing(true);
        }
    };

    private Runnable unRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            mSwipeRefresh.setRefreshing(false);
        }
    };

    @Override
    public void onRefresh() {
        // A sync starts only when none is running and more than 2000 ms have passed; for example a
        // pull at 1500 ms after the last start does nothing but hide the spinner.
        if (!isRefreshing
                && System.currentTimeMillis() - lastSyncTime > 2000) {
            syncContactToServer(mContactListener);
            isRefreshing = true;
            lastSyncTime = System.currentTimeMillis();
        }
        // The spinner is always stopped after 300 ms, even while the sync keeps running in the
        // background.
        mSwipeRefresh.postDelayed(unRefreshRunnable, 300);
    }

    @Override
    public void checkSwipeRefreshVisibility() {
        // Shows the list and removes the empty view from layout, only when the list is not already
        // visible.
        if (mSwipeRefresh.getVisibility() != View.VISIBLE) {
            mSwipeRefresh.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSwipeRefreshInvisible() {
        // The reverse swap: hides the list and shows the empty view, only when the list is
        // currently visible.
        if (mSwipeRefresh.getVisibility() == View.VISIBLE) {
            mSwipeRefresh.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener so ContactManager no longer calls back into this destroyed
        // fragment; no callback will then end a running sync, so its flag is cleared here.
        ContactManager.getInstance().setContactListener(null);
        isRefreshing = false;
    }

}
