/*
 * Passes each response to the wrapped listener and takes hashCode and equals from it, so the
 * wrapper tests equal to what that listener equals, such as the listener itself.
 */
package com.selbera.android.http;

import com.solrinia.core.http.RequestListener;

public class RequestListenerWrapper<T> implements RequestListener<T> {

    private RequestListener mRealListener;

    public RequestListenerWrapper(RequestListener<T> realListener) {
        mRealListener = realListener;
    }

    @Override
    public void onResponse(int responseCode, T result, Object tag) {
        mRealListener.onResponse(responseCode, result, tag);
    }

    @Override
    public int hashCode() {
        return mRealListener.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return mRealListener.equals(o);
    }

}
