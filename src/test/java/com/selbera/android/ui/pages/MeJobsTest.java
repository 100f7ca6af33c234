/*
 * Tests the Me tab, profile editing, changing the bound phone, another user's page and the album
 * invite. Each is driven through HomeActivity or UserDetailsActivity, and the results are checked
 * against the inherited server and the local UserManager. openEditProfileFrom reaches the edit
 * screen by clicking the first item in the Me grid. openUserPage captures the intent
 * UserDetailsActivity's own starter builds and launches that intent. smsPdu packs text into an SMS
 * PDU, so a broadcast can deliver a verification code the way a real message would.
 */
package com.selbera.android.ui.pages;

import static com.selbera.android.AccountTestSupport.PASSWORD;
import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.cell;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.shows;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.text;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;
import com.selbera.android.data.UploadImage;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.IRegisterController;
import com.selbera.android.ui.activities.LocalImageFolderActivity;
import com.selbera.android.ui.activities.LoginActivity;
import com.selbera.android.ui.activities.UserDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * J10-J14: the Me tab, profile editing, changing the bound phone, another user's page and the
 * WeChat invite, each from the screen the user reaches it from, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest extends TwoUsersTest {

    // ---- J10 ---------------------------------------------------------------------------------

    @Test
    public void meTabShowsOwnedAlbumsOnEveryOpenAndOpensOne() {
        // Alice owns Mine, which bob joins, and is only a member of bob's Theirs. The grid must
        // show only the album she owns.
        String mine = album(server, alice, "{\"name\":\"Mine\"}");
        join(server, bob, mine);
        join(server, alice, album(server, bob, "{\"name\":\"Theirs\"}"));

        HomeActivity home = openHome("+8613800000001");
        waitFor(() -> cell(home, "Mine") != null);
        assertEquals(null, cell(home, "Theirs"));
        assertEquals("Alice", text(home, R.id.tv_user_name));
        // The header count is expected to read 2, counting the joined album as well.
        assertEquals("2 albums", text(home, R.id.tv_user_own_album));

        // The cover of an album others have joined opens it.
        cell(home, "Mine").findViewById(R.id.iv_album_item).performClick();
        // The started intent names the album detail screen and carries the album id under
        // "album_id".
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumDetail2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(mine, next.getStringExtra("album_id"));

        // Opened again, the grid comes from the database, with the same albums.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> cell(again, "Mine") != null);
        assertEquals(null, cell(again, "Theirs"));
    }

    // ---- J11 ---------------------------------------------------------------------------------

    @Test
    public void editProfileRenamesChangesAvatarAndLogsOut() throws Exception {
        HomeActivity home = openEditProfile();
        EditText name = home.findViewById(R.id.et_edit_name);

        // A name of only spaces is rejected with a message, and the server keeps the old name.
        name.setText("  ");
        home.findViewById(R.id.tv_save_name).performClick();
        waitFor(() -> shows(home, app().getString(R.string.name_empty)));
        assertEquals("Alice", server.user(alice).name);

        name.setText("Alicia");
        home.findViewById(R.id.tv_save_name).performClick();
        // A valid rename must reach both the server and the locally cached user info.
        waitFor(() -> "Alicia".equals(server.user(alice).name)
                && "Alicia".equals(UserManager.getInstance().getUserInfo().getName()));

        // Avatar: the picker answers with one picture, which goes up as the new avatar.
        home.findViewById(R.id.iv_edit_avatar).performClick();
        // The avatar button opens the image picker. The test then hands back a result whose
        // "path_list" holds one UploadImage pointing at a 4-byte temporary file.
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(LocalImageFolderActivity.class.getName(), picker.getComponent().getClassName());
        File picture = File.createTempFile("avatar", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        ArrayList<UploadImage> chosen = new ArrayList<>();
        chosen.add(new UploadImage(picture.getPath()));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("path_list", chosen));
        // An uploaded avatar of exactly 4 bytes shows the picked file went up whole.
        waitFor(() -> server.user(alice).avatar != null && server.user(alice).avatar.length == 4);

        // Back on the Me tab the header shows the new name.
        home.onBackPressed();
        waitFor(() -> "Alicia".equals(text(home, R.id.tv_user_name)));

        openEditProfileFrom(home);
        home.findViewById(R.id.tv_logout).performClick();
        // peekNextStartedActivity leaves the intent queued, so polling it inside the wait loses
        // nothing. Logout must open the login screen and clear the signed-in state.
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
        // The binding form is inflated after the click, so the fields are read only once it
        // exists.
        waitFor(() -> home.findViewById(R.id.et_input_old_phone_number) != null);
        EditText oldNumber = home.findViewById(R.id.et_input_old_phone_number);
        ((EditText) home.findViewById(R.id.et_input_new_phone_number)).setText("13800000003");

        // An old number that is not the bound one shows a mismatch message, and no code is sent to
        // the new number.
        oldNumber.setText("13800000009");
        home.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> shows(home, app().getString(R.string.old_mobile_not_match)));
        assertEquals(null, server.lastSmsCode("+8613800000003"));

        // The correct old number is typed without the +86 prefix. The code is then expected at the
        // new number in its +86 form.
        oldNumber.setText("13800000001");
        home.findViewById(R.id.get_verification_code).performClick();
        waitFor(() -> server.lastSmsCode("+8613800000003") != null);
        String code = server.lastSmsCode("+8613800000003");

        // The code is read out of the incoming SMS.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("Your confirmation code is " + code + ".")}));
        waitFor(() -> "+8613800000003".equals(server.user(alice).mobile));
        waitFor(() -> shows(home, app().getString(R.string.bind_succeeded)));

        // Leaving before the screen closes itself just goes back to the profile.
        home.onBackPressed();
        // The back press comes right after success. Two seconds of looper time cover any delayed
        // close, and the profile's name field must still be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(home.findViewById(R.id.et_edit_name));
    }

    @Test
    public void leavingThePhoneBindingScreenAtOnceGoesBack() {
        HomeActivity home = openHome("+8613800000001");
        // As the Moments tab's button does for a user with no bound phone.
        IRegisterController.RegisterBundle bundle = new IRegisterController.RegisterBundle();
        bundle.setRegisterType(IRegisterController.RegisterType.bind);
        bundle.newUserBindPhone(false);
        home.showRegister(bundle);
        waitFor(() -> home.findViewById(R.id.et_input_phone_number) != null);
        // Going back at once and idling one second of looper time must remove the form.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(home.findViewById(R.id.et_input_phone_number));
    }

    // ---- J13 ---------------------------------------------------------------------------------

    @Test
    public void anotherUsersPageShowsTheirAlbumsAndCountsOnlyWhenOpen() {
        // Alice owns Mine and has joined bob's Theirs. She is signed in without opening her home
        // screen, since only bob's page is tested.
        album(server, alice, "{\"name\":\"Mine\"}");
        String theirs = album(server, bob, "{\"name\":\"Theirs\"}");
        join(server, alice, theirs);
        signIn("+8613800000001", PASSWORD);

        UserDetailsActivity page = openUserPage(bob);
        RecyclerView grid = page.findViewById(R.id.recyclerview);
        waitFor(() -> cell(page, "Theirs") != null && "Bob".equals(text(page, R.id.tv_user_name)));
        assertEquals(null, cell(page, "Mine"));
        // Bob's page counts his one album, and the grid header uses the friends' albums label
        // instead of the Me tab's.
        assertEquals("1 albums", text(page, R.id.tv_user_own_album));
        assertEquals(app().getString(R.string.friends_albums), text(grid, R.id.tv_my_album));

        // A user with closed albums and none to show: no counts, the empty list.
        String carol = server.addUser("+8613800000004", PASSWORD, "Carol");
        server.user(carol).openAlbum = false;
        UserDetailsActivity closed = openUserPage(carol);
        waitFor(() -> "Carol".equals(text(closed, R.id.tv_user_name))
                && shows(closed, app().getString(R.string.no_album_me)));
        assertEquals("", text(closed, R.id.tv_user_own_album));
    }

    // ---- J14 ---------------------------------------------------------------------------------

    @Test
    public void invitingToAnAlbumWithoutWeChatSaysItIsNotInstalled() {
        album(server, alice, "{\"name\":\"Mine\"}");
        HomeActivity home = openHome("+8613800000001");
        waitFor(() -> cell(home, "Mine") != null);

        // Nobody else has joined this album, so its cover starts the WeChat invite and not the
        // detail screen. Without WeChat it only toasts.
        cell(home, "Mine").findViewById(R.id.iv_album_item).performClick();
        assertEquals(app().getString(R.string.not_install_wx), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private HomeActivity openEditProfile() {
        HomeActivity home = openHome("+8613800000001");
        openEditProfileFrom(home);
        return home;
    }

    private void openEditProfileFrom(HomeActivity home) {
        // The Me grid's first child is the header; its tv_my_album view shows it is bound before
        // it is clicked.
        RecyclerView grid = home.findViewById(R.id.recyclerview);
        // The list's first item is the header over the avatar.
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.tv_my_album) != null);
        grid.getChildAt(0).performClick();
        waitFor(() -> home.findViewById(R.id.et_edit_name) != null);
    }

    private UserDetailsActivity openUserPage(String userId) {
        // A plain Activity serves as the launcher, so UserDetailsActivity's starter builds its
        // real intent. That intent is then used to create the page itself.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UserDetailsActivity.startActivity(from, userId, null, null, false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
    }

    /**
     * A GSM SMS-DELIVER PDU (no SMSC, 7-bit text) from +8613800000000.
     */
    private static byte[] smsPdu(String text) {
        // The last header byte is the character count of the text.
        byte[] head = {0x00, 0x04, 0x0D, (byte) 0x91, 0x68, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF0,
                0x00, 0x00, 0x52, 0x01, 0x01, 0x21, 0x43, 0x65, 0x00, (byte) text.length()};
        // Seven bits per character, rounded up to whole bytes: 8 characters take (56 + 7) / 8 = 7
        // bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7·i. The & 0x7F keeps its low 7 bits.
            int bit = i * 7;
            int c = text.charAt(i) & 0x7F;
            // The character's low bits go into byte bit / 8, shifted up by bit % 8.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            // At an offset of 0 or 1 all 7 bits fit in one byte. Beyond that the top bits spill
            // into the next byte. For example, i = 1 gives bit 7, so byte 0 takes c << 7 and byte
            // 1 takes c >> 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        // The PDU is the header followed directly by the packed text.
        byte[] pdu = new byte[head.length + packed.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(packed, 0, pdu, head.length, packed.length);
        return pdu;
    }
}
