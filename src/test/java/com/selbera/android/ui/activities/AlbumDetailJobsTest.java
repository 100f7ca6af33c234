/*
 * Runs the album detail screen end to end for two users, alice and bob, whose albums, photos,
 * likes, comments and memberships are seeded on the test server before the screen opens. Most
 * tests sign in by phone number, open the album from the home grid or by its id, act on views,
 * then poll with waitFor until the views or the server's stored state reach the expected values.
 * Private helpers wait for the timeline list, switch it to the members tab, read the bottom bar,
 * fill the password dialog and find member rows by name.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.comment;
import static com.selbera.android.AccountTestSupport.confirm;
import static com.selbera.android.AccountTestSupport.find;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.like;
import static com.selbera.android.AccountTestSupport.openById;
import static com.selbera.android.AccountTestSupport.openFromGrid;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.option;
import static com.selbera.android.AccountTestSupport.photo;
import static com.selbera.android.AccountTestSupport.sorted;
import static com.selbera.android.AccountTestSupport.text;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.ui.view.AlbumDetailBottomBar2;
import com.selbera.android.util.SparseArray;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * J16-J20, J22, J23, J25, J27: the album detail screen, opened from the Me grid (or, for an album
 * the user has not joined, by its id as from Discover), against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailJobsTest extends TwoUsersTest {

    // J16
    @Test
    public void showsTheAlbumAndClosesWhenItWasDeleted() {
        // One photo in batch b1 plus Bob as a second member gives the info line "1 photos · 2
        // members".
        String trip = album(server, alice, "{\"name\":\"Trip\",\"note\":\"Summer\"}");
        photo(server, alice, trip, "b1", 1);
        join(server, bob, trip);
        // The second album is on the home grid before the server deletes it, so the grid still
        // shows it when tapped.
        String gone = album(server, alice, "{\"name\":\"Gone\"}");
        HomeActivity home = openHome("+8613800000001");

        AlbumDetail2Activity detail = openFromGrid(home, "Trip");
        waitFor(() -> "Alice".equals(text(detail, R.id.tv_owner_name)));
        assertEquals("Trip", text(detail, R.id.tv_album_name));
        assertEquals("Summer", text(detail, R.id.tv_album_desc));
        assertTrue(text(detail, R.id.tv_album_detail_info).startsWith("1 photos · 2 members"));
        // State 2 is what these tests see for an album member; a non-member sees 1, as the
        // password test shows.
        assertEquals(2, bar(detail).getState());

        server.call(server.tokenFor(alice), "DELETE", "album/" + gone, null);
        AlbumDetail2Activity deleted = openFromGrid(home, "Gone");
        // Opening a deleted album must close the screen and show the album_has_been_deleted toast.
        waitFor(deleted::isFinishing);
        assertEquals(app().getString(R.string.album_has_been_deleted), ShadowToast.getTextOfLatestToast());
    }

    // J16: change and removal messages that come before an album opened by its id has loaded
    @Test
    public void albumMessagesBeforeItLoadsAreTaken() {
        String id = album(server, bob, "{\"name\":\"Theirs\"}");
        openHome("+8613800000001");
        // The activity is only created, not started, so its album has not loaded when both
        // messages are delivered straight to onMessageArrived.
        AlbumDetail2Activity detail = Robolectric.buildActivity(AlbumDetail2Activity.class,
                AlbumDetail2Activity.createIntent(app(), id, null, null)).create().get();
        // The change message carries an album with only its id set; the removal after it must
        // still close the screen.
        TransitionMessage changed = new TransitionMessage(TransitionManager.TYPE_ALBUM_PROPERTIES_CHANGED);
        changed.putExtra("album", new Gson().fromJson("{\"id\":\"" + id + "\"}", AlbumEntity.class));
        detail.onMessageArrived(changed);
        TransitionMessage removed = new TransitionMessage(TransitionManager.TYPE_ALBUM_DELETED);
        removed.putExtra("album_id", id);
        detail.onMessageArrived(removed);
        assertTrue(detail.isFinishing());
    }

    // J17
    @Test
    public void timelineShowsEachBatchWithItsPhotos() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        // Alice adds two photos in batch b1 and Bob one in b2: two header rows and two photo rows,
        // four adapter items.
        String a1 = photo(server, alice, id, "b1", 1), a2 = photo(server, alice, id, "b1", 2);
        String b1 = photo(server, bob, id, "b2", 1);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");

        ListView timeline = timeline(detail, 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // An adapter item is either a Batch header, recorded by owner, or a SparseArray row of
            // files, recorded by file id.
            Object row = timeline.getAdapter().getItem(i);
            if (row instanceof Batch) {
                rows.add(((Batch) row).getOwner());
            } else {
                SparseArray<FileEntity> files = (SparseArray<FileEntity>) row;
                for (int j = 0; j < files.size(); j++) {
                    rows.add(files.valueAt(j).getId());
                }
            }
        }
        // newest batch first
        assertEquals(List.of(bob, b1, alice, a1, a2), rows);
        // Data in the adapter is not enough; Bob's name must also be laid out and visible in the
        // window.
        waitFor(() -> {
            View bobName = find(detail.getWindow().getDecorView(), "Bob");
            return bobName != null && bobName.isShown();
        });
    }

    // J18
    @Test
    public void sortingByLikesPutsTheMostLikedPhotoFirst() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        // Likes: p2 gets two, p3 one, p1 none, so the like order is p2, p3, p1.
        String p1 = photo(server, alice, id, "b1", 1), p2 = photo(server, alice, id, "b1", 2), p3 = photo(server, alice, id, "b1", 3);
        like(server, alice, p2);
        like(server, bob, p2);
        like(server, bob, p3);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");
        // One header and one photo row show that the timeline has loaded before sorting.
        timeline(detail, 2);

        detail.findViewById(R.id.tv_bar_sort).performClick();
        option(app().getString(R.string.sort_by_like_number)).performClick();
        // sorted can be null until the sorted list arrives, hence the null check before size.
        waitFor(() -> sorted(detail) != null && sorted(detail).size() == 3);
        List<FileEntity> files = sorted(detail);
        assertEquals(List.of(p2, p3, p1), List.of(files.get(0).getId(), files.get(1).getId(), files.get(2).getId()));
    }

    // J19
    @Test
    public void membersTabMarksTheOwnerAndOpensAMembersPage() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");
        ListView members = openMembers(detail);

        View bobRow = row(members, "Bob");
        // Only the owner's row shows a role label; a plain member's label is hidden.
        assertEquals(View.GONE, bobRow.findViewById(R.id.tv_member_role).getVisibility());
        assertEquals(app().getString(R.string.album_owner), text(row(members, "Alice"), R.id.tv_member_role));
        // Tapping a member row must start UserDetailsActivity with that member's id in user_id.
        members.performItemClick(bobRow, members.getPositionForView(bobRow), 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("user_id"));
    }

    // J20
    @Test
    public void ownerRemovesAMemberAndTheRowGoes() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");
        ListView members = openMembers(detail);

        View bobRow = row(members, "Bob");
        // The long-press listener is called directly with Bob's row and position, opening the
        // options whose delete_member entry is then chosen and confirmed.
        members.getOnItemLongClickListener().onItemLongClick(members, bobRow, members.getPositionForView(bobRow), 0);
        option(app().getString(R.string.delete_member)).performClick();
        confirm();
        waitFor(() -> row(members, "Bob") == null);
        // The removal must reach the server, and only Bob's row goes from the list.
        assertFalse(server.album(id).members.containsKey(bob));
        assertTrue(row(members, "Alice") != null);
    }

    // J22
    @Test
    public void deletesTheSelectedPhotos() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        photo(server, alice, id, "b1", 1);
        photo(server, alice, id, "b1", 2);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");
        timeline(detail, 2);

        // The delete button opens the selection panel; select all marks both photos, so the button
        // reads delete plus "(2)".
        detail.findViewById(R.id.tv_bar_delete).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_delete).getVisibility());
        detail.findViewById(R.id.tv_select_all).performClick();
        assertEquals(app().getString(R.string.delete) + "(2)", text(detail, R.id.tv_delete));
        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        // Success means the server holds no files for the album and the panel has closed.
        waitFor(() -> server.files(id).isEmpty() && detail.findViewById(R.id.rl_delete).getVisibility() == View.GONE);
    }

    // J22: nothing of mine in someone else's album
    @Test
    public void nothingToDeleteInSomeoneElsesAlbum() {
        String id = album(server, bob, "{\"name\":\"Theirs\"}");
        photo(server, bob, id, "b1", 1);
        join(server, alice, id);
        // Alice is a member but owns no photo here, so delete mode must refuse to open and leave
        // the server's file untouched.
        AlbumDetail2Activity detail = openAsAlice(id);
        timeline(detail, 2);

        detail.findViewById(R.id.tv_bar_delete).performClick();
        assertEquals(app().getString(R.string.no_file_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.rl_delete).getVisibility());
        assertEquals(1, server.files(id).size());
    }

    // J23
    @Test
    public void joiningAPasswordAlbumNeedsTheRightPassword() {
        // The album requires access_password pw, and Alice is not a member, so the bar starts in
        // state 1.
        String id = album(server, bob, "{\"name\":\"Locked\",\"access_password\":\"pw\"}");
        photo(server, bob, id, "b1", 1);
        AlbumDetail2Activity detail = openAsAlice(id);
        waitFor(() -> "Bob".equals(text(detail, R.id.tv_owner_name)));
        assertEquals(1, bar(detail).getState());

        detail.findViewById(R.id.tv_bar_join).performClick();
        // A wrong password must show error_password and keep the bar in state 1.
        enterPassword("wrong");
        waitFor(() -> app().getString(R.string.error_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, bar(detail).getState());

        detail.findViewById(R.id.tv_bar_join).performClick();
        enterPassword("pw");
        // The right password moves the bar to state 2, adds Alice on the server and shows the sort
        // button.
        waitFor(() -> bar(detail).getState() == 2);
        assertTrue(server.album(id).members.containsKey(alice));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_bar_sort).getVisibility());
    }

    // J25
    @Test
    public void reportsTheAlbum() {
        String id = album(server, bob, "{\"name\":\"Theirs\"}");
        AlbumDetail2Activity detail = openAsAlice(id);
        // The report button must be shown when Alice views Bob's album; the test waits until it is
        // visible.
        waitFor(() -> detail.findViewById(R.id.title_album_report).isShown());

        detail.findViewById(R.id.title_album_report).performClick();
        confirm();
        // The confirmed report reaches the server as type album with this album's id, followed by
        // the we_ll_handle_report_later toast.
        waitFor(() -> !server.reports().isEmpty());
        assertEquals("album", server.reports().get(0).getString("obj_type"));
        assertEquals(id, server.reports().get(0).getString("obj_id"));
        assertEquals(app().getString(R.string.we_ll_handle_report_later), ShadowToast.getTextOfLatestToast());
    }

    // J27
    @Test
    public void commentsOfThePhotosOnScreenFloatAsBulletsAndOpenTheViewer() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        List<String> photos = new ArrayList<>();
        // Six photos in one batch, each with one comment by Bob, c1 to c6 in photo order.
        for (int seq = 1; seq <= 6; seq++) {
            photos.add(photo(server, alice, id, "b1", seq));
            comment(server, bob, photos.get(seq - 1), "c" + seq);
        }
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");

        ViewGroup bullets = detail.findViewById(R.id.rl_bullet);
        // Comment bullets are views inside rl_bullet; tapping c2 must open PhotoViewer2Activity on
        // the photo it was written on.
        waitFor(() -> find(bullets, "c2") != null);
        find(bullets, "c2").performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewer2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photos.get(1), viewer.getStringExtra("cur_file_id"));

        // Sorted by comments (ties newest first), the first photo is the last of the second row.
        detail.findViewById(R.id.tv_bar_sort).performClick();
        option(app().getString(R.string.sort_by_comment_number)).performClick();
        // Runs the pending main-looper work so the re-sort has cleared the old bullets before the
        // count is read; bullets for the new order, which includes c1, come later.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bullets.getChildCount());
        waitFor(() -> find(bullets, "c1") != null);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Alice opens the album by its id, as the Discover list does. */
    private AlbumDetail2Activity openAsAlice(String albumId) {
        openHome("+8613800000001");
        return openById(albumId);
    }

    /** The photo list once it holds at least this many rows. */
    private static ListView timeline(AlbumDetail2Activity detail, int rows) {
        // Waits for the list view and an adapter with at least rows items, counting header and
        // photo rows alike.
        waitFor(() -> detail.findViewById(R.id.lv_timeline) != null
                && ((ListView) detail.findViewById(R.id.lv_timeline)).getAdapter().getCount() >= rows);
        return detail.findViewById(R.id.lv_timeline);
    }

    private ListView openMembers(AlbumDetail2Activity detail) {
        // The owner name shows that the album has loaded before the members tab is tapped. The tab
        // reuses lv_timeline, so the wait ends when a row for Bob appears, which timeline rows
        // without tv_member_name never match.
        waitFor(() -> "Alice".equals(text(detail, R.id.tv_owner_name)));
        detail.findViewById(R.id.tv_tab_members).performClick();
        waitFor(() -> detail.findViewById(R.id.lv_timeline) != null && row(detail.findViewById(R.id.lv_timeline), "Bob") != null);
        return detail.findViewById(R.id.lv_timeline);
    }

    /**
     * The bottom bar whose getState the tests compare: 1 before joining, 2 after.
     */
    private static AlbumDetailBottomBar2 bar(AlbumDetail2Activity detail) {
        return detail.findViewById(R.id.v_bottom_bar);
    }

    private static void enterPassword(String password) {
        // Waits until the latest dialog is a showing AlertDialog, types into the first EditText in
        // its view tree and presses the positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class::isInstance)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, String name) {
        // Scans only the list's child views, the rows laid out now, not every adapter item; rows
        // without tv_member_name are skipped, and null means no match.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tv = row.findViewById(R.id.tv_member_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
