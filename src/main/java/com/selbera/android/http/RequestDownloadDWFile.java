/*
 * Downloads a file in two requests: the first response is read as text for its "url" key, then a
 * second request to that url is sent and streamed as the file. mIsLoadingFile switches
 * getInputStreamProcess from null to the parent's processor, so the first reply is not handled as
 * file data.
 */
package com.selbera.android.http;

import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.DataParser;
import com.solrinia.core.http.IInputStreamProcess;
import com.solrinia.core.http.RequestDownloadFile;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestDownloadDWFile extends RequestDownloadFile {

    private boolean mIsLoadingFile;

    public RequestDownloadDWFile(String urlString) {
        super(urlString);
    }

    @Override
    protected IntKeyEntry<?> executeFinal(int[] expectedStatus) {
        IntKeyEntry<String> result = (IntKeyEntry<String>) super.executeFinal(expectedStatus);
        // A non-200 first response is returned unchanged and no second request is made.
        if (result.getKey() == HttpStatus.SC_OK) {
            // The first response only carries the real download url
            String url = DataParser.toStringByKey(result.getValue(), "url");
            HttpRequestBase httpRequest = createHttpReqeust(url);
            fillHttpRequest(httpRequest);
            // Set before communicate so getInputStreamProcess supplies the file processor for the
            // second response.
            mIsLoadingFile = true;
            result = getCommunicator().communicate(httpRequest, true, expectedStatus,
                    getInputStreamProcess());
        }
        return result;
    }

    @Override
    protected IInputStreamProcess getInputStreamProcess() {
        return mIsLoadingFile ? super.getInputStreamProcess() : null;
    }

}
