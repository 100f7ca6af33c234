/*
 * Keeps one lazily built CacheDataRequest for the binding list, whose generator issues the
 * bind-list request. logout drops the instance, so the next getter call builds a fresh one.
 */
package com.selbera.android.manager;

import com.selbera.android.data.Bindings;
import com.selbera.android.http.RequestClient;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.cache.CacheDataRequest;

public class CacheDataRequestManager {

    private static CacheDataRequest<Bindings> sBindListRequest;

    public static synchronized CacheDataRequest<Bindings> getBindListRequest() {
        if (sBindListRequest == null) {
            sBindListRequest = new CacheDataRequest<>(Bindings.class, new CacheDataRequest.IRequestGenerater() {

                @Override
                public IRequest generateRequest() {
                    return RequestClient.getBindList();
                }
            }, 0);
        }

        return sBindListRequest;
    }

    /**
     * Callers still holding the old instance keep it. Only later getter calls see the new one.
     */
    public static synchronized void logout() {
        sBindListRequest = null;
    }
}
