/*
 * Runs a request and, when the reply is 401 for a logged-in user and the body is a string whose
 * "code" maps to one of four token or account errors, asks UserManager to handle the access token
 * error. The result is returned unchanged in every case, so callers still see the 401.
 */
package com.selbera.android.http;

import com.selbera.android.manager.UserManager;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.DataParser;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestApi;

import org.apache.http.HttpStatus;

public class TokenRequestWrapper extends RequestApi {

    public TokenRequestWrapper(IRequest.HttpMethod httpMethod, String urlString) {
        super(httpMethod, urlString);
    }
    
    public TokenRequestWrapper(String urlString) {
        super(urlString);
    }

    @Override
    protected IntKeyEntry<?> executeFinal(int[] expectedStatus) {
        IntKeyEntry<?> result = super.executeFinal(expectedStatus);
        if (result.getKey() == HttpStatus.SC_UNAUTHORIZED && UserManager.getInstance().hasLogin()
                && result.getValue() != null && result.getValue() instanceof String) {
            String code = DataParser.toStringByKey((String) result.getValue(), "code");
            ErrorCode errorCode = ErrorCode.to(code);
            if (errorCode == ErrorCode.UNAUTHORIZED || errorCode == ErrorCode.INVALID_TOKEN
                    || errorCode == ErrorCode.ACCOUNT_SUSPENDED || errorCode == ErrorCode.ILLEGAL_APP) {
                // Posted rather than called, so the handling runs on the handler from
                // getMainHandler while this method returns the result at once.
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        UserManager.getInstance().handleAccessTokenError();
                    }
                });
            }
        }
        return result;
    }

}
