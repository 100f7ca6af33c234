package com.selbera.android.util;

/**
 * Stand-in for the analytics service, which is not rebuilt here: an event is only recorded in the
 * log by its id.
 */
public class UMutils {

    private static final String TAG = "UMutils";

    /**
     * Created eagerly; the instance holds no state.
     */
    private static final UMutils sInstance = new UMutils();

    /**
     * Analytics event ids. Serializable (as every enum), so an id can travel in an Intent
     * ("event_id").
     */
    public enum ID {
        EventClickSignUpFirstStep,
        EventCreatAlbumPrivate,
        EventInviteMemberViaWechatSuccess,
        EventInviteViaWechat,
        EventJoinAlbumFromPreview,
        EventJoinAutoEnterSourceAlbumSuccess,
        EventJoinHotAlbumSuccess,
        EventJoinNearbyAlbumSuccess,
        EventJoinPromotedAlbumSuccess,
        EventJoinUserOtherAlbumSuccess,
        EventLike,
        EventPressSortPhotos,
        EventPressdeletePhotos,
        EventRemoveAlbum,
        EventRemoveFile,
        EventRemoveFileFormPreview,
        EventRemoveMember,
        EventRenamedSuccess,
        EventSaveQrcode,
        EventSetAlbumCover,
        EventShare,
        EventShareQRcode,
        EventSharedFileToSocialNetwork,
        EventSortFileByComment,
        EventSortFileByDate,
        EventSortFileByLike,
        EventTransferAlbum,
        EventTurnOnNewAlbumPrivacy,
        EventUnlike,
        EventUpload,
        EventUploadFileSuccess,
        JoinAlbumViaBanner
    }

    public static UMutils instance() {
        return sInstance;
    }

    /**
     * Only hands "event " plus the constant name to LogUtil.d; nothing else happens.
     */
    public void diyEvent(ID id) {
        LogUtil.d(TAG, "event " + id);
    }
}
