/*
 * Builds registration requests through RequestClient and runs each one with a String result type,
 * handing the response to the caller's listener. Each operation has a variant that takes a
 * RegisterBundle and, for code requests and account creation, a variant that takes plain strings.
 */
package com.selbera.android.mvp.presenter;

import android.content.Context;

import com.selbera.android.http.RequestClient;
import com.selbera.android.ui.activities.IRegisterController;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;

public class UserRegisterPresenter {

    /**
     * Also passed as the request tag to execute, so every request from this presenter carries the
     * same tag.
     */
    private static final String TAG = "UserRegisterPresenter";

    private Context mContext;

    public UserRegisterPresenter(Context context) {
        this.mContext = context;
    }

    public void requestConfirmationCode(IRegisterController.RegisterBundle bundle, RequestListener<String> listener) {
        IRequest requestVerifyCode = RequestClient.confirmationCodeRequest(bundle);
        requestVerifyCode.execute(String.class, TAG, listener);
    }

    public void checkConfirmationCode(IRegisterController.RegisterBundle bundle, RequestListener<String> listener) {
        IRequest confirmationCodeRequest = RequestClient.checkConfirmationCode(bundle);
        confirmationCodeRequest.execute(String.class, TAG, listener);
    }

    public void serverConfirmationCodeAndPassword(IRegisterController.RegisterBundle bundle, RequestListener<String> requestListener) {
        IRequest request = RequestClient.serverConfirmationCodeAndPassword(bundle);
        request.execute(String.class, TAG, requestListener);
    }

    public void requestConfirmationCode(String mobile,RequestListener<String> listener) {
        IRequest requestVerifyCode = RequestClient.confirmationCodeRequest(mobile);
        requestVerifyCode.execute(String.class, TAG, listener);
    }

    /**
     * The string variant builds its request with createNewUser, while the bundle overload of the
     * same name uses serverConfirmationCodeAndPassword.
     */
    public void serverConfirmationCodeAndPassword(String mobile,String password,String confirmation,RequestListener<String> requestListener) {
        IRequest request = RequestClient.createNewUser(mobile,password,confirmation);
        request.execute(String.class, TAG, requestListener);
    }

}
