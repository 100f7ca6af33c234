/*
 * Wraps one page of album results parsed by Gson. Callers can add later pages into the same list
 * or drop albums from it, and the limit the server sent decides whether to ask for more.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Gson page of albums with the limit the server applied; a full page means more may follow.
 */
public class ListAllAlbums implements IListAllAlbums<AlbumEntity> {

    @SerializedName("albums")
    private List<AlbumEntity> albums;

    @SerializedName("limit")
    private int limit;

    @Override
    public boolean add(Collection<AlbumEntity> collection) {
        if (albums == null) {
            albums = new ArrayList<AlbumEntity>();
        }
        return albums.addAll(collection);
    }

    @Override
    public List<AlbumEntity> getAlbums() {
        // The list is created lazily, so callers can add to the returned list even when the answer
        // had no "albums" key.
        if (albums == null) {
            albums = new ArrayList<AlbumEntity>();
        }
        return albums;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public boolean hasMore() {
        // A page counts as full when it holds at least limit albums: with limit 20, 20 albums
        // gives true and 19 gives false; limit 0 always gives false.
        return limit > 0 && albums != null && albums.size() >= limit;
    }

    @Override
    public boolean remove(AlbumEntity albumEntity) {
        return albums != null && albums.remove(albumEntity);
    }

    @Override
    public boolean remove(String albumId) {
        if (albums != null) {
            Iterator<AlbumEntity> iterator = albums.iterator();
            while (iterator.hasNext()) {
                // Only the first album with this id is removed, and the method returns straight
                // after it.
                if (albumId.equals(iterator.next().getId())) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clear() {
        if (albums != null) {
            albums.clear();
        }
    }
}
