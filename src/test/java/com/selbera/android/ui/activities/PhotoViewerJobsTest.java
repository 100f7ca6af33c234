package com.selbera.android.ui.activities;

import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.next;
import static com.selbera.android.AccountTestSupport.signIn;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.ui.view.CViewPager;
import com.selbera.android.ui.view.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        signIn("+8613800000001", PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
