package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.selbera.R;
import com.selbera.android.ui.view.CViewPager;
import com.selbera.android.ui.view.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import apiserver.ApiServer;

/**
 * J32-J40: the photo viewer, opened by tapping a photo on the album detail screen, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerJobsTest {

    private static final String PASSWORD = "secret1";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private ApiServer server;
    private String alice, bob;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.startForApp();
        alice = server.addUser("+8613800000001", PASSWORD, "Alice");
        bob = server.addUser("+8613800000002", PASSWORD, "Bob");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // J32
    @Test
    public void swipingShowsTheNextOwnerAndLikesAndATapTogglesTheBars() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        photo(alice, id, "b1", 1);
        String p2 = photo(bob, id, "b2", 1);
        String p3 = photo(alice, id, "b3", 1);
        server.call(server.tokenFor(alice), "POST", "file/like/" + p2, "{}");
        PhotoViewer2Activity viewer = openViewer("Trip", p3);
        waitFor(() -> "Alice".equals(text(viewer, R.id.tv_title_picture_viewers)));

        pager(viewer).setCurrentItem(1);
        waitFor(() -> "Bob".equals(text(viewer, R.id.tv_title_picture_viewers)));
        assertEquals("1", text(viewer, R.id.tv_likes_num));
        pager(viewer).findViewById(1).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.rl_top_bar).getVisibility());
    }

    // J33: like, unlike; likes off (J34: comments off) in someone else's album
    @Test
    public void likingCountsOnScreenAndOnTheServerUnlessLikesAreOff() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        String p = photo(alice, id, "b1", 1);
        String off = album(bob, "{\"name\":\"Quiet\",\"like_off\":true,\"comment_off\":true}");
        join(alice, off);
        String q = photo(bob, off, "b2", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        click(viewer, R.id.tv_likes_num);
        waitFor(() -> server.file(p).likes.containsKey(alice));
        assertEquals("1", text(viewer, R.id.tv_likes_num));
        click(viewer, R.id.tv_likes_num);
        waitFor(() -> server.file(p).likes.isEmpty());
        assertEquals("", text(viewer, R.id.tv_likes_num));

        PhotoViewer2Activity quiet = openViewer("Quiet", q);
        assertFalse(quiet.findViewById(R.id.tv_likes_num).isClickable());
        click(quiet, R.id.tv_comments_num);
        assertFalse(popup().getContentView().findViewById(R.id.et_popup_comment).isShown());
    }

    // J34
    @Test
    public void thePopupListsCommentsAndLikersPostsAndDeletesMine() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        String p = photo(alice, id, "b1", 1);
        server.call(server.tokenFor(bob), "POST", "file/comment/" + p, "{\"msg\":\"hi\"}");
        server.call(server.tokenFor(bob), "POST", "file/like/" + p, "{}");
        PhotoViewer2Activity viewer = openViewer("Trip", p);
        click(viewer, R.id.tv_comments_num);
        View box = popup().getContentView();
        ListView comments = box.findViewById(R.id.lv_popup_comments);
        waitFor(() -> comments.getCount() == 1 && "Bob".equals(text(box, R.id.tv_popup_likers)));
        assertEquals("Bob: hi", comments.getItemAtPosition(0).toString());
        box.findViewById(R.id.tv_popup_like).performClick();
        waitFor(() -> "2".equals(text(viewer, R.id.tv_likes_num)) && "Alice, Bob".equals(text(box, R.id.tv_popup_likers)));

        box.findViewById(R.id.bt_popup_send).performClick();
        assertEquals(app().getString(R.string.comment_empty_viewer), ShadowToast.getTextOfLatestToast());
        ((EditText) box.findViewById(R.id.et_popup_comment)).setText("nice");
        box.findViewById(R.id.bt_popup_send).performClick();
        waitFor(() -> comments.getCount() == 2 && "2".equals(text(viewer, R.id.tv_comments_num)));
        assertEquals("Alice: nice", comments.getItemAtPosition(0).toString());
        assertEquals(2, server.file(p).comments.size());

        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
        confirm();
        waitFor(() -> comments.getCount() == 1 && "1".equals(text(viewer, R.id.tv_comments_num)));
        assertEquals("hi", server.file(p).comments.get(0).msg);
    }

    // J35
    @Test
    public void sharingAPhotoNotLoadedYetSaysSo() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        String p = photo(alice, id, "b1", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        click(viewer, R.id.iv_share_picture);
        assertEquals(app().getString(R.string.x_havent_been_downloaded, app().getString(R.string.image)),
                ShadowToast.getTextOfLatestToast());
    }

    // J36: a non-member joins first, then the photo is saved
    @Test
    public void downloadingJoinsFirstThenSavesIntoPictures() throws Exception {
        String id = album(bob, "{\"name\":\"Open\"}");
        String p = photo(bob, id, "b1", 1);
        signIn("+8613800000001", PASSWORD);
        Intent intent = AlbumDetail2Activity.createIntent(app(), id, null, null);
        PhotoViewer2Activity viewer = tap(Robolectric.buildActivity(AlbumDetail2Activity.class, intent).setup().get(), p);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), p + ".jpg");
        waitFor(() -> ImageLoader.getInstance().getDiskCache().get(server.getBaseUrl() + "/file/content/" + p).exists());

        click(viewer, R.id.iv_download_picture);
        confirm();
        waitFor(() -> saved.exists() && server.file(p).downloads == 1);
        assertTrue(server.album(id).members.containsKey(alice));
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    // J37
    @Test
    public void settingTheCoverChangesItOnTheServer() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        String p1 = photo(alice, id, "b1", 1);
        photo(alice, id, "b1", 2);
        PhotoViewer2Activity viewer = openViewer("Trip", p1);

        option(viewer, R.string.set_to_album_cover);
        waitFor(() -> p1.equals(server.album(id).thumbFileId));
        waitFor(() -> app().getString(R.string.set_album_cover_succeeded).equals(ShadowToast.getTextOfLatestToast()));
    }

    // J38
    @Test
    public void deletingMovesOnAndClosesWhenNothingIsLeft() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        String p1 = photo(alice, id, "b1", 1), p2 = photo(alice, id, "b1", 2);
        PhotoViewer2Activity viewer = openViewer("Trip", p2);

        option(viewer, R.string.delete);
        confirm();
        waitFor(() -> pager(viewer).getAdapter().getCount() == 1);
        assertTrue(server.file(p2).deleted);
        option(viewer, R.string.delete);
        confirm();
        waitFor(viewer::isFinishing);
        assertTrue(server.file(p1).deleted);
    }

    // J39
    @Test
    public void reportsSomeoneElsesPhoto() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        String p = photo(bob, id, "b1", 1);
        PhotoViewer2Activity viewer = openViewer("Trip", p);

        option(viewer, R.string.report);
        waitFor(() -> !server.reports().isEmpty());
        assertEquals("file", server.reports().get(0).getString("obj_type"));
        assertEquals(p, server.reports().get(0).getString("obj_id"));
    }

    // J40
    @Test
    public void aVideoIsFetchedThroughItsDownloadUrlAndPlayed() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        byte[] video = "not really a video".getBytes();
        String v = file(alice, id, "b1", 1, "video/mp4", video);
        PhotoViewer2Activity viewer = openViewer("Trip", v);

        pager(viewer).findViewById(0).performClick();
        waitFor(() -> viewer.findViewById(R.id.vv_video) != null
                && shadowOf((VideoView) viewer.findViewById(R.id.vv_video)).getVideoPath() != null);
        String path = shadowOf((VideoView) viewer.findViewById(R.id.vv_video)).getVideoPath();
        assertEquals(new String(video), new String(readAll(path)));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private String album(String owner, String json) {
        return server.call(server.tokenFor(owner), "POST", "album", json).json().getString("id");
    }

    private void join(String userId, String albumId) {
        server.call(server.tokenFor(userId), "PUT", "join/" + server.album(albumId).inviteCode, "{}");
    }

    private String photo(String owner, String albumId, String batchId, int seq) {
        return file(owner, albumId, batchId, seq, "image/png", PNG);
    }

    /** Uploads one file of the given batch as the phone would, and finishes the batch. */
    private String file(String owner, String albumId, String batchId, int seq, String mime, byte[] bytes) {
        String token = server.tokenFor(owner);
        String id = server.call(token, "POST", "file", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId
                + "\",\"seq_num\":" + seq + ",\"mime_type\":\"" + mime + "\"}").json().getString("id");
        server.call(token, "PUT", "file/content/" + id, bytes);
        server.call(token, "PUT", "file/batch", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId + "\"}");
        return id;
    }

    /** Alice opens the album from her Me grid and taps the photo on the detail screen. */
    private PhotoViewer2Activity openViewer(String albumName, String fileId) {
        if (home == null) {
            signIn("+8613800000001", PASSWORD);
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        }
        waitFor(() -> home.findViewById(R.id.recyclerview) != null && cell(home.findViewById(R.id.recyclerview), albumName) != null);
        cell(home.findViewById(R.id.recyclerview), albumName).performClick();
        return tap(next(home, AlbumDetail2Activity.class), fileId);
    }

    private PhotoViewer2Activity tap(AlbumDetail2Activity detail, String fileId) {
        waitFor(() -> photoView(detail.getWindow().getDecorView(), fileId) != null);
        photoView(detail.getWindow().getDecorView(), fileId).performClick();
        PhotoViewer2Activity viewer = next(detail, PhotoViewer2Activity.class);
        waitFor(() -> viewer.findViewById(R.id.vp_container_picture) != null);
        return viewer;
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popup() {
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Picks this option of the viewer's option dialog. */
    private static void option(Activity viewer, int option) {
        click(viewer, R.id.iv_option_picture);
        View row = find(ShadowDialog.getLatestDialog().findViewById(R.id.ll_options), app().getString(option));
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static CViewPager pager(Activity viewer) {
        return viewer.findViewById(R.id.vp_container_picture);
    }

    private static View photoView(View root, String fileId) {
        if (root instanceof PhotoView && ((PhotoView) root).getFileEntity() != null
                && fileId.equals(((PhotoView) root).getFileEntity().getId())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = photoView(((ViewGroup) root).getChildAt(i), fileId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
