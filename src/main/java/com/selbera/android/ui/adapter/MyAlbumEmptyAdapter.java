/*
 * Fills a header adapter with exactly one content item, a fixed empty-state line below any
 * headers.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbera.R;

/**
 * The profile list when the user has no albums: the header, then one line saying so.
 */
public class MyAlbumEmptyAdapter extends RecyclerViewHeaderAdapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private int mType;

    public MyAlbumEmptyAdapter(Context context) {
        mContext = context;
    }

    /**
     * The empty-state variant; 1 is the profile page's.
     */
    public void setType(int type) {
        mType = type;
    }

    @Override
    protected int getContentItemCount() {
        return 1;
    }

    @Override
    protected int getContentItemViewType(int contentPosition) {
        // Whatever setType stored (0 by default) becomes the item's view type, as
        // CONTENT_TYPE_BASE plus that value.
        return mType;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int contentViewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_album_empty_me, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated view. The same
        // layout is inflated whatever the type.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /**
     * The layout is static, so there is nothing to bind.
     */
    @Override
    protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int contentPosition) {
    }
}
