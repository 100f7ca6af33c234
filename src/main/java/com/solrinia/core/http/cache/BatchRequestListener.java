/*
 * Callbacks BatchDataRequest uses: one value per single request, one map per batch.
 */
package com.solrinia.core.http.cache;

import java.util.Map;

public interface BatchRequestListener<T> {

    public void onSingleDataArrived(T result, Object tag);

    public void onBatchDataArrived(Map<String, T> resultMap, Object tag);
}
