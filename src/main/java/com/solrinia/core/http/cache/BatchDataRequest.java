/*
 * Fetches values by string key through per-key requests and keeps successful ones in a
 * size-bounded LRU cache. The cache is wiped whole when its lifetime, tracked by CacheTimeProcess,
 * runs out. Single lookups and batches first read the cache, then issue one request per missing
 * key, either asynchronously or blocking. Only responses with status 200 and a non-null value
 * enter the cache, and every cache access is synchronized on the LruCache itself.
 */
package com.solrinia.core.http.cache;

import android.util.LruCache;

import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchDataRequest<T> extends CacheTimeProcess {

    private LruCache<String, T> mCache;

    private Type mTypeOfT;

    private IRequestGenerater mRequestGenerater;

    public BatchDataRequest(int maxSize, Type typeOfT, IRequestGenerater requestGenerater, long cacheInterval) {
        super(cacheInterval);
        mCache = new LruCache<String, T>(maxSize);
        mTypeOfT = typeOfT;
        mRequestGenerater = requestGenerater;
    }

    /**
     * 请求单个数据
     *
     * @param key
     * @param listener
     * @param tag
     */
    public void requestData(final String key, final BatchRequestListener<T> listener, final Object tag) {
        T t = searchDataFromLocal(key);
        if (t != null) {
            // A cache hit calls back synchronously on the caller's thread; a miss calls back from
            // the request's listener.
            listener.onSingleDataArrived(t, tag);
        } else {
            mRequestGenerater.generateRequest(key)
            .execute(mTypeOfT, null, new RequestListener<T>() {

                @Override
                public void onResponse(int statusCode, T value, Object responseTag) {
                    // The listener hears failures too, with whatever value the request delivered;
                    // the caller's tag is captured here because null was passed as the request
                    // tag.
                    listener.onSingleDataArrived(value, tag);
                    if (statusCode == HttpStatus.SC_OK && value != null ) {
                        putData(key, value);
                    }
                }
            });
        }
    }

    /**
     * 阻塞请求单个数据
     *
     * @param key
     */
    public T requestDataSync(final String key) {
        T t = searchDataFromLocal(key);
        if (t == null) {
            IntKeyEntry<T> entry = mRequestGenerater.generateRequest(key).executeSync(mTypeOfT);
            t = entry.getValue();
            if (entry.getKey() == HttpStatus.SC_OK && t != null ) {
                putData(key, t);
            }
        }
        // On a failed request the value returned is whatever the entry holds, and it is not
        // cached.
        return t;
    }

    /**
     * 批量数据请求
     *
     * @param keyList
     * @param listener
     * @param tag
     */
    public void requestBatchData(List<String> keyList, final BatchRequestListener<T> listener, final Object tag) {
        final Map<String, T> resultMap = new HashMap<String, T>();
        // Example: keys a, b, c with only a cached give resultMap {a} and waitKeySet {b, c}; if b
        // returns 200 and c fails, the listener receives {a, b}, so a missing key means a failed
        // fetch.
        final Set<String> waitKeySet = filterKeySet(keyList, resultMap);
        if (waitKeySet == null) {
            // Null means every key was cached, including for an empty key list, so the callback
            // runs at once on the caller's thread.
            listener.onBatchDataArrived(resultMap, tag);
        } else {
            ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {

                @Override
                public void run() {
                    // Keys are fetched one by one on a worker thread and filled into the same map
                    // that the posted callback later reads; false skips a second cache scan.
                    requestBatchDataSync(waitKeySet, resultMap, false);
                    //回到主线程
                    BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onBatchDataArrived(resultMap, tag);
                        }
                    });
                }
            });
        }
    }

    /**
     * 阻塞批量数据请求
     *
     * @param keyList
     */
    public Map<String, T> requestBatchDataSync(final List<String> keyList) {
        final Map<String, T> resultMap = new HashMap<String, T>();
        requestBatchDataSync(keyList, resultMap, true);
        return resultMap;
    }

    public void updateCacheData(String key, T t) {
        // Runs the expiry check first so an overdue cache is cleared before this value goes in,
        // not right after it.
        checkCacheValid();
        putData(key, t);
    }

    public void removeCacheData(String key) {
        synchronized (mCache) {
            mCache.remove(key);
        }
    }

    private void requestBatchDataSync(Collection<String> keyList, Map<String, T> resultMap, boolean needFilterKeys) {
        Collection<String> waitKeySet = keyList;
        if (needFilterKeys) {
            waitKeySet = filterKeySet(keyList, resultMap);
        }
        if (waitKeySet != null) {
            for (String key : waitKeySet) {
                 // Each key is a separate blocking request, run in sequence, so the time taken
                 // grows with the number of misses.
                 IntKeyEntry<T> entry = mRequestGenerater.generateRequest(key).executeSync(mTypeOfT);
                 if (entry.getKey() == HttpStatus.SC_OK && entry.getValue() != null) {
                     resultMap.put(key, entry.getValue());
                     putData(key, entry.getValue());
                 }
            }
        }
    }

    private Set<String> filterKeySet(Collection<String> keyList, Map<String, T> resultMap) {
        // Created lazily so that null tells callers no key was missing.
        Set<String> waitKeySet = null;
        checkCacheValid();
        synchronized (mCache) {
            for (String key : keyList) {
                T t = mCache.get(key);
                if (t == null) {
                    if (waitKeySet == null) {
                        waitKeySet = new HashSet<String>();
                    }
                    waitKeySet.add(key);
                } else {
                    resultMap.put(key, t);
                }
            }
        }
        return waitKeySet;
    }

    private T searchDataFromLocal(String key) {
        checkCacheValid();
        return getData(key);
    }

    private T getData(String key) {
        synchronized (mCache) {
            return mCache.get(key);
        }
    }

    public void putData(String key, T object) {
        synchronized (mCache) {
            mCache.put(key, object);
        }
    }

    @Override
    protected void onCacheTimeout() {
        synchronized (mCache) {
            mCache.evictAll();
        }
    }


    public interface IRequestGenerater {

        public IRequest generateRequest(String key);

    }
}
