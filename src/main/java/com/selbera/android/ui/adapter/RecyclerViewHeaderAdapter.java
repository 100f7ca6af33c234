/*
 * Lays out headers, then the subclass's content items, then footers, and routes creation and
 * binding by view type. Headers and footers are prebuilt holders returned as they are. Only
 * content items are created and bound by the subclass, with positions shifted past the headers.
 */
package com.selbera.android.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter whose content items sit between fixed header and footer items. Header i has view type
 * i, content items CONTENT_TYPE_BASE plus their own type, footer i FOOTER_TYPE_BASE plus i.
 */
public abstract class RecyclerViewHeaderAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header counts and content types must each stay below 1 << 24 so that the three type ranges
     * do not overlap.
     */
    public static final int CONTENT_TYPE_BASE = 1 << 24;
    private static final int FOOTER_TYPE_BASE = 1 << 25;

    private final List<ExtraItem<?>> mHeaders = new ArrayList<>();
    private final List<ExtraItem<?>> mFooters = new ArrayList<>();

    /**
     * A header or footer: one holder, shown once.
     */
    public static class ExtraItem<T extends RecyclerView.ViewHolder> {
        final T holder;

        public ExtraItem(T holder) {
            this.holder = holder;
        }
    }

    public void addHeaderView(ExtraItem<?> item) {
        mHeaders.add(item);
        // Adding an item shifts every position after it, so the whole set is refreshed.
        notifyDataSetChanged();
    }

    public void addFooterView(ExtraItem<?> item) {
        mFooters.add(item);
        notifyDataSetChanged();
    }

    public int getHeaderCount() {
        return mHeaders.size();
    }

    protected abstract int getContentItemCount();

    protected abstract VH onCreateContentViewHolder(ViewGroup parent, int contentViewType);

    protected abstract void onBindContentViewHolder(VH holder, int contentPosition);

    protected int getContentItemViewType(int contentPosition) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + getContentItemCount() + mFooters.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mHeaders.size()) {
            return position;
        }
        int contentPosition = position - mHeaders.size();
        if (contentPosition < getContentItemCount()) {
            return CONTENT_TYPE_BASE + getContentItemViewType(contentPosition);
        }
        // Example: 2 headers, 3 content items and 1 footer. Position 5 gives contentPosition 3,
        // and 3 - 3 = 0, so the type is FOOTER_TYPE_BASE, the first footer.
        return FOOTER_TYPE_BASE + contentPosition - getContentItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < CONTENT_TYPE_BASE) {
            // Nothing is inflated here: the type indexes the list and its stored holder is handed
            // back.
            return mHeaders.get(viewType).holder;
        } else if (viewType >= FOOTER_TYPE_BASE) {
            return mFooters.get(viewType - FOOTER_TYPE_BASE).holder;
        }
        return onCreateContentViewHolder(parent, viewType - CONTENT_TYPE_BASE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Header and footer holders are never bound here; they keep whatever content they were
        // built with.
        if (viewType >= CONTENT_TYPE_BASE && viewType < FOOTER_TYPE_BASE) {
            onBindContentViewHolder((VH) holder, position - mHeaders.size());
        }
    }
}
