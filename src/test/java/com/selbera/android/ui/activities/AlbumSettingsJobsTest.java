/*
 * Drives the album detail and settings screens under Robolectric and checks both what the screens
 * show and what `server` records. Before each test, alice owns an album named Trip and bob has
 * joined it. A test opens the detail screen from the Me grid, or by id for the member, and then
 * reaches AlbumSettingActivity through settingsFrom. settingsFrom builds that activity from the
 * intent the detail screen started for a result. Changes made in settings reach the detail screen
 * only when back hands it the settings result, so any test that reads the detail screen afterwards
 * must call back first.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.cell;
import static com.selbera.android.AccountTestSupport.click;
import static com.selbera.android.AccountTestSupport.confirm;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.openById;
import static com.selbera.android.AccountTestSupport.openFromGrid;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.text;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * J24, J26, J28-J31: sharing, the QR invite and the album settings, from the detail screen opened
 * on the Me grid (a member's by its id), against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumSettingsJobsTest extends TwoUsersTest {

    /**
     * Id of the album setUp creates; the tests query it through server.album(trip).
     */
    private String trip;

    @Before
    public void setUp() throws Exception {
        // Alice owns the album, so signing in with the first number reaches the owner's settings,
        // as the noPush check on alice in J28 shows.
        trip = album(server, alice, "{\"name\":\"Trip\"}");
        // Bob's membership is what J30 removes and what J31 hands ownership to.
        join(server, bob, trip);
    }

    // J28
    @Test
    public void renamingAndTurningCommentsOffShowsOnTheDetailScreen() {
        AlbumDetail2Activity detail = openTrip("+8613800000001");
        // Waiting for et_settings_name means the settings fragment is laid out before its fields
        // are filled in.
        AlbumSettingActivity settings = openSettings(detail, R.id.title_album_setting, R.id.et_settings_name);
        ((EditText) settings.findViewById(R.id.et_settings_name)).setText("Trip 2");
        ((CheckBox) settings.findViewById(R.id.cb_settings_comment_off)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.cb_settings_no_push)).setChecked(true);
        click(settings, R.id.bt_settings_save);
        // Name, comment-off and no-push go out in one save, so waiting on both the name and noPush
        // ensures the request was handled before commentOff is asserted.
        waitFor(() -> server.album(trip).noPush.contains(alice) && "Trip 2".equals(server.album(trip).name));
        assertTrue(server.album(trip).commentOff);
        // The app takes the new values once the server's answer is back.
        waitFor(() -> app().getString(R.string.save_succeeded_settings).equals(ShadowToast.getTextOfLatestToast()));

        // Without passing the settings result back, tv_album_name would still show "Trip".
        back(settings, detail);
        assertEquals("Trip 2", text(detail, R.id.tv_album_name));
    }

    // J29
    @Test
    public void ownerDeletesTheAlbumAndItLeavesTheGrid() {
        // Home is kept so the grid can be checked once the album is gone.
        HomeActivity home = openHome("+8613800000001");
        AlbumDetail2Activity detail = open(home, "Trip");
        AlbumSettingActivity settings = openSettings(detail, R.id.title_album_setting, R.id.bt_settings_delete);
        // The owner gets delete but not quit; J30 checks the reverse for a member.
        assertEquals(View.GONE, settings.findViewById(R.id.bt_settings_quit).getVisibility());
        click(settings, R.id.bt_settings_delete);
        confirm();
        // Both screens must finish, the settings screen and the detail screen that started it.
        waitFor(() -> settings.isFinishing() && detail.isFinishing());
        assertEquals(app().getString(R.string.delete_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(server.album(trip).deleted);
        // The cell leaves the grid asynchronously, so the test waits for cell to return null
        // rather than asserting at once.
        waitFor(() -> cell(home, "Trip") == null);
    }

    // J30
    @Test
    public void memberQuitsTheAlbum() {
        // Signs in as bob; the album is then opened by id, so the home activity is not needed.
        openHome("+8613800000002");
        AlbumDetail2Activity detail = openById(trip);
        // Opening by id skips the open helper, so this wait does its job before the settings
        // button is tapped.
        waitFor(() -> detail.findViewById(R.id.title_album_setting).isShown());
        AlbumSettingActivity settings = openSettings(detail, R.id.title_album_setting, R.id.bt_settings_quit);
        assertEquals(View.GONE, settings.findViewById(R.id.bt_settings_delete).getVisibility());
        // A member cannot edit the album name.
        assertFalse(settings.findViewById(R.id.et_settings_name).isEnabled());
        click(settings, R.id.bt_settings_quit);
        confirm();
        waitFor(() -> settings.isFinishing() && detail.isFinishing());
        assertEquals(app().getString(R.string.quit_album_succeeded), ShadowToast.getTextOfLatestToast());
        // Quitting removes bob's key from the album's member map.
        assertFalse(server.album(trip).members.containsKey(bob));
    }

    // J31
    @Test
    public void transferringOwnershipMakesTheChosenMemberOwner() {
        AlbumDetail2Activity detail = openTrip("+8613800000001");
        AlbumSettingActivity settings = openSettings(detail, R.id.title_album_setting, R.id.bt_settings_transfer);
        click(settings, R.id.bt_settings_transfer);
        // The transfer button shows the members in a popup window whose content view is a
        // ListView, taken from the app's latest popup.
        ListView members = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Two rows, one for alice and one for bob.
        waitFor(() -> members.getChildCount() == 2);
        View bobRow = row(members, "Bob");
        // The owner's row is labelled with the owner_x_settings format, so alice appears as that
        // formatted string rather than her bare name.
        assertTrue(row(members, app().getString(R.string.owner_x_settings, "Alice")) != null);
        // performItemClick needs the row's position, which is looked up from its view.
        members.performItemClick(bobRow, members.getPositionForView(bobRow), 0);
        // After the transfer, the server's owner is bob and adapter item 1, bob's row, carries the
        // owner label.
        waitFor(() -> bob.equals(server.album(trip).owner)
                && app().getString(R.string.owner_x_settings, "Bob").equals(members.getAdapter().getItem(1)));

        back(settings, detail);
        // The new owner's name arrives asynchronously after the result is delivered, so the test
        // waits for it.
        waitFor(() -> "Bob".equals(text(detail, R.id.tv_owner_name)));
        assertEquals("owner", server.album(trip).members.get(bob).role);
    }

    // J24
    @Test
    public void sharingToWeChatWithoutWeChatSaysItIsNotInstalled() {
        AlbumDetail2Activity detail = openTrip("+8613800000001");
        click(detail, R.id.tv_bar_share);
        // The share dialog is a plain Dialog; its tv_share_wx entry is tapped directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wx).performClick();
        assertEquals(app().getString(R.string.not_install_wx), ShadowToast.getTextOfLatestToast());
        // Share count 0 means the failed attempt recorded no share on the server.
        assertEquals(0, server.album(trip).shares);
    }

    // J26
    @Test
    public void savingTheQrInviteWritesASharePicture() throws Exception {
        // Alice never set an avatar: the picture takes the placeholder.
        AlbumDetail2Activity detail = openTrip("+8613800000001");
        // The owner's name must be loaded before the invite picture is built from the detail
        // screen.
        waitFor(() -> "Alice".equals(text(detail, R.id.tv_owner_name)));

        click(detail, R.id.tv_bar_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_qr).performClick();
        // The QR entry starts AlbumSettingActivity for a result; settingsFrom waits until
        // iv_qr_code exists.
        AlbumSettingActivity invite = settingsFrom(detail, R.id.iv_qr_code);
        assertTrue(((ImageView) invite.findViewById(R.id.iv_qr_code)).getDrawable() != null);
        click(invite, R.id.bt_save_qr);
        // The expected file sits in the public Pictures directory and is named "album_" plus the
        // album id plus ".png". For an id of "a1" that gives album_a1.png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album_" + trip + ".png");
        assertTrue(saved.length() > 0);
        // The NATIVE graphics mode on the class makes bitmaps hold real pixels, so the saved file
        // decodes and its width can be checked.
        assertEquals(720, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private AlbumDetail2Activity openTrip(String mobile) {
        // Signs in with the given number, then opens Trip from the grid.
        return open(openHome(mobile), "Trip");
    }

    /** Taps the album on the Me grid and opens the detail screen once it shows the album. */
    private static AlbumDetail2Activity open(HomeActivity home, String name) {
        AlbumDetail2Activity detail = openFromGrid(home, name);
        waitFor(() -> detail.findViewById(R.id.title_album_setting).isShown());
        return detail;
    }

    /**
     * button is the view tapped on the detail screen; shownId is the view that must exist before
     * the settings screen is returned.
     */
    private static AlbumSettingActivity openSettings(AlbumDetail2Activity detail, int button, int shownId) {
        click(detail, button);
        return settingsFrom(detail, shownId);
    }

    /** The settings activity the detail screen started, once its fragment shows the view shownId. */
    private static AlbumSettingActivity settingsFrom(Activity detail, int shownId) {
        // Takes the next queued start-for-result intent and removes it from the queue.
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        // setup takes the activity through create, start and resume, so its fragment is attached.
        AlbumSettingActivity settings = Robolectric.buildActivity(AlbumSettingActivity.class, intent).setup().get();
        // The fragment's views appear after setup, so the test waits until shownId is found.
        waitFor(() -> settings.findViewById(shownId) != null);
        return settings;
    }

    /** Back on the settings screen; its result goes to the detail screen. */
    private static void back(AlbumSettingActivity settings, AlbumDetail2Activity detail) {
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The request intent is rebuilt for the AlbumSettingActivity component so Robolectric can
        // match it to the earlier start-for-result and deliver the code and data the settings
        // screen set.
        shadowOf(detail).receiveResult(new Intent(detail, AlbumSettingActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /**
     * Returns the first laid-out child whose text equals text, or null if none matches. Every
     * child is read as a TextView, and only rows already created as child views are searched.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
