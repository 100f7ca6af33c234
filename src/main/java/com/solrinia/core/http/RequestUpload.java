/*
 * Sends a local file as the body of an HTTP request, with progress reported through an optional
 * listener, on the bitmap request pool.
 */
package com.solrinia.core.http;

import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.helper.ServerThreadPool;

import java.io.FileNotFoundException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 用来上传文件，带进度条
 *
 */
public class RequestUpload extends RequestBase {

    private static final String TAG = "RequestUpload";
    private String mFilePath;

    private IProgressListener mListener;

    public RequestUpload(HttpMethod httpMethod, String hostURL, String filePath) {
        super(httpMethod, hostURL);
        mFilePath = filePath;
    }

    /**
     * Must be called before the request is filled, because the listener is copied into the entity
     * only when fillHttpRequest builds it.
     */
    public void setFileUploadListener(IProgressListener listener) {
        mListener = listener;
    }

    @Override
    protected synchronized void fillHttpRequest(HttpRequestBase httpRequest) {
        HttpEntity httpEntity;
        try {
            UploadEntity uploadEntity = new UploadEntity(mFilePath, 0);
            uploadEntity.setFileUploadListener(mListener);
            httpEntity = uploadEntity;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file surfaces as an unchecked exception, since this override cannot
            // declare a checked one.
            throw new IllegalArgumentException(e);
        }
        // Only entity-enclosing methods such as POST or PUT carry the file; for others the entity
        // is built and dropped.
        if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(httpEntity);
        }
    }

    @Override
    protected ServerThreadPool getServerThreadPool() {
        return ThreadPoolManager.getBitmapRequestThreadPool();
    }
}
