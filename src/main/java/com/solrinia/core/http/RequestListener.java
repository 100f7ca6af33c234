package com.solrinia.core.http;

/**
 * 请求监听器
 *
 * @param <T>
 */
public interface RequestListener<T> {

    /**
     * 请求返回
     *
     * @param statusCode
     * @param value
     * @param tag
     */
    public void onResponse(int statusCode, T value, Object tag);

}
