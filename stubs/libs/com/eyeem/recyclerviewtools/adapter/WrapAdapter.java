/*
 * Stand-in for com.eyeem.recyclerviewtools.adapter.WrapAdapter of the eyeem RecyclerViewTools
 * library (no registry serves it). Wraps an adapter and adds footer views after its items; item
 * clicks go to an OnItemClickListenerDetector.OnItemClickListener. Only what the app's files use.
 */
package com.eyeem.recyclerviewtools.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wrapped adapter's items first and the added footers after them, so position p is a
 * footer once p reaches the wrapped count. Each footer gets its own view type, counting down from
 * FOOTER_TYPE_BASE, which onCreateViewHolder maps back to that footer's index. Changes reported by
 * the wrapped adapter are passed on through the observer registered in the constructor.
 */
public class WrapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types of the footers: FOOTER_TYPE_BASE - index, below any type the wrapped adapter uses.
     */
    private static final int FOOTER_TYPE_BASE = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter wrapped;
    private final List<View> footers = new ArrayList<View>();
    private OnItemClickListenerDetector detector;

    public WrapAdapter(RecyclerView.Adapter adapter) {
        wrapped = adapter;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void setOnItemClickListener(RecyclerView recyclerView,
            OnItemClickListenerDetector.OnItemClickListener listener) {
        detector = listener == null ? null : new OnItemClickListenerDetector(recyclerView, listener);
    }

    public void addFooter(View footer) {
        footers.add(footer);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Footers take the whole row of a grid, items one span each.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFooter(position) ? spanCount : 1;
            }
        };
    }

    private boolean isFooter(int position) {
        return position >= wrapped.getItemCount();
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return FOOTER_TYPE_BASE - (position - wrapped.getItemCount());
        }
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return isFooter(position) ? RecyclerView.NO_ID : wrapped.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType <= FOOTER_TYPE_BASE && viewType > FOOTER_TYPE_BASE - footers.size()) {
            View footer = footers.get(FOOTER_TYPE_BASE - viewType);
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            return;
        }
        wrapped.onBindViewHolder(holder, position);
        if (detector != null) {
            holder.itemView.setOnClickListener(detector);
            holder.itemView.setOnLongClickListener(detector);
        }
    }
}
