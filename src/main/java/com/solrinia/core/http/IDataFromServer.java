/*
 * Declares one callback for implementers to run once parsing has finished.
 */
package com.solrinia.core.http;

public interface IDataFromServer
{
    /**
     * 解析完成后调用接口
     */
    void onParseComplete();
}
