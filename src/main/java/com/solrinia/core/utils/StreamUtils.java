package com.solrinia.core.utils;

import com.solrinia.core.http.IProgressListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 读流工具类
 * 
 */
public class StreamUtils {

    /** The default image total size. */
    public static final int DEFAULT_IMAGE_TOTAL_SIZE = 500 * 1024;

    /**
     * Chunk size used by the four-argument copyStream overload.
     */
    public static final int IO_BUFFER_SIZE = 1024;

    /**
     * Reads with the platform default charset and drops line terminators, so multi-line text comes
     * back joined. On IOException the text read so far is returned and the stream is still closed.
     */
    public static String parse2string(InputStream inputstream) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputstream.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    /**
     * Starts the buffer at is.available() as a sizing hint only; the loop reads until end of
     * stream regardless.
     */
    private byte[] inputStreamToBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(is.available());
        int ch;
        try {
            byte[] data = new byte[1024];
            while ((ch = is.read(data)) != -1) {
                bytestream.write(data, 0, ch);
            }
            return bytestream.toByteArray();
        } finally {
            bytestream.close();
        }
    }
    
    public static boolean copyStream(InputStream is, OutputStream os, IProgressListener progressListener, Object caller) throws IOException
    {
        // Delegates with IO_BUFFER_SIZE as the chunk size.
        return copyStream(is, os, progressListener, IO_BUFFER_SIZE, caller);
    }
    
    /**
     * Copy the content of the input stream into the output stream, using a
     * temporary byte array buffer of the given size.
     * 
     * @param inputStream The input stream to copy from.
     * @param outputStream The output stream to copy to.
     * @param progressListener Notified after each chunk, may be null.
     * @param bufferSize The size of the copy buffer.
     * @param caller Tag passed through to the listener.
     * @throws IOException If any error occurs during the copy.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream, IProgressListener progressListener, int bufferSize, Object caller)
            throws IOException {

        int offset = 0;
        // available() is only an estimate; when it reports zero or less, DEFAULT_IMAGE_TOTAL_SIZE
        // (512000 bytes) stands in, so offset can exceed total in progress callbacks.
        int total = inputStream.available();
        if (total <= 0)
            total = DEFAULT_IMAGE_TOTAL_SIZE;
        int read;
        byte[] bytes = new byte[bufferSize];
        // bufferSize must be positive; a zero-length buffer would make read return 0 forever and
        // never reach -1.
        while ((read = inputStream.read(bytes, 0, bufferSize)) != -1) {
            outputStream.write(bytes, 0, read);
            offset += read;

            if (progressListener != null) {
                // offset is cumulative, e.g. three 1024-byte chunks report 3072.
                progressListener.onProgress(offset, total, caller);
            }
        }
        outputStream.flush();

        // Failures surface as IOException, so a normal return always yields true. Neither stream
        // is closed here.
        return true;
    }

    /**
     * Closes the specified closeable.
     * 
     * @param closeable The closeable to close.
     */
    public static void closeSilently(Closeable closeable) {
        // A null argument throws NullPointerException inside the try and is swallowed too.
        try {
            closeable.close();
        } catch (Exception e) {
            // Ignore
        }
    }

}
