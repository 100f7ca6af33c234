/*
 * Lists Discover's hot albums: onLoadData asks the server for the hot list, and onResponse passes
 * the albums to the DiscoverFragment adapter. Joining an album from this page is reported under
 * the hot-album event id.
 */
package com.selbera.android.ui.pages;

import com.selbera.android.Consts;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ListAllAlbums;
import com.selbera.android.http.RequestClient;
import com.selbera.android.util.UMutils;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

/**
 * Discover's hot albums (GET hot/list?type=hot); joining one from its page counts as joining a hot
 * album.
 */
public class HotAlbumFragment extends DiscoverFragment<AlbumEntity> implements RequestListener<ListAllAlbums> {

    @Override
    protected UMutils.ID getAddAlbumSourceEventId() {
        return UMutils.ID.EventJoinHotAlbumSuccess;
    }

    @Override
    protected UMutils.ID getDIYEventID() {
        return null;
    }

    @Override
    protected void onLoadData() {
        RequestClient.listDiscoverAlbums(Consts.HotType.HOT).execute(ListAllAlbums.class, null, this);
    }

    @Override
    public void onResponse(int statusCode, ListAllAlbums value, Object tag) {
        // The list stays as it was when the reply arrives after the fragment is detached, when the
        // status is not 200, or when the body is null.
        if (isAdded() && statusCode == HttpStatus.SC_OK && value != null) {
            updateAdapter(value.getAlbums());
        }
    }
}
