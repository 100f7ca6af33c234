/*
 * Shows a user's profile header (name, avatar, blurred background, album and photo counts) above a
 * pull-to-zoom grid of that user's albums, using the signed-in user when no id was given.
 * onInitView injects the views, builds the header and presenter in initComponent, then asks the
 * presenter to read albums from the database. The presenter answers through the MeView callbacks,
 * which store the album list and rebuild the list. mAlumList decides the layout: a two-column grid
 * with MyAlbumAdapter when it has albums, otherwise MyAlbumEmptyAdapter in a vertical list.
 * Tapping an album opens its detail screen, and the invite button on an album with at most one
 * member shares a web page to a messaging app.
 */
package com.selbera.android.ui.pages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selbera.R;
import com.selbera.android.App;
import com.selbera.android.AppPreference;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.ImageSize;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.UserInfo;
import com.selbera.android.listener.AlbumInviteClickListener;
import com.selbera.android.listener.PullToZoomRecyclerViewListener;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.mvp.presenter.UserAlbumPresenter;
import com.selbera.android.mvp.view.MeView;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.adapter.MyAlbumAdapter;
import com.selbera.android.ui.adapter.MyAlbumEmptyAdapter;
import com.selbera.android.ui.adapter.RecyclerViewHeaderAdapter;
import com.selbera.android.ui.view.CToast;
import com.selbera.android.ui.view.PullToZoomRecyclerViewEx;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.BitmapUtil;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.selbera.android.util.outh.WXHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrinia.core.utils.UIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class UserAlbumFragment extends BaseHomeFragment implements MeView,
        PullToZoomRecyclerViewListener {

    @InjectView(R.id.tv_me_back)
    TextView back;

    @InjectView(R.id.zoom_area)
    View zoomView;

    @InjectView(R.id.iv_background)
    ImageView mBackground;

    @InjectView(R.id.iv_click_user_icon)
    CircleImageView userIcon;

    @InjectView(R.id.tv_user_name)
    TextViewParserEmoji userNamne;

    @InjectView(R.id.tv_user_own_album)
    TextView userAlbumNum;

    @InjectView(R.id.tv_user_upload_photo)
    TextView userUploadPhotoNum;

    @InjectView(R.id.tv_my_name)
    TextViewParserEmoji myName;

    @InjectView(R.id.recyclerview)
    PullToZoomRecyclerViewEx recyclerView;

    /**
     * Current albums; null or empty selects the empty adapter, and item clicks index into it.
     */
    private List<AlbumEntity> mAlumList;

    /**
     * Id of the profile shown; setUserId must run before onInitView, which replaces a null or
     * empty value with the signed-in user's id.
     */
    private String mUserId;

    private String mUserName;

    /**
     * Default cover decoded once in initComponent and handed to the grid adapter.
     */
    private Bitmap albumCover;

    private UserAlbumPresenter userAlbumPresenter;

    private WXHelper wxHelper;

    /**
     * Both adapters are created lazily on first need and then reused across list updates.
     */
    private MyAlbumEmptyAdapter myAlbumEmptyAdapter;

    private MyAlbumAdapter myAlbumAdapter;

    /**
     * Acts only for albums with one member or none. It takes the bitmap shown in the tapped cover:
     * none shown gives the launcher icon, a BitmapDrawable or RoundedDrawable gives its bitmap,
     * and any other drawable type leaves it null.
     */
    private AlbumInviteClickListener albumInviteClickListener = new AlbumInviteClickListener() {

        @Override
        public void onImageViewClicked(AlbumEntity albumEntity, ImageView imageView) {
            if (albumEntity.getMembers() <= 1) {
                Drawable drawable = imageView.getDrawable();
                Bitmap bitmap = null;
                if (drawable == null) {
                    try {
                        // If decoding fails the trace is printed and sharing goes ahead with a
                        // null bitmap.
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else if (drawable instanceof RoundImageView.RoundedDrawable) {
                    bitmap = ((RoundImageView.RoundedDrawable) drawable).getBitmap();
                }

                onInviteFriends(albumEntity, bitmap);
            }
        }
    };

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public String getFragmentName() {
        return "MeFragment";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_me;
    }


    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        if(TextUtils.isEmpty(this.mUserId)){
            this.mUserId = UserManager.getInstance().getUserId();
        }
        // Injection must precede initComponent, which uses recyclerView and zoomView.
        ButterKnife.inject(this, rootView);
        initComponent();
        // The presenter only exists after initComponent, so this read has to come last.
        userAlbumPresenter.onReadAlbumFromDB(mUserId);
        // For the signed-in user's own page the header is filled at once from cached user info;
        // for other users it waits for updateUserInfo.
        if (AppPreference.USER_ID.get().equals(mUserId)) {
            updateUI(UserManager.getInstance().getUserInfo());
        }
    }

    private void initComponent() {
        albumCover = BitmapFactory.decodeResource(getResources(), R.drawable.album_default_cover_lager);
        // On a first view mAlumList is still null, so this installs the empty adapter with a
        // linear layout until albums arrive.
        initGridLayoutManager();
        // The header row is 150dp tall and sits above the zoom area.
        int height = Utils.dp2px(getActivity(), 150);
        recyclerView.setZoomView(zoomView);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_me_title, recyclerView, false);
        TextView titleTv = (TextView) headerView.findViewById(R.id.tv_my_album);
        recyclerView.setHeaderView(headerView);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        recyclerView.setHeaderLayoutParams(params);
        recyclerView.setPullToZoomRecyclerViewListener(this);
        userAlbumPresenter = new UserAlbumPresenter(getActivity());
        userAlbumPresenter.attachView(this);
        // Only on the signed-in user's own page does tapping the header open profile editing;
        // onResume then refreshes the header on return.
        if (mUserId.equals(UserManager.getInstance().getUserId())) {
            titleTv.setText(R.string.my_album);
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getLocalFragmentManager().replaceFragment(new EditProfileFragment());
                }
            });

        } else {
            titleTv.setText(R.string.friends_albums);
        }
    }

    /**
     * Creates the grid adapter once, with a blank 70dp footer row, the default cover, the invite
     * listener and item clicks. The empty adapter is also created once, but its type is set on
     * every call.
     */
    private void initAdapter() {
        if (!Utils.isEmpty(mAlumList)) {
            if (myAlbumAdapter == null) {
                myAlbumAdapter = new MyAlbumAdapter(getActivity());
                TextView footerView = new TextView(getActivity());
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Utils.dp2px(getActivity(), 70));
                footerView.setLayoutParams(lp);
                // ViewHolder is abstract, so an anonymous subclass wraps the footer view.
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(footerView) {

                    @Override
                    public String toString() {
                        return super.toString();
                    }

                };

                myAlbumAdapter.addFooterView(new RecyclerViewHeaderAdapter.ExtraItem<RecyclerView.ViewHolder>(holder));


                myAlbumAdapter.setCover(albumCover);
                myAlbumAdapter.setOnInviteClickListener(albumInviteClickListener);
                myAlbumAdapter.setOnItemClickLitener(new MyAlbumAdapter.OnItemClickLitener() {
                    // For example, tapping the first album at adapter position 1 opens
                    // mAlumList.get(0).
                    @Override
                    public void onItemClick(View view, int position) {
                        // position 0 is the header
                        onAlbumItemClick(mAlumList.get(position - 1));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                });
            }
        } else {
            if (myAlbumEmptyAdapter == null)
                myAlbumEmptyAdapter = new MyAlbumEmptyAdapter(getActivity());
            myAlbumEmptyAdapter.setType(1);
        }
    }


    /**
     * Picks the adapter and layout from mAlumList each time it runs, so callers must set that
     * field first.
     */
    private void initGridLayoutManager() {
        initAdapter();
        if (!Utils.isEmpty(mAlumList)) {
            int padding = Utils.dp2px(getActivity(), 15);
            // Three 15dp paddings (left, between and right) are removed before halving. On a
            // 1080px screen at density 3 the padding is 45px, gvWidth is 945 and each column is
            // 472px.
            int gvWidth = UIUtils.getWidthPixels() - 3 * padding;
            final int width = gvWidth / 2;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // album items take one column, every other item spans the whole row
                    return myAlbumAdapter.getItemViewType(position) != RecyclerViewHeaderAdapter.CONTENT_TYPE_BASE ? 2 : 1;
                }
            });
            recyclerView.setAdapterAndLayoutManager(myAlbumAdapter,
                    gridLayoutManager, 1);
            // Square thumbnails sized to one column are requested for album covers.
            ImageSize imageSize = new ImageSize(width, width);
            imageSize.setThumb(true);
            myAlbumAdapter.setImageSize(imageSize);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setAdapterAndLayoutManager(myAlbumEmptyAdapter, linearLayoutManager,
                    1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from profile editing: the signed-in user's name and avatar as they are now.
        if (userAlbumPresenter != null && AppPreference.USER_ID.get().equals(mUserId)) {
            updateUI(UserManager.getInstance().getUserInfo());
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is released only if it was created, which happens only once albums were
        // present.
        userAlbumPresenter.unregister();
        if (myAlbumAdapter != null) myAlbumAdapter.release();
        super.onDestroy();
    }

    private void updateUI(UserInfo userInfo) {
        updateDetails(userInfo);
        showIconAvatar(false);
    }

    private void updateDetails(UserInfo info) {
        // A null info changes nothing. A missing quota still updates the name but leaves the
        // counts as they were.
        if (info != null) {
            userNamne.setEmojiText(info.getName());
            mUserName = info.getName();
            UserInfo.UserQuota quota = info.getQuota();
            if (quota != null) {
                int creatAlbumNum = quota.getCreateNumAlbums();
                int joinAlbumNum = quota.getJoinedNumAlbums();
                // Created and joined albums are counted together; for example 3 created and 2
                // joined show 5.
                int allAlbums = creatAlbumNum + joinAlbumNum;
                int allFiles = quota.getUploadedFiles();
                updateNumbers(allAlbums, allFiles);
            }
        }

    }

    private void updateNumbers(int allAlbums, int allFiles) {
        // Each count is shown with its label from resources through the app's own text helper.
        com.selbera.android.util.TextUtils.adjustSizeText(userAlbumNum, allAlbums, getResources().getString(R.string.album));
        com.selbera.android.util.TextUtils.adjustSizeText(userUploadPhotoNum, allFiles, getResources().getString(R.string.photo));
    }


    private void onInviteFriends(AlbumEntity albumEntity, Bitmap bitmap) {
        String albumName = albumEntity.getName();
        String albumLink = albumEntity.getLink();
        albumEntity.getTrueCover();
        // The album id is stored in App.shareObject before any checks and is passed again to
        // sendWebPage.
        App.shareObject = albumEntity.getId();
        UMutils.instance().diyEvent(UMutils.ID.EventInviteViaWechat);
        if (!Utils.isAppInstalled(getActivity(), "com.tencent.mm")) {
            // Without WeChat installed the user gets a toast and nothing is shared.
            CToast.showToast(R.string.not_install_wx);
            return;
        }
        if (albumName == null || albumLink == null)
            return;
        // One helper is created lazily and reused for later invites.
        if (wxHelper == null)
            wxHelper = new WXHelper();

        String albumUrl = null;
        if (true) {
            // The shared link is the viewer base URL followed by the album link and a target
            // parameter marking the invite source.
            albumUrl = Consts.URL_ENTITY_VIEWER + albumLink + "&target=inviteviawechat";
        }
        String title = getString(R.string.invite_album_to_weixin_title, albumName);
        String description = getString(R.string.invite_album_to_weixin_summary);
        wxHelper.sendWebPage(albumUrl, bitmap, title, description, false,
                albumEntity.getId(), App.shareObject);
        // This event is logged as soon as sendWebPage returns.
        UMutils.instance().diyEvent(UMutils.ID.EventInviteMemberViaWechatSuccess);
    }

    @Override
    public void refreshMemberIcon(int index, List<MemberEntity> memberList, String albumId) {
        // Only the row at index is redrawn with the album's new member list.
        myAlbumAdapter.setMemberList(albumId,memberList);
        myAlbumAdapter.notifyItemChanged(index);
    }

    @Override
    public void deleteAlbum(AlbumEntity albumEntity, int index) {
        // The whole list is re-read from the presenter. An empty result swaps in the empty
        // adapter, otherwise the grid gets the new data.
        mAlumList = userAlbumPresenter.getAlbumList();
        if (Utils.isEmpty(mAlumList)) {
            onUpdateAdapter(mAlumList);
        } else {
            myAlbumAdapter.setData(mAlumList);
            myAlbumAdapter.notifyDataSetChanged();
        }
    }


    public void showIconAvatar(boolean reload) {
        // Returns early when the fragment is not attached or has no user id.
        if (!isAdded() || mUserId == null)
            return;
        // The placeholder is set only if no background is shown yet, so an earlier blurred image
        // stays until a new one loads.
        if (mBackground.getDrawable() == null) {
            mBackground.setImageResource(R.drawable.user_no_photo);
        }

        ImageManager.instance().loadAvater(userIcon, mUserId, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A blurred copy of the loaded avatar becomes the header background.
                if (loadedImage != null)
                    mBackground.setImageBitmap(BitmapUtil.blur(loadedImage, false));
            }
        });
    }

    public void onAlbumItemClick(AlbumEntity albumEntity) {
        Intent intent = new Intent(getActivity(), AlbumDetail2Activity.class);
        // A null album still starts the detail activity, with no extras. The id extra is added
        // only when the id is not empty.
        if (albumEntity != null) {
            intent.putExtra("album", albumEntity);
            if (!TextUtils.isEmpty(albumEntity.getId())) {
                intent.putExtra("album_id", albumEntity.getId());
            }
        }
        startActivity(intent);
    }

    private void onUpdateAdapter(List<AlbumEntity> list) {
        // After the layout is rebuilt, a non-empty list triggers a member-list read through the
        // presenter and refills the grid. An empty list refreshes the empty adapter.
        initGridLayoutManager();
        if (!Utils.isEmpty(list)) {
            userAlbumPresenter.readMemberList();
            myAlbumAdapter.setData(list);
            myAlbumAdapter.notifyDataSetChanged();
        } else {
            myAlbumEmptyAdapter.notifyDataSetChanged();
        }
    }

    @OnClick({R.id.tv_me_back})
    public void onButterKnifeClick(View view) {
        switch (view.getId()) {
            case R.id.tv_me_back:
                getActivity().onBackPressed();
                break;
        }
    }


    @Override
    public void updateUserInfo(ContactUserInfo info) {
        if (info != null) {
            mUserName = info.getName();
            userNamne.setEmojiText(info.getName());
            // Counts are updated only when the user's albums are open; otherwise the previous
            // values stay.
            if (info.isOpenAlbum()) {
                updateNumbers(info.getJoinedAlbums() + info.getCreateNumAlbums(), info.getUploadedFiles());
            }
            showIconAvatar(false);
        }

    }

    @Override
    public void updateAdapter(List<AlbumEntity> albumList) {
        // The field is set before rebuilding because initGridLayoutManager reads mAlumList, not
        // the argument.
        this.mAlumList = albumList;
        onUpdateAdapter(albumList);
    }

    @Override
    public boolean isShow() {
        return this.isVisible();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void showUserName(boolean show) {
        if(show) {
            myName.setVisibility(View.VISIBLE);
            // mUserName is null until updateDetails or updateUserInfo has set it.
            myName.setEmojiText(mUserName);
        } else {
            myName.setVisibility(View.GONE);
        }
    }
}
