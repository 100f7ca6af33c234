/*
 * Shows a list one page at a time in a ListView-style widget. When the row after the last data
 * item is drawn, the adapter asks its ILoadMoreProvider for the next page from offset mStart. The
 * provider answers through onPageDataArrived, which appends the page and redraws. That extra
 * footer row shows a loading layout while a page is pending, and a retry layout after a failure
 * whose button starts the fetch again. isLoadingData keeps one request in flight at a time, and
 * mLoadingList lets a page that arrives for a cleared or replaced list be dropped.
 */
package com.solrinia.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.solrinia.core.R;

import java.util.List;

public abstract class LoadMoreAdatper extends BaseAdapter {
    public static final int DEFAULT_PAGE_SIZE = 20;

    protected Context mContext;
    protected final LayoutInflater mLayoutInflater;

    private List mDataList;

    /**
     * Offset of the next page, passed as start to onLoadNextPage; it grows by the size of each
     * appended page.
     */
    private int mStart = 0;

    private ILoadMoreProvider mCallback;

    private final int mPageSize;

    private boolean isLoadingData;
    /**
     * True while more pages may exist; it decides whether getCount adds the footer row, and a
     * failed load sets it too so the retry row stays visible.
     */
    private boolean mHasLeft;

    private int mLoadingRes;

    /**
     * Set by a failed load; while true the footer uses the retry layout and drawing it starts no
     * fetch.
     */
    private boolean mIsFailLoad;

    /**
     * The list the pending page was asked for; a page arriving for another list is dropped.
     */
    private List mLoadingList;

    private static final int VIEW_TYPE_BASE_COUNT = 2;

    private static final int VIEW_TYPE_LOADING = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;

    public LoadMoreAdatper(Context context, ILoadMoreProvider callback) {
        this(context, callback, DEFAULT_PAGE_SIZE);
    }

    public LoadMoreAdatper(Context context, ILoadMoreProvider callback, int pageSize) {
        this(context, callback, pageSize, R.layout.loading_item);
    }

    public LoadMoreAdatper(Context context, ILoadMoreProvider callback, int pageSize, int loadingRes) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mCallback = callback;
        mPageSize = pageSize;
        mLoadingRes = loadingRes;
    }

    protected int getDataCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public final int getCount() {
        // The extra row is the footer: with 20 items and more pages left the count is 21 and
        // position 20 is the footer.
        return hasNextPage() ? getDataCount() + 1 : getDataCount();
    }

    public synchronized void addDataToFirst(List dataList) {
        if (mDataList == null) {
            setDataList(dataList);
        } else {
            mDataList.addAll(0, dataList);
            notifyDataSetChanged();
        }
    }

    /**
     * A null list is ignored. The list is kept as given and later pages are appended into it, so
     * it must accept addAll. A full first page suggests more: with page size 20, 20 items show the
     * footer and 15 do not.
     */
    public synchronized void setDataList(List dataList) {
        if (dataList != null) {
            mDataList = dataList;
            mStart = dataList.size();
            mHasLeft = mDataList.size() >= mPageSize;
            notifyDataSetChanged();
        }
    }

    public synchronized void clearData() {
        clearData(true);
    }

    /**
     * Because mDataList becomes null, a page still pending is dropped when it arrives, and that
     * arrival also clears the in-flight flag.
     */
    public synchronized void clearData(boolean isNotifyChanged) {
        mDataList = null;
        mStart = 0;
        mHasLeft = false;
        mIsFailLoad = false;
        if (isNotifyChanged) {
            notifyDataSetChanged();
        }
    }

    public List getDataList() {
        return mDataList;
    }

    public boolean hasLeft() {
        return mHasLeft;
    }

    @Override
    public final int getViewTypeCount() {
        // Data row types sit above the two footer types, so with the default single data type
        // there are three: 0 loading, 1 retry, 2 data.
        return  getDataViewTypeCount() + VIEW_TYPE_BASE_COUNT;
    }

    protected int getDataViewTypeCount() {
        return 1;
    }

    protected int getDataItemViewType(int position) {
        return 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Footer positions map to 0 or 1 by the failure flag, so a reused footer view is only
        // handed back for the matching footer layout.
        return position < getDataCount() ? getDataItemViewType(position) + VIEW_TYPE_BASE_COUNT
                : (mIsFailLoad ? VIEW_TYPE_LOAD_MORE : VIEW_TYPE_LOADING);
    }

    @Override
    public Object getItem(int position) {
        return (position < mDataList.size() ? mDataList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final int dataCount = getDataCount();
        if (convertView == null) {
            if (position < dataCount) {
                return getDataView(position, convertView, parent);
            }
            view = mLayoutInflater.inflate(mIsFailLoad ? R.layout.fullscreen_listitem_more_indicator : mLoadingRes,
                    parent, false);
        } else {
            view = convertView;
        }

        if (position == dataCount) {
            // 最后一项，一般为加载更多
            if (mIsFailLoad) {
                // The listener is set on every draw because the view may be a reused one.
                Button btn = (Button) view.findViewById(R.id.fullscreen_listitem_more_button);
                if (btn != null) {
                    btn.setOnClickListener(mMoreClickListener);
                }
            } else if (!isLoadingData) {
                // 不是加载失败状态，但是此处还用判断是否已经加载中，防止连续getView调用出现多次加载
                isLoadingData = true;
                loadNextPage();
            }
        } else {
            view = getDataView(position, view, parent);
        }
        return view;
    }

    protected abstract View getDataView(int position, View convertView, ViewGroup parent);

    @Override
    public boolean isEnabled(int position) {
        // 最后一项为加载更多控件，不能点击
        return (position == getDataCount() ? false : super.isEnabled(position));
    }

    protected boolean hasNextPage() {
        return mHasLeft;
    }

    /**
     * The target list is recorded before calling the provider, so even a reply given synchronously
     * inside onLoadNextPage is matched against it.
     */
    private void loadNextPage() {
        mLoadingList = mDataList;
        mCallback.onLoadNextPage(mStart, mPageSize, this);
    }

    public interface ILoadMoreProvider {
        public void onLoadNextPage(int start, int pageSize, LoadMoreAdatper adapter);
    }

    public void onPageDataArrived(boolean success, List pageDataList) {
        handleLoadMoreResult(success, pageDataList);
    }


    private void handleLoadMoreResult(boolean success, List pageData) {
        if (mDataList == null || mDataList != mLoadingList) {
            // The list was cleared or replaced while the page loaded: the page belongs to the old
            // list and is dropped.
        } else if (!success) {
            handleLoadFailed();
        } else if (pageData != null && !pageData.isEmpty()) {
            // A short page ends paging: with page size 20, a page of 20 keeps the footer and a
            // page of 12 removes it; mStart then moves on, e.g. from 20 to 40.
            mHasLeft = pageData.size() >= mPageSize;
            mDataList.addAll(pageData);
            mStart += pageData.size();
        } else {
            mIsFailLoad = false;
            mHasLeft = false;
        }
        // Cleared on every path, a dropped page included, so the next footer draw or retry can
        // fetch again.
        isLoadingData = false;
        notifyDataSetChanged();
    }

    private void handleLoadFailed() {
        // Keeping mHasLeft true keeps the footer row, which now draws the retry layout.
        mHasLeft = true;
        mIsFailLoad = true;
        Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The redraw turns the footer into the loading layout; its draw starts no second fetch
            // because the flag is already set.
            if (!isLoadingData) {
                isLoadingData = true;
                mIsFailLoad = false;
                loadNextPage();
                notifyDataSetChanged();
            }
        }
    };


}
