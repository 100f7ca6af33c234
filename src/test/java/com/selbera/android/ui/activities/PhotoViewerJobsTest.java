/*
 * Drives the photo viewer through the app's own screens under Robolectric. Each test seeds albums,
 * photos, likes and comments on the inherited server as alice or bob, opens the album detail
 * screen, and taps a photo to reach PhotoViewer2Activity. It then acts on the viewer's views and
 * checks both the on-screen text and the server's records. openViewer signs alice in once per test
 * and reuses that home screen, and tap waits for the photo and the viewer's pager before
 * returning. Results come back asynchronously, so every check that depends on a request sits
 * inside waitFor.
 */
package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.PASSWORD;
import static com.selbera.android.AccountTestSupport.PNG;
import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.click;
import static com.selbera.android.AccountTestSupport.comment;
import static com.selbera.android.AccountTestSupport.confirm;
import static com.selbera.android.AccountTestSupport.file;
import static com.selbera.android.AccountTestSupport.find;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.like;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.openById;
import static com.selbera.android.AccountTestSupport.openFromGrid;
import static com.selbera.android.AccountTestSupport.openHome;
import static com.selbera.android.AccountTestSupport.photo;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.text;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.selbera.R;
import com.selbera.android.AccountTestSupport.TwoUsersTest;
import com.selbera.android.AccountTestSupport;
import com.selbera.android.ui.view.CViewPager;
import com.selbera.android.ui.view.PhotoPreview;
import com.selbera.android.ui.view.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * J32-J40: the photo viewer, opened by tapping a photo on the album detail screen, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerJobsTest extends TwoUsersTest {

    /**
     * Alice's signed-in home screen, created lazily by the first openViewer call and reused by
     * later calls in the same test. JUnit builds a fresh test instance for each test, so no test
     * sees another's screen.
     */
    private HomeActivity home;

    // J32
    @Test
    public void swipingShowsTheNextOwnerAndLikesAndATapTogglesTheBars() {
        // Alice owns the album and bob joins it; p2 is bob's photo and carries alice's one like.
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        photo(server, alice, id, "b1", 1);
        String p2 = photo(server, bob, id, "b2", 1);
        String p3 = photo(server, alice, id, "b3", 1);
        like(server, alice, p2);
        // The viewer opens on p3, whose owner is Alice, and the test expects it at pager position
        // 0. Position 1 is then expected to be p2, which shows Bob and its single like.
        PhotoViewer2Activity viewer = openViewer("Trip", p3);
        waitFor(() -> "Alice".equals(text(viewer, R.id.tv_title_picture_viewers)));

        pager(viewer).setCurrentItem(1);
        waitFor(() -> "Bob".equals(text(viewer, R.id.tv_title_picture_viewers)));
        assertEquals("1", text(viewer, R.id.tv_likes_num));
        // A click on the page view whose id is 1 is expected to hide the top bar.
        pager(viewer).findViewById(1).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.rl_top_bar).getVisibility());
    }

    // J33: like, unlike; likes off (J34: comments off) in someone else's album
    @Test
    public void likingCountsOnScreenAndOnTheServerUnlessLikesAreOff() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        String p = photo(server, alice, id, "b1", 1);
        // Bob's album has likes and comments switched off. Alice joins it so that she can open its
        // photo later in this test.
        String off = album(server, bob, "{\"name\":\"Quiet\",\"like_off\":true,\"comment_off\":true}");
        join(server, alice, off);
        String q = photo(server, bob, off, "b2", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        // The first click likes the photo and the second unlikes it. Each wait checks both the
        // server's likes map and the label, and the label is expected to go blank rather than show
        // 0.
        click(viewer, R.id.tv_likes_num);
        waitFor(() -> server.file(p).likes.containsKey(alice) && "1".equals(text(viewer, R.id.tv_likes_num)));
        click(viewer, R.id.tv_likes_num);
        waitFor(() -> server.file(p).likes.isEmpty() && "".equals(text(viewer, R.id.tv_likes_num)));

        // The quiet album is opened by its id, since it is not one of alice's own albums in her
        // grid.
        PhotoViewer2Activity quiet = tap(openById(off), q);
        assertFalse(quiet.findViewById(R.id.tv_likes_num).isClickable());
        click(quiet, R.id.tv_comments_num);
        // With comments off the popup still opens, but its comment input is not shown.
        assertFalse(popup().getContentView().findViewById(R.id.et_popup_comment).isShown());
    }

    // J34
    @Test
    public void thePopupListsCommentsAndLikersPostsAndDeletesMine() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        String p = photo(server, alice, id, "b1", 1);
        comment(server, bob, p, "hi");
        like(server, bob, p);
        PhotoViewer2Activity viewer = openViewer("Trip", p);
        click(viewer, R.id.tv_comments_num);
        // The popup is read from the latest popup window the application shadow recorded, because
        // the viewer does not hand it out.
        View box = popup().getContentView();
        ListView comments = box.findViewById(R.id.lv_popup_comments);
        // Bob's comment and like were seeded before opening, so the popup must load both from the
        // server.
        waitFor(() -> comments.getCount() == 1 && "Bob".equals(text(box, R.id.tv_popup_likers)));
        assertEquals("Bob: hi", comments.getItemAtPosition(0).toString());
        // The popup's own like button adds alice. The viewer's count and the popup's likers line
        // are expected to update together, with Alice listed before Bob.
        box.findViewById(R.id.tv_popup_like).performClick();
        waitFor(() -> "2".equals(text(viewer, R.id.tv_likes_num)) && "Alice, Bob".equals(text(box, R.id.tv_popup_likers)));

        // Sending with an empty input only shows a toast. The server still has one comment, as the
        // later size check of 2 confirms.
        box.findViewById(R.id.bt_popup_send).performClick();
        assertEquals(app().getString(R.string.comment_empty_viewer), ShadowToast.getTextOfLatestToast());
        ((EditText) box.findViewById(R.id.et_popup_comment)).setText("nice");
        box.findViewById(R.id.bt_popup_send).performClick();
        waitFor(() -> comments.getCount() == 2 && "2".equals(text(viewer, R.id.tv_comments_num)));
        // The new comment appears at position 0, above bob's older one.
        assertEquals("Alice: nice", comments.getItemAtPosition(0).toString());
        assertEquals(2, server.file(p).comments.size());

        // The long-click listener is called directly for position 0, alice's own comment, with a
        // null view; confirm accepts the delete dialog. Only bob's "hi" should then remain on the
        // server.
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
        confirm();
        waitFor(() -> comments.getCount() == 1 && "1".equals(text(viewer, R.id.tv_comments_num)));
        assertEquals("hi", server.file(p).comments.get(0).msg);
    }

    // J35
    @Test
    public void sharingAPhotoNotLoadedYetSaysSo() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        String p = photo(server, alice, id, "b1", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        // The test does not wait for any bitmap, so the share button is expected to report that
        // the image has not been downloaded.
        click(viewer, R.id.iv_share_picture);
        assertEquals(app().getString(R.string.x_havent_been_downloaded, app().getString(R.string.image)),
                ShadowToast.getTextOfLatestToast());
    }

    // J35: a loaded photo goes to the share dialog, and WeChat isn't on the device
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingALoadedPhotoOpensTheShareDialog() {
        // Builds a real 16×16 red PNG. The native graphics mode lets these bytes be encoded here
        // and decoded by the viewer into a bitmap.
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        String p = file(server, alice, id, "b1", 1, "image/png", png.toByteArray());
        PhotoViewer2Activity viewer = openViewer("Trip", p);
        // The first page's PhotoPreview holding a bitmap is the loaded state that sharing needs.
        waitFor(() -> ((PhotoPreview) pager(viewer).getChildAt(0)).getBitmap() != null);

        click(viewer, R.id.iv_share_picture);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_wx).performClick();
        assertEquals(app().getString(R.string.not_install_wx), ShadowToast.getTextOfLatestToast());
        // WeChat is not installed, so the share never goes through and the server's share counter
        // stays 0.
        assertEquals(0, server.file(p).shares);
    }

    // J36: a non-member joins first, then the photo is saved
    @Test
    public void downloadingJoinsFirstThenSavesIntoPictures() throws Exception {
        String id = album(server, bob, "{\"name\":\"Open\"}");
        String p = photo(server, bob, id, "b1", 1);
        // Alice is signed in without opening her home screen, and she is not yet a member of bob's
        // album.
        signIn("+8613800000001", PASSWORD);
        PhotoViewer2Activity viewer = tap(openById(id), p);
        // The expected destination is the public Pictures directory, with the file id as the name
        // and .jpg appended.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), p + ".jpg");
        // Waits until the image loader's disk cache holds the file's content URL, so the download
        // has cached bytes to save.
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(server.getBaseUrl() + "/file/content/" + p).exists());

        click(viewer, R.id.iv_download_picture);
        confirm();
        // One confirmed download must save the file, bump the server's download count to exactly
        // 1, and make alice a member first.
        waitFor(() -> saved.exists() && server.file(p).downloads == 1);
        assertTrue(server.album(id).members.containsKey(alice));
        // The saved file must hold exactly the PNG bytes, unchanged.
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    // J37
    @Test
    public void settingTheCoverChangesItOnTheServer() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        String p1 = photo(server, alice, id, "b1", 1);
        photo(server, alice, id, "b1", 2);
        PhotoViewer2Activity viewer = openViewer("Trip", p1);

        option(viewer, R.string.set_to_album_cover);
        // The server's cover change and the success toast are awaited separately, so a failure
        // shows which of the two was missing.
        waitFor(() -> p1.equals(server.album(id).thumbFileId));
        waitFor(() -> app().getString(R.string.set_album_cover_succeeded).equals(ShadowToast.getTextOfLatestToast()));
    }

    // J38
    @Test
    public void deletingMovesOnAndClosesWhenNothingIsLeft() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        // p1 is bob's photo with alice's like and p2 is alice's; the viewer opens on p2.
        String p1 = photo(server, bob, id, "b1", 1), p2 = photo(server, alice, id, "b2", 1);
        like(server, alice, p1);
        PhotoViewer2Activity viewer = openViewer("Trip", p2);
        waitFor(() -> "Alice".equals(text(viewer, R.id.tv_title_picture_viewers)));

        // The next photo takes the deleted one's place, and the bar shows its owner and likes.
        option(viewer, R.string.delete);
        confirm();
        // After p2 is deleted the pager holds one page. The bar is expected to switch to p1's
        // owner and like count.
        waitFor(() -> pager(viewer).getAdapter().getCount() == 1
                && "Bob".equals(text(viewer, R.id.tv_title_picture_viewers)));
        assertEquals("1", text(viewer, R.id.tv_likes_num));
        assertTrue(server.file(p2).deleted);
        option(viewer, R.string.delete);
        confirm();
        // Deleting the last remaining photo is expected to finish the viewer.
        waitFor(viewer::isFinishing);
        assertTrue(server.file(p1).deleted);
    }

    // J39
    @Test
    public void reportsSomeoneElsesPhoto() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        join(server, bob, id);
        String p = photo(server, bob, id, "b1", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        option(viewer, R.string.report);
        // Picking report needs no confirm. The first recorded report names the object type "file"
        // and the photo's id.
        waitFor(() -> !server.reports().isEmpty());
        assertEquals("file", server.reports().get(0).getString("obj_type"));
        assertEquals(p, server.reports().get(0).getString("obj_id"));
    }

    // J40
    @Test
    public void aVideoIsFetchedThroughItsDownloadUrlAndPlayed() {
        String id = album(server, alice, "{\"name\":\"Trip\"}");
        // The bytes are not a real video. The test only checks that the VideoView is given a path
        // to a file holding exactly these bytes.
        byte[] video = "not really a video".getBytes();
        String v = file(server, alice, id, "b1", 1, "video/mp4", video);
        PhotoViewer2Activity viewer = openViewer("Trip", v);

        // Clicking page 0 starts the fetch. The wait covers both the VideoView appearing and its
        // path being set, since the path arrives after the download.
        pager(viewer).findViewById(0).performClick();
        waitFor(() -> viewer.findViewById(R.id.vv_video) != null
                && shadowOf((VideoView) viewer.findViewById(R.id.vv_video)).getVideoPath() != null);
        String path = shadowOf((VideoView) viewer.findViewById(R.id.vv_video)).getVideoPath();
        assertEquals(new String(video), new String(readAll(path)));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Alice opens the album from her Me grid and taps the photo on the detail screen. */
    private PhotoViewer2Activity openViewer(String albumName, String fileId) {
        // Only the first call signs alice in and opens home; later calls in the same test reuse
        // that screen.
        if (home == null) {
            home = openHome("+8613800000001");
        }
        // openFromGrid finds the album by name in alice's grid and opens its detail screen.
        return tap(openFromGrid(home, albumName), fileId);
    }

    private PhotoViewer2Activity tap(AlbumDetail2Activity detail, String fileId) {
        // Waits until a PhotoView bound to this file id exists before clicking, because the detail
        // screen loads its photos asynchronously.
        waitFor(() -> photoView(detail, fileId) != null);
        photoView(detail, fileId).performClick();
        // next returns the activity the click started. The wait then makes sure its pager is
        // inflated before callers use it.
        PhotoViewer2Activity viewer = next(detail, PhotoViewer2Activity.class);
        waitFor(() -> viewer.findViewById(R.id.vp_container_picture) != null);
        return viewer;
    }

    private static PopupWindow popup() {
        // Returns the latest popup window recorded by the application shadow, or whatever that
        // call gives when none was shown.
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Picks this option of the viewer's option dialog. */
    private static void option(Activity viewer, int option) {
        // Opens the options dialog, clicks the entry whose label is that string resource, then
        // idles the main looper. Idling lets the work the click posted run before the caller
        // continues.
        click(viewer, R.id.iv_option_picture);
        AccountTestSupport.option(app().getString(option)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            // The IOException is wrapped in AssertionError, so a missing file fails the test with
            // its cause and callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static CViewPager pager(Activity viewer) {
        return viewer.findViewById(R.id.vp_container_picture);
    }

    private static View photoView(Activity detail, String fileId) {
        // Searches the detail window's view tree for a PhotoView whose file entity has this id.
        // Views whose entity is not bound yet are skipped rather than dereferenced.
        return find(detail.getWindow().getDecorView(), view -> view instanceof PhotoView
                && ((PhotoView) view).getFileEntity() != null && fileId.equals(((PhotoView) view).getFileEntity().getId()));
    }
}
