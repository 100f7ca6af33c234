/*
 * Shows one album in an activity: a square cover with a blurred backdrop, the name, counts,
 * description and owner, a tab bar that switches between file lists (timeline, or sorted by
 * comment or like count) and the member list, and a bottom bar for joining, uploading, deleting,
 * sorting and sharing. onCreate only binds views and reads the intent extras. Loading starts in
 * onServicePrepared: initData reads the album on the database thread, then updateUI redraws on the
 * UI thread and reloadAlbumInfo syncs with the server. mAlbumEntity, mHasJoined and mIsExistsInDB
 * are written from both the database thread and UI callbacks, and every screen part reads them.
 * Transition messages about joins, property changes and deletions keep the page in step with the
 * rest of the app. Delete mode swaps the bottom bar for a delete bar whose label counts the
 * selected files.
 */
package com.selbera.android.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.AppPreference;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumCoverData;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.data.UploadImage;
import com.selbera.android.helper.IPushUpLayoutProvider;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.listener.OnAvatarClickListener;
import com.selbera.android.listener.OptionListener;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.adapter.AlbumDetailAdapter;
import com.selbera.android.ui.pages.AlbumCountSortFragment;
import com.selbera.android.ui.pages.AlbumDetailBaseFragment;
import com.selbera.android.ui.pages.AlbumFileBaseFragment;
import com.selbera.android.ui.pages.AlbumMemberFragment;
import com.selbera.android.ui.pages.AlbumTimeFragment;
import com.selbera.android.ui.pages.AppBaseFragment;
import com.selbera.android.ui.pages.IAlbumFileFragment;
import com.selbera.android.ui.view.AlbumDetailBottomBar2;
import com.selbera.android.ui.view.AlbumDetailTabBar;
import com.selbera.android.ui.view.CToast;
import com.selbera.android.ui.view.LoadingDialog;
import com.selbera.android.ui.view.OptionDialog;
import com.selbera.android.ui.view.PushUpLayout;
import com.selbera.android.ui.view.ShareDialog;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.AlbumUtils;
import com.selbera.android.util.BitmapUtil;
import com.selbera.android.util.DatabaseUtils;
import com.selbera.android.util.LogUtil;
import com.selbera.android.util.PermissionUtils;
import com.selbera.android.util.PhotoUtils;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.selbera.android.util.ViewUtil;
import com.selbera.android.util.outh.WXHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.LocalRunnable;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.ToastUtils;
import com.solrinia.core.utils.UIUtils;
import com.solrinia.core.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.http.HttpStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity itself is the callback for the tab bar, pull-to-refresh, scrolling, clicks, the
 * bottom bar, file clicks, the sort dialog, transition messages, avatar and bullet clicks and the
 * album cover batch request, so all these paths act on the fields below.
 */
