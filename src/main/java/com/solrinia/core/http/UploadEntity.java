/*
 * Sends a file, from a byte offset to its end, as the body of an HTTP request. Each send opens the
 * file again, and a listener, if one is set, hears the running byte count after each chunk is
 * written.
 */
package com.solrinia.core.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Streams a file, from an offset to its end, as a request body and reports the bytes sent.
 */
public class UploadEntity extends AbstractHttpEntity {
    private static final int BUFFER_SIZE = 8192;

    private final File mFile;
    private final long mOffset;
    private IProgressListener mListener;

    public UploadEntity(String filePath, long offset) throws FileNotFoundException {
        mFile = new File(filePath);
        if (!mFile.isFile()) {
            throw new FileNotFoundException(filePath);
        }
        mOffset = offset;
        setContentType("application/octet-stream");
    }

    public void setFileUploadListener(IProgressListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isRepeatable() {
        // getContent opens a new stream on every call, so the body can be sent again on a retry.
        return true;
    }

    @Override
    public long getContentLength() {
        // A 1000-byte file with offset 200 gives a length of 800.
        return mFile.length() - mOffset;
    }

    @Override
    public InputStream getContent() throws IOException {
        InputStream in = new FileInputStream(mFile);
        // Skipping moves the stream to the first byte to upload.
        in.skip(mOffset);
        return in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The listener's total is the length from the offset, so its count reaches total when the
        // whole body has been sent.
        long total = getContentLength();
        long sent = 0;
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (mListener != null) {
                    // The count grows by one buffer at a time, up to 8192 bytes per call.
                    mListener.onProgress(sent, total, null);
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
