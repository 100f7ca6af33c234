/*
 * A full-screen pager that shows an album's files one per page, with bars for the owner's avatar
 * and name, the upload time, like and comment counts, and share, download, option and comment
 * actions. setInitialData must run before onCreate, because onCreate and initAlbumFileProvider
 * read the fields it sets. Unless a single file is shown, a provider loads more files when the
 * last page is selected and either appends them to mFileList or replaces it. Each page selection
 * goes through onPageSelected and updateUI, which reload the bars and start owner, like and
 * file-info requests for the file at mCurPosition. Server replies come back through onResponse and
 * are told apart by the integer TAG_ values.
 */
package com.selbera.android.ui.pages;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selbera.R;
import com.selbera.android.AppPreference;
import com.selbera.android.Consts.FileSort;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.helper.AlbumBatchFileProvider;
import com.selbera.android.helper.AlbumFileBaseProvider;
import com.selbera.android.helper.AlbumFileBaseProvider.OnFileArrivedListener;
import com.selbera.android.helper.AlbumFilesProvider;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.http.RequestClient;
import com.selbera.android.listener.OptionListener;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.manager.VideoManager;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.activities.UserDetailsActivity;
import com.selbera.android.ui.view.CToast;
import com.selbera.android.ui.view.CViewPager;
import com.selbera.android.ui.view.CommentLike2Popup;
import com.selbera.android.ui.view.CommentLike2Popup.OnCommentLikeListener;
import com.selbera.android.ui.view.OptionDialog;
import com.selbera.android.ui.view.PhotoPreview;
import com.selbera.android.ui.view.ShareDialog;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.util.AlbumUtils;
import com.selbera.android.util.DialogUtils;
import com.selbera.android.util.MimeTypeUtil;
import com.selbera.android.util.TimeUtil;
import com.selbera.android.util.UMutils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchDataRequest;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.ToastUtils;
import com.solrinia.core.utils.UIUtils;
import com.solrinia.core.utils.ViewUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the listener for owner lookups, option dialog picks, tagged server replies and comment
 * popup callbacks, so a single instance handles all of them.
 */
