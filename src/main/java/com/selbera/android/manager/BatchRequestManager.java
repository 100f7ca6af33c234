/*
 * Lazily builds and keeps one process-wide BatchDataRequest for each of three data types (album
 * covers, contact user info, album members). Each one gets a cache size, the result class, a
 * generator that turns a single id string into the request fetching that item, and a cache
 * interval. The getters synchronize on the class, so concurrent first calls create only one
 * instance. Once built, an instance lives for the rest of the process, because nothing here resets
 * these fields.
 */
package com.selbera.android.manager;

import com.selbera.android.data.AlbumCoverData;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.UserInfo;
import com.selbera.android.http.RequestClient;
import com.selbera.android.util.TextUtils;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.cache.BatchDataRequest;

public class BatchRequestManager {

    /**
     * Passed as the first constructor argument to every batch request built here.
     */
    private static final int DEFAULT_CACHE_COUNT = 200;

    /**
     * 30 * 60 * 1000 = 1,800,000, which covers album covers and contact users. Member data uses 10
     * * 60 * 1000 = 600,000, a third of that.
     */
    private static final int DEFAULT_CACHE_INTERVAL = 30 * 60 * 1000; // 缓存时长
    private static final int MEMBER_CACHE_INTERVAL = 10 * 60 * 1000; // 缓存时长

    private static BatchDataRequest<ContactUserInfo> sContactUserRequest;
    private static BatchDataRequest<AlbumCoverData> sAlbumCoverRequest;
    private static BatchDataRequest<MemberEntity> sMemberRequest;
    /**
     * Never assigned, so it stays null.
     */
    private static BatchDataRequest<UserInfo> sUserRequest;

    public static synchronized BatchDataRequest<AlbumCoverData> getAlbumCoverBatchRequest() {
        if (sAlbumCoverRequest == null) {
            sAlbumCoverRequest = new BatchDataRequest<>(DEFAULT_CACHE_COUNT, AlbumCoverData.class,
                    new BatchDataRequest.IRequestGenerater() {

                        @Override
                        public IRequest generateRequest(String id) {
                            return RequestClient.getAlbumCoverRequest(id);
                        }
                    }, DEFAULT_CACHE_INTERVAL);
        }

        return sAlbumCoverRequest;
    }

    public static synchronized BatchDataRequest<ContactUserInfo> getContactUserBatchRequest() {
        if (sContactUserRequest == null) {
            sContactUserRequest = new BatchDataRequest<ContactUserInfo>(DEFAULT_CACHE_COUNT,
                    ContactUserInfo.class, new BatchDataRequest.IRequestGenerater() {

                        @Override
                        public IRequest generateRequest(String id) {
                            // Contact entries reuse the generic user-info request for the id.
                            return RequestClient.getUserInfo(id);
                        }
                    }, DEFAULT_CACHE_INTERVAL);
        }

        return sContactUserRequest;
    }

    public static synchronized BatchDataRequest<MemberEntity> getMemberBatchRequest() {
        if (sMemberRequest == null) {
            sMemberRequest = new BatchDataRequest<MemberEntity>(DEFAULT_CACHE_COUNT,
                    MemberEntity.class, new BatchDataRequest.IRequestGenerater() {

                        @Override
                        public IRequest generateRequest(String id) {
                            // Member ids are composite. The split must yield at least two parts,
                            // passed as the two arguments of getAlbumMember. A single-part id
                            // throws ArrayIndexOutOfBoundsException at ids[1].
                            String[] ids = TextUtils.split(id);
                            return RequestClient.getAlbumMember(ids[0], ids[1]);
                        }
                    }, MEMBER_CACHE_INTERVAL);
        }

        return sMemberRequest;
    }
}
