/*
 * Runs the login screen's flows under Robolectric. Each test starts from the LoginActivity the
 * launcher opens, types into its fields and waits for server answers before checking the next
 * screen or the UserManager session. The registration and recovery tests go through requestCode,
 * which opens the phone step and asks the server for an SMS code. The test then reads that code
 * back with lastSmsCode. The last two tests call UserManager and RequestClient directly, with
 * awaitLogin waiting on the login callback.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.awaitLogin;
import static com.selbera.android.AccountTestSupport.click;
import static com.selbera.android.AccountTestSupport.launch;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.pictures;
import static com.selbera.android.AccountTestSupport.shows;
import static com.selbera.android.AccountTestSupport.type;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.StandInTest;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J2-J5 from the login screen the launcher opens, against the API stand-in: log in, register
 * (code, password, avatar from the picker, nickname), recover a password, pick an area code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // Without a saved session, the launcher sends the user to LoginActivity.
        login = next(launch(), LoginActivity.class);
    }

    @Test
    public void logInWithRightPasswordOnlyGoesHome() {
        server.addUser("+8613800000001", "secret", "Ann");
        // The number is typed without the "+86" prefix that addUser's number carries; the area
        // field supplies that prefix.
        type(login, R.id.et_input_phone_number, "13800000001");
        type(login, R.id.et_input_password, "wrong");
        click(login, R.id.bt_login);
        waitFor(() -> shows(login, login.getString(R.string.login_failed)));
        // A wrong password starts no activity and leaves no session.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserManager.getInstance().hasLogin());

        type(login, R.id.et_input_password, "secret");
        click(login, R.id.bt_login);
        waitFor(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", UserManager.getInstance().getUserInfo().getName());
    }

    @Test
    public void registerWithCodePasswordAvatarAndNicknameGoesHome() throws Exception {
        pictures("me.png");

        requestCode(R.id.tv_register, "13800000000");
        waitFor(() -> login.findViewById(R.id.et_input_sms) != null);
        // The code the server sent to this number is read back and typed in.
        type(login, R.id.et_input_sms, server.lastSmsCode("+8613800000000"));
        type(login, R.id.et_input_password, "secret");
        click(login, R.id.submit_verification_code);
        waitFor(() -> login.findViewById(R.id.user_icon) != null);
        // The account exists once the code and password are accepted; its id is used to check the
        // avatar and name later.
        String uid = server.userByMobile("+8613800000000").id;

        ImageView avatar = login.findViewById(R.id.user_icon);
        // The placeholder drawable is kept so the picture change can be detected by identity.
        Drawable none = avatar.getDrawable();
        click(login, R.id.user_icon);
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(LocalImageFolderActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.gv_images);
        waitFor(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // In this flow, a single tap in the picker finishes it, with no done button.
        assertTrue(picker.isFinishing());
        // Hands the picked image back, and login uploads it as the avatar.
        shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> server.user(uid).avatar != null && server.user(uid).avatar.length == 4);
        // Once the upload has answered, the picture shows.
        waitFor(() -> avatar.getDrawable() != none);

        // An emptied nickname leaves the field open to typing.
        type(login, R.id.input_nick, "");
        // The nickname field stays enabled after being emptied.
        assertTrue(login.findViewById(R.id.input_nick).isEnabled());
        type(login, R.id.input_nick, "Alice");
        click(login, R.id.submit);
        waitFor(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The nickname reaches the server and the local user info alike.
        assertEquals("Alice", server.user(uid).name);
        assertEquals("Alice", UserManager.getInstance().getUserInfo().getName());
    }

    @Test
    public void registeringAKnownPhoneOffersTheFilledLoginForm() {
        server.addUser("+8613800000002", "secret", "Bob");
        requestCode(R.id.tv_register, "13800000002");
        // A phone that already has an account gets a dialog instead of the code step.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> login.findViewById(R.id.bt_login) != null);
        // Accepting the dialog opens the login form with the number already filled in.
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.et_input_phone_number)).getText().toString());
    }

    @Test
    public void leavingBeforeTheCodeRequestAnswersStaysOnTheLoginForm() {
        click(login, R.id.tv_register);
        waitFor(() -> login.findViewById(R.id.get_verification_code) != null);
        type(login, R.id.et_input_phone_number, "13800000005");
        // Asks for a code, then leaves the page before the answer arrives.
        login.findViewById(R.id.get_verification_code).performClick();
        login.onBackPressed();
        // The request did reach the server.
        waitFor(() -> server.lastSmsCode("+8613800000005") != null);
        // The answer comes after the user went back.
        long answered = System.currentTimeMillis() + 500;
        // Gives the late answer half a second to arrive before the form is checked.
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNotNull(login.findViewById(R.id.bt_login));
        // The late answer does not bring back the code step.
        assertNull(login.findViewById(R.id.et_input_sms));
    }

    @Test
    public void recoveredPasswordLogsIn() {
        String uid = server.addUser("+8613800000003", "old", "Cat");
        requestCode(R.id.tv_forgot_password, "13800000003");
        waitFor(() -> login.findViewById(R.id.et_input_sms) != null);
        type(login, R.id.et_input_sms, server.lastSmsCode("+8613800000003"));
        type(login, R.id.et_input_password, "new");
        // With a valid code and a new password, recovery signs in and goes home.
        click(login, R.id.submit_verification_code);
        waitFor(() -> login.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The session belongs to the account created with the old password.
        assertEquals(uid, UserManager.getInstance().getUserId());
    }

    @Test
    public void recoveringAnUnknownPhoneOffersToRegister() {
        requestCode(R.id.tv_forgot_password, "13800000004");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog opens the first of the two registration steps, headed "(1/2)", with
        // the agreement row shown.
        waitFor(() -> shows(login, login.getString(R.string.register) + "(1/2)"));
        assertTrue(login.findViewById(R.id.ll_agree).isShown());
    }

    @Test
    public void chosenRegionShowsInTheAreaField() {
        click(login, R.id.tv_register);
        waitFor(() -> login.findViewById(R.id.get_verification_code) != null);
        click(login, R.id.tv_area_code);
        waitFor(() -> login.findViewById(R.id.lv_regions) != null
                && ((ListView) login.findViewById(R.id.lv_regions)).getChildCount() > 1);
        ListView regions = login.findViewById(R.id.lv_regions);
        // Picks the second region in the list; its area code replaces the one in the field.
        regions.performItemClick(regions.getChildAt(1), 1, 1);
        waitFor(() -> login.findViewById(R.id.get_verification_code) != null);
        assertEquals("+852", ((TextView) login.findViewById(R.id.tv_area_code)).getText().toString());
    }

    @Test
    public void oauthLoginLoadsTheProvidersUser() {
        // awaitLogin hands in a listener and blocks until it is called.
        awaitLogin(listener -> UserManager.getInstance().loginOauth("wechat", "wx-token", "openid-7", "union-7", listener));
        assertTrue(UserManager.getInstance().hasLogin());
        // The session's user name matches the one the server holds for the signed-in id.
        assertEquals(server.user(UserManager.getInstance().getUserId()).name, UserManager.getInstance().getUserInfo().getName());
    }

    @Test
    public void newUserLogsInWhileAListenerLeavesItsCallback() {
        // Requests a code and creates the account directly through RequestClient, without the
        // screens.
        RequestClient.confirmationCodeRequest("13800000009").executeSync(null);
        String code = server.lastSmsCode("13800000009");
        // A key of 200 is the HTTP success status for the create call.
        assertEquals(200, RequestClient.createNewUser("13800000009", "secret", code).executeSync(null).getKey());

        UserManager.getInstance().addLoginListener(new UserManager.LoginListener() {
            @Override
            public void onLogin(int status) {
                // The listener removes itself while onLogin is being delivered; the login must
                // still finish for the other listener.
                UserManager.getInstance().removeLoginListener(this);
            }

            @Override
            public void onLogout(int status) {
            }
        });
        // Signs in with the new account's credentials while the self-removing listener is
        // registered.
        awaitLogin(listener -> UserManager.getInstance().login(login, "13800000009", "secret", listener));
        assertEquals(server.userByMobile("13800000009").id, UserManager.getInstance().getUserId());
    }

    /**
     * From the login form, opens the phone step with the link linkId and asks for a code.
     */
    private void requestCode(int linkId, String phone) {
        // linkId chooses the flow, registration or password recovery; the phone is typed without a
        // prefix.
        click(login, linkId);
        waitFor(() -> login.findViewById(R.id.get_verification_code) != null);
        type(login, R.id.et_input_phone_number, phone);
        click(login, R.id.get_verification_code);
    }
}