public class PhotoViewer2Fragment extends AppBaseFragment implements
        OnClickListener, BatchRequestListener<ContactUserInfo>,
        OptionListener, RequestListener<Object>, OnCommentLikeListener {

	private static final String TAG = "PhotoViewerFragment";

	/**
	 * Tags passed with server calls and switched on in onResponse to tell which action a reply
	 * belongs to.
	 */
	private final static int TAG_RELOAD_FILE_INFO = 1;
	private final static int TAG_JOIN_ALBUM = 2;
	private final static int TAG_SET_ALBUM_THUMBNAIL = 3;
	private final static int TAG_REPORT = 4;
	private final static int TAG_DELETE_FILE = 5;
	private CommentLike2Popup commentLikePopUp;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Index into mFileList of the shown page. getCurrentFile reads it directly, so it must stay
	 * within the list's bounds.
	 */
	private int mCurPosition;

	private ImageSize mImageSize;
	private CViewPager mVpContent;
	private View mVTopBar;
	private View mVBottomBar;
	private View mVWindowMask;
	private TextView tvLikeNum;
	private TextViewParserEmoji tvTitle;
	private TextView tvSubtitle;
	private ImageView ivShare;
	private ImageView ivDownload;
	private ImageView ivOption;
	private TextView tvComments;
	private ImageView ivAvater;
	/**
	 * Owner lookups made through this request answer in onSingleDataArrived, with the file id as
	 * the tag.
	 */
	private BatchDataRequest<ContactUserInfo> mUserBatchRequest;
	/**
	 * Owner of the shown file, used for the name in the share dialog. It is null until a lookup
	 * for the current file has answered.
	 */
	private ContactUserInfo mCurrentUserInfo;
	private boolean mIsLandscape;
	private List<Batch> mBatchList;
	/**
	 * The list the pager pages over. Batch loading appends to it and deletions remove from it in
	 * place, while the plain file provider replaces it with its own list.
	 */
	private List<FileEntity> mFileList;
	private boolean mHasJoin;
	private int mInitialPosition;
	private AlbumEntity mAlbumEntity;
	/**
	 * Maps a file id to whether the current user likes that file. An absent id means the state is
	 * unknown, and the code treats it as not liked.
	 */
	private Map<String, Boolean> mMyLikesMap;
	/**
	 * Stays null for a single-file view, so no further loading is ever attempted.
	 */
	private AlbumFileBaseProvider mBatchFileProvider;
	/**
	 * Set once a successful load returns no files, which stops onPageSelected from asking again.
	 */
	private boolean mIsNoMore;
	private FileSort mSortType;
	private String mUserId;
	private boolean mIsSingleFile;
	/**
	 * Ids of files whose info has already been reloaded from the server, so updateUI requests each
	 * file's info only once.
	 */
	private Set<String> mHasRefreshFileInfoSet;
	private boolean mIsOpenBullet;

	/**
	 * Must be called before onCreate. The lists are kept by reference, and the starting page
	 * becomes both the initial and the current position.
	 */
	public void setInitialData(AlbumEntity albumEntity, boolean isSingleFile,
			String userId, int initialPosition, boolean hasJoin,
			List<Batch> batchList, List<FileEntity> fileList, FileSort sortType) {
		this.mAlbumEntity = albumEntity;
		this.mInitialPosition = initialPosition;
		this.mCurPosition = initialPosition;
		this.mBatchList = batchList;
		this.mFileList = fileList;
		this.mHasJoin = hasJoin;
		this.mSortType = sortType;
		this.mUserId = userId;
		this.mIsSingleFile = isSingleFile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single-file view gets no provider, so swiping to the end never loads more.
		if (!mIsSingleFile) {
			initAlbumFileProvider();
		}
		mUserBatchRequest = BatchRequestManager.getContactUserBatchRequest();
		mMyLikesMap = new HashMap<String, Boolean>();
		mHasRefreshFileInfoSet = new HashSet<String>();
		mIsLandscape = UIUtils.isLandscape();
	}

	/**
	 * Chooses the paging source. If a batch list was given, arriving batches are flattened into
	 * files and appended. Otherwise a file provider hands back its whole list, which replaces
	 * mFileList. In both cases appendDataList(…, true) seeds the provider with what the caller
	 * already holds.
	 */
	private void initAlbumFileProvider() {
		if (mBatchList != null) {
			mBatchFileProvider = new AlbumBatchFileProvider(mAlbumEntity,
					mHasJoin, getMainService(),
					new OnFileArrivedListener<Batch>() {

						@Override
						public void onFileDataArrived(boolean isSuccess,
								List<Batch> dataList, int startIndex,
								int length, Object tag, boolean isFromDB) {
							// A zero-length arrival counts as the end only when it succeeded.
							// After a failure mIsNoMore stays false, so selecting the last page
							// again retries the load.
							if (length > 0) {
								// Only the newly arrived range of batches, from startIndex for
								// length items, is flattened, so files already in the list are not
								// added twice.
								List<FileEntity> fileEntities = AlbumUtils
										.getFileList(dataList, startIndex,
												length);
								mFileList.addAll(fileEntities);
								pagerAdapter.notifyDataSetChanged();
							} else if (isSuccess) {
								mIsNoMore = true;
							}
						}
					});
			mBatchFileProvider.appendDataList(mBatchList, true);
		} else {
			mBatchFileProvider = new AlbumFilesProvider(mAlbumEntity, mHasJoin,
					new OnFileArrivedListener<FileEntity>() {

						@Override
						public void onFileDataArrived(boolean isSuccess,
								List<FileEntity> dataList, int startIndex,
								int length, Object tag, boolean isFromDB) {
							if (length > 0) {
								// The provider's list replaces the pager's list as a whole rather
								// than being merged into it.
								mFileList = dataList;
								pagerAdapter.notifyDataSetChanged();
							} else if (isSuccess) {
								mIsNoMore = true;
							}
						}
					}, mSortType);
			((AlbumFilesProvider) mBatchFileProvider).setOwnerUid(mUserId);
			mBatchFileProvider.appendDataList(mFileList, true);
		}
	}

	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.photo_view_layout;
	}

	@Override
	protected void onInitView(View rootView) {
		super.onInitView(rootView);
		// The image size is computed before the pager exists, so the first pages are built with
		// the current screen size.
		updateImageSize();
		mVTopBar = rootView.findViewById(R.id.rl_top_bar);
		mVBottomBar = rootView.findViewById(R.id.ll_bottom_bar);
		mVWindowMask = rootView
				.findViewById(R.id.ll_picture_viewer_foreground);

		View back = rootView.findViewById(R.id.back);
		back.setOnClickListener(this);

		tvLikeNum = (TextView) rootView.findViewById(R.id.tv_likes_num);
		ivShare = (ImageView) rootView.findViewById(R.id.iv_share_picture);
		ivDownload = (ImageView) rootView
				.findViewById(R.id.iv_download_picture);
		ivShare.setOnClickListener(this);
		ivDownload.setOnClickListener(this);
		tvComments = (TextView) rootView.findViewById(R.id.tv_comments_num);
		ivAvater = (ImageView) rootView
				.findViewById(R.id.iv_avater_picture_viewers);
		ivAvater.setOnClickListener(this);
		tvTitle = (TextViewParserEmoji) rootView
				.findViewById(R.id.tv_title_picture_viewers);
		tvSubtitle = (TextView) rootView
				.findViewById(R.id.tv_subtitle_picture_viewers);
		ivOption = (ImageView) rootView.findViewById(R.id.iv_option_picture);
		ivOption.setOnClickListener(this);

		tvLikeNum.setOnClickListener(this);
		tvComments.setOnClickListener(this);

		mVpContent = (CViewPager) rootView
				.findViewById(R.id.vp_container_picture);
		// The pager reports only changes of selection. Each one is routed to the private
		// onPageSelected, which keeps mCurPosition and the bars in step.
		mVpContent.setOnPageChangeListener(new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				PhotoViewer2Fragment.this.onPageSelected(position);
			}
		});

		prepareBullet();

		// The adapter is created only here, after the providers' callbacks that notify it were
		// registered in onCreate.
		pagerAdapter = new ImagePagerAdapter();
		mVpContent.setAdapter(pagerAdapter);
		mVpContent.setPageMargin(50);
		// Starting on page 0 causes no selection change, so that page is selected by hand. Any
		// other start position is selected when onResume calls setCurrentItem.
		if (mCurPosition == 0) {
			onPageSelected(mCurPosition);
		}
	}

	public int getCurPosition() {
		return mCurPosition;
	}

	/**
	 * Reaching the last page asks the provider for the next chunk before the bars are refreshed.
	 * For example, with 20 files, selecting index 19 loads more unless mIsNoMore is set.
	 */
	private void onPageSelected(int position) {
		mCurPosition = position;
		if (position == mFileList.size() - 1 && !mIsNoMore && mBatchFileProvider != null) {
			mBatchFileProvider.loadData(null);
		}
		updateUI();
	}

	/**
	 * Refreshes everything shown for the current file. The owner lookup is tagged with the file id
	 * so that answers for other files are dropped. File info is reloaded only for joined albums
	 * and only once per id. Bullets are restarted for the new file only when it has comments.
	 */
	private void updateUI() {
		FileEntity fileEntity = getCurrentFile();
		ImageManager.instance().loadAvater(ivAvater, fileEntity.getOwner());
		mUserBatchRequest.requestData(fileEntity.getOwner(), this,
				fileEntity.getId());
		showDate(fileEntity.getCreateDate());
		updateFileDetailView(fileEntity);
		checkLike(fileEntity);
		if (mHasJoin && !mHasRefreshFileInfoSet.contains(fileEntity.getId())) {
			getMainService().requestFileInfo(fileEntity.getId(),
					TAG_RELOAD_FILE_INFO, this);
		}
		if (mIsOpenBullet) {
			BulletManager.getInstance().stopBullet(false);
			if (fileEntity.getComments() > 0) {
				BulletManager.getInstance().setFile(fileEntity);
			}
		}
	}

	/**
	 * Merges a server copy into the local entity equal to it. If that is the shown file, the
	 * counts are redrawn. Otherwise the whole list is scanned and each equal entry is updated
	 * without redrawing, which covers a reply that arrives after the user has swiped away.
	 */
	private void refreshFileInfo(FileEntity fileEntity) {
		FileEntity localFile = getCurrentFile();
		if (localFile.equals(fileEntity)) {
			localFile.cloneChangedProperties(fileEntity);
			updateFileDetailView(localFile);
		} else {
			for (int i = 0; i < mFileList.size(); i++) {
				FileEntity matchingFile = mFileList.get(i);
				if (matchingFile.equals(fileEntity)) {
					matchingFile.cloneChangedProperties(fileEntity);
				}
			}
		}
	}

	private void showDate(String createDate) {
		// Parses the stored creation timestamp, then shows the humanized date followed by the hour
		// and minute inside the upload string.
		long mills = TimeUtil.toLong(createDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		String time = TimeUtil.formatTime(mills, "HH:mm");
		String date = getString(R.string.x_upload, TimeUtil.humanizeDate(mills)
				+ " " + time);
		tvSubtitle.setText(date);
	}

	/**
	 * Zero or negative counts show as empty text rather than "0". For example, 3 shows "3" and 0
	 * shows "".
	 */
	private void showTextNum(TextView tvView, int num) {
		if (num > 0) {
			tvView.setText(String.valueOf(num));
		} else {
			tvView.setText("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the orientation changed while the fragment was paused, the pages are rebuilt for the
		// new size. Otherwise the pager is moved back to the current page and the existing pages
		// reload their files.
		if (mIsLandscape != UIUtils.isLandscape()) {
			mIsLandscape = UIUtils.isLandscape();
			resetViewPager();
		} else {
			mVpContent.setCurrentItem(mCurPosition);
			resumeShowPhoto();
		}
		// Runs on every resume because onPause stops the bullets.
		prepareBullet();
	}

	private void prepareBullet() {
		mIsOpenBullet = AppPreference.IS_OPEN_BULLET.get();
		if (mIsOpenBullet) {
			BulletManager.getInstance().prepareBullet(mHasJoin, null,
					(ViewGroup) getRootView().findViewById(R.id.rl_bullet));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BulletManager.getInstance().stopBullet();
	}

	/**
	 * Every child of the pager is a PhotoPreview created by the adapter, which is what makes the
	 * cast hold.
	 */
	private void resumeShowPhoto() {
		int childViewCount = mVpContent.getChildCount();
		for (int i = 0; i < childViewCount; i++) {
			((PhotoPreview) mVpContent.getChildAt(i)).showFile(true);
		}
	}

	private void updateImageSize() {
		int width = UIUtils.isLandscape() ? UIUtils.getHeightPixels() : UIUtils
				.getWidthPixels();
		if (width <= 720) {
		}
		// The image size is recomputed from the screen's pixel size each time the pager is reset.
		mImageSize = new ImageSize(UIUtils.getWidthPixels(),
				UIUtils.getHeightPixels());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mIsLandscape = UIUtils.isLandscape();
		// A rotation handled in place rebuilds the pages at once instead of waiting for onResume.
		resetViewPager();
	}

	/**
	 * Forces every page to be rebuilt at the new size. The bars are shown only in portrait.
	 */
	private void resetViewPager() {
		updateImageSize();
		forceNotifyDataSetChanged();
		updateNavigationBar(!UIUtils.isLandscape());
	}

	private void updateNavigationBar(boolean show) {
		if (show) {
			mVTopBar.setVisibility(View.VISIBLE);
			mVBottomBar.setVisibility(View.VISIBLE);
		} else {
			mVTopBar.setVisibility(View.GONE);
			mVBottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Tapping a video replaces this fragment with a video player for that file. Tapping anything
	 * else shows or hides the bars.
	 */
	private void onFileClick(FileEntity file) {
		if (MimeTypeUtil.getMime(file.getMimeType()) == MimeTypeUtil.Mime.VID) {
			if (MimeTypeUtil.getMime(file.getMimeType()) == MimeTypeUtil.Mime.VID) {
				VideoPlayerFragment playerFragment = new VideoPlayerFragment();
				playerFragment.setFileEntity(file);
				getLocalFragmentManager().replaceFragment(playerFragment);
			}
		} else {
			toggleBarHideShow();
		}
	}

	/**
	 * Bars that are gone get shown, and visible bars get hidden. The status bar change is posted
	 * to the main handler, so it runs after the current click has been handled.
	 */
	private void toggleBarHideShow() {
		final boolean nowVisible = mVTopBar.getVisibility() == View.GONE ? true
				: false;
		updateNavigationBar(nowVisible);
		BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				updateStatusBar(nowVisible);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateStatusBar(boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View view = getActivity().getWindow().getDecorView();
			// The layout flags stay set in both states, so the content is laid out as full screen
			// whether or not the bars show. Hiding also adds the immersive, fullscreen and
			// low-profile flags.
			int systemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
         if (!show) {
            systemUI = systemUI | View.SYSTEM_UI_FLAG_IMMERSIVE
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LOW_PROFILE;
         }
			view.setSystemUiVisibility(systemUI);
		}
	}

	@Override
	public void onClick(View view) {
		// The ids handled here are the views given this listener in onInitView.
		int viewId = view.getId();
		switch (viewId) {
		case R.id.back:
			gotoBack();
			break;
		case R.id.tv_comments_num:
			showComments();
			break;
		case R.id.iv_share_picture:
			onShareClick();
			break;
		case R.id.iv_download_picture:
			onDownloadClick();
			break;
		case R.id.iv_option_picture:
			onOptionClicked();
			break;
		case R.id.iv_avater_picture_viewers:
			onAvatarClick();
			break;
		case R.id.tv_likes_num:
			onLikeClick();
			break;
		}

	}

	private void onAvatarClick() {
		FileEntity curFile = getCurrentFile();
		UserDetailsActivity.startActivity(getActivity(), curFile.getOwner(), curFile.getAlbum(), mAlbumEntity, mHasJoin);
	}

	/**
	 * Files still uploading are refused. Album members save directly. Non-members are offered to
	 * join through the invite code, and a successful join reply tagged TAG_JOIN_ALBUM makes
	 * onResponse set mHasJoin and call saveFile.
	 */
	private void onDownloadClick() {
		final FileEntity curFile = getCurrentFile();
		if (!checkUploading(curFile, true)) {
			if (mHasJoin) {
				saveFile();
			} else {
				AlertDialog.Builder dialog = DialogUtils.create();
				dialog.setMessage(R.string.not_album_member_can_not_download_file);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AlbumUtils
									.joinAlbum(
											mAlbumEntity.getInviteCode(),
											null,
											TAG_JOIN_ALBUM,
											PhotoViewer2Fragment.this);
						}
						dialog.dismiss();
					}
				};
				dialog.setPositiveButton(R.string.join_ablum, listener);
				dialog.setNegativeButton(R.string.not_need, listener);
				// The message view exists only once the dialog is shown, which is why the gravity
				// is set on the result of show().
				TextView tvContent = (TextView) dialog.show().findViewById(
						android.R.id.message);
				tvContent.setGravity(Gravity.CENTER);
			}
		}
	}

	/**
	 * Images are saved through the image manager. A video has to be playable locally first;
	 * otherwise its download starts and the method returns without saving. A null path means the
	 * save failed, and a successful save is reported to the server as a download.
	 */
	private void saveFile() {
		FileEntity curFile = getCurrentFile();
		String destPath = null;
		PhotoPreview photoPreview = getCurrentPhotoView();
		if (!photoPreview.isVideo()) {
			destPath = ImageManager.instance().save(curFile);
		} else {
			if (!VideoManager.instance().playable(curFile)) {
				ToastUtils.showToast(R.string.downloading);
				VideoManager.instance().download(curFile);
				return;
			}
			destPath = VideoManager.instance().save(curFile);
		}
		if (destPath != null) {
			ToastUtils.showToast(R.string.done_download_to_phone);
			JSONObject jo = new JSONObject();
			jo.put("downloads", 1);
			getMainService().addFileDownloadCount(curFile.getId(), null, null);
		} else {
			ToastUtils.showToast(R.string.save_failed);
		}
	}

	/**
	 * Sharing needs the bitmap the page is showing. Orientation is locked to portrait while the
	 * share dialog is open and handed back to the user when it is dismissed. The user name stays
	 * null if no owner lookup has answered yet.
	 */
	private void onShareClick() {
		final FileEntity curFile = getCurrentFile();
		if (!checkUploading(curFile, true)) {
			PhotoPreview photoPreview = getCurrentPhotoView();
			String userName = null;
			if (mCurrentUserInfo != null) {
				userName = mCurrentUserInfo.getName();
			}
			Bitmap bitmap = photoPreview.getBitmap();
			if (bitmap == null) {
				String message = getResources().getString(R.string.image);
				CToast.showToast(getResources().getString(
						R.string.x_havent_been_downloaded, message));
			} else {
				ShareDialog shareDialog = new ShareDialog(getActivity());
				shareDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								getActivity()
										.setRequestedOrientation(
												ActivityInfo.SCREEN_ORIENTATION_USER);
							}
						});
				shareDialog.show(curFile, bitmap, getString(R.string.share_to),
						userName);
				getActivity()
						.setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				UMutils.instance().diyEvent(UMutils.ID.EventSharedFileToSocialNetwork);
			}
		}
	}

	private PhotoPreview getCurrentPhotoView() {
		// Pages carry their position as their view id, which createViewForPosition sets, so this
		// finds the page at mCurPosition.
		return (PhotoPreview) mVpContent.findViewById(mCurPosition);
	}

	/**
	 * Toggles the like from the cached state. For example, a file with 4 likes and no entry in the
	 * map is treated as not liked, so it goes to 5 likes, the map is set to true and the filled
	 * icon is shown. A non-200 reply then returns it to 4 and false.
	 */
	private void onLikeClick() {
		final FileEntity curFile = getCurrentFile();
		if (!checkUploading(curFile, true)) {
			final String fileId = curFile.getId();
			boolean isLiked = mMyLikesMap.containsKey(fileId) ? mMyLikesMap.get(fileId)
					: false;
			final boolean nowLiked = !isLiked;
			if (nowLiked) {
				UMutils.instance().diyEvent(UMutils.ID.EventLike);
			}else {
				UMutils.instance().diyEvent(UMutils.ID.EventUnlike);
			}
			// The like is applied locally before the server answers, for immediate feedback. Any
			// non-200 reply undoes both the count and the map entry and redraws them, but only while
			// the fragment is still attached.
			increaseFileLikeSize(curFile, nowLiked);
			getMainService().likeOrDislikeFile(fileId, nowLiked, mHasJoin, fileId,
					new RequestListener<LikeEntity>() {

						@Override
						public void onResponse(int statusCode,
								LikeEntity value, Object tag) {
							if (isAdded()) {
								if (statusCode != HttpStatus.SC_OK) {
									increaseFileLikeSize(curFile, !nowLiked);
									putMyLikeData(fileId, !nowLiked);
									showTextNum(tvLikeNum, curFile.getLikes());
									updateLikeImage(!nowLiked);
								}
							}
						}
					});
			putMyLikeData(fileId, nowLiked);
			showTextNum(tvLikeNum, curFile.getLikes());
			updateLikeImage(nowLiked);
		}
	}

	/**
	 * An unlike never takes the count below zero. For example, 0 likes stays at 0.
	 */
	private void increaseFileLikeSize(FileEntity fileEntity, boolean isAdd) {
		// The like and unlike events are logged once per tap, by onLikeClick.
		if (isAdd) {
			fileEntity.setLikes(fileEntity.getLikes() + 1);
		} else {
			int likeNum = fileEntity.getLikes() - 1;
			if (likeNum < 0) {
				likeNum = 0;
			}
			fileEntity.setLikes(likeNum);
		}
	}

	/**
	 * The choices are built for the current file. The pick returns through OnOptionClick, with the
	 * string resource id as the option id.
	 */
	private void onOptionClicked() {
		OptionDialog optionsDialog = new OptionDialog(getActivity());
		optionsDialog.setOptionListener(this);
		optionsDialog.setData(createOptionData());
		optionsDialog.show();
	}

	@Override
	public void OnOptionClick(int position, int optionId, Object object) {
		if (optionId == R.string.set_to_album_cover) {
			UMutils.instance().diyEvent(UMutils.ID.EventSetAlbumCover);
			setAlbumCover();
		} else if (optionId == R.string.delete) {
			deleteFile();
		} else if (optionId == R.string.report) {
			report();
		}
	}

	/**
	 * The reply is tagged TAG_SET_ALBUM_THUMBNAIL and shows a success or failure toast in
	 * onResponse.
	 */
	private void setAlbumCover() {
		FileEntity fileEntity = getCurrentFile();
		if (!checkUploading(fileEntity, true)) {
			getMainService().setAlbumThumbnail(mAlbumEntity.getId(),
					fileEntity.getId(), TAG_SET_ALBUM_THUMBNAIL, this);
		}
	}

	/**
	 * Deletion happens only after confirmation, as a one-file set. The list of deleted files in
	 * the reply drives the removal. The analytics event is logged when the dialog opens, not when
	 * the user confirms.
	 */
	private void deleteFile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.confirm_delete);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Set<FileEntity> fileSet = new HashSet<FileEntity>();
					fileSet.add(getCurrentFile());
					getMainService().deleteFileSet(fileSet, TAG_DELETE_FILE,
							PhotoViewer2Fragment.this);
				}
				dialog.dismiss();
			}
		};
		builder.setPositiveButton(R.string.confirm, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.show();
		UMutils.instance().diyEvent(UMutils.ID.EventRemoveFileFormPreview);
	}

	/**
	 * Does nothing unless at least one file was actually in the list. Once the list is empty the
	 * screen is left through the back press. Otherwise all pages are rebuilt and the pager's
	 * current item is selected again, which keeps mCurPosition inside the shorter list.
	 */
	private void handleFilesDeleted(Collection<FileEntity> fileEntities) {
		boolean success = mFileList.removeAll(fileEntities);
		if (success) {
			if (mBatchFileProvider != null) {
				mBatchFileProvider.deleteFiles(fileEntities);
			}
			if (mFileList.isEmpty()) {
				getActivity().onBackPressed();
			} else {
				forceNotifyDataSetChanged();
				onPageSelected(mVpContent.getCurrentItem());
			}
		}
	}

	/**
	 * getItemPosition returns POSITION_NONE only during this one notify, so every page is
	 * destroyed and recreated. Resetting the flag afterwards lets the providers' ordinary notify
	 * calls keep the existing pages.
	 */
	private void forceNotifyDataSetChanged() {
		pagerAdapter.setForceUpdate(true);
		pagerAdapter.notifyDataSetChanged();
		pagerAdapter.setForceUpdate(false);
	}

	private void report() {
		FileEntity fileEntity = getCurrentFile();
		if (!checkUploading(fileEntity, true)) {
			// No listener is passed, so this report produces no tagged reply.
			AlbumUtils.postReport("file", fileEntity.getId(), null);
		}
	}

	/**
	 * The album owner gets set-cover and delete, plus report for other users' files. Other users
	 * get delete for their own files and report for everyone else's. Cancel always comes last. For
	 * example, an owner viewing someone else's file sees set cover, delete, report, cancel.
	 */
	private List<Integer> createOptionData() {
		FileEntity fileEntity = getCurrentFile();
		ArrayList<Integer> optionDatas = new ArrayList<Integer>();
		boolean isMyFile = fileEntity.getOwner().equals(
				UserManager.getInstance().getUserId());
		if (mAlbumEntity.isMyAlbum()) {
			optionDatas.add(R.string.set_to_album_cover);
			optionDatas.add(R.string.delete);
			if (!isMyFile) {
				optionDatas.add(R.string.report);
			}
		} else {
			if (isMyFile) {
				optionDatas.add(R.string.delete);
			} else {
				optionDatas.add(R.string.report);
			}
		}
		optionDatas.add(R.string.cancel);
		return optionDatas;
	}

	/**
	 * The popup is created once and reused, and it is re-initialized with the current file and its
	 * cached like state each time. The mask is shown and orientation is locked to portrait until
	 * onCommentLikePopUpDissmiss.
	 */
	private void showComments() {
		FileEntity curFile = getCurrentFile();
		if (!checkUploading(curFile, true)) {
			if (commentLikePopUp == null) {
				commentLikePopUp = new CommentLike2Popup(getActivity(),
						getMainService());
			}
			commentLikePopUp.setInitialData(curFile, mAlbumEntity, mHasJoin,
					mMyLikesMap.containsKey(curFile.getId()) ? mMyLikesMap
							.get(curFile.getId()) : false);
			commentLikePopUp.initPopupWindow();
			commentLikePopUp.setmCommentLikeListener(this);
			commentLikePopUp.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
			mVWindowMask.setVisibility(View.VISIBLE);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Returns true while the file is still uploading, showing a toast first when showTip is set.
	 */
	private boolean checkUploading(FileEntity fileEntity, boolean showTip) {
		boolean result;
		if (fileEntity.isUploading()) {
			if (showTip) {
				CToast.showToast(R.string.uploading);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * A cached state is shown directly. Otherwise the icon starts unfilled, and the server is
	 * asked only when the file has at least one like, since with zero likes the user cannot have
	 * liked it.
	 */
	public void checkLike(FileEntity fileEntity) {
		String fileId = fileEntity.getId();
		if (mMyLikesMap.containsKey(fileId)) {
			updateLikeImage(mMyLikesMap.get(fileId));
		} else {
			updateLikeImage(false);
			if (fileEntity.getLikes() > 0) {
				RequestClient.checkHasLikeFile(fileId,UserManager.getInstance().getUserId())
						.execute(LikeEntity.class, fileId, mCheckLikeListener);
			}
		}
		// View alpha ranges from 0 to 1; the disabled state is dimmed
		if (mAlbumEntity.getLikeOff() && !mAlbumEntity.isMyAlbum()) {
			// 80 / 255 is about 0.31 alpha.
			tvLikeNum.setAlpha(80 / 255f);
			tvLikeNum.setClickable(false);
		} else {
			tvLikeNum.setClickable(true);
			tvLikeNum.setAlpha(1f);
		}
	}

	private void updateLikeImage(boolean isLiked) {
		ViewUtils.setPaddingDrawable(tvLikeNum,
				isLiked ? R.drawable.like_click : R.drawable.like_icon_new, 3);
	}

	/**
	 * mCurPosition has to index a file that exists; List.get throws for an index out of range.
	 */
	private FileEntity getCurrentFile() {
		return mFileList.get(mCurPosition);
	}

	/**
	 * A 204 reply means not liked and a 200 reply means liked. Any other status leaves the map
	 * unchanged, so the next visit asks again. The icon is redrawn only if the user is still on
	 * that file.
	 */
	private RequestListener<LikeEntity> mCheckLikeListener = new RequestListener<LikeEntity>() {

		@Override
		public void onResponse(int statusCode, LikeEntity value, Object tag) {
			String fileId = (String) tag;
			boolean success = false;
			boolean hasLiked = false;
			if (statusCode == HttpStatus.SC_NO_CONTENT) {
				success = true;
			} else if (statusCode == HttpStatus.SC_OK) {
				success = true;
				hasLiked = true;
			}
			if (success) {
				putMyLikeData(fileId, hasLiked);
				if (getCurrentFile().getId().equals(fileId)) {
					updateLikeImage(hasLiked);
				}
			}
		}
	};

	@Override
	public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap,
			Object tag) {

	}

	/**
	 * The tag is the file id passed in updateUI. Answers for a file no longer shown are dropped,
	 * and null data keeps the old title.
	 */
	@Override
	public void onSingleDataArrived(ContactUserInfo data, Object tag) {
		String fileId = (String) tag;
		FileEntity fileEntity = getCurrentFile();
		if (fileId.equals(fileEntity.getId())) {
			mCurrentUserInfo = data;
			if (data != null) {
				tvTitle.setEmojiText(data.getName());
			}
		}
	}

	/**
	 * Builds one PhotoPreview per file. Each page view also serves as its own key object, which is
	 * why isViewFromObject compares by identity.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		private boolean mIsForceUpdate;

		public void setForceUpdate(boolean forceUpdate) {
			mIsForceUpdate = forceUpdate;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			PhotoPreview view = (PhotoPreview) object;
			((ViewPager) container).removeView(view);
			// Releases the preview's resources once it leaves the pager.
			view.release();
		}

		@Override
		public int getCount() {
			return ListUtils.size(mFileList);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = createViewForPosition(position);
			((ViewGroup) container).addView(view);
			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt only while a forced update is in progress.
			return mIsForceUpdate ? POSITION_NONE : super
					.getItemPosition(object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private View createViewForPosition(final int position) {
			PhotoPreview view = new PhotoPreview(getActivity());
			// The position becomes the view id, so getCurrentPhotoView can find the page.
			view.setId(position);
			ViewPager.LayoutParams vlp = new ViewPager.LayoutParams();
			vlp.width = ViewPager.LayoutParams.MATCH_PARENT;
			vlp.height = ViewPager.LayoutParams.MATCH_PARENT;
			view.setLayoutParams(vlp);
			view.setFile(mFileList.get(position));
			view.showFile(true);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click reads the file at the captured position at the moment of the
					// click.
					onFileClick(mFileList.get(position));
				}
			});
			return view;
		}
	}

	private void putMyLikeData(String fileId, boolean hasLiked) {
		mMyLikesMap.put(fileId, hasLiked);
	}

	/**
	 * Replies that arrive after the fragment is detached are ignored. Success means exactly 200.
	 */
	@Override
	public void onResponse(int statusCode, Object value, Object tag) {
		// a cancelled join (password prompt) answers with no tag
		if (isAdded() && tag != null) {
			int tagAction = (Integer) tag;
			boolean success = statusCode == HttpStatus.SC_OK;
			switch (tagAction) {
			case TAG_REPORT:
				if (success) {
					CToast.showToast(R.string.we_ll_handle_report_later);
				}
				break;
			case TAG_JOIN_ALBUM:
				if (success) {
					// The only join started here comes from onDownloadClick, so a successful join
					// goes straight to saving.
					mHasJoin = true;
					saveFile();
				}
				break;
			case TAG_SET_ALBUM_THUMBNAIL:
				CToast.showToast(success ? R.string.set_album_cover_succeeded
						: R.string.set_album_cover_failed);
				break;
			case TAG_RELOAD_FILE_INFO:
				handleReloadFileInfo(statusCode, (FileEntity) value);
				break;
			// The value is the list of files the server deleted; an empty list changes nothing.
			case TAG_DELETE_FILE:
				@SuppressWarnings("unchecked")
				List<FileEntity> deletedFileList = (List<FileEntity>) value;
				if (!ListUtils.isEmpty(deletedFileList)) {
					handleFilesDeleted(deletedFileList);
					CToast.showToast(R.string.delete_succeeded);
				}
				break;
			}
		}
	}

	/**
	 * A 404 reply means the file is gone, so the current file is handled as deleted. Otherwise the
	 * file id is recorded and the server copy is merged into the local list.
	 */
	private void handleReloadFileInfo(int statusCode, FileEntity fileEntity) {
		if (statusCode == HttpStatus.SC_NOT_FOUND) {
			List<FileEntity> list = new ArrayList<FileEntity>();
			list.add(getCurrentFile());
			handleFilesDeleted(list);
			CToast.showToast(R.string.failed_to_get_file_info);
		} else if (fileEntity != null) {
			mHasRefreshFileInfoSet.add(fileEntity.getId());
			refreshFileInfo(fileEntity);
		}
	}

	@Override
	public void onCommentLikePopUpDissmiss() {
		mVWindowMask.setVisibility(View.GONE);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public void onLikeChnaged(String fileId, boolean hasLiked) {
		putMyLikeData(fileId, hasLiked);
		FileEntity fileEntity = getCurrentFile();
		checkLike(fileEntity);
		updateFileDetailView(fileEntity);
	}

	@Override
	public void onCommentsChanged() {
		updateFileDetailView(getCurrentFile());
	}

	private void updateFileDetailView(FileEntity fileEntity) {
		showTextNum(tvComments, fileEntity.getComments());
		showTextNum(tvLikeNum, fileEntity.getLikes());
	}
}
