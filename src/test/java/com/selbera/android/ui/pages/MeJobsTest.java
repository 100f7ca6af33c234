package com.selbera.android.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.MainService;
import com.selbera.android.data.UploadImage;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.LocalImageFolderActivity;
import com.selbera.android.ui.activities.LoginActivity;
import com.selbera.android.ui.activities.UserDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * J10-J14: the Me tab, profile editing, changing the bound phone, another user's page and the
 * WeChat invite, each from the screen the user reaches it from, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    private static final String PASSWORD = "secret1";
    private ApiServer server;
    private String alice, bob;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.startForApp();
        app = RuntimeEnvironment.getApplication();
        alice = server.addUser("+8613800000001", PASSWORD, "Alice");
        bob = server.addUser("+8613800000002", PASSWORD, "Bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- J10 ---------------------------------------------------------------------------------

    @Test
    public void meTabShowsCreatedAndJoinedAlbumsAndOpensOne() {
        album(alice, "Mine");
        String theirs = album(bob, "Theirs");
        join(alice, theirs);

        HomeActivity home = openHome();
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        waitFor(() -> cell(grid, "Mine") != null && cell(grid, "Theirs") != null);
        assertEquals("Alice", text(home, R.id.tv_user_name));
        assertEquals("2 albums", text(home, R.id.tv_user_own_album));

        // The cover of an album others have joined opens it.
        cell(grid, "Theirs").findViewById(R.id.iv_album_item).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumDetail2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(theirs, next.getStringExtra("album_id"));
    }

    // ---- J11 ---------------------------------------------------------------------------------

    @Test
    public void editProfileRenamesChangesAvatarAndLogsOut() throws Exception {
        HomeActivity home = openEditProfile();
        EditText name = home.findViewById(R.id.et_edit_name);

        name.setText("  ");
        home.findViewById(R.id.tv_save_name).performClick();
        waitFor(() -> shows(home, app.getString(R.string.name_empty)));
        assertEquals("Alice", server.user(alice).name);

        name.setText("Alicia");
        home.findViewById(R.id.tv_save_name).performClick();
        waitFor(() -> "Alicia".equals(server.user(alice).name)
                && "Alicia".equals(UserManager.getInstance().getUserInfo().getName()));

        // Avatar: the picker answers with one picture, which goes up as the new avatar.
        home.findViewById(R.id.iv_edit_avatar).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(LocalImageFolderActivity.class.getName(), picker.getComponent().getClassName());
        File picture = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        ArrayList<UploadImage> chosen = new ArrayList<>();
        chosen.add(new UploadImage(picture.getPath()));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("path_list", chosen));
        waitFor(() -> server.user(alice).avatar != null && server.user(alice).avatar.length == 4);

        // Back on the Me tab the header shows the new name.
        home.onBackPressed();
        waitFor(() -> "Alicia".equals(text(home, R.id.tv_user_name)));

        openEditProfileFrom(home);
        home.findViewById(R.id.tv_logout).performClick();
        waitFor(() -> {
            Intent started = shadowOf(home).peekNextStartedActivity();
            return started != null && LoginActivity.class.getName().equals(started.getComponent().getClassName());
        });
        assertFalse(UserManager.getInstance().hasLogin());
    }

    // ---- J12 ---------------------------------------------------------------------------------

    @Test
    public void changeBoundPhoneWithTheCodeFromAnSms() {
        HomeActivity home = openEditProfile();
        home.findViewById(R.id.rl_edit_phone).performClick();
        waitFor(() -> home.findViewById(R.id.et_input_old_phone_number) != null);
        EditText oldNumber = home.findViewById(R.id.et_input_old_phone_number);
        ((EditText) home.findViewById(R.id.et_input_new_phone_number)).setText("13800000003");

        oldNumber.setText("13800000009");
        home.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> shows(home, app.getString(R.string.old_mobile_not_match)));
        assertEquals(null, server.lastSmsCode("+8613800000003"));

        oldNumber.setText("13800000001");
        home.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> server.lastSmsCode("+8613800000003") != null);
        String code = server.lastSmsCode("+8613800000003");

        // The code is read out of the incoming SMS.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("Your confirmation code is " + code + ".")}));
        waitFor(() -> "+8613800000003".equals(server.user(alice).mobile));
        waitFor(() -> shows(home, app.getString(R.string.bind_succeeded)));
    }

    // ---- J13 ---------------------------------------------------------------------------------

    @Test
    public void anotherUsersPageShowsTheirAlbumsAndCountsOnlyWhenOpen() {
        album(alice, "Mine");
        String theirs = album(bob, "Theirs");
        join(alice, theirs);
        signIn();

        UserDetailsActivity page = openUserPage(bob);
        RecyclerView grid = page.findViewById(R.id.recyclerview);
        waitFor(() -> cell(grid, "Theirs") != null && "Bob".equals(text(page, R.id.tv_user_name)));
        assertEquals(null, cell(grid, "Mine"));
        assertEquals("1 albums", text(page, R.id.tv_user_own_album));
        assertEquals(app.getString(R.string.friends_albums), textOf(grid, R.id.tv_my_album));

        // A user with closed albums and none to show: no counts, the empty list.
        String carol = server.addUser("+8613800000004", PASSWORD, "Carol");
        server.user(carol).openAlbum = false;
        UserDetailsActivity closed = openUserPage(carol);
        waitFor(() -> "Carol".equals(text(closed, R.id.tv_user_name))
                && shows(closed, app.getString(R.string.no_album_me)));
        assertEquals("", text(closed, R.id.tv_user_own_album));
    }

    // ---- J14 ---------------------------------------------------------------------------------

    @Test
    public void invitingToAnAlbumWithoutWeChatSaysItIsNotInstalled() {
        album(alice, "Mine");
        HomeActivity home = openHome();
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        waitFor(() -> cell(grid, "Mine") != null);

        cell(grid, "Mine").findViewById(R.id.iv_album_item).performClick();
        assertEquals(app.getString(R.string.not_install_wx), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private String album(String owner, String name) {
        return server.call(server.tokenFor(owner), "POST", "album", "{\"name\":\"" + name + "\"}").json().getString("id");
    }

    private void join(String userId, String albumId) {
        server.call(server.tokenFor(userId), "PUT", "join/" + server.album(albumId).inviteCode, "{}");
    }

    /**
     * Signs Alice in through UserManager (as the login screen does) and lets activities bind
     * MainService.
     */
    private void signIn() {
        final int[] status = {0};
        UserManager.getInstance().login(app, "+8613800000001", PASSWORD, new UserManager.LoginListener() {
            @Override
            public void onLogin(int s) {
                status[0] = s;
            }

            @Override
            public void onLogout(int s) {
            }
        });
        waitFor(() -> status[0] != 0);
        assertEquals(200, status[0]);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
    }

    private HomeActivity openHome() {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.recyclerview) != null);
        return home;
    }

    private HomeActivity openEditProfile() {
        HomeActivity home = openHome();
        openEditProfileFrom(home);
        return home;
    }

    private void openEditProfileFrom(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        // The list's first item is the header over the avatar.
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.tv_my_album) != null);
        grid.getChildAt(0).performClick();
        waitFor(() -> home.findViewById(R.id.et_edit_name) != null);
    }

    private UserDetailsActivity openUserPage(String userId) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserDetailsActivity.startActivity(from, userId, null, null, false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
    }

    private static View cell(RecyclerView grid, String albumName) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_album_item_name);
            if (name != null && albumName.equals(name.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return contains(activity.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the main looper (frames and posted results) until cond holds; requests run on real
     * threads against the stand-in.
     */
    private static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A GSM SMS-DELIVER PDU (no SMSC, 7-bit text) from +8613800000000.
     */
    private static byte[] smsPdu(String text) {
        byte[] head = {0x00, 0x04, 0x0D, (byte) 0x91, 0x68, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF0,
                0x00, 0x00, 0x52, 0x01, 0x01, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int c = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        byte[] pdu = new byte[head.length + packed.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(packed, 0, pdu, head.length, packed.length);
        return pdu;
    }
}
