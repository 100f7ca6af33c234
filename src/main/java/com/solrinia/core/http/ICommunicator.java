package com.solrinia.core.http;

import com.solrinia.core.entity.IntKeyEntry;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

public interface ICommunicator
{
	/**
	 * Default success set used when callers pass no statusCodes: only 200.
	 */
	int[] STATUS_CODE_DEFAULT_SUCCESS = new int[]{HttpStatus.SC_OK};
	/**
	 * 基本的通讯交互，默认200返回为成功，则流为返回的数据
	 * @param request
	 * @param needSession 是否带有session信息
	 * @return key为statusCode
	 */
	<T> IntKeyEntry<T> communicate(HttpRequestBase request, boolean needSession);
	
	/**
	 * 基本的通讯交互，通过自定义解析流处理返回数据
	 * @param request
	 * @param needSession 是否带有session信息
	 * @param inputStreamProcess 自定的流解析过程
	 * @return key为statusCode
	 */
	<T> IntKeyEntry<T> communicate(HttpRequestBase request, boolean needSession,
                            IInputStreamProcess<T> inputStreamProcess);

	/**
	 * 基本的通讯交互，通过自定义解析流处理返回数据
	 * @param request
	 * @param needSession 是否带有session信息
	 * @param statusCodes 自定义哪些statusCode视为成功
	 * @param inputStreamProcess 自定的流解析过程
	 * @return key为statusCode
	 */
	<T> IntKeyEntry<T> communicate(HttpRequestBase request, boolean needSession,
                            int[] statusCodes, IInputStreamProcess<T> inputStreamProcess);

}
