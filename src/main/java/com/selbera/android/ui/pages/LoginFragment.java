/*
 * Collects area code, mobile and password and logs in through UserManager, opening HomeActivity on
 * success. The area text view also opens the area chooser inherited from AreaChooseBaseFragment.
 * Register and password recovery pass the current area and phone to the host activity, and a
 * bundle given back through setRegisterBundle refills the form.
 */
package com.selbera.android.ui.pages;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.Utils;
import com.solrinia.core.utils.ActivityManager;

import org.apache.http.HttpStatus;

/**
 * The login form of LoginActivity: area code, mobile and password; the ways to register and to
 * recover a password start here.
 */
public class LoginFragment extends AreaChooseBaseFragment implements View.OnClickListener {

    private static final String TAG = "LoginFragment";

    private TextView mArea;
    private EditText mPhoneNumber;
    private EditText mPassword;

    private IRegisterController.RegisterBundle bundle;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(R.string.login)).setBackImgListener(null);
        mArea = (TextView) rootView.findViewById(R.id.tv_area_code);
        mPhoneNumber = (EditText) rootView.findViewById(R.id.et_input_phone_number);
        mPassword = (EditText) rootView.findViewById(R.id.et_input_password);
        mArea.setOnClickListener(this);
        rootView.findViewById(R.id.bt_login).setOnClickListener(this);
        rootView.findViewById(R.id.tv_register).setOnClickListener(this);
        rootView.findViewById(R.id.tv_forgot_password).setOnClickListener(this);
        // Applies a bundle that arrived before the view existed.
        fillPhone();
    }

    /**
     * Fills the form with the bundle's area and phone, now or once the view exists.
     */
    public void setRegisterBundle(IRegisterController.RegisterBundle bundle) {
        this.bundle = bundle;
        // Before onInitView the views are null, so filling waits for that call.
        if (getRootView() != null) {
            fillPhone();
        }
    }

    private void fillPhone() {
        if (bundle == null) {
            return;
        }
        // Empty bundle fields leave the current text alone. A filled phone also clears any typed
        // password.
        if (!TextUtils.isEmpty(bundle.area)) {
            mArea.setText(bundle.area);
        }
        if (!TextUtils.isEmpty(bundle.phone)) {
            mPhoneNumber.setText(bundle.phone);
            mPassword.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_area_code:
                replaceAreaChooseFragment();
                break;
            case R.id.tv_register:
                showRegister(IRegisterController.RegisterType.register);
                break;
            case R.id.tv_forgot_password:
                showRegister(IRegisterController.RegisterType.passwordRecovery);
                break;
        }
    }

    private void showRegister(IRegisterController.RegisterType type) {
        Utils.hideIME(mPhoneNumber);
        // This local bundle, separate from the field, carries what is typed now into the register
        // flow. The host activity must implement IRegisterController for the cast below.
        IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
        bundle.setRegisterType(type);
        bundle.area = mArea.getText().toString();
        bundle.phone = mPhoneNumber.getText().toString();
        ((IRegisterController) getActivity()).showRegister(bundle);
    }

    private void login() {
        String area = mArea.getText().toString();
        String phone = mPhoneNumber.getText().toString();
        String password = mPassword.getText().toString();
        // Checks run in order and stop at the first failure, so a bad number is reported before an
        // empty password.
        if (!Utils.isMobileVilied(area, phone)) {
            showNotifyText(getString(R.string.invalid_phone));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showNotifyText(getString(R.string.password_empty));
            return;
        }
        Utils.hideIME(mPassword);
        // The button stays disabled until the callback runs, which blocks a second login while one
        // is pending.
        setLoginEnabled(false);
        // The area text and the phone are joined with no separator to form the account.
        UserManager.getInstance().login(getActivity(), area + phone, password, new UserManager.LoginListener() {
            @Override
            public void onLogin(int status) {
                // A reply that arrives after the fragment is detached is dropped, and the button
                // is not re-enabled.
                if (!isAdded()) {
                    return;
                }
                setLoginEnabled(true);
                if (status == HttpStatus.SC_OK) {
                    ActivityManager.startActivity(getActivity(), HomeActivity.class, true);
                } else if (status < 0) {
                    showNotifyText(getString(R.string.network_error));
                } else {
                    showNotifyText(getString(R.string.login_failed));
                }
            }

            @Override
            public void onLogout(int status) {
            }
        });
    }

    private void setLoginEnabled(boolean enabled) {
        // Reads the root view, so it works only after onInitView.
        getRootView().findViewById(R.id.bt_login).setEnabled(enabled);
    }

    @Override
    protected TextView getPhoneAreaTextView() {
        return mArea;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    protected void showNotifyText(String msg) {
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }
}
