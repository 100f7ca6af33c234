/*
 * Shows an album's files in rows ranked by comment or like count, chosen by mSortType, with an
 * AlbumFilesProvider supplying the data. The provider reports loads through onFileDataArrived,
 * which copies the reported slice into the adapter as a new list or an extra page and then starts
 * bullets. Transition messages, each checked against this album, apply uploads, deletions,
 * property changes and event-created files to the shown list. Delete mode narrows the rows to the
 * user's own files, and leaving it reloads from the provider.
 */
package com.selbera.android.ui.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.AlbumFileBaseProvider;
import com.selbera.android.helper.AlbumFilesProvider;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.adapter.AlbumFileSortAdapter;
import com.selbera.android.util.Utils;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.helper.IRequestFragment;
import com.solrinia.core.helper.RequestFragmentExecutor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlbumCountSortFragment extends AlbumFileBaseFragment<FileEntity, AlbumFileSortAdapter> implements LoadMoreAdatper.ILoadMoreProvider,
		AlbumFileBaseProvider.OnFileArrivedListener<FileEntity>, IRequestFragment {
	private static final String TAG = "AlbumCountSortFragment";

	private Consts.FileSort mSortType;

	public static AlbumCountSortFragment newInstance(AlbumEntity albumEntity, boolean hasJoined, Consts.FileSort sortType) {
		Bundle args = createArgument(albumEntity, hasJoined);
		args.putSerializable("sort_type", sortType);

		AlbumCountSortFragment fragment = new AlbumCountSortFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the sort type is already set when superclass setup runs;
		// createAlbumFileProvider hands it to the provider.
		mSortType = (Consts.FileSort) getArguments().getSerializable("sort_type");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setSortType(Consts.FileSort sortType) {
		// An unchanged sort does nothing; a new one clears the loaded data first so the reload
		// does not mix files ordered by the old sort.
		if (sortType != mSortType) {
			mSortType = sortType;
			mAlbumFileProvder.clearData();
			((AlbumFilesProvider) mAlbumFileProvder).setSortType(sortType);
			mAlbumFileProvder.loadData(null);
		}
	}

	@Override
	public int getFragmentType() {
		// Any sort other than COMMENTS_SORT reports the like type.
		return mSortType == Consts.FileSort.COMMENTS_SORT ? FRAGMENT_TYPE_SORT_COMMENT : FRAGMENT_TYPE_SORT_LIKE;
	}

	@Override
	public void onUploadFakedFiles(Batch batch, List<FileEntity> fakedFileList) {

		// The fakedFileList goes to the top of the adapter and into the provider, and the executor
		// is switched to the has-data result.
		mAdapter.addDataToFirst(fakedFileList);
		mAlbumFileProvder.appendDataList(fakedFileList, false);

		getRequestExecutor().notifyResultChanged(RequestFragmentExecutor.RESULT_HAS_DATA);
	}

	@Override
	protected AlbumFileBaseProvider createAlbumFileProvider() {
		return new AlbumFilesProvider(mAlbumEntity, mHasJoined, this, mSortType);
	}

	@Override
	protected ListView getListView() {
		return (ListView) getRootView().findViewById(R.id.lv_timeline);
	}

	@Override
	public void onRefresh() {
		// Refresh is ignored in delete mode so the narrowed list of own files stays.
		if (!isDeleteMode()) {
			mAlbumFileProvder.refreshData(false, null);
		}
	}

	@Override
	protected AlbumFileSortAdapter createAdapter() {
		return new AlbumFileSortAdapter(getActivity(), this);
	}

	@Override
	protected boolean containsSelfFile() {
		List<FileEntity> fileList = mAdapter.getDataList();
		if (!ListUtils.isEmpty(fileList)) {
			String mineUid = UserManager.getInstance().getUserId();
			for (FileEntity fileEntity : fileList) {
				if (mineUid.equals(fileEntity.getOwner())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	protected void onModeChanged(int nowMode, int oldMode, List<FileEntity> fileList) {
		super.onModeChanged(nowMode, oldMode, fileList);

		// On the user's own album with no files only a redraw happens. Otherwise bullets pause.
		// Entering delete mode keeps only the user's files, and leaving it clears and reloads the
		// provider, because the narrowed list no longer holds other users' files.
		if (mAlbumEntity.isMyAlbum() && ListUtils.isEmpty(fileList)) {
			mAdapter.notifyDataSetChanged();
		} else {
			BulletManager.getInstance().pauseBullet();
			if (isDeleteMode()) {
				mAdapter.setDataList(filterMyFiles(mAdapter.getDataList()));
				startBulletDelayed();
			} else {
				mAlbumFileProvder.clearData();
				mAlbumFileProvder.loadData(null);
			}
		}
	}

	private List<FileEntity> filterMyFiles(List<FileEntity> fileList) {
		String myUid = UserManager.getInstance().getUserId();

		List<FileEntity> myFileList = new ArrayList<FileEntity>();

		for (FileEntity fileEntity : fileList) {
			if (myUid.equals(fileEntity.getOwner())) {
				myFileList.add(fileEntity);
			}
		}

		return myFileList;
	}

	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.album_timeline_layout;
	}

	private void handleLoadData(boolean success, boolean isLoadMore, List<FileEntity> fileList) {

		if (isLoadMore) {
			mAdapter.onPageDataArrived(success, fileList);
		} else {
			mAdapter.setDataList(fileList);
		}

		startBulletDelayed();

	}

	@Override
	public void onLoadNextPage(int start, int size, LoadMoreAdatper loadMoreAdatper) {
		// In delete mode on another user's album no page is fetched; an empty successful page is
		// reported straight away.
		if (!mAlbumEntity.isMyAlbum() && isDeleteMode()) {
			loadMoreAdatper.onPageDataArrived(true, null);
		} else {
			mAlbumFileProvder.loadData(null);
		}
	}

	@Override
	public void onMessageArrived(TransitionMessage transitionMessage) {
		super.onMessageArrived(transitionMessage);

		int msgType = transitionMessage.getMsgType();

		// The first shown file whose id is either the createHashId value from album, batch id and
		// sequence number or the uploaded file's own id takes the uploaded data through clone.
		// Files of other albums, or with no match, change nothing.
		if (msgType == TransitionManager.TYPE_UPLOAD_FILE) {

			FileEntity fileEntity = (FileEntity) transitionMessage.getObject("file_entity");

			if (mAlbumEntity.getId().equals(fileEntity.getAlbum())) {
				List<FileEntity> fileEntities = mAdapter.getDataList();

				if (!ListUtils.isEmpty(fileEntities)) {
					String fakedId = Utils.createHashId(fileEntity.getAlbum(), fileEntity.getBatchId(), String.valueOf(fileEntity.getSeqNum()));
					for (FileEntity fe : fileEntities) {
						if (fakedId.equals(fe.getId()) || fileEntity.getId().equals(fe.getId())) {
							fe.clone(fileEntity);
							mAdapter.notifyDataSetChanged();
							return;
						}
					}
				}
			}

		} else if (msgType == TransitionManager.TYPE_FILE_DELETED) {
			// Deletions from this message are applied only while the fragment is not resumed.
			if (!isResumed()) {
				@SuppressWarnings("unchecked")
				List<FileEntity> deletedList = (List<FileEntity>) transitionMessage.getObject("file_list");
				handleFileDeleted(deletedList);
			}
		} else if (msgType == TransitionManager.TYPE_FILE_PROPERTIES_CHANGED) {

			FileEntity fileEntity = (FileEntity) transitionMessage.getObject("file_entity");
			handleFilePropertiesChanged(fileEntity);

		} else if (msgType == TransitionManager.TYPE_ALBUM_FILE_CREATED_BY_EVENT) {

			if (!isDeleteMode() && mAlbumEntity.getId().equals(transitionMessage.getString("album_id"))) {
				@SuppressWarnings("unchecked")
				List<Batch> batchList = (List<Batch>) transitionMessage.getObject("batch_list");
				handleFileCreatedByEvent(batchList);
			}

		}
	}

	private void handleFileCreatedByEvent(List<Batch> batchList) {
		// Skipped while the adapter reports hasLeft. Otherwise each batch's files are appended to
		// the provider, and the adapter gets the provider's whole loaded list.
		if (!mAdapter.hasLeft()) {
			for (Batch batch : batchList) {
				mAlbumFileProvder.appendDataList(batch.getFileList(), true);
			}

			List<FileEntity> dataList = mAlbumFileProvder.getLoadedDataList();
			mAdapter.setDataList(dataList);
		}
	}

	private void handleFileDeleted(List<FileEntity> deletedList) {
		// The album is read from the first deleted file only, so the list must be non-empty and is
		// taken as one album's files. If the provider ends up empty, the executor shows the empty
		// result and the adapter is cleared.
		if (deletedList.get(0).getAlbum().equals(mAlbumEntity.getId())) {
			boolean success = mAlbumFileProvder.deleteFiles(deletedList);
			if (success) {
				List<FileEntity> dataList = mAlbumFileProvder.getLoadedDataList();
				if (ListUtils.isEmpty(dataList)) {
					getRequestExecutor().notifyResultChanged(RequestFragmentExecutor.RESULT_EMPTY);
					mAdapter.clearData();
				} else {
					mAdapter.setDataList(dataList);
				}
			}

		}
	}

	private void handleFilePropertiesChanged(FileEntity fileEntity) {
		if (fileEntity.getAlbum().equals(mAlbumEntity.getId())) {
			List<FileEntity> fileList = getLoadedDataList();
			if (!ListUtils.isEmpty(fileList)) {
				for (FileEntity file : fileList) {
					// Only the first equal file is updated, and only its changed properties are
					// copied.
					if (file.equals(fileEntity)) {
						file.cloneChangedProperties(fileEntity);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onJoinAlbum(AlbumEntity albumEntity) {
		mHasJoined = true;
		mAlbumFileProvder.setHasJoin(true);
	}

	@Override
	public void onFileDataArrived(boolean success, List<FileEntity> dataList, int startIndex, int length, Object tag, boolean isFromDB) {
		// Results that arrive once the fragment is no longer added are dropped.
		if (isAdded()) {
			if (!success) {
				getRequestExecutor().onDataArrived(false);
			} else {

				boolean isEmpty = ListUtils.isEmpty(dataList);
				getRequestExecutor().notifyResultChanged(isEmpty ? RequestFragmentExecutor.RESULT_EMPTY : RequestFragmentExecutor.RESULT_HAS_DATA);

				// A page counts as load-more only when non-empty and starting past index 0. With
				// startIndex 20 and length 10, indexes 20 to 29 are copied and added as a page,
				// while startIndex 0 replaces the list. A length of 0 or less passes null.
				boolean isLoadMore = !isEmpty && startIndex > 0;
				if (length <= 0) {
					handleLoadData(success, isLoadMore, null);
				} else {
					int endIndex = startIndex + length;
					List<FileEntity> fileList = new ArrayList<FileEntity>();
					for (int i = startIndex; i < endIndex; i++) {
						fileList.add(dataList.get(i));
					}

					handleLoadData(success, isLoadMore, fileList);
				}
			}
		}
	}

	@Override
	protected List<FileEntity> getFileList(int startPos, int endPos, String afterFileId) {
		List<FileEntity> dataList = mAdapter.getDataList();
		List<FileEntity> fileList = new LinkedList<FileEntity>();
		int size = dataList.size();
		// An empty afterFileId collects from the first file in range.
		boolean hasFoundFile = TextUtils.isEmpty(afterFileId);
		// Positions are rows and each row shows three files, so rows 2 to 4 cover indexes 6 to 14.
		// The last index is included and the loop is capped at the list size.
		int end = endPos * AlbumFileSortAdapter.COLUMNS + AlbumFileSortAdapter.COLUMNS - 1;
		for (int i = startPos * AlbumFileSortAdapter.COLUMNS; i <= end && i < size; i++) {
			FileEntity fileEntity = dataList.get(i);
			// Only files with at least one comment are collected. With afterFileId set, collection
			// begins at that file and includes it; if it is not in the range, the result is empty.
			if (fileEntity.getComments() > 0) {
				if (hasFoundFile) {
					fileList.add(fileEntity);
				} else if (fileEntity.getId().equals(afterFileId)) {
					fileList.add(fileEntity);
					hasFoundFile = true;
				}
			}
		}

		return fileList;
	}

	@Override
	public void onLoadData() {
		// The executor's load request goes to the provider just as a next-page request does.
		mAlbumFileProvder.loadData(null);
	}

}
