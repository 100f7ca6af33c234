/*
 * Builds one Apache HttpClient per call that speaks HTTP/1.1 with UTF-8 content and the given user
 * agent. Connections come from a pool shared by the client's threads, and it can reach plain and
 * TLS hosts on their default ports.
 */
package com.solrinia.core.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Builds the HTTP client shared by all request threads: thread-safe connection pool, http and
 * https.
 */
public class HttpClientFactory {
    /**
     * One limit serves as both the pool total and the per-route cap, so a single host can use all
     * 10 connections.
     */
    private static final int MAX_CONNECTIONS = 10;

    /**
     * Both timeouts are in milliseconds, as HttpConnectionParams expects; connectionTimeout bounds
     * connecting and soTimeout bounds each wait for data.
     */
    public static HttpClient createHttpClient(int connectionTimeout, int soTimeout, String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

        SchemeRegistry registry = new SchemeRegistry();
        // Requests are resolved through this registry, so a URL whose scheme is not "http" or
        // "https" is refused.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }
}
