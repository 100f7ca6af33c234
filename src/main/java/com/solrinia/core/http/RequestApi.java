/*
 * Concrete request whose asynchronous execute runs on ThreadPoolManager's default pool, defaulting
 * to GET when only a host URL is given.
 */
package com.solrinia.core.http;

import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.helper.ServerThreadPool;

public class RequestApi extends RequestBase
{
	public RequestApi(String hostURL)
	{
		this(HttpMethod.GET, hostURL);
	}
	
	public RequestApi(HttpMethod method, String hostURL)
	{
		super(method, hostURL);
	}

	@Override
    protected ServerThreadPool getServerThreadPool() {
        return ThreadPoolManager.getDefaultThreadPool();
    }
}
