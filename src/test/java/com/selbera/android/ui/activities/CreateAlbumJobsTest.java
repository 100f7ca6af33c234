/*
 * Covers two flows under Robolectric: creating an album from the home screen's create tab, and
 * uploading photos from an album's detail screen. The creation tests move through the name page,
 * the permission page and the image picker, then check the stored album and build the detail
 * screen from the intent home started. The upload tests take the picker's result back into the
 * detail screen, then follow the placeholder entry until the server's file replaces it.
 * timelineIds reads file ids out of the timeline adapter's rows, so the tests can compare what the
 * screen lists with server.files.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.click;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.openById;
import static com.selbera.android.AccountTestSupport.openFromGrid;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.option;
import static com.selbera.android.AccountTestSupport.photo;
import static com.selbera.android.AccountTestSupport.pictures;
import static com.selbera.android.AccountTestSupport.shows;
import static com.selbera.android.AccountTestSupport.sorted;
import static com.selbera.android.AccountTestSupport.text;
import static com.selbera.android.AccountTestSupport.type;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.manager.SensitiveWordGrepManager;
import com.selbera.android.ui.pages.AlbumCreateNewFragment;
import com.selbera.android.ui.pages.AlbumPermissionNewFragment;
import com.selbera.android.ui.pages.UserAlbumFragment;
import com.selbera.android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import apiserver.Model;

/**
 * J15 (create an album from the home screen) and J21 (upload from the detail screen), against the
 * API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAlbumJobsTest extends TwoUsersTest {

    // J15
    @Test
    public void createsAPrivateAlbumWhoseDetailScreenUploadsThePhotos() throws IOException {
        // Two pictures are seeded, which is why the picker grid later waits for two cells.
        pictures("a.png", "b.png");
        HomeActivity home = openHome("+8613800000001");
        openCreate(home);
        type(home, R.id.et_album_name_input, "Trip");
        click(home, R.id.bt_new_album);
        // A valid name moves the create flow on to the permission page.
        waitFor(() -> home.getLocalFragmentManager().getCurrentFragment() instanceof AlbumPermissionNewFragment);
        // The permission page starts on the private description; album.isPrivate confirms it
        // below.
        assertEquals(app().getString(R.string.create_private_album_description), text(home, R.id.tv_album_permission_desc));

        click(home, R.id.bt_select_photo);
        GridView grid = home.findViewById(R.id.gv_images);
        waitFor(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The second tap uses position 1 and id 1, so the two cells are chosen separately.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        click(home, R.id.bt_done);
        // A one-element array lets the lambda store the intent, since lambdas can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept here for the
        // checks below.
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertTrue(home.getLocalFragmentManager().getCurrentFragment() instanceof UserAlbumFragment);

        // The album just created, read as the first one the server lists.
        Model.Album album = server.albums().get(0);
        assertEquals("Trip", album.name);
        assertTrue(album.isPrivate);
        assertEquals(AlbumDetail2Activity.class.getName(), started[0].getComponent().getClassName());
        AlbumDetail2Activity detail = Robolectric.buildActivity(AlbumDetail2Activity.class, started[0]).setup().get();
        // A new album's detail screen shows the share guide.
        assertTrue(shows(detail, app().getString(R.string.share_guide_detail)));
        ListView timeline = detail.findViewById(R.id.lv_timeline);
        // Waits until the server holds both files and the timeline lists exactly their two ids.
        // containsAll means the order of the rows does not matter.
        waitFor(() -> server.files(album.id).size() == 2 && timelineIds(timeline).size() == 2
                && timelineIds(timeline).containsAll(List.of(server.files(album.id).get(0).id, server.files(album.id).get(1).id)));
    }

    // J15: refused names
    @Test
    public void anEmptyNameOrANameWithAListedWordIsRefused() {
        // The word is added before the create page opens, so the list the page fetches already
        // contains it.
        server.addSensitiveWord("scam");
        HomeActivity home = openHome("+8613800000001");
        openCreate(home);
        // Submitting with no name at all is refused with album_name_empty.
        click(home, R.id.bt_new_album);
        assertTrue(shows(home, app().getString(R.string.album_name_empty)));

        // The list is fetched as the page opens; a probe activity without a notification area
        // waits for it.
        Activity probe = Robolectric.buildActivity(Activity.class).setup().get();
        // doSensitiveGrep returning false for "scam" shows the fetched list now holds the word.
        // The refusal below depends on that list.
        waitFor(() -> !SensitiveWordGrepManager.getInstance().doSensitiveGrep(probe, new SensitiveWordGrepManager.WordsWrapper[]{
                new SensitiveWordGrepManager.WordsWrapper("scam", SensitiveWordGrepManager.Type.album_name)}));
        type(home, R.id.et_album_name_input, "Big scam sale");
        click(home, R.id.bt_new_album);
        // The message names the matched word through the album_name_sensitive_word format.
        assertTrue(shows(home, app().getString(R.string.album_name_sensitive_word, "scam")));
        assertTrue(home.getLocalFragmentManager().getCurrentFragment() instanceof AlbumCreateNewFragment);
        // Both refusals leave the server without any album.
        assertTrue(server.albums().isEmpty());
    }

    // J21: from the sorted list; the placeholder goes on top and the server's file replaces it
    @Test
    public void uploadsFromTheDetailScreen() throws IOException {
        pictures("c.png");
        String trip = album(server, alice, "{\"name\":\"Trip\"}");
        // An existing photo, so the sorted list has one entry before the upload.
        String old = photo(server, alice, trip, "b1", 0);
        AlbumDetail2Activity detail = openFromGrid(openHome("+8613800000001"), "Trip");
        waitFor(() -> timelineIds(detail.findViewById(R.id.lv_timeline)).contains(old));
        // Switches the timeline to the like-count sort; the upload then goes to that sorted list.
        detail.findViewById(R.id.tv_bar_sort).performClick();
        option(app().getString(R.string.sort_by_like_number)).performClick();
        // sorted returns null until the sorted view has loaded, hence the null check before size.
        waitFor(() -> sorted(detail) != null && sorted(detail).size() == 1);

        click(detail, R.id.iv_upload_file);
        // The upload button starts the image picker for a result; its intent is built into
        // LocalImageFolderActivity here.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(LocalImageFolderActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.gv_images);
        waitFor(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.findViewById(R.id.bt_done).performClick();
        // Hands the picker's result to the detail screen, which starts the upload.
        shadowOf(detail).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Right after the pick, a placeholder entry sits at the top of the sorted list with status
        // "unupload" and the local path.
        FileEntity top = sorted(detail).get(0);
        assertEquals("unupload", top.getStatus());
        assertTrue(top.getFilePath().endsWith("c.png"));
        // The same object changes to "active" once the server has the second file; the test holds
        // top, not a fresh lookup.
        waitFor(() -> server.files(trip).size() == 2 && "active".equals(top.getStatus()));
        // The placeholder takes the id of the server's new file, the second in its list.
        assertEquals(server.files(trip).get(1).id, top.getId());
        // The entry is replaced in place, so the list grows from one to two, not three.
        assertEquals(2, sorted(detail).size());
    }

    // J21: who may not upload
    @Test
    public void uploadNeedsJoiningAndMemberUploadsOpen() {
        // Bob's album with no permissions given; alice has not joined it.
        String open = album(server, bob, "{\"name\":\"Open\"}");
        // Members of this album may only read; alice joins it.
        String closed = album(server, bob, "{\"name\":\"Closed\",\"permissions\":[\"read\"]}");
        join(server, alice, closed);
        openHome("+8613800000001");

        AlbumDetail2Activity notJoined = openById(open);
        waitFor(() -> "Bob".equals(text(notJoined, R.id.tv_owner_name)));
        click(notJoined, R.id.iv_upload_file);
        // In an album she has not joined, the upload button only shows a toast.
        assertEquals(app().getString(R.string.warning_join_album_before_upload), ShadowToast.getTextOfLatestToast());

        AlbumDetail2Activity member = openById(closed);
        waitFor(() -> "Bob".equals(text(member, R.id.tv_owner_name)));
        click(member, R.id.iv_upload_file);
        assertEquals(app().getString(R.string.close_member_upload_file), ShadowToast.getTextOfLatestToast());
        // A member without upload permission gets a toast, and no picker is started.
        assertNull(shadowOf(member).getNextStartedActivity());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static void openCreate(HomeActivity home) {
        // Opens the create page and waits for its name field.
        click(home, R.id.tab_create_album);
        waitFor(() -> home.findViewById(R.id.et_album_name_input) != null);
        // The bottom bar is hidden while the create page is open.
        assertFalse(home.findViewById(R.id.home_bottom_bar).isShown());
    }

    /** The ids of the files in the timeline's rows. */
    @SuppressWarnings("unchecked")
    private static List<String> timelineIds(ListView timeline) {
        List<String> ids = new ArrayList<>();
        // Walks every adapter item; a null adapter yields an empty list.
        for (int i = 0; timeline.getAdapter() != null && i < timeline.getAdapter().getCount(); i++) {
            Object row = timeline.getAdapter().getItem(i);
            // A SparseArray row holds the FileEntity objects of one timeline row; their ids are
            // collected in key order.
            if (row instanceof SparseArray) {
                SparseArray<FileEntity> files = (SparseArray<FileEntity>) row;
                for (int j = 0; j < files.size(); j++) {
                    ids.add(files.valueAt(j).getId());
                }
            } else if (!(row instanceof Batch)) {
                // Batch rows are skipped; any other kind of row ends the scan and returns the ids
                // gathered so far.
                return ids;
            }
        }
        return ids;
    }
}
