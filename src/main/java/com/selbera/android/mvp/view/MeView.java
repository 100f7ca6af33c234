package com.selbera.android.mvp.view;

import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.MemberEntity;

import java.util.List;

/**
 * The profile page as UserAlbumPresenter sees it.
 */
public interface MeView {

    /**
     * index is the album's position in the presenter's list.
     */
    void refreshMemberIcon(int index, List<MemberEntity> memberList, String albumId);

    /**
     * albumList replaces the albums the page shows.
     */
    void updateAdapter(List<AlbumEntity> albumList);

    /**
     * Takes the album and its index together, so both must refer to the same entry.
     */
    void deleteAlbum(AlbumEntity albumEntity, int index);

    /**
     * Another user's details; info may be null.
     */
    void updateUserInfo(ContactUserInfo info);

    /**
     * Whether the page is currently showing.
     */
    boolean isShow();
}
