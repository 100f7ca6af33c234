package com.solrinia.core.http;

import com.solrinia.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 请求管理
 *
 */
public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();

    /**
     * Callers that asked for a request already running, keyed by that running request, and called
     * back when it finishes.
     */
    private Map<IRequest, List<ListenerWrapper>> mWaitListenerMap = new HashMap<IRequest, List<ListenerWrapper>>();

    /**
     * 正在进行的请求列表
     */
    private Map<IRequest, ListenerWrapper> mExecutingRequestMap = new HashMap<IRequest, ListenerWrapper>();

    private static volatile RequestManager sInstance;

    private RequestManager() {
    }

    /**
     * 检查是否正在执行相同的请求
     *
     * @param request
     * @param listener
     * @param tag
     * @return
     */
    public <T> boolean checkSameExecutingRequest(IRequest request, RequestListener<T> listener, Object tag) {
        // Matching uses equals, so two distinct instances for the same request share one
        // execution. The check and the queueing hold the waiters' lock, so equal requests from
        // two threads start once, and none is queued on a request whose waiters were notified.
        synchronized (mWaitListenerMap) {
            IRequest executingRequest = querySameExecutingRueqest(request);
            LogUtils.d(TAG, "checkSameExecutingRequest executingRequest: " + executingRequest);
            if (executingRequest != null) {
                ListenerWrapper listenerWrapper = mExecutingRequestMap.get(executingRequest);
                // A caller whose listener and tag match the running request's own is not added
                // again, so it is not notified twice.
                if (listenerWrapper == null || !listenerWrapper.isEq(listener, tag)) {
                    addWaitListener(executingRequest, listener, tag);
                }
            } else {
                addExecutingRequest(request, listener, tag);
            }
            // True means the request is already running and the caller has been queued instead of
            // starting another.
            return executingRequest != null;
        }
    }

    /**
     * 通知等待相同请求的监听器
     *
     * @param request
     * @param statusCode
     * @param result
     */
    public <T> void notifyWaitListener(IRequest request, int statusCode, T result) {
        // Removed before the waiters are notified, so a duplicate arriving from now on, even from
        // a waiter's own callback, starts a new execution instead of waiting on this finished one.
        removeExecutingRequest(request);

        synchronized (mWaitListenerMap) {
            List<ListenerWrapper> listeners = mWaitListenerMap.get(request);
            LogUtils.d(TAG, "notifyWaitListener url: %s, wait listener size: %d",
                    request.toString(), listeners != null ? listeners.size() : 0);
            if (listeners != null) {
                for (ListenerWrapper listener : listeners) {
                    listener.onResponse(statusCode, result);
                }
                // Waiters are dropped after one notification; later duplicates start a new
                // execution.
                mWaitListenerMap.remove(request);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void removeExecutingRequest(IRequest request) {
        synchronized (mExecutingRequestMap) {
            mExecutingRequestMap.remove(request);
        }
    }

    /**
     * 添加执行中的请求
     *
     * @param request
     * @param listener
     * @param tag
     */
    public void addExecutingRequest(IRequest request, RequestListener listener, Object tag) {
        synchronized (mExecutingRequestMap) {
            // A second add for an equal request replaces the earlier listener entry.
            mExecutingRequestMap.put(request, new ListenerWrapper(listener, tag));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void addWaitListener(IRequest request, RequestListener<T> listener, Object tag) {
        synchronized (mWaitListenerMap) {
            List<ListenerWrapper> listenerList = mWaitListenerMap.get(request);
            if (listenerList == null) {
                listenerList = new ArrayList<ListenerWrapper>();
                mWaitListenerMap.put(request, listenerList);
            } else {
                for (ListenerWrapper wrapper : listenerList) {
                    // The same listener and tag pair is queued only once per request.
                    if(wrapper.isEq(listener, tag)) {
                        return;
                    }
                }
            }
            listenerList.add(new ListenerWrapper(listener, tag));
        }
    }

    /**
     * 查询正在执行的请求列表里是否已经存在相同的请求
     *
     * @param request
     * @return
     */
    public IRequest querySameExecutingRueqest(IRequest request) {
        synchronized (mExecutingRequestMap) {
            if (!mExecutingRequestMap.isEmpty()) {
                for (IRequest executeRequest : mExecutingRequestMap.keySet()) {
                    if (executeRequest.equals(request)) {
                        return executeRequest;
                    }
                }
            }
        }
        return null;
    }

    public static RequestManager getInstance() {
        // Double-checked creation: the lazy singleton is built at most once under the class lock.
        if (sInstance == null) {
            synchronized (RequestManager.class) {
                if (sInstance == null) {
                    sInstance = new RequestManager();
                }
            }
        }
        return sInstance;
    }
}
