/*
 * Shows an album's files as a timeline in which each upload batch is a header row followed by grid
 * rows of at most three files. The provider loads batches and calls back into onFileDataArrived,
 * and each path then goes through handleFileDataAndNotify. That method flattens batches into
 * header and row objects for the adapter and updates the request executor's result state.
 * Transition messages for uploads, deletions, property changes and event-created files patch the
 * provider's loaded batches, then either redraw the adapter or rebuild it. A lazily opened batch
 * database answers whether unfinished or own batches exist, and it is released in onDestroy.
 */
package com.selbera.android.ui.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.AlbumBatchFileProvider;
import com.selbera.android.helper.AlbumFileBaseProvider;
import com.selbera.android.helper.db.BatchDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.adapter.AlbumTimeSortAdatper;
import com.selbera.android.util.SparseArray;
import com.selbera.android.util.Utils;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.helper.IRequestFragment;
import com.solrinia.core.helper.RequestFragmentExecutor;
import com.solrinia.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AlbumTimeFragment extends AlbumFileBaseFragment<Batch, AlbumTimeSortAdatper> implements LoadMoreAdatper.ILoadMoreProvider
		, TransitionManager.TransitionListener, AlbumFileBaseProvider.OnFileArrivedListener<Batch>, IRequestFragment
{

	private static final String TAG = "AlbumTimeFragment";

	/**
	 * Number of files per grid row in the timeline.
	 */
	private static final int MAX_COLUMN = 3;
	private BatchDBHelper mBatchDBHelper;

	public static AlbumTimeFragment newInstance(AlbumEntity album, boolean hasJoined)
	{
		AlbumTimeFragment fragment = new AlbumTimeFragment();
		fragment.setArguments(createArgument(album, hasJoined));
		return fragment;
	}

	@Override
	protected AlbumFileBaseProvider createAlbumFileProvider()
	{
		// The fragment passes itself as the listener, so loaded pages come back through
		// onFileDataArrived.
		return new AlbumBatchFileProvider(mAlbumEntity, mHasJoined, getMainService(), this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The helper is only created by prepareDBHelper, so it may still be null here if neither
		// refresh nor the self-file check ran.
		if (mBatchDBHelper != null && mBatchDBHelper.isOpen())
		{
			mBatchDBHelper.release();
		}
	}

	@Override
	public String getFragmentName()
	{
		return TAG;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.album_timeline_layout;
	}

	@Override
	public int getFragmentType()
	{
		return FRAGMENT_TYPE_TIME_LINE;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onInitView(View rootView)
	{
		super.onInitView(rootView);
		mAlbumDetail2Activity.checkIfCreateNewAlbum();
		mAdapter.setOnAvatarClickListener(mAlbumDetail2Activity);
	}

	@Override
	public synchronized void onUploadFakedFiles(Batch batch, List<FileEntity> fileList)
	{
		batch.setFileList(fileList);

		List<Batch> batchList = new ArrayList<Batch>();
		batchList.add(batch);

		mAlbumFileProvder.appendDataList(batchList, false);
		handleFileDataAndNotify(batchList, 0, 1);
		getRequestExecutor().notifyResultChanged(RequestFragmentExecutor.RESULT_HAS_DATA);
	}

	/**
	 * Turns batches [startIndex, startIndex + length) into adapter rows: the batch itself as a
	 * header, then SparseArrays of files keyed by sequence number. Batches with no files add
	 * nothing. Index 0 prepends the rows, and any other index appends them as a loaded page. The
	 * result becomes EMPTY only when the whole dataList is empty, not when a range yields no rows.
	 */
	private void handleFileDataAndNotify(List<Batch> dataList, int startIndex, int length)
	{
		List<Object> newDataList = new ArrayList<Object>();

		int endIndex = startIndex + length;
		for (int i = startIndex; i < endIndex; ++i)
		{
			Batch batch = dataList.get(i);
			List<FileEntity> fileList = batch.getFileList();
			if (ListUtils.isEmpty(fileList))
			{
				continue;
			}

			newDataList.add(batch);

			// the first row takes the remainder so that the following rows are full
			int size = fileList.size();
			// For example, 7 files give 7 % 3 = 1, so the rows hold 1, 3 and 3 files. With 6 files
			// the remainder is 0 and the first row holds 3. Every row is therefore filled exactly,
			// and the empty map left after the last row is dropped.
			int maxColumn = size % MAX_COLUMN;
			maxColumn = (maxColumn > 0 ? maxColumn : MAX_COLUMN);

			SparseArray<FileEntity> mapFile = new SparseArray<FileEntity>();
			for (int k = 0; k < size; ++k)
			{
				FileEntity file = fileList.get(k);
				mapFile.put(file.getSeqNum(), file, false);

				if (mapFile.size() == maxColumn)
				{
					newDataList.add(mapFile);
					mapFile = new SparseArray<FileEntity>();
					maxColumn = MAX_COLUMN;
				}
			}
		}
		if (startIndex == 0)
		{
			mAdapter.addDataToFirst(newDataList);
		}
		else
		{
			mAdapter.onPageDataArrived(true, newDataList);
		}

		if (ListUtils.isEmpty(dataList))
		{
			getRequestExecutor().notifyResultChanged(RequestFragmentExecutor.RESULT_EMPTY);
		}
		else
		{
			getRequestExecutor().notifyResultChanged(RequestFragmentExecutor.RESULT_HAS_DATA);
			startBulletDelayed();
		}
	}

	private void handleLoadFailed(boolean isLoadMore)
	{
		// A failed load-more only ends the adapter's loading footer. A failed first load sets the
		// page-level result to FAILED.
		if (isLoadMore)
		{
			mAdapter.onPageDataArrived(false, null);
		}
		else
		{
			getRequestExecutor().onDataArrived(RequestFragmentExecutor.RESULT_FAILED);
		}
	}

	@Override
	public void onLoadNextPage(int start, int count, LoadMoreAdatper adapter)
	{
		// Start and count are ignored, because the provider tracks its own paging position.
		mAlbumFileProvder.loadData(null);
	}

	@Override
	public void onMessageArrived(TransitionMessage msg)
	{
		super.onMessageArrived(msg);
		int type = msg.getMsgType();

		switch (type)
		{
			case TransitionManager.TYPE_UPLOAD_FILE:
			{
				FileEntity fileEntity = (FileEntity) msg.getObject("file_entity");
				handleFileUploaded(fileEntity);
			}
			break;
			case TransitionManager.TYPE_FILE_DELETED:
			{
				boolean fromEvent = msg.getBoolean("by_event", false);
				// Deletions not raised by an event are only applied while the fragment is not
				// resumed.
				if (fromEvent || !isResumed())
				{
					List<FileEntity> fileList = (List<FileEntity>) msg.getObject("file_list");
					handleFileDeleted(fileList);
				}
			}
			break;
			case TransitionManager.TYPE_FILE_PROPERTIES_CHANGED:
			{
				FileEntity fileEntity = (FileEntity) msg.getObject("file_entity");
				handleFilePropertiesChanged(fileEntity);
			}
			break;
			case TransitionManager.TYPE_ALBUM_FILE_CREATED_BY_EVENT:
			{
				// Event-created files are ignored while the user is selecting files for deletion.
				if (!isDeleteMode())
				{
					String albumId = msg.getString("album_id");
					if (mAlbumEntity.getId().equals(albumId))
					{
						List<Batch> list = (List<Batch>) msg.getObject("batch_list");
						handleFileCreatedByEvent(list);
					}
				}
			}
			break;
		}
	}

	/**
	 * Merges the new batches into the provider, then clears the adapter and rebuilds every row
	 * from the full loaded list.
	 */
	private void handleFileCreatedByEvent(List<Batch> batchList)
	{
		((AlbumBatchFileProvider) mAlbumFileProvder).addData(batchList);
		mAdapter.clearData(false);

		List<Batch> dataList = mAlbumFileProvder.getLoadedDataList();
		handleFileDataAndNotify(dataList, 0, dataList.size());
	}

	private void handleFileUploaded(FileEntity fileEntity)
	{
		List<Batch> dataList = getLoadedDataList();
		if (!mAlbumEntity.getId().equals(fileEntity.getAlbum()) || ListUtils.isEmpty(dataList))
		{
			return;
		}

		// A batch with an empty file list stops the scan over later batches.
		for (Batch batch : dataList)
		{
			List<FileEntity> fileList = batch.getFileList();
			if (!ListUtils.isEmpty(fileList))
			{

				// A placeholder file carries an id hashed from album, batch id and sequence
				// number. Either that id or the real id identifies the entry, which then takes the
				// uploaded file's fields in place.
				String fakedId = Utils.createHashId(fileEntity.getAlbum(), fileEntity.getBatchId(), String.valueOf(fileEntity.getSeqNum()));
				for (FileEntity file : fileList)
				{
					if (fakedId.equals(file.getId()) || fileEntity.getId().equals(file.getId()))
					{
						file.clone(fileEntity);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
			else
			{
				break;
			}
		}
	}

	private void handleFilePropertiesChanged(FileEntity fileEntity)
	{
		if (fileEntity.getAlbum().equals(mAlbumEntity.getId()))
		{
			List<Batch> dataList = getLoadedDataList();
			if (!ListUtils.isEmpty(dataList))
			{
				for (Batch batch : dataList)
				{
					// Only the first batch with a matching batch id is updated.
					if (batch.getBatch_id().equals(fileEntity.getBatchId()))
					{
						batch.copyFileProperties(fileEntity);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	private void handleFileDeleted(List<FileEntity> deleteList)
	{
		// Only the first entry's album is checked, so the list must be non-empty and hold files of
		// one album.
		boolean matched = deleteList.get(0).getAlbum().equals(mAlbumEntity.getId());
		if (matched)
		{
			List<Batch> dataList = mAlbumFileProvder.getLoadedDataList();
			if (ListUtils.isEmpty(dataList))
			{
				mAdapter.clearData();
				return;
			}

			boolean changed = mAlbumFileProvder.deleteFiles(deleteList);
			if (changed)
			{
				mAdapter.clearData(false);
				// The rows are rebuilt from the provider's list, so this relies on deleteFiles
				// removing the files from that same list.
				handleFileDataAndNotify(dataList, 0, dataList.size());
			}
		}
	}

	@Override
	protected ListView getListView()
	{
		return (ListView) getRootView().findViewById(R.id.lv_timeline);
	}

	@Override
	public void onRefresh()
	{
		if (!isDeleteMode())
		{
			prepareDBHelper();

			// The flag passed to refreshData is false while the database still holds an unfinished
			// batch for this album.
			boolean hasUnfinishedBatch = mBatchDBHelper.existsUnfinishedBatch(mAlbumEntity.getId());
			LogUtils.d(TAG, "onRefresh hasUnfinishedBatch: %b", hasUnfinishedBatch);
			mAlbumFileProvder.refreshData(!hasUnfinishedBatch, null);
		}
	}

	@Override
	protected AlbumTimeSortAdatper createAdapter()
	{
		return new AlbumTimeSortAdatper(getActivity().getApplication(), this);
	}

	@Override
	public void onModeChanged(int newMode, int oldMode, List<FileEntity> fileList)
	{
		super.onModeChanged(newMode, oldMode, fileList);

		boolean myAlbum = mAlbumEntity.isMyAlbum();
		boolean empty = ListUtils.isEmpty(fileList);
		// The list is reloaded from scratch unless this is the user's own album and no files were
		// passed, in which case only the existing rows are redrawn.
		if (!myAlbum || !empty)
		{
			BulletManager.getInstance().pauseBullet();
			clearData();
			mAlbumFileProvder.loadData(null);
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected boolean containsSelfFile()
	{
		prepareDBHelper();
		return mBatchDBHelper.existsOwnerBatch(mAlbumEntity.getId(), UserManager.getInstance().getUserId());
	}

	@Override
	public void setSortType(Consts.FileSort sortType)
	{
	}

	private void clearData()
	{
		if (mAdapter != null)
		{
			mAdapter.clearData();
		}

		mAlbumFileProvder.clearData();
	}

	@Override
	public void onFileDataArrived(boolean success, List<Batch> dataList, int startPos, int count, Object extra, boolean fromDB)
	{

		if (!isAdded())
		{
			return;
		}

		// A failure with startPos greater than 0 is treated as a load-more failure.
		if (!success)
		{
			handleLoadFailed(startPos > 0);
		}
		else
		{
			if (startPos <= 0 && !fromDB)
			{
				// first page
				int size = ListUtils.size(dataList);
				// The old rows are dropped only when a first page comes from the network and is
				// full, meaning its size equals the requested count. The new page then replaces
				// them through the prepend path.
				if (size == count)
				{
					mAdapter.clearData(false);
				}
			}

			getRequestExecutor().resetLoadingState();

			handleFileDataAndNotify(dataList, startPos, count);

			// After a non-empty page arrives, one refresh is triggered if the provider has not
			// refreshed yet.
			if (count > 0 && !mAlbumFileProvder.hasRefreshData())
			{
				mAlbumFileProvder.refreshData(false, null);
			}
		}
	}

	@Override
	public void onJoinAlbum(AlbumEntity album)
	{
		if (!mHasJoined)
		{
			mHasJoined = true;
			mAlbumFileProvder.setHasJoin(true);
		}
	}

	@Override
	protected List<FileEntity> getFileList(int firstVisiblePosition, int lastVisiblePosition, String currentShowFileId)
	{
		List list = mAdapter.getDataList();
		List<FileEntity> ret = new LinkedList<FileEntity>();

		boolean shouldAdd = TextUtils.isEmpty(currentShowFileId);

		// Only positions within the adapter's list are read. With a file id, files are
		// collected from the one carrying that id onward; with none, every commented file in range
		// is taken.
		for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i)
		{
			if (i < list.size())
			{
				Object data = list.get(i);
				// Batch header rows are skipped, because only SparseArray rows hold files.
				if (data instanceof SparseArray)
				{
					SparseArray<FileEntity> mapFile = (SparseArray<FileEntity>) data;
					for (int j = 0; j < mapFile.size(); ++j)
					{
						FileEntity file = mapFile.valueAt(j);
						if (file.getComments() > 0)
						{
							if (shouldAdd)
							{
								ret.add(file);
							}
							else if (file.getId().equals(currentShowFileId))
							{
								ret.add(file);
								shouldAdd = true;
							}
						}
					}
				}
			}
		}

		return ret;
	}

	private void prepareDBHelper()
	{
		// The helper is created lazily and recreated after a release, so callers must call this
		// before using mBatchDBHelper.
		if (mBatchDBHelper == null || !mBatchDBHelper.isOpen())
		{
			mBatchDBHelper = BatchDBHelper.newInstance();
		}
	}

	@Override
	public void onLoadData()
	{
		mAlbumFileProvder.loadData(null);
	}
}
