package com.selbera.android.ui.activities;

import com.selbera.R;

/**
 * Implemented by the activities that host the phone registration steps: the phone step
 * (RegisterFragmentNew), the confirmation-code step and the login form.
 */
public interface IRegisterController {

    /**
     * Shows the phone step for the bundle's flow.
     */
    void showRegister(RegisterBundle bundle);

    /**
     * Shows the login form filled with the bundle's area and phone.
     */
    void mobileLogin(RegisterBundle bundle);

    /**
     * Shows the step that takes the confirmation code sent to bundle.mobile.
     */
    void showConfirmationReceiver(RegisterBundle bundle);

    /**
     * Choose the type through setRegisterType so the title and purpoze follow it.
     */
    enum RegisterType {
        register, bind, passwordRecovery
    }

    /**
     * State shared by the steps of one flow.
     */
    class RegisterBundle {
        /**
         * String id of the steps' title.
         */
        public int title = R.string.register;
        /**
         * The defaults match setRegisterType(register).
         */
        public RegisterType registerType = RegisterType.register;
        public boolean showNotify;
        public boolean isNew;
        public String area;
        public String phone;
        /**
         * The area code followed by the phone number, e.g. "+8613800000000".
         */
        public String mobile;
        /**
         * The purpose sent with the code request and with its check; derived from the type.
         */
        public String purpoze = "registration";
        public String confirmation;
        public String password;
        public String name;
        public String oldMobile;

        /**
         * Keeps title and purpoze in step: only passwordRecovery sends "password_recovery", while
         * bind and register both send "registration".
         */
        public void setRegisterType(RegisterType registerType) {
            this.registerType = registerType;
            if (registerType == RegisterType.passwordRecovery) {
                title = R.string.forgot_password;
                purpoze = "password_recovery";
            } else if (registerType == RegisterType.bind) {
                title = R.string.binding_phone_number;
                purpoze = "registration";
            } else {
                title = R.string.register;
                purpoze = "registration";
            }
        }

        /**
         * isNew: the user has no account yet, so leaving the flow logs out.
         */
        public void newUserBindPhone(boolean isNew) {
            this.isNew = isNew;
            // showNotify is set whether or not the user is new.
            this.showNotify = true;
        }
    }
}
