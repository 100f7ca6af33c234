/*
 * Starts on the login form, filled from the area and phone extras. The registration and
 * password-recovery steps replace the current page. mobileLogin clears the back stack and refills
 * the one login form that is kept.
 */
package com.selbera.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.selbera.R;
import com.selbera.android.ui.pages.ConfirmationCodeFragment;
import com.selbera.android.ui.pages.LoginFragment;
import com.selbera.android.ui.pages.RegisterFragmentNew;

/**
 * Login by mobile and password, and the phone steps of registration and password recovery.
 */
public class LoginActivity extends AppBaseActivity implements IRegisterController {

    private LoginFragment mLoginFragment;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentResId() {
        return R.id.fragment_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // With no extras, as from startActivity(Activity), area and phone are null.
        RegisterBundle bundle = new RegisterBundle();
        bundle.area = getIntent().getStringExtra("area");
        bundle.phone = getIntent().getStringExtra("phone");
        mobileLogin(bundle);
    }

    @Override
    public void showRegister(RegisterBundle bundle) {
        RegisterFragmentNew fragment = new RegisterFragmentNew();
        fragment.setRegisterBundle(bundle);
        getLocalFragmentManager().replaceFragment(fragment);
    }

    /**
     * Goes back to the login form, the first screen, and fills it from the bundle.
     */
    @Override
    public void mobileLogin(RegisterBundle bundle) {
        // Popping inclusively clears every registration step, so Back from the form doesn't return
        // to them.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The form is made and added only once; later calls only give it the new bundle.
        if (mLoginFragment == null) {
            mLoginFragment = new LoginFragment();
            getLocalFragmentManager().addFirstFragment(mLoginFragment);
        }
        mLoginFragment.setRegisterBundle(bundle);
    }

    @Override
    public void showConfirmationReceiver(RegisterBundle bundle) {
        ConfirmationCodeFragment fragment = new ConfirmationCodeFragment();
        fragment.setRegisterBundle(bundle);
        // The confirmation step gets the same bundle, carrying the mobile and purpose set by the
        // phone step.
        getLocalFragmentManager().replaceFragment(fragment);
    }
}
