/*
 * Runs the code-and-password step for the flow a RegisterBundle describes. The bundle must be set
 * before the view is built, since its title and mobile are read there. Submit checks the code with
 * the server, then sends the code and password, and the result picks the ending. A logged-in
 * binding user goes back; everyone else is logged in and sent on to the home screen or the profile
 * page. Each network callback first returns if the fragment is no longer added, and the submit
 * button stays disabled while a request is pending.
 */
package com.selbera.android.ui.pages;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.manager.UserManager;
import com.selbera.android.mvp.presenter.UserRegisterPresenter;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.ui.view.VerficationCodeView;
import com.selbera.android.util.Utils;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ActivityManager;

import org.apache.http.HttpStatus;

/**
 * The second step of registration, password recovery and phone binding: the code sent to
 * bundle.mobile and a password. The code is checked, the account is written (POST user, or
 * user/password), then a new or recovering user is logged in.
 */
public class ConfirmationCodeFragment extends BaseHomeFragment implements View.OnClickListener {

    private static final String TAG = "ConfirmationCodeFragment";

    private VerficationCodeView mVerfication;
    private EditText mPassword;
    private TextView mSubmit;

    private UserRegisterPresenter mPresenter;
    private IRegisterController.RegisterBundle bundle;

    public void setRegisterBundle(IRegisterController.RegisterBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_confirmation_code;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        mPresenter = new UserRegisterPresenter(getActivity());
        // The step counter is appended to the flow's own title, giving that title followed by
        // (2/2).
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(bundle.title) + "(2/2)").setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideIME(mPassword);
                getActivity().onBackPressed();
            }
        });
        ((TextView) rootView.findViewById(R.id.notify_text)).setText(getString(R.string.send_verification_code_to_x, bundle.mobile));
        mPassword = (EditText) rootView.findViewById(R.id.et_input_password);
        mSubmit = (TextView) rootView.findViewById(R.id.submit_verification_code);
        mSubmit.setOnClickListener(this);
        mVerfication = (VerficationCodeView) rootView.findViewById(R.id.verficationCodeView);
        mVerfication.setMlistener(new VerficationCodeView.IVerficationListener() {
            @Override
            public void getVerficationCode() {
                // Asks for a fresh code. The countdown restarts only on HTTP 200; otherwise a
                // failure notice shows.
                mPresenter.requestConfirmationCode(bundle, new RequestListener<String>() {
                    @Override
                    public void onResponse(int statusCode, String value, Object tag) {
                        // getString needs an attached fragment, so replies that arrive after the
                        // page has left are dropped.
                        if (!isAdded()) {
                            return;
                        }
                        if (statusCode == HttpStatus.SC_OK) {
                            mVerfication.startTimer();
                        } else {
                            showNotifyText(getString(R.string.request_failed));
                        }
                    }
                });
            }
        });
        // The countdown starts as soon as the page is built, without a request of its own.
        mVerfication.startTimer();
    }

    @Override
    public void onClick(View v) {
        String code = mVerfication.getVerficationCode();
        String password = mPassword.getText().toString();
        // Only the length is checked here: '123' is refused, while any four or more characters go
        // on to the server.
        if (code.length() < 4) {
            showNotifyText(getString(R.string.verfication_error));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showNotifyText(getString(R.string.password_empty));
            return;
        }
        Utils.hideIME(mPassword);
        // The code and password are written into the shared bundle so that the following requests
        // and the login read them from there.
        bundle.confirmation = code;
        bundle.password = password;
        // Stays disabled until a reply comes back. Each failure branch turns it on again; success
        // leaves it off.
        mSubmit.setEnabled(false);
        mPresenter.checkConfirmationCode(bundle, new RequestListener<String>() {
            @Override
            public void onResponse(int statusCode, String value, Object tag) {
                if (!isAdded()) {
                    return;
                }
                if (statusCode == HttpStatus.SC_OK) {
                    // The account is written only after the code check returns 200; submitListener
                    // handles that second reply.
                    mPresenter.serverConfirmationCodeAndPassword(bundle, submitListener);
                } else {
                    mSubmit.setEnabled(true);
                    showNotifyText(getString(R.string.verfication_error));
                }
            }
        });
    }

    private RequestListener<String> submitListener = new RequestListener<String>() {
        @Override
        public void onResponse(int statusCode, String value, Object tag) {
            if (!isAdded()) {
                return;
            }
            if (statusCode != HttpStatus.SC_OK) {
                mSubmit.setEnabled(true);
                // 409 means the phone is already taken. Any other non-200 status gets the general
                // failure text.
                showNotifyText(getString(statusCode == HttpStatus.SC_CONFLICT ? R.string.phone_existed_no_login : R.string.request_failed));
            } else if (bundle.registerType == IRegisterController.RegisterType.bind && UserManager.getInstance().hasLogin()) {
                // A logged-in user bound the phone: back to the screen the flow started from.
                UserManager.getInstance().updateUserMobile(bundle.mobile);
                showNotifyText(getString(R.string.bind_succeeded));
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // Registration, recovery, and binding without a logged-in user all end in a login
                // with the new password.
                login();
            }
        }
    };

    private void login() {
        UserManager.getInstance().login(getActivity(), bundle.mobile, bundle.password, new UserManager.LoginListener() {
            @Override
            public void onLogin(int status) {
                if (!isAdded()) {
                    return;
                }
                if (status != HttpStatus.SC_OK) {
                    mSubmit.setEnabled(true);
                    showNotifyText(getString(R.string.login_failed));
                } else if (bundle.registerType == IRegisterController.RegisterType.passwordRecovery) {
                    ActivityManager.startActivity(getActivity(), HomeActivity.class, true);
                } else {
                    // A new user completes the profile: avatar and nickname.
                    getLocalFragmentManager().replaceFragment(PerfectInformationFragment.newInstance());
                }
            }

            @Override
            public void onLogout(int status) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Null if the view was never built. Stopping the timer keeps it from running after the
        // page is gone.
        if (mVerfication != null) {
            mVerfication.stopTimer();
        }
        super.onDestroy();
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    protected void showNotifyText(String msg) {
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }
}
