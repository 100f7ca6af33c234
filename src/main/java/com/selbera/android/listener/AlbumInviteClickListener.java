package com.selbera.android.listener;

import android.widget.ImageView;

import com.selbera.android.data.AlbumEntity;

/**
 * A tap on an album's cover; imageView is the cover view.
 */
public interface AlbumInviteClickListener {

    /**
     * The album and the cover view passed here come from the same tapped item.
     */
    void onImageViewClicked(AlbumEntity albumEntity, ImageView imageView);
}
