package com.selbera.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.MainService;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.adapter.AlbumFileSortAdapter;
import com.selbera.android.ui.view.AlbumDetailBottomBar2;
import com.selbera.android.util.SparseArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * J16-J20, J22, J23, J25, J27: the album detail screen, opened from the Me grid (or, for an album
 * the user has not joined, by its id as from Discover), against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailJobsTest {

    private static final String PASSWORD = "secret1";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private ApiServer server;
    private Application app;
    private String alice, bob;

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

    // J16
    @Test
    public void showsTheAlbumAndClosesWhenItWasDeleted() {
        String trip = album(alice, "{\"name\":\"Trip\",\"note\":\"Summer\"}");
        photo(alice, trip, "b1", 1);
        join(bob, trip);
        String gone = album(alice, "{\"name\":\"Gone\"}");
        HomeActivity home = openHome();

        AlbumDetail2Activity detail = openFromGrid(home, "Trip");
        waitFor(() -> "Alice".equals(text(detail, R.id.tv_owner_name)));
        assertEquals("Trip", text(detail, R.id.tv_album_name));
        assertEquals("Summer", text(detail, R.id.tv_album_desc));
        assertTrue(text(detail, R.id.tv_album_detail_info).startsWith("1 photos · 2 members"));
        assertEquals(2, bar(detail).getState());

        server.call(server.tokenFor(alice), "DELETE", "album/" + gone, null);
        AlbumDetail2Activity deleted = openFromGrid(home, "Gone");
        waitFor(deleted::isFinishing);
        assertEquals(app.getString(R.string.album_has_been_deleted), ShadowToast.getTextOfLatestToast());
    }

    // J17
    @Test
    public void timelineShowsEachBatchWithItsPhotos() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        String a1 = photo(alice, id, "b1", 1), a2 = photo(alice, id, "b1", 2);
        String b1 = photo(bob, id, "b2", 1);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");

        ListView timeline = timeline(detail, 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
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
        waitFor(() -> shows(detail, "Bob"));
    }

    // J18
    @Test
    public void sortingByLikesPutsTheMostLikedPhotoFirst() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        String p1 = photo(alice, id, "b1", 1), p2 = photo(alice, id, "b1", 2), p3 = photo(alice, id, "b1", 3);
        like(alice, p2);
        like(bob, p2);
        like(bob, p3);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");
        timeline(detail, 2);

        detail.findViewById(R.id.tv_bar_sort).performClick();
        option(app.getString(R.string.sort_by_like_number)).performClick();
        waitFor(() -> files(detail) != null && files(detail).size() == 3);
        List<?> files = files(detail);
        assertEquals(List.of(p2, p3, p1), List.of(id(files.get(0)), id(files.get(1)), id(files.get(2))));
    }

    // J19
    @Test
    public void membersTabMarksTheOwnerAndOpensAMembersPage() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");
        ListView members = openMembers(detail);

        View bobRow = row(members, "Bob");
        assertEquals(View.GONE, bobRow.findViewById(R.id.tv_member_role).getVisibility());
        assertEquals(app.getString(R.string.album_owner), text(row(members, "Alice"), R.id.tv_member_role));
        members.performItemClick(bobRow, members.getPositionForView(bobRow), 0);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getStringExtra("user_id"));
    }

    // J20
    @Test
    public void ownerRemovesAMemberAndTheRowGoes() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");
        ListView members = openMembers(detail);

        View bobRow = row(members, "Bob");
        members.getOnItemLongClickListener().onItemLongClick(members, bobRow, members.getPositionForView(bobRow), 0);
        option(app.getString(R.string.delete_member)).performClick();
        confirm();
        waitFor(() -> row(members, "Bob") == null);
        assertFalse(server.album(id).members.containsKey(bob));
        assertTrue(row(members, "Alice") != null);
    }

    // J22
    @Test
    public void deletesTheSelectedPhotos() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        photo(alice, id, "b1", 1);
        photo(alice, id, "b1", 2);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");
        timeline(detail, 2);

        detail.findViewById(R.id.tv_bar_delete).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_delete).getVisibility());
        detail.findViewById(R.id.tv_select_all).performClick();
        assertEquals(app.getString(R.string.delete) + "(2)", text(detail, R.id.tv_delete));
        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        waitFor(() -> server.files(id).isEmpty() && detail.findViewById(R.id.rl_delete).getVisibility() == View.GONE);
    }

    // J22: nothing of mine in someone else's album
    @Test
    public void nothingToDeleteInSomeoneElsesAlbum() {
        String id = album(bob, "{\"name\":\"Theirs\"}");
        photo(bob, id, "b1", 1);
        join(alice, id);
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Theirs");
        timeline(detail, 2);

        detail.findViewById(R.id.tv_bar_delete).performClick();
        assertEquals(app.getString(R.string.no_file_to_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.rl_delete).getVisibility());
        assertEquals(1, server.files(id).size());
    }

    // J23
    @Test
    public void joiningAPasswordAlbumNeedsTheRightPassword() {
        String id = album(bob, "{\"name\":\"Locked\",\"access_password\":\"pw\"}");
        photo(bob, id, "b1", 1);
        AlbumDetail2Activity detail = openNotJoined(id);
        waitFor(() -> "Bob".equals(text(detail, R.id.tv_owner_name)));
        assertEquals(1, bar(detail).getState());

        detail.findViewById(R.id.tv_bar_join).performClick();
        enterPassword("wrong");
        waitFor(() -> app.getString(R.string.error_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, bar(detail).getState());

        detail.findViewById(R.id.tv_bar_join).performClick();
        enterPassword("pw");
        waitFor(() -> bar(detail).getState() == 2);
        assertTrue(server.album(id).members.containsKey(alice));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_bar_sort).getVisibility());
    }

    // J25
    @Test
    public void reportsTheAlbum() {
        String id = album(bob, "{\"name\":\"Theirs\"}");
        AlbumDetail2Activity detail = openNotJoined(id);
        waitFor(() -> detail.findViewById(R.id.title_album_report).isShown());

        detail.findViewById(R.id.title_album_report).performClick();
        confirm();
        waitFor(() -> !server.reports().isEmpty());
        assertEquals("album", server.reports().get(0).getString("obj_type"));
        assertEquals(id, server.reports().get(0).getString("obj_id"));
        assertEquals(app.getString(R.string.we_ll_handle_report_later), ShadowToast.getTextOfLatestToast());
    }

    // J27
    @Test
    public void commentsOfThePhotosOnScreenFloatAsBulletsAndOpenTheViewer() {
        String id = album(alice, "{\"name\":\"Trip\"}");
        join(bob, id);
        String p1 = photo(alice, id, "b1", 1), p2 = photo(alice, id, "b1", 2);
        comment(bob, p1, "nice");
        comment(bob, p2, "great");
        AlbumDetail2Activity detail = openFromGrid(openHome(), "Trip");

        ViewGroup bullets = detail.findViewById(R.id.rl_bullet);
        waitFor(() -> bullet(bullets, "nice") != null && bullet(bullets, "great") != null);
        bullet(bullets, "great").performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoViewer2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(p2, viewer.getStringExtra("cur_file_id"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private String album(String owner, String json) {
        return server.call(server.tokenFor(owner), "POST", "album", json).json().getString("id");
    }

    private void join(String userId, String albumId) {
        server.call(server.tokenFor(userId), "PUT", "join/" + server.album(albumId).inviteCode, "{}");
    }

    /** Uploads one picture of the given batch as the phone would, and finishes the batch. */
    private String photo(String owner, String albumId, String batchId, int seq) {
        String token = server.tokenFor(owner);
        String id = server.call(token, "POST", "file", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId
                + "\",\"seq_num\":" + seq + ",\"mime_type\":\"image/png\"}").json().getString("id");
        server.call(token, "PUT", "file/content/" + id, PNG);
        server.call(token, "PUT", "file/batch", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId + "\"}");
        return id;
    }

    private void like(String userId, String fileId) {
        server.call(server.tokenFor(userId), "POST", "file/like/" + fileId, "{}");
    }

    private void comment(String userId, String fileId, String msg) {
        server.call(server.tokenFor(userId), "POST", "file/comment/" + fileId, "{\"msg\":\"" + msg + "\"}");
    }

    /** Signs Alice in as the login screen does and lets activities bind MainService. */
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

    /** Taps the album in a grid of albums (the Me tab or a user's page) and opens the detail. */
    private AlbumDetail2Activity openFromGrid(android.app.Activity page, String name) {
        RecyclerView grid = page.findViewById(R.id.recyclerview);
        waitFor(() -> cell(grid, name) != null);
        cell(grid, name).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(AlbumDetail2Activity.class, intent).setup().get();
    }

    /** An album the user has not joined, opened by its id as the Discover list does. */
    private AlbumDetail2Activity openNotJoined(String albumId) {
        openHome();
        Intent intent = AlbumDetail2Activity.createIntent(app, albumId, null, null);
        return Robolectric.buildActivity(AlbumDetail2Activity.class, intent).setup().get();
    }

    /** The photo list once it holds at least this many rows. */
    private static ListView timeline(AlbumDetail2Activity detail, int rows) {
        waitFor(() -> detail.findViewById(R.id.lv_timeline) != null
                && ((ListView) detail.findViewById(R.id.lv_timeline)).getAdapter().getCount() >= rows);
        return detail.findViewById(R.id.lv_timeline);
    }

    private ListView openMembers(AlbumDetail2Activity detail) {
        waitFor(() -> "Alice".equals(text(detail, R.id.tv_owner_name)));
        detail.findViewById(R.id.tv_tab_members).performClick();
        waitFor(() -> detail.findViewById(R.id.lv_timeline) != null && row(detail.findViewById(R.id.lv_timeline), "Bob") != null);
        return detail.findViewById(R.id.lv_timeline);
    }

    private static AlbumDetailBottomBar2 bar(AlbumDetail2Activity detail) {
        return detail.findViewById(R.id.v_bottom_bar);
    }

    /** The sorted list's files (null while the timeline is shown). */
    private static List<?> files(AlbumDetail2Activity detail) {
        ListView list = detail.findViewById(R.id.lv_timeline);
        return list != null && list.getAdapter() instanceof AlbumFileSortAdapter ? ((AlbumFileSortAdapter) list.getAdapter()).getDataList() : null;
    }

    private static String id(Object file) {
        return ((FileEntity) file).getId();
    }

    /** The row of the latest OptionDialog that shows this text. */
    private static View option(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.findViewById(R.id.ll_options), text);
    }

    private static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void enterPassword(String password) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tv = row.findViewById(R.id.tv_member_name);
            if (tv != null && name.equals(tv.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static View bullet(ViewGroup bullets, String text) {
        return find(bullets, text);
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

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.isShown();
    }

    /** The first view under root that is a TextView with this text, or an instance of this class. */
    private static View find(View root, Object textOrClass) {
        if (textOrClass instanceof Class ? ((Class<?>) textOrClass).isInstance(root)
                : root instanceof TextView && textOrClass.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), textOrClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until cond holds; requests run on real threads against the stand-in. */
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
}
