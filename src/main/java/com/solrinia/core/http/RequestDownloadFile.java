/*
 * Downloads a GET response body into a local file and reports copy progress, sharing one transfer
 * among equal requests. checkExecuting either registers this request with RequestManager or joins
 * an equal one already running. The input stream processor then copies the body to a randomly
 * named file and forwards progress to whatever listener is set at that moment. If a target path
 * was given, it renames the file to that path. The returned path, or null on failure, is the
 * request's result.
 */
package com.solrinia.core.http;

import android.text.TextUtils;

import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.helper.ServerThreadPool;
import com.solrinia.core.utils.FileUtils;
import com.solrinia.core.utils.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RequestDownloadFile extends RequestBase {

    private static final String TAG = RequestDownloadFile.class.getSimpleName();

    /**
     * Read on every progress callback rather than captured, so a listener replaced by a joining
     * duplicate starts receiving the remaining progress of the running copy.
     */
    private IProgressListener mProgressListener;

    private Object mProgressTag;

    private String mTargetFilePath;

    public RequestDownloadFile(String hostURL) {
        super(HttpMethod.GET, hostURL);
    }

    @Override
    protected boolean checkExecuting(RequestListener listener, Object tag) {
        IRequest request = RequestManager.getInstance()
                .querySameExecutingRueqest(this);
        // A duplicate download already running gets this request's progress listener, replacing
        // the one it had, so only the most recent caller sees progress; the caller waits for its
        // result, or starts its own if it finished meanwhile.
        if (request != null && request instanceof RequestDownloadFile) {
            //如果已经在执行了，设置进度监听器
            ((RequestDownloadFile) request).setProgressListener(mProgressListener, mProgressTag);
            return RequestManager.getInstance().checkSameExecutingRequest(this, listener, tag);
        } else {
            //如果没有执行，则添加到正在执行的队列
            RequestManager.getInstance().addExecutingRequest(this, null, null);
        }
        // When nothing equal was running, this request is now registered as executing with no
        // listener, and false lets it run.
        return request != null;
    }

    public RequestDownloadFile setProgressListener(IProgressListener listener,
            Object tag) {
        mProgressListener = listener;
        mProgressTag = tag;
        return this;
    }

    public RequestDownloadFile setTargetFilePath(String targetFilePath) {
        mTargetFilePath = targetFilePath;
        return this;
    }

    @Override
    protected ServerThreadPool getServerThreadPool() {
        return ThreadPoolManager.getBitmapRequestThreadPool();
    }

    @Override
    protected IInputStreamProcess getInputStreamProcess() {
        return new IInputStreamProcess() {

            @Override
            public String parseInputStream(InputStream inputStream) {
                // The body first goes to a random name, so a half-written file never appears at
                // the target path; if the rename fails, the random path is returned instead.
                String filePath = FileUtils.randomFileName();
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(filePath);
                    // mProgressTag is read once here, when the copy starts; a later
                    // setProgressListener swaps the listener but not this tag.
                    StreamUtils.copyStream(inputStream, outputStream, new IProgressListener() {

                        @Override
                        public void onProgress(long curLen, long totalLen, Object tag) {
                            if (mProgressListener != null) {
                                mProgressListener.onProgress(curLen, totalLen, tag);
                            }
                        }
                    }, mProgressTag);
                    if (!TextUtils.isEmpty(mTargetFilePath)) {
                        boolean ret = FileUtils.renameFileName(filePath, mTargetFilePath);
                        if (ret) {
                            filePath = mTargetFilePath;
                        }
                    }
                } catch (IOException e) {
                    // On a copy failure no path is returned, as the file is partial or empty.
                    e.printStackTrace();
                    filePath = null;
                } finally {
                    if (outputStream != null) {
                        StreamUtils.closeSilently(outputStream);
                    }
                    StreamUtils.closeSilently(inputStream);
                }
                return filePath;
            }

            @Override
            public String parseErrorStream(InputStream errorStream) {
                // An error body is ignored; no file is written and the result is null.
                return null;
            }
        };
    }

}
