/*
 * Adapts a list that the page hands in whole through setDataList, and keeps the page listener and
 * page size for subclasses. Creating and binding cells pass straight to the subclass's data
 * methods, with the view type added for binding.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over a list set in pages of pageSize; subclasses make and bind the data
 * cells.
 */
public abstract class RecyclerLoadMoreAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected IRecyclerLoadMoreListener<T> mLoadMoreListener;
    protected int mPageSize;
    private List<T> mDataList;

    public RecyclerLoadMoreAdapter(Context context, IRecyclerLoadMoreListener<T> loadMoreListener, int pageSize) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLoadMoreListener = loadMoreListener;
        mPageSize = pageSize;
    }

    protected abstract VH onCreateDataViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindDataViewHolder(VH holder, int position, int type);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The type comes from getItemViewType, which is 0 unless a subclass overrides it.
        onBindDataViewHolder(holder, position, getItemViewType(position));
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Null past the data.
     */
    public T getItem(int position) {
        // The range check also covers negative positions, such as -1 for a holder that is no
        // longer in the list.
        return position >= 0 && position < getItemCount() ? mDataList.get(position) : null;
    }

    public List<T> getDataList() {
        return mDataList;
    }

    public void setDataList(List<T> dataList) {
        // The list is kept as given, not copied. Changes made to it later need their own notify
        // call.
        mDataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * The page that shows the list.
     */
    public interface IRecyclerLoadMoreListener<T> {
    }
}
