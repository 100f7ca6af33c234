/*
 * Checks the home screen that the launcher opens after a saved sign-in. setUp registers Dan, signs
 * in and follows the launcher to HomeActivity, then waits for UserAlbumFragment. The tests check
 * the tabs and event syncing, and three ways out of home back to an earlier screen. Those exits
 * are a revoked token, a logout from the profile page, and backing twice out of a new user's
 * registration.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.click;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.launch;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.StandInTest;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.pages.RegisterFragmentNew;
import com.selbera.android.ui.pages.UserAlbumFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J6, J7 and J9 from the home screen the launcher opens for a saved session, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends StandInTest {

    /**
     * Dan's server id; the tests create albums and revoke tokens against it.
     */
    private String uid;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        uid = server.addUser("+8613800000005", "secret", "Dan");
        signIn("+8613800000005", "secret");
        // With a saved session, the activity the launcher starts is HomeActivity.
        home = next(launch(), HomeActivity.class);
        waitFor(() -> home.getLocalFragmentManager().getCurrentFragment() instanceof UserAlbumFragment);
    }

    @Test
    public void homeShowsTabsAndSyncsEvents() {
        // The main service is bound once home is up.
        assertNotNull(home.getMainService());
        assertTrue(home.findViewById(R.id.home_bottom_bar).isShown());
        assertTrue(home.findViewById(R.id.tab_me).isSelected());
        assertTrue(home.findViewById(R.id.tab_moments).isShown());
        assertTrue(home.findViewById(R.id.tab_discover).isShown());
        assertTrue(home.findViewById(R.id.tab_create_album).isShown());
        // Bob joining Dan's album is an event for Dan, which the event service fetches within 30 s.
        String trip = album(server, uid, "{\"name\":\"Trip\"}");
        join(server, server.addUser("+8613800000006", "secret", "Bob"), trip);
        List<TransitionMessage> synced = new ArrayList<>();
        // Collects every message the transition manager passes on.
        TransitionManager.TransitionListener listener = synced::add;
        TransitionManager.getInstance().addTransitionListener(listener, 1);
        // Moves the main looper on by 31 seconds, past the 30-second fetch interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> !synced.isEmpty());
        // The manager is a singleton, so the listener is removed to keep it from outliving the
        // test.
        TransitionManager.getInstance().removeTransitionListener(listener);
    }

    @Test
    public void invalidTokenSendsBackToLogin() {
        // After revocation, the next authenticated call fails; reloadUserInfoFromServer triggers
        // that call.
        server.revokeTokens(uid);
        UserManager.getInstance().reloadUserInfoFromServer(null);
        waitFor(() -> home.isFinishing());
        assertEquals(app().getString(R.string.access_token_error), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The failed token clears the session and sends home back to the login screen.
        assertFalse(UserManager.getInstance().hasLogin());
    }

    @Test
    public void logOutFromEditProfile() {
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        waitFor(() -> grid.getChildCount() > 0);
        // The first cell of the Me grid opens the profile page that holds the logout entry.
        grid.getChildAt(0).performClick();
        waitFor(() -> home.findViewById(R.id.tv_logout) != null);
        // The bottom bar hides while the profile page is open.
        assertFalse(home.findViewById(R.id.home_bottom_bar).isShown());
        click(home, R.id.tv_logout);
        waitFor(() -> home.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserManager.getInstance().hasLogin());
    }

    @Test
    public void newUserLeavingRegistrationTwiceIsLoggedOut() {
        IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
        bundle.setRegisterType(IRegisterController.RegisterType.register);
        // Marks the registration as a new user's phone binding, the case in which backing out logs
        // out.
        bundle.newUserBindPhone(true);
        home.showRegister(bundle);
        waitFor(() -> home.getLocalFragmentManager().getCurrentFragment() instanceof RegisterFragmentNew);
        home.onBackPressed();
        // The first back press stays on the registration page.
        assertTrue(home.getLocalFragmentManager().getCurrentFragment() instanceof RegisterFragmentNew);
        home.onBackPressed();
        waitFor(() -> home.isFinishing());
        // The second back press signs the user out and goes to the splash screen, not to login.
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserManager.getInstance().hasLogin());
    }
}
