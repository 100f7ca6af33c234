/*
 * A DELETE request that, unlike HttpClient's HttpDelete, encloses an entity, so
 * RequestBase.fillHttpRequest can attach a JSON or text body to it.
 */
package com.solrinia.core.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpEntityDelete extends HttpEntityEnclosingRequestBase {

	public static final String METHOD_NAME = "DELETE";

	public HttpEntityDelete() {
		super();
	}

	public HttpEntityDelete(final URI uri) {
		super();
		setURI(uri);
	}

	public HttpEntityDelete(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