public class AlbumDetail2Activity extends AppBaseActivity implements IServiceActivity,
        AlbumDetailTabBar.OnTabBarSelectListener, PushUpLayout.IRefreshListener, PushUpLayout.OnScrollChangeListener, View.OnClickListener,
        AlbumDetailBottomBar2.OnBottomBarClickListener, AlbumDetailAdapter.OnFileClickListener, OptionListener, TransitionManager.TransitionListener,
        OnAvatarClickListener, IPushUpLayoutProvider, BulletManager.OnBulletClickListener, BatchRequestListener<AlbumCoverData> {

    private static final String TAG = "AlbumDetailActivity";

    // 统计事件来源,加入相册时使用
    protected Serializable eventId;

    /**
     * Minimum time in milliseconds that the pull-to-refresh spinner stays up, measured from the
     * start of reloadAlbumInfo.
     */
    private static final int MIN_REFRESH_TIME = 500;
    // 相册封面用毛玻璃处理后的bitmap
    private Bitmap mBlurCoverBitmap;
    /**
     * Shows mBlurCoverBitmap; resetBlurCover clears it before that bitmap is recycled.
     */
    private ImageView mIvAlbumCover;
    private TextViewParserEmoji mTvAlbumName;
    private TextView mTvAlbumDetailInfo;
    private View mVTitleBar;
    /**
     * Shown only while the user has not joined; updateRightIcon keeps exactly one of this and
     * mtvSetting visible.
     */
    private View mtvAlbumReport;
    /**
     * Shown only after joining; onClick also checks isShown before opening the settings page.
     */
    private View mtvSetting;
    // 相册时间轴
    private AlbumDetailTabBar mAlbumDetailTabBar;
    // 相册的作者信息
    private TextViewParserEmoji mTvOwnerName;
    /**
     * Besides showing the owner's avatar, its current drawable is turned into the bitmap sent to
     * the invite page by getAvatarBitmap.
     */
    private CircleImageView mCivOwnerAvatar;
    private TextViewParserEmoji mTvAlbumDesc;
    // Pull to refresh
    private PushUpLayout mPulContent;
    // Fragments
    private AlbumTimeFragment mAlbumTimeFragment;
    /**
     * Set to null whenever the timeline is shown, so the next comment or like sort builds a new
     * instance.
     */
    private AlbumCountSortFragment mAlbumCountSortFragment;// 按评论/赞数进行排序的列表
    /**
     * Built once on first use and reused; it reports avatar clicks back through onAvatarClick.
     */
    private AlbumMemberFragment mAlbumMemberFragment;
    // 底部bar,包含上传/删除/分享/排序按钮等
    private AlbumDetailBottomBar2 mAlbumDetailBottomBar;

    /**
     * Cover container whose height is set to the screen width at start and stretched by
     * onScrollChanged while the list is pulled past its top.
     */
    private View mVAlbumCover;
    private View mVUploadFile;
    /**
     * Only its width is read, in resizeTitleView, to work out the space left for the album name.
     */
    private View mVSetting;
    private View mVInviteFriends;
    private View mVGoBack;
    /**
     * Inflated at most once, by checkToShowShareGuide; until then mVShareGuide stays null.
     */
    private ViewStub mVsShareGuide;
    private View mVShareGuide;
    /**
     * Baseline cover height (the screen width) recorded by the first setAlbumCoverHeight call;
     * stretching adds the overscroll distance to it.
     */
    private int mOriginalAlbumCoverHeight;

    // 专辑所有者的联系人信息
    private ContactUserInfo mOwnerUserInfo;

    // 删除操作栏
    private View mVDeleteBar;
    /**
     * Toggles mIsSelectAll through selectAll; its left drawable shows the current state.
     */
    private TextView mTvSelectAll;
    /**
     * Its label and colours follow the selected count, set in handleFileSizeChanged.
     */
    private TextView mTvDelete;
    private TextView mTvCancel;

    /**
     * 全选所有图片文件
     */
    private boolean mIsSelectAll;

    /**
     * Passed to PhotoUtils.startSelectPhoto on both upload paths, so the owner and writable
     * members get the same picker argument.
     */
    private static final int MAX_UPLOAD_FILE_SIZE = 100;

    /**
     * Starts as the intent's entity, is replaced by the database copy or the first server result,
     * and later server or message data is merged into this same object with copyChangedProperties.
     */
    private AlbumEntity mAlbumEntity;
    /**
     * Taken from the intent, then overwritten with the entity's id in initData when an entity was
     * passed in.
     */
    private String mAlbumId;
    /**
     * Last file list shown: 1 timeline, 2 by comment count, 3 by like count; returning from the
     * member tab reopens this type.
     */
    private int mLastFragmentType;
    /**
     * Set by the first updateUI; onJoinClick does nothing until it is true.
     */
    private boolean mHasInitialData;
    /**
     * Read from the database copy in initData and set by handleJoinAlbumSuccess; it picks the
     * bottom bar state and the title icon and is handed to every fragment.
     */
    private boolean mHasJoined;

    /**
     * True when the album was found in the local database, or after a join; it makes initData ask
     * the server for a sync and is passed to loadAlbumInfo.
     */
    private boolean mIsExistsInDB;
    /**
     * Cover file id last requested; updateAlbumCover skips the load when the id is unchanged and
     * not empty.
     */
    private String mCurrentCoverFileId;

    /**
     * Opens the album with no statistics source, so onJoinClick records only the generic join
     * event.
     */
    public static void startAcitvity(Context context, String albumId, AlbumEntity entity) {
        context.startActivity(createIntent(context, albumId, entity, null));
    }

    /**
     * Same as the overload above, with an event id that onJoinClick compares to record a
     * source-specific join event.
     */
    public static void startAcitvity(Context context, String albumId, AlbumEntity entity, UMutils.ID eventId) {
        context.startActivity(createIntent(context, albumId, entity, eventId));

    }

    /**
     * Extras are added only for a non-empty id, a non-null entity and a non-null event id;
     * initBundleData checks each key with containsKey, so any of them may be absent.
     */
    public static Intent createIntent(Context context, String albumId, AlbumEntity entity, UMutils.ID eventId) {
        Intent intent = new Intent();
        intent.setClass(context, AlbumDetail2Activity.class);
        if (!TextUtils.isEmpty(albumId)) {
            intent.putExtra("album_id", albumId);
        }
        if (entity != null) {
            intent.putExtra("album", entity);
        }
        if (eventId != null) {
            intent.putExtra("event_id", eventId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the extras are read; no data is loaded here because loading waits
        // for onServicePrepared.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_new);
        initComponent();
        initBundleData();

        // 监听相册修改(7)、加入相册成功(3)、相册被移除(6)
        TransitionManager.getInstance().addTransitionListener(this, TransitionManager.TYPE_ALBUM_PROPERTIES_CHANGED,
                TransitionManager.TYPE_JOIN_ALBUM, TransitionManager.TYPE_ALBUM_DELETED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only for a joined album whose size changed since the stored old size; the reset
        // goes to the database thread and the main service is told so other screens see the new
        // count.
        if (mHasJoined && mAlbumEntity != null && mAlbumEntity.getOldSize() != mAlbumEntity.getSize()) {
            DatabaseUtils.handleDatabase(new Runnable() {

                @Override
                public void run() {
                    AlbumDBHelper dbHelper = AlbumDBHelper.newInstance();
                    mAlbumEntity.resetOldSize();
                    dbHelper.resetOldSize(mAlbumId);
                    dbHelper.release();
                    getMainService().notifyAlbumChanged(mAlbumEntity, null);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops transition messages from reaching this activity once it is gone.
        TransitionManager.getInstance().removeTransitionListener(this);
        // Recycles the share thumbnail built from the cover.
        releaseCoverBitmap();
    }

    @Override
    public PushUpLayout getPushUpLayout() {
        return mPulContent;
    }

    private void initBundleData() {
        // The intent's extras are read directly, so the activity expects to be started with at
        // least one of the keys set by createIntent.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("album_id")) {
            mAlbumId = bundle.getString("album_id");
        }
        if (bundle.containsKey("album")) {
            mAlbumEntity = bundle.getParcelable("album");
            // Logs the invite code of the passed entity, which onJoinClick later uses to join.
            LogUtils.d(TAG, "inviteCode = %s", mAlbumEntity.getInviteCode());
        }
        if (bundle.containsKey("event_id")) {
            eventId = bundle.getSerializable("event_id");
        }
    }

    private void initComponent() {
        mTvAlbumName = (TextViewParserEmoji) findViewById(R.id.tv_album_name);

        // Every layout of the name view rechecks its width; after resizeTitleView narrows it, the
        // next layout finds it within bounds and stops.
        mTvAlbumName.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                resizeTitleView();
            }
        });

        mTvAlbumDetailInfo = (TextView) findViewById(R.id.tv_album_detail_info);

        mPulContent = (PushUpLayout) findViewById(R.id.pul_content);
        mTvAlbumDesc = (TextViewParserEmoji) findViewById(R.id.tv_album_desc);
        mTvOwnerName = (TextViewParserEmoji) findViewById(R.id.tv_owner_name);

        mCivOwnerAvatar = (CircleImageView) findViewById(R.id.cv_member_avatar);

        mAlbumDetailTabBar = (AlbumDetailTabBar) findViewById(R.id.pul_sticky_header);
        mAlbumDetailTabBar.setOnTabBarSelectListener(this);

        mAlbumDetailBottomBar = (AlbumDetailBottomBar2) findViewById(R.id.v_bottom_bar);
        mAlbumDetailBottomBar.setOnBottomBarClickListener(this);

        mIvAlbumCover = (ImageView) findViewById(R.id.iv_cover);
        mVAlbumCover = findViewById(R.id.fl_cover);
        mVTitleBar = findViewById(R.id.rl_title_bar);

        // Passing true records the screen width as mOriginalAlbumCoverHeight, the base for the
        // stretch in onScrollChanged.
        setAlbumCoverHeight(UIUtils.getWidthPixels(), true); // 修改专辑封面的高度,使其等于屏幕宽度

        mPulContent.setOnRefreshListener(this);
        mPulContent.setOnScrollChangeListener(this);

        mVUploadFile = findViewById(R.id.iv_upload_file);
        mVUploadFile.setOnClickListener(this);

        mVDeleteBar = findViewById(R.id.rl_delete);
        mTvSelectAll = (TextView) findViewById(R.id.tv_select_all);
        mTvDelete = (TextView) findViewById(R.id.tv_delete);
        mTvCancel = (TextView) findViewById(R.id.tv_cancel);
        mVSetting = findViewById(R.id.rl_settings);
        mVGoBack = findViewById(R.id.tv_back);
        mVInviteFriends = findViewById(R.id.iv_invite_friends);
        mtvAlbumReport = findViewById(R.id.title_album_report);
        mtvSetting = findViewById(R.id.title_album_setting);

        mVGoBack.setOnClickListener(this);
        mVInviteFriends.setOnClickListener(this);
        mtvAlbumReport.setOnClickListener(this);
        mtvSetting.setOnClickListener(this);
        mVDeleteBar.setOnClickListener(this);

        mTvSelectAll.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mCivOwnerAvatar.setOnClickListener(this);

        // Initialize share guide
        mVsShareGuide = (ViewStub) findViewById(R.id.vs_share_guide);

    }

    /**
     * Joined users get the settings icon, others the report icon.
     */
    private void updateRightIcon() {
        if (mHasJoined) {
            ViewUtils.setVisibility(mtvSetting, View.VISIBLE);
            ViewUtils.setVisibility(mtvAlbumReport, View.GONE);
        } else {
            ViewUtils.setVisibility(mtvAlbumReport, View.VISIBLE);
            ViewUtils.setVisibility(mtvSetting, View.GONE);
        }
    }

    /**
     * Caps the album name width to the screen width minus twice the settings view width minus 30
     * dp. Example: screen 1080 px, settings view 120 px, density 3 gives 1080 - 240 - 90 = 750 px,
     * so a 900 px wide name is cut to 750 px. A name already within the limit is left alone.
     */
    private void resizeTitleView() {
        int usedWidth = mVSetting.getWidth() * 2;
        LogUtils.d(TAG, "usedWidth: " + usedWidth);
        if (usedWidth >= 0) {
            int leftWidth = UIUtils.getWidthPixels() - usedWidth - Utils.dp2px(this, 30);
            LogUtil.d(TAG, "leftWidth: " + leftWidth);
            if (mTvAlbumName.getWidth() > leftWidth) {
                ViewGroup.LayoutParams lp = mTvAlbumName.getLayoutParams();
                lp.width = leftWidth;
                mTvAlbumName.requestLayout();
            }
        }
    }

    private void setAlbumCoverHeight(int height, boolean isInitialHeight) {
        // Layout params change only when the measured height differs from the target, which avoids
        // extra layout passes while scrolling.
        if (mVAlbumCover.getHeight() != height) {
            LogUtils.d(TAG, "setAlbumCoverHeight now height: " + height);
            ViewGroup.LayoutParams lp = mVAlbumCover.getLayoutParams();
            lp.height = height;
            // Only the first call stores the baseline; stretch calls pass false so the baseline
            // never grows.
            if (isInitialHeight) {
                mOriginalAlbumCoverHeight = height;
            }
            mVAlbumCover.setLayoutParams(lp);
        }
    }

    /**
     * 更新UI界面,包括相册的显示名更新,时间轴的初始化等
     */
    private void updateUI(boolean isShowTimeLineFragment) {
        // Skipped once the activity is finishing, because a late server or database callback may
        // arrive after that.
        if (!isFinishing()) {
            mHasInitialData = true;
            // Photo, member, view and share counts are turned into display strings by parseNickNum
            // before going into the info line.
            String photoNum = com.selbera.android.util.TextUtils.parseNickNum(mAlbumEntity.getSize());
            String memberNum = com.selbera.android.util.TextUtils.parseNickNum(mAlbumEntity.getMembers());
            String viewNum = com.selbera.android.util.TextUtils.parseNickNum(mAlbumEntity.getViews());
            String shareNum = com.selbera.android.util.TextUtils.parseNickNum(mAlbumEntity.getShares());
            mTvAlbumName.setEmojiText(mAlbumEntity.getName());

            mTvAlbumDetailInfo.setText(getString(R.string.album_detail_info, photoNum, memberNum, viewNum, shareNum));
            mTvAlbumDesc.setEmojiText(mAlbumEntity.getNote());

            // 已加入显示相册详情状态(2),否则显示加入相册状态(1)
            mAlbumDetailBottomBar.setState(mHasJoined ? 2 : 1);

            // The new-member dot appears only for joined users when the member count grew since
            // the stored old count; showMemberFragmentInternal clears it.
            if (mHasJoined && mAlbumEntity.getOldMembers() < mAlbumEntity.getMembers()) {
                mAlbumDetailTabBar.updateNewMemberDot(true);
            }

            updateRightIcon();

            // Called on every redraw; the guide itself shows only for a freshly created album
            // whose guide was not yet dismissed.
            checkToShowShareGuide();

            // Callers pass true for the first load, so later redraws after settings changes or
            // syncs keep the current file list.
            if (isShowTimeLineFragment) {
                // 显示相册时间轴
                showTimeLineFragment();
            }

            // Kept in a final local so the async reply below can tell whether the album still has
            // the same owner.
            final String ownerUid = mAlbumEntity.getOwner();
            ImageManager.instance().loadAvater(mCivOwnerAvatar, ownerUid);

            updateAlbumCover();

            // 显示相册的作者的用户信息
            BatchRequestManager.getContactUserBatchRequest().requestData(mAlbumEntity.getOwner(), new BatchRequestListener<ContactUserInfo>() {

                // Only the single-item reply is used for the owner.
                @Override
                public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap, Object tag) {

                }

                @Override
                public void onSingleDataArrived(final ContactUserInfo data, Object tag) {
                    // The owner info is stored even when the name is not shown, for the share and
                    // invite paths that read it.
                    mOwnerUserInfo = data;

                    // The name is written only if the album's owner is still the one requested; a
                    // reply for a previous owner leaves the view alone.
                    if (data != null && mAlbumEntity != null && ownerUid.equals(mAlbumEntity.getOwner())) {
                        mTvOwnerName.setEmojiText(data.getName());
                    }
                }
            }, null);
        }
    }

    private void checkToShowShareGuide() {
        // The guide shows only before the user has dismissed it once and only when the intent has
        // the create_new_album flag.
        if (!AppPreference.HAS_COMPLETE_SHARE_ALBUM_GUIDE.get()) {
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("create_new_album", false)) {
                if (mVShareGuide == null) {
                    // The stub can be inflated once only, so the inflated view is kept and reused
                    // on later redraws.
                    mVShareGuide = mVsShareGuide.inflate(); // 初次使用该类时，主动inflate。
                }
                mVShareGuide.setVisibility(View.VISIBLE);
                mVShareGuide.setOnClickListener(this);
            }
        }
    }

    /**
     * Uploads images handed over with a newly created album, then removes both extras so a second
     * call does not upload them again. A missing or empty list uploads nothing but the extras are
     * still removed.
     */
    public void checkIfCreateNewAlbum() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("create_new_album", false) && intent.hasExtra("path_list")) {
            List<UploadImage> imgPaths = (List<UploadImage>) intent.getExtras().get("path_list");
            if (imgPaths != null && imgPaths.size() > 0) {
                pushImages(imgPaths);
            }
            intent.removeExtra("create_new_album");
            intent.removeExtra("path_list");
        }
    }

    /**
     * Stores the timeline as the last type before selecting tab 1, so onTabBarSelect, which reads
     * mLastFragmentType for the photo tab, opens the timeline.
     */
    private void showTimeLineFragment() {
        // 显示相册时间轴
        mLastFragmentType = 1;

        mAlbumDetailTabBar.setCurTabBar(1);
    }

    /**
     * Tab 2 is the member tab, the same number onTabBarSelect checks for.
     */
    private void showMemberFragment() {
        // 显示成员列表
        mAlbumDetailTabBar.setCurTabBar(2);
    }

    /**
     * 显示相册时间轴
     *
     * @param popFirst 移除第一个Fragment(这样的话,会移除之前加载的Fragment)
     */
    private boolean showTimeLineFragmentInternal(boolean popFirst) {
        // The timeline fragment is created once with the joined state known at that moment and
        // reused afterwards.
        if (mAlbumTimeFragment == null) {
            mAlbumTimeFragment = AlbumTimeFragment.newInstance(mAlbumEntity, mHasJoined);
        }

        mAlbumCountSortFragment = null;

        // When popFirst is true (a sort choice by the user) the current fragment is popped as the
        // timeline is added; otherwise it is added without popping.
        return popFirst ? getLocalFragmentManager().addFirstFragmentAndPopCurrent(mAlbumTimeFragment) : getLocalFragmentManager().addFirstFragment(
                mAlbumTimeFragment);
    }

    /**
     * 显示按评论数/赞排序文件的fragment
     *
     * @param fileSort 要求排序的类型
     */
    private boolean showCountSortFragment(Consts.FileSort fileSort) {
        // A resumed sort fragment only switches its sort type and reports success; a paused one is
        // added again as it is, and a new one is built only when none exists.
        if (mAlbumCountSortFragment != null) {
            if (mAlbumCountSortFragment.isResumed()) {
                mAlbumCountSortFragment.setSortType(fileSort);
                return true;
            }
        } else {
            mAlbumCountSortFragment = AlbumCountSortFragment.newInstance(mAlbumEntity, mHasJoined, fileSort);
        }
        return getLocalFragmentManager().addFirstFragment(mAlbumCountSortFragment);
    }

    /**
     * 显示成员列表的Fragment
     *
     * @return
     */
    private boolean showMemberFragmentInternal() {

        // Opening the member tab marks all members as seen: in memory at once, in the database on
        // its own thread, and by hiding the dot.
        if (mHasJoined && mAlbumEntity.getOldMembers() < mAlbumEntity.getMembers()) {
            mAlbumEntity.setOldMembers(mAlbumEntity.getMembers());
            DatabaseUtils.handleDatabase(new Runnable() {

                @Override
                public void run() {
                    AlbumDBHelper dbHelper = AlbumDBHelper.newInstance();
                    dbHelper.resetOldMember(mAlbumId);
                    dbHelper.release();
                }
            });

            mAlbumDetailTabBar.updateNewMemberDot(false);
        }

        if (mAlbumMemberFragment == null) {
            mAlbumMemberFragment = AlbumMemberFragment.newInstance(mAlbumEntity, mHasJoined);
            mAlbumMemberFragment.setOnAvatarClickListener(this);
        }
        return getLocalFragmentManager().addFirstFragment(mAlbumMemberFragment);

    }

    /**
     * View id used as the container for this activity's fragments.
     */
    @Override
    protected int getContentResId() {
        return R.id.fl_content;
    }

    @Override
    public void onServicePrepared() {
        // Loading waits for the service because reloadAlbumInfo and the other data calls go
        // through getMainService.
        initData();
    }

    /**
     * On the database thread the stored copy, if any, replaces the passed entity and supplies the
     * joined flag. No album at all means a server load that also shows the timeline. Otherwise the
     * UI is drawn from what is known, and a stored album is then synced from the server without
     * rebuilding the timeline. An entity passed in but not stored is drawn without a server sync.
     */
    private void initData() {
        if (mAlbumEntity != null) {
            mAlbumId = mAlbumEntity.getId();
        }
        ThreadPoolManager.getDatabaseHandler().post(new LocalRunnable() {

            @Override
            public void run() {
                AlbumDBHelper dbHelper = AlbumDBHelper.newInstance();

                AlbumEntity albumEntity = dbHelper.queryById(mAlbumId);

                if (albumEntity != null) {
                    mIsExistsInDB = true;
                    mHasJoined = albumEntity.hasJoined();
                    mAlbumEntity = albumEntity;
                }
                dbHelper.release();

                if (mAlbumEntity == null) {
                    // 本地没有该相册信息,从服务器上拉取
                    reloadAlbumInfo(true);
                } else {
                    runOnUI(new Runnable() {

                        @Override
                        public void run() {
                            updateUI(true);
                        }
                    });

                    if (mIsExistsInDB) {
                        // 该相册存在数据库中，进行loadInfo是为了从服务器中同步该相册信息。
                        reloadAlbumInfo(false);
                    }
                }
            }
        });

    }

    private void reloadAlbumInfo(final boolean isShowTimeLineFragment) {
        // 重新加载相册信息
        final long startTime = System.currentTimeMillis();
        // The request carries the current entity and whether it is stored locally; the reply
        // decides between a first fill, a merge, or closing the page.
        getMainService().loadAlbumInfo(mAlbumId, mAlbumEntity, mIsExistsInDB, new RequestListener<AlbumEntity>() {

            @Override
            public void onResponse(int statusCode, AlbumEntity value, Object tag) {
                if (statusCode == HttpStatus.SC_OK) {
                    // A first fill always counts as changed; a merge redraws only when
                    // copyChangedProperties reports a difference.
                    boolean isChanged = true;
                    if (mAlbumEntity == null) {
                        mAlbumEntity = value;
                    } else {
                        // 判断相册信息是否存在不同的地方,如果有进行更新
                        isChanged = mAlbumEntity.copyChangedProperties(value);
                    }
                    if (isChanged) {
                        updateUI(isShowTimeLineFragment);
                    }
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    ToastUtils.showToast(R.string.album_has_been_deleted);
                    getMainService().deleteAlbumInDBThread(mAlbumId);
                    finish();
                }

                // Runs for every status code, including errors, so a refresh started by the user
                // always ends.
                if (mPulContent.isRefreshing()) {
                    // Keeps the pull-to-refresh spinner visible for at least MIN_REFRESH_TIME ms
                    // from the request start. Example: a reply after 120 ms gives start + 500 -
                    // now = 380 ms left to wait; once 500 ms or more have passed the value is zero
                    // or negative and the refresh finishes at once.
                    long delayTime = startTime + MIN_REFRESH_TIME - System.currentTimeMillis();
                    if (delayTime > 0) {
                        BaseInfoManager.getInstance().getMainHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mPulContent.finishRefresh();
                            }
                        }, delayTime);
                    } else {
                        mPulContent.finishRefresh();
                    }
                }
            }

        }, null);
    }

    /**
     * Flags on the shared entity that the earliest files have been loaded.
     */
    public void setHasLoadEarliestFile() {
        mAlbumEntity.setHasLoadEarliestFile(true);
    }

    /**
     * An empty cover id always goes on to checkToLoadCover, even if it was empty before. A new
     * non-empty id loads a square thumbnail a third of the screen wide, e.g. 360 x 360 on a 1080
     * px screen, and the result arrives in coverLoadingListener. A repeated non-empty id does
     * nothing.
     */
    public void updateAlbumCover() {
        // 显示相册封面
        String coverId = mAlbumEntity.getTrueCover();
        boolean isNowCoverEmpty = Utils.isEmpty(coverId);
        if (isNowCoverEmpty || !coverId.equals(mCurrentCoverFileId)) {
            mCurrentCoverFileId = coverId;
            if (isNowCoverEmpty) {
                if (!checkToLoadCover()) {
                    // 已删除相册封面,且相册内容数据为空
                    resetBlurCover();
                }
            } else {
                int width = UIUtils.getWidthPixels() / 3;
                ImageSize size = new ImageSize(width, width);
                size.setHasThumbFile(true);
                size.setThumb(true);
                ImageManager.instance().loadBitmap(coverId, size, coverLoadingListener);
            }
        }
    }

    /**
     * 检测是否需要加载相册封面
     *
     * @return
     */
    private boolean checkToLoadCover() {
        // Returns true when the album holds files and a cover lookup was sent; the cached cover
        // for this album is dropped first so the reply is fresh, and it arrives in
        // onSingleDataArrived. An album with size zero or below returns false, and the caller
        // clears the cover.
        boolean hasCover = false;
        if (mAlbumEntity.getSize() <= 0) {// 相册为空
            hasCover = false;
        } else {
            hasCover = true;

            // 清除数据缓存,重新请求
            BatchRequestManager.getAlbumCoverBatchRequest().removeCacheData(mAlbumEntity.getId());
            BatchRequestManager.getAlbumCoverBatchRequest().requestData(mAlbumEntity.getId(), this, mAlbumEntity.getId());
        }
        return hasCover;
    }

    /**
     * 重置毛玻璃背景
     */
    private void resetBlurCover() {
        // The view lets go of the bitmap before it is recycled, since drawing a recycled bitmap
        // fails.
        mIvAlbumCover.setImageBitmap(null);

        recycleBlurCoverBitmap();
    }

    /**
     * 释放背景bitmap
     */
    private void recycleBlurCoverBitmap() {
        // The field is not cleared, so the isRecycled check is what makes repeated calls harmless.
        if (mBlurCoverBitmap != null && !mBlurCoverBitmap.isRecycled()) {
            mBlurCoverBitmap.recycle();
        }

    }

    /**
     * Shared by every cover load started in updateAlbumCover; failures and stale results both
     * clear the backdrop.
     */
    private ImageLoadingListener coverLoadingListener = new SimpleImageLoadingListener() {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            resetBlurCover();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only a bitmap whose URI contains the current true cover id is used; a late result
            // for an earlier cover, or an album whose cover became empty, clears the backdrop
            // instead.
            if (loadedImage != null && !Utils.isEmpty(mAlbumEntity.getTrueCover()) && imageUri.contains(mAlbumEntity.getTrueCover())) {
                try {
                    // The old share thumbnail is recycled before initShareAlbumCover builds an 80
                    // x 80 one from the new cover.
                    releaseCoverBitmap();
                    initShareAlbumCover(loadedImage);
                    Bitmap blurred = BitmapUtil.blur(loadedImage, 10, false);
                    if (blurred != null && !blurred.isRecycled()) {
                        // The old blurred bitmap is recycled only once a valid new one exists, and
                        // just before the field and the view switch to it.
                        recycleBlurCoverBitmap();
                        mBlurCoverBitmap = blurred;
                        mIvAlbumCover.setImageBitmap(blurred);
                    } else {
                        resetBlurCover();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    resetBlurCover();
                }
            } else {
                resetBlurCover();
            }
        }

    };

    ///////////////////////////////////////////////////////////////////
    /////////////// 有关上方tabbar点击事件的回调 //////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    public boolean onTabBarSelect(int curTabBar) {
        // 上方tabbar被点击时,显示相应的Fragment
        boolean result = false;
        // Returns false while no album is loaded, so the tab bar cannot switch before data
        // arrives.
        if (mAlbumEntity != null) {
            boolean isMemberBar = curTabBar == 2;
            if (isMemberBar) {
                // 在文件删除模式下，不允许进行切换到成员列表界面。
                AlbumFileBaseFragment currFragment = (AlbumFileBaseFragment) getLocalFragmentManager().getCurrentFragment();
                if (currFragment.isDeleteMode()) {
                    return result;
                }
            }
            // The photo tab reopens the last chosen list type without popping, since fromUser is
            // false.
            result = isMemberBar ? showMemberFragmentInternal() : showPhotoFragment(mLastFragmentType, false);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////
    /////////////// 有关PushToRefresh的回调 //////////////////
    ///////////////////////////////////////////////////////////////////
    @Override
    public void onRefresh() {
        // 更新相册信息
        AlbumDetailBaseFragment fragment = (AlbumDetailBaseFragment) getLocalFragmentManager().getCurrentFragment();
        fragment.onRefresh();
        reloadAlbumInfo(false);
    }

    @Override
    public void onScrollChanged(final int scrollX, final int scrollY, int oldScrollX, int oldScrollY) {
        // Example: a 1080 px cover pulled to scrollY -150 becomes 1230 px tall. The resize is
        // posted to the main handler; scrollY of zero or more leaves the height as it is.
        if (scrollY < 0) {
            // 如果scrollY < 0,说明列表已经滚动到顶部了,此时上拉或下拉刷新时,需要扩展相册封面的高度
            BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
                public void run() {
                    // 设置相册封面的尺寸
                    setAlbumCoverHeight(mOriginalAlbumCoverHeight - scrollY, false);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////
    /////////////// 有关AlbumDetailBottomBar按钮点击事件的回调 //////////////////
    ///////////////////////////////////////////////////////////////////

    /**
     * 显示/隐藏底部分享栏
     */
    public void showBottomBar(boolean show) {
        // GONE rather than INVISIBLE, so the bar takes no space when hidden.
        ViewUtils.setVisibility(mAlbumDetailBottomBar, show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // 状态3为删除模式
        if (mAlbumDetailBottomBar.getState() == 3) {
            mAlbumDetailBottomBar.restoreOldState();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view identity.
        if (view == mVUploadFile) {
            onUploadClick();
        } else if (view == mTvSelectAll) {
            selectAll(!mIsSelectAll);
        } else if (view == mTvCancel) {
            setNormalMode(null);
        } else if (view == mTvDelete) {
            UMutils.instance().diyEvent(UMutils.ID.EventRemoveFile);
            showDeleteFileDialog();
        } else if (view == mVGoBack) {
            onBackPressed();
        } else if (view == mtvAlbumReport) {
            reportAlbumDialog();
        } else if (view == mtvSetting) {
            if (mtvSetting.isShown()) {
                showModifySetting();
            }
        } else if (view == mVInviteFriends || view.getId() == R.id.tv_share_qr) {
            // 显示我的二维码
            showQRCodeToInviteFriends();
        } else if (view == mCivOwnerAvatar) {
            // Opens the owner's details with the album and joined state so that page can act on
            // this album.
            UserDetailsActivity.startActivity(this, mAlbumEntity.getOwner(), mAlbumId, mAlbumEntity, mHasJoined);
        } else if (view == mVShareGuide) {
            // 点击时,则可以取消引导
            AppPreference.HAS_COMPLETE_SHARE_ALBUM_GUIDE.put(true);
            mVShareGuide.setVisibility(View.GONE);
        }

    }

    /**
     * 上传按钮的点击事件
     */
    private void onUploadClick() {
        UMutils.instance().diyEvent(UMutils.ID.EventUpload);

        // The owner goes straight to the picker. Others need, in order: to have joined, the album
        // to be writable, and then their own member permissions to allow writing, which is looked
        // up asynchronously.
        if (mAlbumEntity.isMyAlbum()) {
            PhotoUtils.startSelectPhoto(this, MAX_UPLOAD_FILE_SIZE, true, false, 1);
        } else {
            if (!mHasJoined) {
                ToastUtils.showToast(R.string.warning_join_album_before_upload);
            } else if (!mAlbumEntity.isWritable()) {
                ToastUtils.showToast(R.string.close_member_upload_file);
            } else {
                // 找到他在该相册里的权限是否能够修改文件

                AlbumUtils.queryAlbumMember(mAlbumId, UserManager.getInstance().getUserId(), null, new BatchRequestListener<MemberEntity>() {

                    @Override
                    public void onBatchDataArrived(Map<String, MemberEntity> dataMap, Object tag) {
                    }

                    @Override
                    public void onSingleDataArrived(MemberEntity data, Object tag) {
                        // A null member result shows nothing and opens no picker.
                        if (data != null) {
                            if (!PermissionUtils.isWritable(data.getPermissions())) {
                                ToastUtils.showToast(R.string.close_member_upload_file);
                            } else {
                                PhotoUtils.startSelectPhoto(AlbumDetail2Activity.this, MAX_UPLOAD_FILE_SIZE, true, false, 1);
                            }
                        }

                    }
                });

            }
        }
    }

    /**
     * 显示是否删除文件的对话框
     */
    private void showDeleteFileDialog() {

        AlbumFileBaseFragment currentFragment = (AlbumFileBaseFragment) getLocalFragmentManager().getCurrentFragment();

        // The selection is captured when the dialog opens, so the confirm button deletes that set;
        // an empty or null selection opens no dialog.
        final Set<FileEntity> selectedFileSet = currentFragment.getSelectedFileSet();
        if (selectedFileSet != null && !selectedFileSet.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirm_delete);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteFileSet(selectedFileSet);
                    }
                    // Both buttons close the dialog the same way; only the positive one deletes.
                    dialog.cancel();
                }
            };
            builder.setPositiveButton(R.string.confirm, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.show();
        }

    }

    /**
     * 删除文件(支持批量删除)
     *
     * @param selectedFileSet
     */
    private void deleteFileSet(Set<FileEntity> selectedFileSet) {
        // The loading dialog is dismissed on any reply; the returned list goes back to the
        // fragment through setNormalMode unless the page is closing.
        LoadingDialog.show(this);
        getMainService().deleteFileSet(selectedFileSet, null, new RequestListener<List<FileEntity>>() {
            @Override
            public void onResponse(int statusCode, List<FileEntity> value, Object tag) {
                LoadingDialog.dismiss();
                if (!isFinishing()) {
                    setNormalMode(value);
                }
            }
        });
    }

    /**
     * 全选
     *
     * @param isSelectAll
     * @param alsoInvokeFragment 是否需要fragment同步更新列表(如果是由fragment控制回调过来,则不需要同步更新列表)
     */
    private void selectAll(boolean isSelectAll) {
        // Click path from the select-all button, so the fragment must update its own selection
        // too.
        selectAll(isSelectAll, true);
    }

    private void selectAll(boolean isSelectAll, boolean alsoInvokeFragment) {
        // Does nothing when the state is already the requested one. Example: selecting all in a
        // list of 12 files sets the label to the delete text followed by (12); clearing sets it
        // back to the disabled delete text.
        if (mIsSelectAll != isSelectAll) {
            mIsSelectAll = isSelectAll;
            IAlbumFileFragment curFragment = (IAlbumFileFragment) getLocalFragmentManager().getCurrentFragment();
            // False when the fragment itself reported the change, so it is not called back again.
            if (alsoInvokeFragment) {
                curFragment.selectAll(isSelectAll);
            }

            handleFileSizeChanged(isSelectAll ? curFragment.getAllFileSize() : 0);

            updateSelectAllState();
        }
    }

    /**
     * 更新全选的显示状态
     */
    private void updateSelectAllState() {
        // Only the left drawable changes between the checked and unchecked circle.
        ViewUtils.setPaddingDrawable(
                mTvSelectAll,
                mIsSelectAll ? R.drawable.select_all_circle_click : R.drawable.select_all_circle,
                Gravity.LEFT);
    }

    /**
     * 退出删除模式,回到普通模式
     */
    private void setNormalMode(List<FileEntity> fileList) {
        IAlbumFileFragment curFragment = (IAlbumFileFragment) getLocalFragmentManager().getCurrentFragment();
        // 2为普通模式
        curFragment.setMode(2, fileList);

        // Clearing select-all also resets the delete label to its disabled look; then the normal
        // bottom bar comes back.
        selectAll(false);
        updateBottomBar(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d("onActivityResult", "req=" + requestCode + " res=" + resultCode);
        // Anything other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == PhotoUtils.REQUEST_CODE_SELECT_PHOTO) {
                // A photo picker result uploads its list at once through pushImages.
                if (data.hasExtra("path_list")) {
                    List<UploadImage> imagePathList = (List<UploadImage>) data.getExtras().get("path_list");
                    pushImages(imagePathList);
                }
            } else if (requestCode == 10082 && data != null) {
                AlbumEntity value = data.getParcelableExtra("album");
                if (value != null) {
                    mAlbumEntity.setName(value.getName());
                    mAlbumEntity.setNote(value.getNote());
                    mAlbumEntity.setIsPrivate(value.getIsPrivate());
                    mAlbumEntity.setLikeOff(value.getLikeOff());
                    mAlbumEntity.setCommentOff(value.getCommentOff());
                    mAlbumEntity.setIsLocked(value.getIsLocked());
                    mAlbumEntity.setPermissions(value.getPermissions());
                    mAlbumEntity.setNoPush(value.isNoPush());
                    updateUI(false);
                }
                ContactUserInfo user = data.getParcelableExtra("owner");
                // The owner info is replaced only when none is known or the returned owner has a
                // different id.
                if (user != null && (mOwnerUserInfo == null || !user.getId().equals(mOwnerUserInfo.getId()))) {
                    mOwnerUserInfo = user;
                }
            }
        }
    }

    /**
     * The list must not be empty, since the batch id is taken from the first fake entity. The
     * upload service gets the list returned by ListUtils.cloneList while the fragments get the
     * original entities.
     */
    private void pushImages(List<UploadImage> imagePathList) {
        UploadImage.initUploadImage(imagePathList);
        ArrayList<FileEntity> fileEntities = Utils.createFakeFileEntities(mAlbumId, imagePathList);

        Batch batch = Batch.newMineBatch(fileEntities.get(0).getBatchId(), mAlbumId, fileEntities.size());

        getMainService().uploadBatchFiles(batch, ListUtils.cloneList(fileEntities));

        handleFakedFileList(batch, fileEntities);
    }

    /**
     * The timeline is always told about the fake files; the current fragment is told as well only
     * if it is another file list, so the timeline is not told twice.
     */
    private void handleFakedFileList(Batch batch, List<FileEntity> fakedFileList) {
        AppBaseFragment curFragment = (AppBaseFragment) getLocalFragmentManager().getCurrentFragment();

        if (curFragment != mAlbumTimeFragment && curFragment instanceof IAlbumFileFragment) {
            ((IAlbumFileFragment) curFragment).onUploadFakedFiles(batch, fakedFileList);
        }

        mAlbumTimeFragment.onUploadFakedFiles(batch, fakedFileList);
    }

    /**
     * 加入相册
     */
    @Override
    public void onJoinClick(View v) {
        // Ignored until the first updateUI, since the invite code comes from loaded data. The
        // joined flag is not changed here; that waits for a TYPE_JOIN_ALBUM message.
        if (mHasInitialData) {
            AlbumUtils.joinAlbum(mAlbumEntity.getInviteCode(), null, null, null);
            UMutils.instance().diyEvent(UMutils.ID.EventJoinAlbumFromPreview);
            // Besides the generic preview-join event, a known source passed through createIntent
            // is recorded as its own event; unknown or absent sources add nothing.
            if (eventId != null) {
                if (eventId.equals(UMutils.ID.JoinAlbumViaBanner)) {
                    UMutils.instance().diyEvent(UMutils.ID.JoinAlbumViaBanner);
                } else if (eventId.equals(UMutils.ID.EventJoinNearbyAlbumSuccess)) {
                    UMutils.instance().diyEvent(UMutils.ID.EventJoinNearbyAlbumSuccess);
                } else if (eventId.equals(UMutils.ID.EventJoinHotAlbumSuccess)) {
                    UMutils.instance().diyEvent(UMutils.ID.EventJoinHotAlbumSuccess);
                } else if (eventId.equals(UMutils.ID.EventJoinPromotedAlbumSuccess)) {
                    UMutils.instance().diyEvent(UMutils.ID.EventJoinPromotedAlbumSuccess);
                } else if (eventId.equals(UMutils.ID.EventJoinUserOtherAlbumSuccess)) {
                    UMutils.instance().diyEvent(UMutils.ID.EventJoinUserOtherAlbumSuccess);
                } else if (eventId.equals(UMutils.ID.EventJoinAutoEnterSourceAlbumSuccess)) {
                    UMutils.instance().diyEvent(UMutils.ID.EventJoinAutoEnterSourceAlbumSuccess);
                }
            }
        }
    }

    private void handleJoinAlbumSuccess(AlbumEntity albumEntity) {
        // Join messages for other albums are ignored. For this album the joined and stored flags
        // are set, the bottom bar moves to the joined state (2) and the title icon switches to
        // settings.
        if (albumEntity.getId().equals(mAlbumId)) {
            mHasJoined = true;
            mIsExistsInDB = true;
            mAlbumEntity.setHasJoined(true);
            mAlbumDetailBottomBar.setState(2);
            updateRightIcon();
        }
    }

    /**
     * 进入删除模式
     */
    @Override
    public void onDeleteClick(View v) {
        UMutils.instance().diyEvent(UMutils.ID.EventPressdeletePhotos);
        // 1为删除模式
        boolean success = ((IAlbumFileFragment) getLocalFragmentManager().getCurrentFragment()).setMode(1, null);
        if (!success) {
            CToast.showToast(R.string.no_file_to_delete);
        } else {
            // On success the bottom bar is restored and hidden behind the delete bar.
            mAlbumDetailBottomBar.restoreOldState();
            updateBottomBar(true);
        }
    }

    /**
     * Position of the last non-cancel sort choice, preselected the next time the sort dialog
     * opens.
     */
    private int lastSort = 0;

    /**
     * 显示排序列表
     */
    @Override
    public void onSortClick(View v) {
        // List order gives the positions stored in lastSort: 0 timeline, 1 comments, 2 likes, 3
        // cancel.
        ArrayList<Integer> mDatas = new ArrayList<Integer>();
        mDatas.add(R.string.sort_by_timeline);
        mDatas.add(R.string.sort_by_comment_number);
        mDatas.add(R.string.sort_by_like_number);
        mDatas.add(R.string.cancel);

        OptionDialog sortDialog = new OptionDialog(this);
        sortDialog.setOptionListener(this);
        sortDialog.setData(mDatas);
        sortDialog.setTitle(getResources().getString(R.string.select_file_sort_methods));
        sortDialog.setSelected(lastSort);
        sortDialog.show();
        UMutils.instance().diyEvent(UMutils.ID.EventPressSortPhotos);
    }

    /**
     * 分享
     */
    @Override
    public void onShareClick(View v) {
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setQrClickListener(this);
        // The owner's name is passed as an empty string if the owner info has not arrived yet.
        shareDialog.show(mAlbumEntity, null, getString(R.string.share_album), mOwnerUserInfo != null ? mOwnerUserInfo.getName() : "");
        UMutils.instance().diyEvent(UMutils.ID.EventShare);
    }

    /**
     * Launcher icon used as the share thumbnail when no cover thumbnail exists; decoded only when
     * first needed.
     */
    private Bitmap defaultBitmap;
    /**
     * 80 x 80 thumbnail of the current cover, built when the cover loads and recycled in
     * releaseCoverBitmap.
     */
    private Bitmap coverBitmap;

    @Override
    public void onShareToWX(View v) {
        // Without a name or link nothing is sent. With both, WeChat must be installed; if the
        // album has a cover whose thumbnail has not loaded yet, the user is told the cover is
        // still loading. Otherwise the cover thumbnail, or else the launcher icon, goes with the
        // page.
        String albumName = mAlbumEntity.getName();
        String albumLink = mAlbumEntity.getLink();
        String albumCoverId = mAlbumEntity.getTrueCover();
        WXHelper wx = new WXHelper();

        if (TextUtils.isEmpty(albumName) || TextUtils.isEmpty(albumLink)) {
            // doNothing
        } else {
            // A missing app shows a warning and nothing is sent.
            if (!Utils.isAppInstalled(this, "com.tencent.mm")) {
                ToastUtils.showToast(R.string.not_install_wx);
                return;
            }

            // The viewer URL is the album link appended to the entity viewer base, with a target
            // parameter marking a WeChat invite.
            String albumPageUrl = Consts.URL_ENTITY_VIEWER + albumLink + "&target=inviteviawechat";
            if (!Utils.isEmpty(albumCoverId) && coverBitmap == null) {
                ToastUtils.showToast(R.string.load_album_cover);
            } else {
                if (coverBitmap == null && defaultBitmap == null) {
                    initShareAlbumDefaultCover();
                }
                String description = getString(R.string.invite_album_to_weixin_summary);
                String title = getString(R.string.invite_album_to_weixin_title, albumName);
                wx.sendWebPage(albumPageUrl, coverBitmap != null ? coverBitmap : defaultBitmap, title, description, false, mAlbumEntity.getId(), "album");
                UMutils.instance().diyEvent(UMutils.ID.EventInviteMemberViaWechatSuccess);
            }
        }
    }

    @Override
    public void OnOptionClick(int position, int optionId, Object object) {
        // Cancel keeps the previous selection. Example: choosing the comment option stores
        // position 1, maps to type 2 and opens the list sorted by comments.
        if (optionId != R.string.cancel) {
            lastSort = position;
        }
        // 1:时间轴 2:按评论数 3:按赞数
        int fragmentType = 0;
        if (optionId == R.string.sort_by_timeline) {
            UMutils.instance().diyEvent(UMutils.ID.EventSortFileByDate);
            fragmentType = 1;
        } else if (optionId == R.string.sort_by_comment_number) {
            UMutils.instance().diyEvent(UMutils.ID.EventSortFileByComment);
            fragmentType = 2;
        } else if (optionId == R.string.sort_by_like_number) {
            UMutils.instance().diyEvent(UMutils.ID.EventSortFileByLike);
            fragmentType = 3;
        }

        // Type 0 (cancel) changes nothing.
        if (fragmentType != 0) {
            showSortFragment(fragmentType);
        }

    }

    /**
     * 显示不同的文件排序的Fragment
     *
     * @param fragmentType 排序类型
     */
    private void showSortFragment(int fragmentType) {
        // Picking the type already shown does nothing.
        if (mLastFragmentType != fragmentType) {
            showPhotoFragment(fragmentType, true);
        }
    }

    /**
     * 显示pager的Fragments,不同的排序类型
     *
     * @param fragmentType
     * @param fromUser
     */
    private boolean showPhotoFragment(int fragmentType, boolean fromUser) {
        // The type is stored before showing, so the photo tab later reopens it even if showing
        // fails.
        mLastFragmentType = fragmentType;

        // Only the timeline uses fromUser, as the pop flag; the sort types go to
        // showCountSortFragment.
        return fragmentType == 1 ? showTimeLineFragmentInternal(fromUser) : showCountSortFragment(getSortType(fragmentType));
    }

    private Consts.FileSort getSortType(int fragmentType) {
        // Any type other than 1 or 2 maps to the like sort.
        return fragmentType == 1 ? Consts.FileSort.TIMELINE_SORT : fragmentType == 2 ? Consts.FileSort.COMMENTS_SORT
                : Consts.FileSort.LIKE_SORT;
    }

    private void updateBottomBar(boolean isDeleteMode) {
        // The delete bar and the normal bottom bar are never shown together.
        if (isDeleteMode) {
            ViewUtil.setVisibility(mVDeleteBar, View.VISIBLE);
            ViewUtil.setVisibility(mAlbumDetailBottomBar, View.GONE);
        } else {
            ViewUtil.setVisibility(mVDeleteBar, View.GONE);
            ViewUtil.setVisibility(mAlbumDetailBottomBar, View.VISIBLE);
        }
    }

    private void handleFileSizeChanged(int fileSize) {
        // Zero or fewer selected gives the plain disabled delete button; e.g. 5 selected gives the
        // delete text followed by (5) with the active colours.
        if (fileSize <= 0) {
            mTvDelete.setText(R.string.delete);
            mTvDelete.setTextColor(getResources().getColor(R.color.album_detail_disable_text));
            mTvDelete.setBackgroundResource(R.drawable.album_disable_stroke_bg);
        } else {
            mTvDelete.setText(getResources().getString(R.string.delete) + "(" + fileSize + ")");
            mTvDelete.setBackgroundResource(R.color.white);
            mTvDelete.setTextColor(getResources().getColor(R.color.delete_file_bg));
        }
    }

    ////////////////////////////////////////////////////////////////
    ////////////////// 有关文件被选中时的回调 ////////////////////////
    ////////////////////////////////////////////////////////////////

    /**
     * 当点击文件列表中某个文件时的回调
     */
    @Override
    public void onFileClick(FileEntity fileEntity) {
        // 选中某张文件
        onBulletClick(fileEntity.getId());
    }

    /**
     * 当选择的文件列表发生变化时的回调
     *
     * @param selectedFileSet 删除模式下选中的文件集合
     * @param allFileSize     所有文件的数量
     */
    @Override
    public void onSelectChanged(Set<FileEntity> selectedFileSet, int allFileSize) {
        // A null set counts as zero selected. When the count equals the total, select-all is
        // turned on without calling the fragment back; an empty list with nothing selected also
        // counts as all selected.
        int selectedSize = selectedFileSet != null ? selectedFileSet.size() : 0;
        if (selectedSize == allFileSize) {
            selectAll(true, false);
        } else {
            // A partial selection clears a previous select-all before the label shows the new
            // count.
            if (mIsSelectAll) {
                // 如果目前是全选状态,需要修改
                mIsSelectAll = false;
                updateSelectAllState();
            }
            handleFileSizeChanged(selectedSize);
        }

    }

    ////////////////////////////////////////////////////////////////
    ////////////////// 有关跳转到相册设置的页面 ////////////////////////
    ////////////////////////////////////////////////////////////////

    /**
     * 修改相册的设置
     */
    private void showModifySetting() {
        // Does nothing before the album is loaded; the result returns with request code 10082 to
        // onActivityResult.
        if (mAlbumEntity != null) {
            Intent intent = new Intent(this, AlbumSettingActivity.class);
            // 显示修改相册的页面
            intent.putExtra(AlbumSettingActivity.Setting_Key, AlbumSettingActivity.KEY_MODIFY_ALBUM_SETTINGS);
            intent.putExtra("album_id", mAlbumId);
            intent.putExtra("album", mAlbumEntity);

            startActivityForResult(intent, 10082);
        }
    }

    /**
     * 用二维码的方式邀请朋友
     */
    private void showQRCodeToInviteFriends() {
        // Opens the invite page with the owner's name when known and the current avatar bitmap,
        // which may be null; onActivityResult has no branch for its request code 10080.
        if (mAlbumEntity != null) {
            Intent intent = new Intent(this, AlbumSettingActivity.class);
            // 显示邀请朋友的页面
            intent.putExtra(AlbumSettingActivity.Setting_Key, AlbumSettingActivity.KEY_INVITE_FRIENDS);
            intent.putExtra("album_id", mAlbumId);
            if (mOwnerUserInfo != null) {
                intent.putExtra("owner", mOwnerUserInfo.getName());
            }
            intent.putExtra("album", mAlbumEntity);

            intent.putExtra("AVATAR_BMP", getAvatarBitmap());

            startActivityForResult(intent, 10080);

            UMutils.instance().diyEvent(UMutils.ID.EventShareQRcode);

        }
    }

    /**
     * A bitmap drawable gives its own bitmap, a nine-patch is drawn to 64 x 64, and any other
     * drawable type gives null.
     */
    private Bitmap getAvatarBitmap() {
        Bitmap avatarBitmap = null;
        Drawable drawable = mCivOwnerAvatar.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            avatarBitmap = BitmapUtil.getNinePatchDrawable((NinePatchDrawable) drawable, 64, 64);
        }

        return avatarBitmap;
    }

    private void reportAlbumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_to_report_album);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The report is sent only on the positive button; both buttons close the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AlbumUtils.postReport("album", mAlbumEntity.getId(), null);
                }
                dialog.cancel();
            }
        };
        builder.setPositiveButton(R.string.report_album, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.show();
    }

    @Override
    public void onMessageArrived(TransitionMessage transitionMessage) {
        int actionType = transitionMessage.getMsgType();
        switch (actionType) {
            case TransitionManager.TYPE_JOIN_ALBUM: // 加入相册成功
                // The cast assumes join messages always carry the album under the key album.
                handleJoinAlbumSuccess((AlbumEntity) transitionMessage.getObject("album"));
                break;
            case TransitionManager.TYPE_ALBUM_PROPERTIES_CHANGED: // 相册信息被修改
                AlbumEntity albumEntity = (AlbumEntity) transitionMessage.getObject("album");
                // Change messages for other albums, or before this one is loaded (the load brings
                // its current state), are ignored; the UI is redrawn only when a field changed.
                if (mAlbumEntity != null && albumEntity.getId().equals(mAlbumEntity.getId())) {
                    boolean isChanged = mAlbumEntity.copyChangedProperties(albumEntity);
                    if (isChanged) {
                        updateUI(false);
                    }
                }
                break;
            case TransitionManager.TYPE_ALBUM_DELETED: // 相册被移除
                String albumId = transitionMessage.getString("album_id");
                // Deletion of any other album is ignored.
                if (albumId.equals(mAlbumId)) {
                    finish();
                }
                break;
            default:
        }

    }

    @Override
    public void onAvatarClick(String uid) {
        // 头像被点击时,查看其个人信息
        UserDetailsActivity.startActivity(this, uid, mAlbumId, mAlbumEntity, mHasJoined);
    }

    /**
     * 弹幕被点击,此时弹出该文件的评论列表
     *
     * @param fileId
     */
    @Override
    public void onBulletClick(String fileId) {
        IAlbumFileFragment currFragment = (IAlbumFileFragment) getLocalFragmentManager().getCurrentFragment();

        // The viewer gets a list from ListUtils.cloneList, plus the sort type matching the current
        // fragment so it can page in the same order.
        List<FileEntity> dataList = currFragment.getLoadedDataList();

        dataList = ListUtils.cloneList(dataList);

        PhotoViewer2Activity.startActivity(this, null, mAlbumEntity, mHasJoined, dataList, fileId, getSortType(currFragment.getFragmentType()));
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// 有关相册封面的查询 //////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBatchDataArrived(Map<String, AlbumCoverData> dataMap, Object tag) {
    }

    /**
     * Reply to checkToLoadCover. An empty cover is ignored; otherwise the database is updated on
     * its own thread, and only if that succeeds is the entity's cover set and updateAlbumCover run
     * on the UI thread.
     */
    @Override
    public void onSingleDataArrived(final AlbumCoverData data, Object tag) {
        // 返回要显示的相册封面信息
        if (data != null && !TextUtils.isEmpty(data.getAlbumCover())) {
            DatabaseUtils.handleDatabase(new LocalRunnable() {

                @Override
                public void run() {
                    AlbumDBHelper dbHelper = AlbumDBHelper.newInstance();
                    boolean success = dbHelper.updateCover(mAlbumId, data.getAlbumCover());
                    if (success) {
                        mAlbumEntity.setCover(data.getAlbumCover());
                        runOnUI(new Runnable() {

                            @Override
                            public void run() {
                                updateAlbumCover();
                            }
                        });
                    }

                    // The helper is released whether or not the update succeeded.
                    dbHelper.release();
                }
            });
        }
    }

    /**
     * 初始化share中使用的的相册封面的bitmap
     *
     * @param bitmap
     */
    private void initShareAlbumCover(Bitmap bitmap) {
        // A null resize result falls back to the launcher icon so sharing still has a thumbnail.
        coverBitmap = BitmapUtil.resizeBitmap(bitmap, 80, 80);
        if (coverBitmap == null) {
            // 如果相册封面没有正确获取,就使用默认的图片
            initShareAlbumDefaultCover();
        }
    }

    /**
     * 初始化默认的相册封面
     */
    private void initShareAlbumDefaultCover() {
        // A decode exception is only logged, leaving defaultBitmap null.
        try {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放share中使用的的相册封面的bitmap
     */
    private void releaseCoverBitmap() {

        // The field keeps its reference after recycling; the isRecycled check keeps repeated calls
        // harmless.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
        }
    }

}
