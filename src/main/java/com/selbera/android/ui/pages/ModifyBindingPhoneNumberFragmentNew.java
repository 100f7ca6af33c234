/*
 * Runs the screen that moves the account's bound phone number from an old number to a new one,
 * confirmed by an SMS code sent to the new number. Edits to either number field rerun checkInput,
 * which gates the buttons. checkOldNumber compares the old number with bundle.oldMobile and asks
 * the presenter to send a code. A successful send reveals the code row and locks the number
 * fields. A code typed in, or read from an incoming SMS, goes through submitConfirmaiton, then
 * checkVClistener, then the binding request, then checkCode. setBundle must be called before any
 * check, because checkOldNumber and submitConfirmaiton read and write bundle.
 */
package com.selbera.android.ui.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.App;
import com.selbera.android.manager.UserManager;
import com.selbera.android.mvp.presenter.UserRegisterPresenter;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.view.NotificationView;
import com.selbera.android.ui.view.TitleBuilder;
import com.selbera.android.ui.view.VerficationCodeView;
import com.selbera.android.util.LogUtil;
import com.selbera.android.util.Utils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.RequestListener;

import org.apache.http.HttpStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyBindingPhoneNumberFragmentNew extends AreaChooseBaseFragment implements View
        .OnClickListener {

    private static final String TAG = "ModifyBindingPhoneNumberFragment";

    private EditText edOldInputPhoneNumber;
    private EditText edNewInputPhoneNumber;
    private TextView mGetVerificationCode;
    private VerficationCodeView mVerfication;
    private TextView tvSubmitConfirmation;
    private LinearLayout llInputsms;

    private TextView tvOldArea;
    private TextView tvNewArea;
    private RelativeLayout mInputNewPhone;
    private TextView mTvNowPhoneArea;

    private long requestId = 0;
    /**
     * Area-code label text joined with the typed digits, recomputed by checkInput and
     * checkOldNumber; this is the string the code is sent to and the one written into
     * bundle.mobile.
     */
    private String newMobileInput;
    private String oldMobileInput;

    UserRegisterPresenter mPresenter;
    /**
     * Set only through setBundle; supplies oldMobile for the comparison and receives mobile and
     * confirmation before each server check.
     */
    private IRegisterController.RegisterBundle bundle;

    /**
     * Gives the base class the area label last tapped in onClick; it stays null until either area
     * label is tapped.
     */
    @Override
    protected TextView getPhoneAreaTextView() {
        return mTvNowPhoneArea;
    }

    /**
     * Shared by both number fields, so every edit to either one reruns checkInput.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int
                after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int
                count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInput();
        }
    };

    /**
     * Both numbers must pass Utils.isMobileVilied against their own area labels before the
     * get-code button is enabled. Submit needs a code longer than three characters: "1234" enables
     * it, "123" does not. Also refreshes the two joined number strings.
     */
    private void checkInput() {
        oldMobileInput = tvOldArea.getText().toString() + edOldInputPhoneNumber.getText()
                .toString();
        newMobileInput = tvNewArea.getText().toString() + edNewInputPhoneNumber.getText()
                .toString();

        if (Utils.isMobileVilied(tvNewArea.getText().toString(), edNewInputPhoneNumber.getText()
                .toString()) && Utils.isMobileVilied(tvOldArea.getText().toString(),
                edOldInputPhoneNumber.getText().toString())) {
            mGetVerificationCode.setEnabled(true);
        } else {
            mGetVerificationCode.setEnabled(false);
        }

        if (mVerfication.getVerficationCode().length() > 3) {
            tvSubmitConfirmation.setEnabled(true);
        } else {
            tvSubmitConfirmation.setEnabled(false);
        }
    }

    /**
     * Reads the raw PDUs from the broadcast extras and parses each into an SmsMessage, stopping at
     * the first body that yields a code. A missing extras bundle or "pdus" entry throws, and the
     * catch below only prints it.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();        //---get the SMS message
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                for (SmsMessage msg : msgs) {
                    if (handleMSM(msg.getMessageBody())) return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Messages that Utils.checkMessage accepts are ignored. Otherwise the first six-digit run with
     * no digit on either side is submitted: "code 123456." yields 123456, while "1234567" yields
     * nothing. Returns true only when a code was submitted.
     */
    private boolean handleMSM(String msg) {
        if (App.DEBUG) {
            LogUtil.e(TAG, "on message received:" + msg);
        }

        if (!Utils.checkMessage(msg)) {
            // a standalone run of exactly six digits is taken as the confirmation code
            Pattern continuousNumberPattern = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");
            Matcher m = continuousNumberPattern.matcher(msg);
            if (m.find()) {
                String confirmation = m.group();
                submitConfirmaiton(confirmation);
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_binding_new_phone_number;
    }

    /**
     * The views are bound before checkInput runs, since it reads them. The presenter is created
     * last, so the listeners that call it depend on user action coming after this method.
     */
    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        initComponent(rootView);
        initBroadcast();
        checkInput();
        mPresenter = new UserRegisterPresenter(getActivity());
    }

    public void setBundle(IRegisterController.RegisterBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The SMS row is INVISIBLE, keeping its layout space, until a code request returns 200.
     */
    private void initComponent(View view) {
        mGetVerificationCode = (TextView) view.findViewById(R.id.get_verification_code);
        mGetVerificationCode.setOnClickListener(this);
        mInputNewPhone = (RelativeLayout) view.findViewById(R.id.rl_input_new_phone_number);
        mInputNewPhone.setVisibility(View.VISIBLE);

        edOldInputPhoneNumber = (EditText) view.findViewById(R.id.et_input_old_phone_number);
        edOldInputPhoneNumber.setHint(R.string.pls_input_eleven_old_phone_number);
        edNewInputPhoneNumber = (EditText) view.findViewById(R.id.et_input_new_phone_number);
        edOldInputPhoneNumber.addTextChangedListener(textWatcher);
        edNewInputPhoneNumber.addTextChangedListener(textWatcher);

        tvOldArea = (TextView) view.findViewById(R.id.tv_old_area_code);
        tvOldArea.setOnClickListener(this);
        tvNewArea = (TextView) view.findViewById(R.id.tv_new_area_code);
        tvNewArea.setOnClickListener(this);

        llInputsms = (LinearLayout) view.findViewById(R.id.ll_input_sms);
        llInputsms.setVisibility(View.INVISIBLE);
        tvSubmitConfirmation = (TextView) view.findViewById(R.id.submit_verification_code);
        tvSubmitConfirmation.setOnClickListener(this);

        mVerfication = (VerficationCodeView) view.findViewById(R.id.verficationCodeView);
        // A resend from the code view reuses the last newMobileInput without rechecking the old
        // number.
        mVerfication.setMlistener(new VerficationCodeView.IVerficationListener() {
            @Override
            public void getVerficationCode() {
                mPresenter.requestConfirmationCode(newMobileInput, getVClistener);
            }
        });

        // Applies the same three-character threshold as checkInput; an empty or null string
        // disables submit.
        mVerfication.setWatcher(new VerficationCodeView.IVerficationWatcher() {

            @Override
            public void watchChanged(String s) {
                if (!TextUtils.isEmpty(s)) {
                    if (s.length() > 3) {
                        tvSubmitConfirmation.setEnabled(true);
                    } else {
                        tvSubmitConfirmation.setEnabled(false);
                    }
                } else {
                    tvSubmitConfirmation.setEnabled(false);
                }
            }
        });

        // The back arrow hides the keyboard for all three inputs before popping the screen.
        new TitleBuilder(view, R.id.title).setTitleTxt(getString(R
                .string.binding_phone_number)).setBackImgListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideIME(edOldInputPhoneNumber);
                Utils.hideIME(edNewInputPhoneNumber);
                Utils.hideIME(mVerfication.getEditText());
                getActivity().onBackPressed();
            }
        });

    }


    /**
     * The get-code button runs the full check with a code request. Submit passes null, so the
     * typed code is used. Either area label records itself as the current one before the chooser
     * opens.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_verification_code) {
            checkOldNumber(false);
        } else if (id == R.id.submit_verification_code) {
            submitConfirmaiton(null);
        } else if (id == R.id.tv_new_area_code || id == R.id.tv_old_area_code) {
            mTvNowPhoneArea = (TextView) v;
            replaceAreaChooseFragment();
        }
    }


    /**
     * Rechecks both numbers with onlycheck true, so no new code is requested. An auto-read code is
     * first placed into the code view. Both buttons are disabled while the check is in flight;
     * checkCode re-enables them on a failed binding.
     */
    private void submitConfirmaiton(String confirmation) {
        if (!checkOldNumber(true)) {
            return;
        }
        if (confirmation != null) {
            mVerfication.setText(confirmation);
        }
        if (mVerfication.getVerficationCode().length() > 3) {
            bundle.mobile = newMobileInput;
            bundle.confirmation = mVerfication.getVerficationCode();
            mPresenter.checkConfirmationCode(bundle, checkVClistener);
            tvSubmitConfirmation.setEnabled(false);
            mGetVerificationCode.setEnabled(false);
        } else {
            showNotifyText(getString(R.string.verfication_error));
        }
    }

    /**
     * The old number, area plus digits, must equal bundle.oldMobile exactly; only then is the new
     * number validated. Each failure shows its own notice and returns false. When onlycheck is
     * false, a passing check also requests a code for the new number.
     */
    public boolean checkOldNumber(boolean onlycheck) {
        oldMobileInput = tvOldArea.getText().toString() + edOldInputPhoneNumber.getText()
                .toString();
        newMobileInput = tvNewArea.getText().toString() + edNewInputPhoneNumber.getText()
                .toString();

        if (oldMobileInput.equals(bundle.oldMobile)) {
            if (Utils.isMobileVilied(tvNewArea.getText().toString(), edNewInputPhoneNumber.getText()
                    .toString())) {
                if (onlycheck == false) {
                    requestId = System.currentTimeMillis();
                    mPresenter.requestConfirmationCode(newMobileInput, getVClistener);
                }
                return true;
            } else {
                showNotifyText(getString(R.string.phone_check_failed));
            }
        } else {
            showNotifyText(getString(R.string.old_mobile_not_match));
        }
        return false;
    }

    /**
     * Freezes both area labels and both number fields so the number the code went to cannot
     * change; the code view and the buttons are untouched.
     */
    public void lockUi(boolean locked) {
        tvOldArea.setEnabled(!locked);
        tvNewArea.setEnabled(!locked);
        edOldInputPhoneNumber.setEnabled(!locked);
        edNewInputPhoneNumber.setEnabled(!locked);
    }

    /**
     * Response handling is posted to the main handler, and the isAdded check drops results that
     * arrive after the fragment is detached. A 200 swaps the get-code button for the code row,
     * starts the resend timer and locks the numbers. A 409 means the new number is already taken
     * and unlocks the fields. Any other status leaves the screen unchanged.
     */
    RequestListener<String> getVClistener = new RequestListener<String>() {
        @Override
        public void onResponse(final int statusCode, String value, Object tag) {
            LogUtil.e(tag.toString(), value + "  ::  " + statusCode);
            BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    if (HttpStatus.SC_OK == statusCode) {
                        showNotifyText(getString(R.string
                                .send_verification_code_to_x, newMobileInput));
                        mVerfication.startTimer();

                        mGetVerificationCode.setVisibility(View.GONE);
                        llInputsms.setVisibility(View.VISIBLE);

                        lockUi(true);
                    } else if (statusCode == HttpStatus.SC_CONFLICT) {
                        showNotifyText(getString(R.string.phone_existed_no_login));
                        lockUi(false);
                    }
                }
            });
        }
    };


    /**
     * Handles the answer to the code check. On 200 the same bundle, now carrying mobile and
     * confirmation, is sent for binding and every keyboard is hidden; any other status shows the
     * code error.
     */
    RequestListener<String> checkVClistener = new RequestListener<String>() {
        @Override
        public void onResponse(int statusCode, String value, Object tag) {
            LogUtil.e("checkVC", value + "  ::  " + statusCode);
            if (!isAdded()) {
                return;
            }
            if (HttpStatus.SC_OK == statusCode) {
                mPresenter.serverConfirmationCodeAndPassword(bundle, submitlistener);
                Utils.hideIME(edOldInputPhoneNumber);
                Utils.hideIME(edNewInputPhoneNumber);
                Utils.hideIME(mVerfication.getEditText());
            } else
                showNotifyText(getString(R.string.verfication_error));
        }
    };

    /**
     * When attached, checkCode drives the UI. When detached, only a 200 matters, and it still
     * updates the stored user mobile.
     */
    RequestListener<String> submitlistener = new RequestListener<String>() {
        @Override
        public void onResponse(int statusCode, String value, Object tag) {
            LogUtil.d("submit", value + "  ::  " + statusCode);
            if (isAdded()) {
                checkCode(statusCode);
            } else if (HttpStatus.SC_OK == statusCode) {
                // Left the screen: the number is bound all the same, so the local copy follows.
                UserManager.getInstance().updateUserMobile(newMobileInput);
            }
        }
    };

    @Override
    public String getFragmentName() {
        return TAG;
    }

    /**
     * Registered on the activity rather than the fragment, so onDestroy must unregister it there.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(smsReceiver, filter);
    }

    protected void showNotifyText(String msg) {
        NotificationView.showNotify(getActivity(), msg, R.id.notify_layout);
    }

    /**
     * On 200, the new number is saved to the bundle and UserManager, and after 1500 ms the screen
     * goes back if it is still attached. A 400 is a wrong code; other statuses show a generic
     * failure. Both of these unlock the fields and re-enable both buttons so the user can retry.
     */
    private void checkCode(int statusCode) {
        switch (statusCode) {
            case HttpStatus.SC_OK:
                Utils.hideIME(edOldInputPhoneNumber);
                Utils.hideIME(edNewInputPhoneNumber);
                Utils.hideIME(mVerfication.getEditText());
                bundle.mobile = newMobileInput;
                UserManager.getInstance().updateUserMobile(newMobileInput);
                showNotifyText(getString(R.string.bind_succeeded));
                BaseInfoManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getActivity().onBackPressed();
                        }
                    }
                }, 1500);
                break;

            case HttpStatus.SC_BAD_REQUEST:
                showNotifyText(getString(R.string.verfication_error));
                lockUi(false);
                tvSubmitConfirmation.setEnabled(true);
                mGetVerificationCode.setEnabled(true);
                break;
            default:
                showNotifyText(getString(R.string.request_failed));
                lockUi(false);
                tvSubmitConfirmation.setEnabled(true);
                mGetVerificationCode.setEnabled(true);
                break;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the call is wrapped so that super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
