/*
 * Sends one HttpClient request and turns the outcome into an IntKeyEntry. The key is the HTTP
 * status or a negative local error code, and the value is the parsed body. The four-argument
 * communicate adds headers and checks connectivity. It then executes on the client built in the
 * constructor and passes the body to parseInputStream. containsInt tests the status against the
 * caller's success list to choose which parser runs. Exceptions become negative codes instead of
 * being thrown.
 */
package com.solrinia.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.NetworkUtils;
import com.solrinia.core.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;

public class CommunicatorBase implements ICommunicator
{
	private static final String TAG = "CommunicatorBase";

	/** 服务器超时时间 **/
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SO_TIMEOUT = 30000;
	/** 请求重连次数 **/
	private static final int HTTP_REQUEST_RETRY_TIMES = 1;

	/**
	 * Header names added by communicate: Source on every request, Authorization only when a
	 * session is asked for and present.
	 */
	private static final String SOURCE 		   = "Source";
	private static final String AUTHORIZATION  = "Authorization";
	private static final String SOURCE_ANDROID = "YOUR_ANDROID_SOURCE_ID";// 安卓客户端来源标识
	private static final String USER_AGENT 	   = "DaXiangCe Android Client";		    // User_Agent信息

	/** 网络出错 **/
	public static final int STATUS_CODE_ERROR_NETWORK = -2;

	/** 未知错误 **/
	public static final int STATUS_CODE_ERROR_UNKNOW = -1;

	/** 连接超时 **/
	public static final int STATUS_CODE_CONNECTION_TIMEOUT = -3;

	/** 读取超时 **/
	public static final int STATUS_CODE_SO_TIMEOUT = -4;

	private HttpClient mHttpClient;

	private Context mContext;

	public CommunicatorBase(Context context)
	{
		this(context, CONNECTION_TIMEOUT, SO_TIMEOUT, USER_AGENT);
	}

	protected CommunicatorBase(Context context, int connectionTimeout, int soTimeout, String userAgent)
	{
		mContext = context;
	
		mHttpClient = HttpClientFactory.createHttpClient(connectionTimeout,
				soTimeout, userAgent);

	}
	
	@Override
	public <T> IntKeyEntry<T> communicate(HttpRequestBase httpRequest, boolean needSession)
	{
		return communicate(httpRequest, needSession, null);
	}
	
	@Override
    public <T> IntKeyEntry<T> communicate(HttpRequestBase request, boolean needSession,
                                          IInputStreamProcess<T> inputStreamProcess)
    {
        return null;
    }
	
	@Override
	public <T> IntKeyEntry<T> communicate(HttpRequestBase httpRequest, boolean needSession,
			int[] statusCodes, IInputStreamProcess<T> inputStreamProcess)
	{
		// Starts as unknown error (-1). A failure caught by the IllegalStateException or generic
		// Exception branch before a value is set therefore returns -1 with a null value.
		IntKeyEntry<T> result = new IntKeyEntry<T>(STATUS_CODE_ERROR_UNKNOW, null);
		LogUtils.d(TAG, "communicate request: %s, method: %s", httpRequest
				.getURI().toString(), httpRequest.getMethod());
		if(needSession)
		{
			// The session comes from the BaseInfoManager singleton; when it is null or empty the
			// request goes out without Authorization.
			String session = BaseInfoManager.getInstance().getSession();
			if(!TextUtils.isEmpty(session))
			{
				httpRequest.addHeader(AUTHORIZATION, session);
			}
		}
		httpRequest.addHeader(SOURCE, SOURCE_ANDROID);
		// The loop body always ends in break, so with one retry configured the request is
		// attempted at most once.
		for (int i = 0; i < HTTP_REQUEST_RETRY_TIMES; i++)
		{
			// 网络不可用时，直接返回
			if (!NetworkUtils.isNetworkAvailable(mContext))
			{
				result.setValuePair(STATUS_CODE_ERROR_NETWORK, null);
				break;
			}

			HttpResponse response = null;
			try
			{
				response = mHttpClient.execute(httpRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				LogUtils.d(TAG, "communicate url: %s, statusCode: %d",
						httpRequest.getURI(), statusCode);
				InputStream is = null;
                HttpEntity entity = response.getEntity();
                if (null != entity)
                {
                    is = entity.getContent();
                }
				if(null != is)
				{
					// A status in the caller's list uses the processor's success parser, and any
					// other status uses its error parser. Example: list {200} and status 404 gives
					// key 404 with the parseErrorStream result.
					if(containsInt(statusCodes, statusCode))
					{	
					    result.setValuePair(statusCode, parseInputStream(is, inputStreamProcess, true));
					    //中止连接
					    httpRequest.abort();
					}
					else
					{
						result.setValuePair(statusCode, parseInputStream(is, inputStreamProcess, false));
						is.close();
					}
				}
				else
				{
					result.setValuePair(statusCode, null);
				}
			}
			catch (ConnectTimeoutException e)
			{
				// ConnectTimeoutException is an IOException, so it has to be caught before the
				// IOException branch to report -3 rather than -4.
				e.printStackTrace();
				result.setValuePair(STATUS_CODE_CONNECTION_TIMEOUT, null);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				// Aborting releases the connection that an unread stream still holds.
				httpRequest.abort();
			}
			catch (IOException e)
			{
				// Any other IOException from executing, opening or closing the response stream is
				// reported as -4.
				e.printStackTrace();
				result.setValuePair(STATUS_CODE_SO_TIMEOUT, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A body parser that throws leaves the stream open; aborting releases the connection.
				httpRequest.abort();
			}
			break;
		}

		return result;
	}
	
	/**
	 * Without a processor the stream is read into a String, which is why RequestBase can cast the
	 * value to String; originData picks the success or error parser.
	 */
	private <T> T parseInputStream(InputStream is,
			IInputStreamProcess inputStreamProcess, boolean originData)
	{
		Object result = null;
		if(null == inputStreamProcess)
		{
			result = StreamUtils.parse2string(is);
			LogUtils.d(TAG, "parseInputStream result: %s", result);
		}
		else
		{
			if(originData)
			{
				result = inputStreamProcess.parseInputStream(is);
			}
			else
			{
				result = inputStreamProcess.parseErrorStream(is);
			}
		}

		return (T) result;
	}
	

	/**
	 * Linear scan that stops at the first match; an empty array yields false.
	 */
	public static boolean containsInt(int array[], int value)
	{
		boolean contains = false;
		for (int i : array)
		{
			if (i == value)
			{
				contains = true;
				break;
			}
		}

		return contains;
	}


}
