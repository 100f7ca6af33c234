/*
 * Loads and keeps the albums listed on one user's profile page, first from the local database and,
 * if none are stored, from the server. onReadAlbumFromDB records the user id, posts the friendship
 * check and the database read to the database handler, then through runOnUI asks for the user's
 * contact info and either pushes the stored list to the view or requests albums from the main
 * service. mAlumList and albumMap (album id to entity) are shared by the loaders, the server
 * listener and the deletion path. attachView must be called before any load reaches the view, and
 * unregister detaches the message listener and frees the member helper.
 */
package com.selbera.android.mvp.presenter;

import android.content.Context;

import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.ContactDBHelper;
import com.selbera.android.helper.db.MemberDBHelper;
import com.selbera.android.manager.BatchRequestManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.mvp.view.MeView;
import com.selbera.android.ui.activities.IServiceActivity;
import com.selbera.android.util.Utils;
import com.solrinia.core.LocalRunnable;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchDataRequest;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.utils.LogUtils;

import org.apache.http.HttpStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserAlbumPresenter implements TransitionManager.TransitionListener {
    /**
     * Log tag; entries from this class appear under "MePresenter".
     */
    private static final String TAG = "MePresenter";
    private Context mContext;
    private String mUserId;

    /**
     * Ordered albums shown by the view; the indexes passed to refreshMemberIcon and deleteAlbum
     * are positions in this list. readAlbumFromDB fills it on the database handler and the UI side
     * reads it.
     */
    private List<AlbumEntity> mAlumList = null;
    private MeView meView;
    private List<MemberEntity> memberEntities;
    private MemberDBHelper memberDBHelper;
    /**
     * Overwritten on every pass of readMemberList, so afterwards it holds the id of the last album
     * in the list.
     */
    private String albumId;

    public UserAlbumPresenter(Context context) {
        this.mContext = context;
        mAlumList = new LinkedList<>();
        albumMap = new HashMap<>();
        // Listens for the same two message types handled in onMessageArrived.
        TransitionManager.getInstance().addTransitionListener(this, TransitionManager.TYPE_ALBUM_MEMBER_ROLE,
                TransitionManager.TYPE_ALBUM_DELETED);
    }

    /**
     * Appends, without clearing, only the albums whose owner equals the shown user; callers that
     * want a fresh list must clear mAlumList first. A null owner throws here.
     */
    public void getOwnedAlbum(List<AlbumEntity> albumList) {
        for (AlbumEntity albumEntity : albumList) {
            if (albumEntity.getOwner().equals(mUserId)) {
                mAlumList.add(albumEntity);
                LogUtils.d(TAG, " === getOwnedAlbum === " + mAlumList.size());
            }
        }
    }

    public void attachView(MeView meView) {
        this.meView = meView;
    }


    /**
     * mUserId is set before posting, so getOwnedAlbum and onMessageArrived compare against this
     * user. Stored albums are appended to the current list, which is not cleared here.
     */
    public void onReadAlbumFromDB(final String userId) {
        mUserId = userId;
        ThreadPoolManager.getDatabaseHandler().post(new LocalRunnable() {
            @Override
            public void run() {
                // Computed on the database handler because it queries the contact table, then
                // captured for the UI runnable.
                final boolean isMyFriend = isMyFriend(userId);
                readAlbumFromDB(userId);
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        refreshUserData(userId, isMyFriend);
                        refreshData(userId, isMyFriend);
                    }
                });
            }
        });
    }

    /**
     * True only when the id is not the signed-in user's and the contact table has it, so the
     * user's own profile never counts as a friend. The helper is released on both branches.
     */
    private boolean isMyFriend(String userId) {
        ContactDBHelper contactDBHelper = ContactDBHelper.newInstance();
        boolean isMyFriend;
        if (!(userId.equals(UserManager.getInstance().getUserId())) &&
                contactDBHelper.exist(userId)) {
            isMyFriend = true;
            contactDBHelper.release();
        } else {
            isMyFriend = false;
            contactDBHelper.release();
        }
        return isMyFriend;
    }

    /**
     * A null or empty result leaves the list as it is, which makes refreshData fall through to a
     * server request.
     */
    private void readAlbumFromDB(String userId) {
        AlbumDBHelper albumDBHelper = AlbumDBHelper.newInstance();
        List<AlbumEntity> dbAlbumList = albumDBHelper.listUserAlbums(userId);
        albumDBHelper.release();
        if (!Utils.isEmpty(dbAlbumList)) {
            mAlumList.addAll(dbAlbumList);
        }
    }

    /**
     * Reuses one MemberDBHelper across calls until unregister releases it. Calls the view only for albums
     * that have members, passing the list position so rows stay aligned with mAlumList.
     */
    public void readMemberList() {
        for (int i = 0; i < mAlumList.size(); i++) {
            AlbumEntity albumEntity = mAlumList.get(i);
            albumId = albumEntity.getId();
            if (memberDBHelper == null) memberDBHelper = MemberDBHelper.newInstance();
            memberEntities = memberDBHelper.listByAlbumId(albumId);
            if (!Utils.isEmpty(memberEntities)) {
                meView.refreshMemberIcon(i, memberEntities, albumId);
            }
        }
    }

    /**
     * Skipped for the signed-in user's own profile. The answer arrives in mContactUserListener,
     * with the user id passed as the tag.
     */
    private void refreshUserData(final String userId, final boolean myFriend) {
        if (!AppPreference.USER_ID.get().equals(userId)) {
            BatchDataRequest<ContactUserInfo> contactUserBatchRequest = BatchRequestManager.getContactUserBatchRequest();
            contactUserBatchRequest.requestData(userId, mContactUserListener, userId);
        }
    }

    /**
     * Rebuilds albumMap from the current list. A non-empty list goes straight to the view; an
     * empty one triggers a server request, which requires mContext to implement IServiceActivity
     * because of the cast.
     */
    private void refreshData(final String userId, final boolean myFriend) {

        LogUtils.d(TAG, " === refreshData === " + mAlumList.size());
        if (albumMap != null) {
            albumMap.clear();
        }

        if (!Utils.isEmpty(mAlumList)) {
            //update db data
            for (AlbumEntity albumEntity : mAlumList) {
                // Lets onAlbumDeleted find an entity by id; a later album with the same id
                // replaces an earlier one in the map.
                albumMap.put(albumEntity.getId(), albumEntity);
            }
            meView.updateAdapter(mAlumList);
        } else {
            //request server data
            if (myFriend) {
                ((IServiceActivity) mContext).getMainService().requestMyFriendAlbums(userId, mAlbumRequestListener, userId);
            } else {
                ((IServiceActivity) mContext).getMainService().requestMyAlbums(mAlbumRequestListener, userId);
            }
        }
    }

    private Map<String, AlbumEntity> albumMap;

    /**
     * Acts only on status 200 with a body. The map gets every returned album, but the list keeps
     * only those owned by mUserId. For example, a response of A (owner u1) and B (owner u2) with
     * mUserId u1 gives map {A, B} and list [A]. Any exception, such as a null owner, is printed
     * and the view is not updated.
     */
    RequestListener<List<AlbumEntity>> mAlbumRequestListener = new RequestListener<List<AlbumEntity>>() {
        @Override
        public void onResponse(int statusCode, List<AlbumEntity> value, Object tag) {
            if (statusCode == HttpStatus.SC_OK) {
                try {
                    if (value != null) {

                        albumMap.clear();

                        for (AlbumEntity albumEntity : value) {
                            albumMap.put(albumEntity.getId(), albumEntity);
                        }

                        if (mAlumList == null) {
                            getOwnedAlbum(value);
                        } else {
                            // getOwnedAlbum appends, so the list is cleared first to replace
                            // rather than extend it.
                            mAlumList.clear();
                            getOwnedAlbum(value);
                        }

                        meView.updateAdapter(mAlumList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns false when the list is empty, the id is empty, or the id is not in the map. It
     * returns true whenever the map held the id, even if no list entry matched. Example: list [A,
     * B, C] and deleting B removes B from the map, finds it at i = 1, leaves [A, C] and calls
     * deleteAlbum(B, 1).
     */
    public boolean onAlbumDeleted(String albumId) {
        if (Utils.isEmpty(mAlumList) || Utils.isEmpty(albumId)) {
            return false;
        }
        final AlbumEntity albumEntity = albumMap.remove(albumId);
        if (albumEntity != null) {
            int size = mAlumList.size();
            for (int i = 0; i < size; i++) {
                AlbumEntity entity = mAlumList.get(i);
                if (entity.getId().equals(albumEntity.getId())) {
                    // Removes by object; the map and the list are filled from the same entity
                    // instances. The loop breaks right after, so the shrunken list is never
                    // indexed with the old size.
                    mAlumList.remove(albumEntity);
                    meView.deleteAlbum(albumEntity, i);
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only single results are used, passed straight to the view; batch results are ignored.
     */
    BatchRequestListener<ContactUserInfo> mContactUserListener = new BatchRequestListener<ContactUserInfo>() {
        @Override
        public void onBatchDataArrived(Map<String, ContactUserInfo> dataMap, Object tag) {

        }

        @Override
        public void onSingleDataArrived(ContactUserInfo data, Object tag) {
            meView.updateUserInfo(data);
        }
    };

    /**
     * Returns the live list that this presenter keeps mutating, not a copy.
     */
    public List<AlbumEntity> getAlbumList() {
        return mAlumList;
    }

    public void unregister() {
        TransitionManager.getInstance().removeTransitionListener(this);
        if (memberDBHelper != null) {
            // The helper is nulled after release so a later readMemberList opens a new one.
            memberDBHelper.release();
            memberDBHelper = null;
        }
    }

    @Override
    public void onMessageArrived(TransitionMessage transitionMessage) {
        int actionType = transitionMessage.getMsgType();
        switch (actionType) {
            case TransitionManager.TYPE_ALBUM_DELETED:
            case TransitionManager.TYPE_ALBUM_MEMBER_ROLE:
                String albumId = transitionMessage.getString("album_id");
                // Both message types take the same path, and only while the signed-in user's own
                // profile is shown: the album is dropped from the map, the list and the view.
                if (AppPreference.USER_ID.get().equals(mUserId)) {
                    onAlbumDeleted(albumId);
                }
                break;
        }
    }

}
