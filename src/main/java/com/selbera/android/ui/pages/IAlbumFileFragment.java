/*
 * Shared contract for album file pages, which set the delete or normal mode, select files, and
 * receive placeholder files for uploads. The fragment-type constants separate the timeline page
 * from the comment-sorted and like-sorted pages.
 */
package com.selbera.android.ui.pages;

import com.selbera.android.Consts;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.ui.adapter.AlbumDetailAdapter;

import java.util.List;
import java.util.Set;

public interface IAlbumFileFragment
{

	int FRAGMENT_TYPE_SORT_COMMENT = 2;
	int FRAGMENT_TYPE_SORT_LIKE = 3;

	int FRAGMENT_TYPE_UNKNOW = 0;
	int FRAGMENT_TYPE_TIME_LINE = 1;

	int MODE_DELETE = 1;
	int MODE_NORMAL = 2;

	void onUploadFakedFiles(Batch batch, List<FileEntity> fileList);

	List getLoadedDataList();

	int getAllFileSize();

	Set<FileEntity> getSelectedFileSet();

	int getFragmentType();

	/**
	 * type takes MODE_DELETE or MODE_NORMAL.
	 */
	boolean setMode(int type, List<FileEntity> fakedFileList);

	void setSortType(Consts.FileSort sortType);

	void setOnFileClickListener(AlbumDetailAdapter.OnFileClickListener listener);

	void selectAll(boolean selectAll);
}
