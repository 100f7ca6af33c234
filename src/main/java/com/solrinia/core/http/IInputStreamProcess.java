package com.solrinia.core.http;

import java.io.InputStream;

/**
 * Custom body decoder; the communicator picks one method based on whether the status code counts
 * as success.
 */
public interface IInputStreamProcess<T>
{
	/**
	 * 自定义转化流
	 * @param	inputStream
	 * @return
	 */
	T parseInputStream(InputStream inputStream);
	
	/**
	 * 如果statusCode为错误，则其错误信息为返回值的转换
	 * @param errorStream
	 * @return
	 */
	T parseErrorStream(InputStream errorStream);
}
