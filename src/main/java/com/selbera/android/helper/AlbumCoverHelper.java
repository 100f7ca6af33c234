/*
 * Shows an album's cover in one ImageView. When the album has no cover but holds items, it shows a
 * default bitmap and asks a batched request for the cover. showAlbumCover records the target
 * album. When a cover arrives, onSingleDataArrived sets it on the target or on a matching album
 * from the surrounding list, and redraws the view only for the target. For joined albums the cover
 * is then stored on the database thread and an album-properties change is broadcast.
 */
package com.selbera.android.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selbera.android.data.AlbumCoverData;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ImageSize;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.ui.adapter.DiscoverAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.cache.BatchRequestListener;

import java.util.List;
import java.util.Map;

public class AlbumCoverHelper<T> implements BatchRequestListener<AlbumCoverData> {

    /**
     * Replaced on every showAlbumCover call, so a reply that carries an earlier album's id is
     * matched against mAlbumList instead.
     */
    private AlbumEntity mTargetAlbum;
    private Bitmap mDefaultCover;
    private List<T> mAlbumList;
    private ImageSize mTargetSize;
    private DisplayImageOptions mDisplayOptions;
    private boolean mHasJoined;
    private AlbumDBHelper mAlbumDBHelper;
    private ImageView mIvCover;
    private DiscoverAdapter.IParseToAlbumProvider<T> mParseToAlbumProvider;

    public AlbumCoverHelper(List<T> albumList, ImageView ivCover, Bitmap defaultCover, ImageSize imageSize, DisplayImageOptions options, boolean hasJoined, AlbumDBHelper albumDBHelper, DiscoverAdapter.IParseToAlbumProvider<T> parseToAlbumProvider) {
        mAlbumList = albumList;
        mDefaultCover = defaultCover;
        mTargetSize = imageSize;
        mDisplayOptions = options;
        mHasJoined = hasJoined;
        mAlbumDBHelper = albumDBHelper;
        mIvCover = ivCover;
        mParseToAlbumProvider = parseToAlbumProvider;
    }

    public void showAlbumCover(AlbumEntity albumEntity) {
        if (albumEntity != null) {
            mTargetAlbum = albumEntity;
            if (!TextUtils.isEmpty(albumEntity.getTrueCover())) {
                loadAlbumCover();
            } else {
                mIvCover.setImageBitmap(mDefaultCover);
                // Only albums holding at least one item request a cover. The album id serves as
                // the request key and also as the tag that comes back with the reply.
                if (albumEntity.getSize() > 0) {
                    BatchRequestManager.getAlbumCoverBatchRequest().requestData(albumEntity.getId(), this, albumEntity.getId());
                }
            }
        }
    }

    private AlbumEntity parseToAlbum(T t) {
        // With no provider each element is cast directly, so T must then be AlbumEntity or a
        // subclass of it.
        return mParseToAlbumProvider == null ? (AlbumEntity) t : mParseToAlbumProvider.parseToAlbum(t);
    }

    @Override
    public void onBatchDataArrived(Map<String, AlbumCoverData> dataMap, Object tag) {
    }

    private void loadAlbumCover() {
        ImageManager.instance().load(mIvCover, mTargetAlbum.getTrueCover(),
                mTargetSize, false, mDisplayOptions);
    }

    @Override
    public void onSingleDataArrived(AlbumCoverData data, Object tag) {
        if (data != null) {
            // The tag is the album id passed to requestData in showAlbumCover.
            String albumId = String.valueOf(tag);
            AlbumEntity targetEntity = null;
            if (!(mTargetAlbum.getId().equals(albumId))) {
                for (T t : mAlbumList) {
                    AlbumEntity albumEntity = parseToAlbum(t);
                    if (albumEntity.equals(albumId)) {
                        targetEntity = albumEntity;
                        albumEntity.setCover(data.getAlbumCover());
                        break;
                    }
                }
            } else {
                // Only the album currently shown is redrawn; a match found in the list just gets
                // its cover field updated.
                targetEntity = mTargetAlbum;
                mTargetAlbum.setCover(data.getAlbumCover());
                loadAlbumCover();
            }

            // The cover is persisted and broadcast only for joined albums, and only when a
            // matching album was found.
            if (mHasJoined && targetEntity != null) {
                final AlbumEntity entity = targetEntity;
                ThreadPoolManager.getDatabaseHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        mAlbumDBHelper.updateCover(entity.getId(), entity.getCover());

                        notifyAlbumCoverArrived(entity);
                    }
                });
            }

        }
    }

    /**
     * Listeners receive the updated album under the "album" extra after the database write has
     * finished.
     */
    private void notifyAlbumCoverArrived(AlbumEntity albumEntity) {
        TransitionMessage transitionMessage = new TransitionMessage(TransitionManager.TYPE_ALBUM_PROPERTIES_CHANGED);
        transitionMessage.putExtra("album", albumEntity);
        TransitionManager.getInstance().notifyTransitionListener(transitionMessage);
    }
}
