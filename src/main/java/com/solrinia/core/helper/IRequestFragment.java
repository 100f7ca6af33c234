package com.solrinia.core.helper;

/**
 * A fragment that loads its data through a RequestFragmentExecutor.
 */
public interface IRequestFragment {
    /**
     * Must end in the executor's onDataArrived, or further loads stay blocked.
     */
    void onLoadData();
}
