/*
 * Contract for a collection of AlbumEntity subtypes that grows by whole collections, reports a
 * limit and whether more remain, and removes albums by entity or by album id.
 */
package com.selbera.android.data;

import java.util.Collection;
import java.util.List;

public interface IListAllAlbums<T extends AlbumEntity> {
    boolean add(Collection<T> collection);

    List<T> getAlbums();

    int getLimit();

    boolean hasMore();

    boolean remove(T albumEntity);

    boolean remove(String albumId);

    void clear();
}
