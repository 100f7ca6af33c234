/*
 * Exercises HomeActivity's Moments, contacts and Discover tabs, plus the row measuring of
 * AvatarTagGroup. Contact reads are answered by PhoneBook, an in-memory ContentProvider registered
 * under the contacts authority before each test. Tests fill PhoneBook.rows and grant or withhold
 * READ_CONTACTS through the application shadow. They then open Moments with openMoments and tap
 * its bottom button to start the contact sync. Albums are located in a RecyclerView by the name
 * shown in a laid-out cell, and navigation is checked through the intents the home shadow
 * recorded.
 */
package com.selbera.android.ui.pages;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.contains;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.shows;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;
import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.activities.UserDetailsActivity;
import com.selbera.android.ui.view.AvatarTagGroup;
import com.selbera.android.util.UMutils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * J41-J43: Moments (friends' albums found through the phone's contacts), the contacts list and
 * Discover's hot albums, from the home screen's tabs against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest extends TwoUsersTest {

    /**
     * rows is static and outlives a test, so it is emptied first. The provider is then registered
     * under ContactsContract.AUTHORITY, so contact queries from the app reach it.
     */
    @Before
    public void setUp() throws Exception {
        PhoneBook.rows.clear();
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    }

    // ---- J41 ---------------------------------------------------------------------------------

    @Test
    public void agreeingShowsTheAlbumsOfContactsInTheApp() {
        String trip = album(server, bob, "{\"name\":\"Trip\",\"is_private\":false}");
        // Bob's number has spaces and no country code and is still expected to match bob's
        // account. Dan's is written with dashes.
        PhoneBook.rows.add(new String[] {"Bob", "138 0000 0002"});
        PhoneBook.rows.add(new String[] {"Dan", "139-1111-2222"});
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

        HomeActivity home = openMoments();
        // The bottom button is the agreement that starts the contact sync. Permission is already
        // granted, so no request dialog appears.
        home.findViewById(R.id.tv_bottom_button).performClick();
        RecyclerView grid = home.findViewById(R.id.recycler);
        waitFor(() -> cell(grid, "Trip") != null);
        // Agreeing is expected to set the HSA_PUSH_CONTACTS preference.
        assertTrue(AppPreference.HSA_PUSH_CONTACTS.get());
        // The owner's avatar tag carries their name.
        waitFor(() -> contains(cell(grid, "Trip").findViewById(R.id.rl_members), "Bob"));

        cell(grid, "Trip").performClick();
        // The opened cell's intent names the detail screen and carries the album id under
        // "album_id".
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumDetail2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(trip, next.getStringExtra("album_id"));
    }

    @Test
    public void refusingContactsAccessSaysTheyCantBeRead() {
        HomeActivity home = openMoments();
        home.findViewById(R.id.tv_bottom_button).performClick();
        // Here READ_CONTACTS was not granted, so the click requests it. The test then answers that
        // request itself with a denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);

        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.cant_get_contact), shadowOf(dialog).getMessage().toString());
        // After the denial the guide text stays on screen.
        assertTrue(shows(home, app().getString(R.string.upload_contacts_guide_content)));
    }

    @Test
    public void aSyncThatFindsNoContactsLetsALaterPullSyncAgain() {
        album(server, bob, "{\"name\":\"Trip\",\"is_private\":false}");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = openMoments();
        MomentsFragment moments = (MomentsFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content);
        // The first sync runs against an empty phone book. later is 2100 ms past now, just over 2
        // s, and the wait runs until the clock passes it.
        moments.onRefresh();
        // The empty phone book ends that sync; a pull more than 2 s later starts the next one.
        long later = System.currentTimeMillis() + 2100;
        waitFor(() -> System.currentTimeMillis() > later);
        PhoneBook.rows.add(new String[] {"Bob", "138 0000 0002"});
        moments.onRefresh();
        // The contacts entry lift_img appearing shows that the second pull synced again and found
        // bob.
        waitFor(() -> home.findViewById(R.id.lift_img).isShown());
    }

    @Test
    public void avatarRowsAreMeasuredInsideThePadding() {
        // Three 40 px avatars 4 px apart fill 128 px, but only 108 px lie inside the padding.
        AvatarTagGroup group = new AvatarTagGroup(app());
        // With 10 px padding on each side only 128 − 20 = 108 px are usable. That is less than the
        // 128 px the three avatars need, so the third must wrap to a second row. The measured
        // height must then include that row for its bottom to fit.
        group.setPadding(10, 0, 10, 0);
        for (int i = 0; i < 3; i++) {
            group.addView(new View(app()), new ViewGroup.LayoutParams(40, 40));
        }
        group.measure(View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 128, group.getMeasuredHeight());
        assertTrue(group.getChildAt(2).getBottom() <= group.getMeasuredHeight());
    }

    // ---- J42 ---------------------------------------------------------------------------------

    @Test
    public void contactsListShowsTheMatchAndOpensTheirPage() {
        // Dan's number has no separators. Bob's carries +86 and spaces and is still expected to
        // match bob.
        PhoneBook.rows.add(new String[] {"Dan", "13911112222"});
        PhoneBook.rows.add(new String[] {"Bob", "+86 138 0000 0002"});
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = openMoments();
        home.findViewById(R.id.tv_bottom_button).performClick();
        waitFor(() -> home.findViewById(R.id.lift_img).isShown());

        home.findViewById(R.id.lift_img).performClick();
        // The contacts list is inflated after the click. The wait needs both contacts loaded
        // before reading rows.
        waitFor(() -> home.findViewById(R.id.lv_contacts) != null
                && ((ListView) home.findViewById(R.id.lv_contacts)).getAdapter().getCount() == 2);
        ListView list = home.findViewById(R.id.lv_contacts);
        // Contacts in the app come first.
        View first = list.getAdapter().getView(0, null, list);
        // Bob sorts first and carries the in-app marker; Dan, second, does not.
        assertEquals("Bob", ((TextView) first.findViewById(R.id.tv_contact_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_contact_in_app).getVisibility());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, second.findViewById(R.id.tv_contact_in_app).getVisibility());

        // Tapping a contact who is not in the app starts nothing. Tapping bob opens his user page
        // with his id under "user_id".
        list.performItemClick(second, 1, 1);
        assertNull(shadowOf(home).getNextStartedActivity());
        list.performItemClick(first, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("user_id"));
    }

    // ---- J43 ---------------------------------------------------------------------------------

    @Test
    public void discoverListsHotAlbumsRefreshesAndOpensOne() {
        // One public album and one private album; only the public one should be listed.
        String hot = album(server, bob, "{\"name\":\"Hot\",\"is_private\":false}");
        album(server, bob, "{\"name\":\"Secret\",\"is_private\":true}");
        HomeActivity home = openHome("+8613800000001");
        home.findViewById(R.id.tab_discover).performClick();
        waitFor(() -> home.findViewById(R.id.discover_recycler) != null);
        RecyclerView list = home.findViewById(R.id.discover_recycler);
        waitFor(() -> cell(list, "Hot") != null);
        assertNull(cell(list, "Secret"));

        // Pull to refresh brings albums made since.
        album(server, bob, "{\"name\":\"Fresh\",\"is_private\":false}");
        // The hot albums list is a child fragment of the Discover fragment, so it is reached
        // through the child fragment manager. Its onRefresh is called directly in place of a pull
        // gesture.
        Fragment discover = home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        ((HotAlbumFragment) discover.getChildFragmentManager().findFragmentById(R.id.discover_content)).onRefresh();
        waitFor(() -> cell(list, "Fresh") != null);

        cell(list, "Hot").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumDetail2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(hot, ((AlbumEntity) next.getParcelableExtra("album")).getId());
        // The intent carries the album itself as a parcelable, plus the hot-album join event id.
        assertEquals(UMutils.ID.EventJoinHotAlbumSuccess, next.getSerializableExtra("event_id"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * The phone's contacts (display name, number), as the contacts provider answers them.
     */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so tests reach its data
         * through the class; setUp clears it.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready; it needs no setup.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every row is returned whatever the URI, selection or sort order, under the caller's
            // projection. Each row has two values, so a projection of another width makes
            // MatrixCursor.addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The write methods and getType exist only to satisfy ContentProvider. The tests only
         * read, so they change nothing and return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Waits until the contacts upload guide shows, the state before any sync has been agreed to.
     */
    private HomeActivity openMoments() {
        HomeActivity home = openHome("+8613800000001");
        home.findViewById(R.id.tab_moments).performClick();
        waitFor(() -> shows(home, app().getString(R.string.upload_contacts_guide_content)));
        return home;
    }

    /**
     * Only children the RecyclerView currently has laid out are checked. A cell scrolled out of
     * view, or not yet bound, yields null, and the first match is returned.
     */
    private static View cell(RecyclerView list, String albumName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), albumName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
