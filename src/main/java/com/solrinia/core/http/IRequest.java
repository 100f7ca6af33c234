package com.solrinia.core.http;

import com.solrinia.core.entity.IntKeyEntry;

import java.lang.reflect.Type;
import java.util.Comparator;

/**
 * Fluent request builder. Arguments accumulate in the URL, and JSON params take precedence over a
 * raw body when the entity is built.
 */
public interface IRequest
{
    public static final String UTF_8 = "utf-8";

    /**
     * DELETE requests are sent through an entity-enclosing class, so they can carry a body like
     * POST and PUT.
     */
    public static enum HttpMethod
    {
        GET, POST, PUT, DELETE;
    }

    /**
     * 追加url路径参数
     * 
     * @param urlArgument
     * @return
     */
    IRequest addUrlArgument(String urlArgument);

    /**
     * 追加json参数
     * 
     * @param paramName
     * @param param
     * @return
     */
    <T> IRequest addJSONParam(String paramName, T param);

    /**
     * 内容为JSONArray结构为[]的
     * 
     * @param param
     * @return 
     */
    <T> RequestBase addJSONArrayParam(T param);

    /**
     * 添加url参数
     * 
     * @param argName
     * @param argValue
     * @return
     */
    <T> IRequest addArgument(String argName, final T argValue);

    /**
     * 添加请求Header
     * 
     * @param headerName
     * @param headerValue
     * @return
     */
    IRequest addHeader(String headerName, String headerValue);

    /**
     * 设置请求的Method
     * 
     * @param method GET、POST、PUT、DELETE
     * @return
     */
    IRequest setMethod(HttpMethod method);

    /**
     * 请求中断
     */
    void abortRequest();

    /**
     * 重置请求，相当于 new
     */
    void reset();

    /**
     * 直接设置ServerURL或HostURL，只对当前request有效
     * 
     * @param hostURL
     * @return
     */
    IRequest setHostURL(final String hostURL);

    /**
     * 设置内容，只对带实体的请求有效，有json参数时以json参数为准
     * 
     * @param content
     * @return
     */
    IRequest setBody(String content);

    /**
     * 设置请求内容的类型
     * 
     * @param contentType
     * @return
     */
    IRequest setContentType(String contentType);

    /**
     * 设置比较器，用于判断请求是否相同
     * 
     * @param comparator
     * @return
     */
    IRequest setCompator(Comparator<IRequest> comparator);

    /**
     * 异步请求
     * 
     * @param resultClass
     * @param tag
     * @param listener
     */
    <T> void execute(Type resultClass, Object tag, RequestListener<T> listener);

    /**
     * some code not is 200 status,but success ,such as 206
     *
     * @param statusCodes
     * @param resultClass
     * @param tag
     * @param listener
     * @param <T>
     */
    <T> void execute(int[] statusCodes, Type resultClass, Object tag, RequestListener<T> listener);

    /**
     * 同步请求
     * 
     * @param resultClass
     * @return
     */
    <T> IntKeyEntry<T> executeSync(final Type resultClass);

    /**
     * some code not is 200 status,but success ,such as 206
     *
     * @param statusCodes
     * @param resultClass
     * @return
     */
    <T> IntKeyEntry<T> executeSync(final int[] statusCodes, final Type resultClass);
}
