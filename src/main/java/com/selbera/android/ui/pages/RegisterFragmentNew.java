/*
 * Drives the first of two steps in a phone-number flow: the user picks an area code, types a
 * number, and taps a button to request a confirmation code through UserRegisterPresenter. Every
 * reply reaches the listener, then checkCode, which either hands the shared RegisterBundle to the
 * host activity (cast to IRegisterController) for the next screen or shows a notice or dialog. The
 * bundle must be supplied through setRegisterBundle before the view is built, because onInitView
 * reads it straight away. The bundle is also written here (mobile, showNotify) and passed on. Back
 * presses, agreement links and the bind-mode notice all depend on the bundle's type and flags.
 */
package com.selbera.android.ui.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.Consts;
import com.selbera.android.manager.UserManager;
import com.selbera.android.mvp.presenter.UserRegisterPresenter;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.activities.SplashActivity;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.util.LogUtil;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.selbera.android.util.ViewUtil;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ClickUtils;
import com.solrinia.core.utils.LogUtils;

import org.apache.http.HttpStatus;

public class RegisterFragmentNew extends AreaChooseBaseFragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance.
     */
    private static final String TAG = "RegisterFragmentNew";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_MOBILE = "mobile";

    private View mAgreeLayout;
    private EditText mPhoneNumber;
    private TextView mGetVerificationCode;
    private TextView mNotify;
    private TextView mArea;

    /**
     * Created in onCreate against the hosting activity, then used for every confirmation-code
     * request.
     */
    UserRegisterPresenter mPresenter;

    /**
     * Every response, whatever its status, is routed to checkCode, which decides the UI reaction,
     * unless the user has left the screen by then.
     */
    RequestListener<String> listener = new RequestListener<String>() {
        public void onResponse(final int statusCode, final String value, final Object tag) {
            LogUtils.d(TAG, "statusCode: %d, value: %s, %s", statusCode, value, tag);
            // checkCode calls getString and getActivity, which need the fragment to be attached.
            if (!isAdded()) {
                return;
            }
            checkCode(statusCode);
        }
    };

    /**
     * Supplied from outside by setRegisterBundle rather than from arguments, and changed in place
     * here, so the host sees the new mobile and showNotify values.
     */
    private IRegisterController.RegisterBundle bundle;

    /**
     * Only type and mobile go into arguments; the RegisterBundle still has to be set separately
     * before the view is created.
     */
    public static RegisterFragmentNew newInstance(int type, String mobile) {
        RegisterFragmentNew fragment = new RegisterFragmentNew();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);
        bundle.putString(EXTRA_MOBILE, mobile);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new UserRegisterPresenter(getActivity());
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        mGetVerificationCode = (TextView) rootView.findViewById(R.id.get_verification_code);
        mNotify = (TextView) rootView.findViewById(R.id.notify_text);
        mArea = (TextView) rootView.findViewById(R.id.tv_area_code);
        mAgreeLayout = rootView.findViewById(R.id.ll_agree);

        mArea.setOnClickListener(this);
        mPhoneNumber = (EditText) rootView.findViewById(R.id.et_input_phone_number);

        // on create, should check phone number
        checkPhoneNumber();

        // Only afterTextChanged changes state: after every edit it re-runs checkPhoneNumber, so
        // the button follows the current input. The other two callbacks just log.
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d(TAG, "mPhoneNumber: +" + mPhoneNumber.getText());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                LogUtil.d(TAG, "mPhoneNumber: --" + mPhoneNumber.getText());
            }

            public void afterTextChanged(Editable s) {
                checkPhoneNumber();
                LogUtil.d(TAG, "mPhoneNumber: " + mPhoneNumber.getText());

            }
        });

        mGetVerificationCode.setOnClickListener(this);
        rootView.findViewById(R.id.tv_agreement).setOnClickListener(this);
        rootView.findViewById(R.id.tv_privacy).setOnClickListener(this);
        // The title is the bundle's title resource with "(1/2)" appended. Back hides the keyboard
        // first, then delegates to the activity's back handling, which reaches onBackPressed
        // below.
        new TitleBuilder(rootView, R.id.title).setTitleTxt(getString(bundle.title) + "(1/2)").setBackImgListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideIME(mPhoneNumber);
                getActivity().onBackPressed();
            }
        });

        // This runs after the watcher is attached. The area is filled before the number, so the
        // setText on the number triggers checkPhoneNumber with the new area already in place.
        initPhoneNum();



        if (bundle.registerType == IRegisterController.RegisterType.bind && bundle.showNotify) {

            // The notice is posted 300 ms later from the main handler, and dropped if the user has
            // left the screen by then. Clearing showNotify inside the runnable means it shows once
            // per bundle, even if the view is rebuilt.
            BaseInfoManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    showNotifyText(getString(R.string.bind_phone_prompt));
                    bundle.showNotify = false;
                }
            }, 300);
        }
        // The agreement and privacy links are shown only for a plain registration; every other
        // type hides them.
        if (bundle.registerType == IRegisterController.RegisterType.register) {
            mAgreeLayout.setVisibility(View.VISIBLE);

        } else {
            mAgreeLayout.setVisibility(View.GONE);

        }

    }

    @Override
    public boolean onBackPressed() {
        // For a bundle that is not new, the base class decides. For a new one the press is always
        // consumed (returns true), and logout starts only when ClickUtils.checkDoubleClickExit
        // returns true.
        if (!bundle.isNew) {
            return super.onBackPressed();
        } else {
            if (ClickUtils.checkDoubleClickExit()) {
                UserManager.getInstance().logout(new UserManager.LoginListener() {
                    @Override
                    public void onLogin(int statusCode) {

                    }

                    @Override
                    public void onLogout(int statusCode) {

                        if (isAdded()) {
                            // Only a successful logout reopens SplashActivity, but the activity is
                            // finished for any status, provided the fragment is still attached.
                            if (statusCode == HttpStatus.SC_OK) {
                                Intent intent = new Intent(getActivity(), SplashActivity.class);
                                startActivity(intent);
                            }

                            getActivity().finish();
                        }
                    }
                });
            }

            return true;
        }
    }

    private void initPhoneNum() {
        // Prefill needs a non-empty area and a phone of at least 5 characters. For example, area
        // "+1" with phone "1234" leaves both fields as they are.
        if (!TextUtils.isEmpty(bundle.area) && !TextUtils.isEmpty(bundle.phone) && bundle.phone.length() >= 5) {
            mArea.setText(bundle.area);
            mPhoneNumber.setText(bundle.phone);
        }
    }

    private void checkPhoneNumber() {
        String phoneNumber = mPhoneNumber.getText().toString();
        String area = mArea.getText().toString();
        // The button is enabled only when Utils.isMobileVilied accepts the current area text
        // together with the number.
        if (Utils.isMobileVilied(area, phoneNumber)) {
            mGetVerificationCode.setEnabled(true);
        } else {
            mGetVerificationCode.setEnabled(false);
        }

    }


    /**
     * Must be called before onInitView. Otherwise the bundle.title lookup there throws
     * NullPointerException.
     */
    public void setRegisterBundle(IRegisterController.RegisterBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_register_new;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    protected TextView getPhoneAreaTextView() {
        return mArea;
    }

    /**
     * Exposes the notice text view, found in onInitView, to the base class.
     */
    protected TextView getNotifyTextView() {
        return mNotify;
    }

    private void requestConfirmationCode() {
        // The area, phone and button views are locked while the request runs; checkCode unlocks them.
        setInputEnabled(false);
        // The mobile is the area text followed by the number, with no separator. For example, "+1"
        // and "5551234" become "+15551234".
        bundle.mobile = mArea.getText() + mPhoneNumber.getText().toString();
        mPresenter.requestConfirmationCode(bundle, listener);

        // Logs a custom event once the request has been handed to the presenter.
        UMutils.instance().diyEvent(UMutils.ID.EventClickSignUpFirstStep);
    }

    /**
     * Maps the confirmation-code response to the UI, with the inputs unlocked again. Status codes
     * not listed here are ignored otherwise, so the screen shows nothing for them.
     */
    private void checkCode(int statusCode) {
        // Unlocking first means every status, listed or not, leaves the inputs usable again. On
        // success this enables the button even if the number has since become invalid.
        setInputEnabled(true);
        switch (statusCode) {
            case HttpStatus.SC_OK:

                Utils.hideIME(mPhoneNumber);
                showSubmitVerificationCode();

                break;
            case HttpStatus.SC_BAD_REQUEST:
                showNotifyText(getString(R.string.invalid_phone));
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                // A fixed literal is shown here, not a string resource.
                showNotifyText(" internal_server_error ");
                break;
            case HttpStatus.SC_CONFLICT:
                Utils.hideIME(mPhoneNumber);
                if (bundle.registerType != IRegisterController.RegisterType.bind) {//不在绑定的时候才提示登陆
                    // The login action builds a new register-type bundle from the current fields
                    // and leaves the screen's own bundle untouched.
                    ViewUtil.aleartMessage(R.string.phone_existed, R.string.login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
                            bundle.setRegisterType(IRegisterController.RegisterType.register);
                            bundle.phone = mPhoneNumber.getText().toString();
                            bundle.area = mArea.getText().toString();
                            ((IRegisterController) getActivity()).mobileLogin(bundle);
                        }
                    }, getActivity());
                } else {
                    // In bind mode the dialog has no action button, only the message.
                    ViewUtil.aleartMessage(R.string.phone_existed_no_login, null, getActivity());
                }
                break;

            case HttpStatus.SC_NOT_FOUND: //手机号不存在，弹出提示框，跳转到注册页面
                Utils.hideIME(mPhoneNumber);
                // The register action passes a fresh register-type bundle with no phone or area,
                // so that screen starts empty.
                ViewUtil.aleartMessage(R.string.phone_not_existed_pls_register_first, R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
                        bundle.setRegisterType(IRegisterController.RegisterType.register);
                        ((IRegisterController) getActivity()).showRegister(bundle);
                    }
                }, getActivity());
                setInputEnabled(true);
                break;
        }
    }

    private void showSubmitVerificationCode() {
        // The mobile is rebuilt from the current views rather than reused from
        // requestConfirmationCode, so it matches what is on screen when the reply arrives.
        bundle.mobile = mArea.getText() + mPhoneNumber.getText().toString();
        ((IRegisterController) getActivity()).showConfirmationReceiver(bundle);
    }

    /**
     * Locks or unlocks all three inputs together. requestConfirmationCode and checkCode call it as
     * a pair around each request.
     */
    private void setInputEnabled(boolean enabled) {
        mArea.setEnabled(enabled);
        mPhoneNumber.setEnabled(enabled);
        mGetVerificationCode.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four clickable views registered in onInitView. Any other id is ignored.
        switch (v.getId()) {
            case R.id.get_verification_code:
                requestConfirmationCode();
                break;
            // Opens the area picker from the base class, which writes back into the view returned
            // by getPhoneAreaTextView.
            case R.id.tv_area_code:
                replaceAreaChooseFragment();
                break;
            case R.id.tv_agreement:
                showUserAgreement();
                break;
            case R.id.tv_privacy:
                showPrivacyPolicy();
                break;
        }

    }

    private void showUserAgreement() {
        // Sends an ACTION_VIEW intent, so whatever app handles the agreement URL opens it outside
        // this screen.
        Uri url = Uri.parse(Consts.URL_AGREE);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        getActivity().startActivity(intent);
    }

    private void showPrivacyPolicy() {
        Uri url = Uri.parse(Consts.URL_PRIVACY);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        getActivity().startActivity(intent);
    }


    protected void showNotifyText(String msg) {
        // The notice is shown in the activity's notify_layout container, not in mNotify.
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }

}
