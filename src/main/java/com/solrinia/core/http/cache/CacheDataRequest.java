/*
 * Holds a single value fetched by one generated request and serves it until CacheTimeProcess
 * expiry clears it. requestData answers from the held value on the main thread when one exists;
 * otherwise it runs the request and stores a 200 result.
 */
package com.solrinia.core.http.cache;

import android.os.Looper;

import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.lang.reflect.Type;

public class CacheDataRequest<T> extends CacheTimeProcess {

    private T mValue;

    private Type mTypeOfT;

    private IRequestGenerater mRequestGenerater;

    public CacheDataRequest(Type typeOfT, IRequestGenerater requestGenerater, long cacheDuration) {
        super(cacheDuration);
        mTypeOfT = typeOfT;
        mRequestGenerater = requestGenerater;
    }

    public void requestData(final RequestListener<T> requestListener, final Object tag) {
        checkCacheValid();
        if (mValue != null) {
            // A held value is always delivered on the main thread: directly when already there,
            // otherwise posted to the main handler.
            notifyResponse(HttpStatus.SC_OK, mValue, requestListener, tag);
        } else {
            mRequestGenerater.generateRequest().execute(mTypeOfT, tag, new RequestListener<T>() {

                @Override
                public void onResponse(int statusCode, T value, Object responseTag) {
                    // Only a 200 is stored; the listener hears every response, failures too.
                    if (statusCode == HttpStatus.SC_OK) {
                        // A 200 with a null body is stored as null, which the next call treats as
                        // a miss.
                        mValue = value;
                    }
                    requestListener.onResponse(statusCode, value, responseTag);
                }
            });
        }
    }

    /**
     * Replaces the value without restarting the expiry timer, so it lasts only until the current
     * period ends.
     */
    public void setCacheValue(T value) {
        mValue = value;
    }

    public T getCacheValue() {
        return mValue;
    }

    private void notifyResponse(final int statusCode, final T value, final RequestListener<T> requestListener, final Object tag) {
        if (isMainThread()) {
            requestListener.onResponse(statusCode, value, tag);
        } else {
            BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    requestListener.onResponse(statusCode, value, tag);
                }
            });
        }
    }

    @Override
    protected void onCacheTimeout() {
        mValue = null;
    }

    private boolean isMainThread() {
        // A thread without a looper gets null here, which never matches, so its callbacks are
        // posted.
        return Looper.myLooper() == BaseInfoManager.getInstance().getMainHandler().getLooper();
    }


    public interface IRequestGenerater {

        public IRequest generateRequest();

    }
}
