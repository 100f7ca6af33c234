/*
 * Load-more recycler adapter that shows album rows for a discover list. Items of any type T become
 * an AlbumEntity, either through a supplied provider or by a plain cast. The constructor fixes a
 * square thumbnail size, decodes a default cover and builds image options that use it for loading,
 * failure and empty URIs. Every ListHolder hands these, along with the adapter's data list and the
 * provider, to its AlbumCoverHelper. Binding converts the item at a position and passes the album
 * to ListHolder.update, which fills the text views and then the cover.
 */
package com.selbera.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selbera.R;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.helper.AlbumCoverHelper;
import com.selbera.android.ui.view.RoundImageView;
import com.selbera.android.ui.view.TextViewParserEmoji;
import com.selbera.android.uil.UILUtils;
import com.selbera.android.util.TextUtils;
import com.selbera.android.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DiscoverAdapter<T> extends RecyclerLoadMoreAdapter<T, RecyclerView.ViewHolder> {
    static final String TAG = "DiscoverAdapter";
    private Bitmap defCover;
    private ImageSize size;
    private IParseToAlbumProvider<T> mParseToAlbumProvider;
    private DisplayImageOptions options;

    /**
     * parseToAlbumProvider may be null. In that case every item must itself be an AlbumEntity,
     * because parseToAlbum falls back to a cast.
     */
    public DiscoverAdapter(Context context, IRecyclerLoadMoreListener<T> loadMoreListener, IParseToAlbumProvider parseToAlbumProvider, int pageSize) {
        super(context, loadMoreListener, pageSize);
        this.mParseToAlbumProvider = parseToAlbumProvider;
        // Width and height are both the pixel value of 80dp, so cover requests and the cover view
        // share one square size.
        int width = Utils.dp2px(mContext,80);
        size = new ImageSize(width, width);
        size.setHasThumbFile(true);
        size.setThumb(true);

        // A new adapter's defCover is still null here, so each adapter decodes its own copy of the
        // default cover.
        if (defCover == null) {
            defCover = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.album_default_cover_lager);
        }

        // One drawable serves both the failure and empty-URI cases. The loading placeholder wraps
        // the same bitmap in a separate drawable.
        Drawable drawable = new BitmapDrawable(mContext.getResources(), defCover);
        options = UILUtils.getDiaplayOption()
                .showImageOnFail(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnLoading(new BitmapDrawable(defCover))
                .build();

    }

    /**
     * With no provider the item is cast directly, and a non-AlbumEntity item throws
     * ClassCastException.
     */
    private AlbumEntity parseToAlbum(T t) {
        return null == mParseToAlbumProvider ? (AlbumEntity) t : mParseToAlbumProvider.parseToAlbum(t);
    }
    public interface IParseToAlbumProvider<T>{
        public AlbumEntity parseToAlbum(T t);
    }

    /**
     * Returns null for a null item without calling the provider.
     */
    public AlbumEntity getItemToAlbum(int pos) {
        T item = getItem(pos);
        return item != null ? parseToAlbum(item) : null;

    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.adapter_discover_album, parent, false);
        final ListHolder holder = new ListHolder(view);

        // The cover view gets the same square size that the cover image is requested at.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        holder.ivCover.setLayoutParams(flp);

        return holder;
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position, int type) {
        // The converted album must be non-null, because updateAlbumInfo reads its fields straight
        // away.
        final AlbumEntity album = parseToAlbum(getItem(position));
        ((ListHolder)holder).update(album);
    }

    /**
     * Row holder whose view fields are filled by DiscoverAdapter$ListHolder$$ViewInjector.
     */
    class ListHolder<TA> extends RecyclerView.ViewHolder  {
        @InjectView(R.id.ll_discover_album_parent)
        View llParent;
        @InjectView(R.id.tv_private_nearby)
        View ivPrivate;
        @InjectView(R.id.iv_album_cover_nearby)
        RoundImageView ivCover;
        @InjectView(R.id.tv_album_item_name_nearby)
        TextViewParserEmoji tvName;
        @InjectView(R.id.tv_photo_num_nearby)
        TextView tvSize;
        @InjectView(R.id.tv_member_num_nearby)
        TextView tvMember;
        @InjectView(R.id.tv_shares_num_nearby)
        TextView tvShares;
        @InjectView(R.id.tv_album_description_nearby)
        TextViewParserEmoji tvDescription;
        private AlbumCoverHelper<T> mAlbumCoverHelper;

        public ListHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            // Views must be injected first, because ivCover is handed to the cover helper here.
            mAlbumCoverHelper = new AlbumCoverHelper<T>(getDataList(), ivCover, defCover, size, options, false,null, mParseToAlbumProvider);
        }


        /**
         * Text and badges are set before the cover helper runs, so a recycled row shows this
         * album's info at once.
         */
        public void update(AlbumEntity album) {
            updateAlbumInfo(album);
            mAlbumCoverHelper.showAlbumCover(album);
        }

        public void updateAlbumInfo(AlbumEntity album) {
            tvName.setEmojiText(album.getName());
            // Each count is shown with its label string: photos, shares and members.
            TextUtils.adjustSizeText(tvSize, album.getSize(),mContext.getResources().getString(R.string.photo));
            TextUtils.adjustSizeText(tvShares, album.getShares(),mContext.getResources().getString(R.string.share));
            TextUtils.adjustSizeText(tvMember, album.getMembers(),mContext.getResources().getString(R.string.tab_members));
            // The private marker is GONE rather than INVISIBLE, so it takes no space on public
            // albums.
            if (album.getIsPrivate()) {
                ivPrivate.setVisibility(View.VISIBLE);
            } else {
                ivPrivate.setVisibility(View.GONE);
            }

            final String description = album.getNote();

            // The description shows only when it has non-blank text. For example, "  " trims to ""
            // and hides the view.
            if (null != description && !description.equals("") && !description.trim().equals("")) {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setEmojiText(description);
            } else {
                tvDescription.setVisibility(View.GONE);
            }
        }

    }


}
