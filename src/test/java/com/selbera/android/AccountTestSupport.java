package com.selbera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.FileEntity;
import com.selbera.android.helper.db.UserDBHelper;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.activities.HomeActivity;
import com.selbera.android.ui.adapter.AlbumFileSortAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import apiserver.ApiServer;

/**
 * What the tests share: running the main looper while requests go to the API stand-in, signing in,
 * filling the stand-in with albums and photos, following started activities, and reading the screen.
 */
public final class AccountTestSupport {

    /**
     * Default password of test users; openHome and TwoUsersTest sign in with it.
     */
    public static final String PASSWORD = "secret1";
    /**
     * The content uploaded for every photo; download tests compare file lengths against
     * PNG.length.
     */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private AccountTestSupport() {
    }

    /**
     * A test against the API stand-in, started for the app before each test and stopped after.
     */
    public abstract static class StandInTest {
        protected ApiServer server;

        @Before
        public void startStandIn() throws Exception {
            server = ApiServer.startForApp();
        }

        @After
        public void stopStandIn() {
            server.stop();
        }
    }

    /**
     * A test against the API stand-in that knows Alice (+8613800000001) and Bob (+8613800000002),
     * who sign in with PASSWORD.
     */
    public abstract static class TwoUsersTest extends StandInTest {
        protected String alice, bob;

        @Before
        public void addAliceAndBob() {
            alice = server.addUser("+8613800000001", PASSWORD, "Alice");
            bob = server.addUser("+8613800000002", PASSWORD, "Bob");
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper (posted results, delayed tasks) until cond holds.
     */
    public static void waitFor(BooleanSupplier cond) {
        // Fails after 15 seconds of wall time. Each round moves the looper clock 20 ms so delayed
        // posts come due, then sleeps 10 ms so background threads can progress.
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
     * Builds, up to resumed, the activity that from started last; it must be of class expected.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * The launcher activity of the manifest, built up to resumed.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher class is loaded by the name given in the manifest; the cast is unchecked,
        // hence the suppression.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Makes a UserManager login call with a listener and waits until it answers 200.
     */
    public static void awaitLogin(Consumer<UserManager.LoginListener> login) {
        // An array so the listener can write to it. 0 means no answer yet, so an answer of 0 keeps
        // waiting until the timeout.
        final int[] status = {0};
        login.accept(new UserManager.LoginListener() {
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
    }

    /**
     * Logs in through UserManager, as the login screen does, until the session is saved, and lets
     * activities bind MainService.
     */
    public static void signIn(String mobile, String password) {
        awaitLogin(listener -> UserManager.getInstance().login(app(), mobile, password, listener));
        // The user row is written on the database thread; with it the session is saved.
        final String uid = UserManager.getInstance().getUserId();
        // The helper is released after every query, so polling leaves no helper open between
        // rounds.
        waitFor(() -> {
            UserDBHelper users = UserDBHelper.getInstance();
            boolean saved = users.queryById(uid) != null;
            users.release();
            return saved;
        });
        // The service is created outside any binding; registering its binder makes the activities'
        // bindService calls connect to this instance.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MainService.class),
                service.onBind(new Intent(app(), MainService.class)));
    }

    /**
     * Signs in with PASSWORD and opens the home screen, once it shows the Me grid.
     */
    public static HomeActivity openHome(String mobile) {
        signIn(mobile, PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The grid appears only after the home screen's own loading, so later lookups can rely on
        // it being there.
        waitFor(() -> home.findViewById(R.id.recyclerview) != null);
        return home;
    }

    /**
     * The cell of the album in the page's grid of albums (the Me tab or a user's page), or null.
     */
    public static View cell(Activity page, String albumName) {
        RecyclerView grid = page.findViewById(R.id.recyclerview);
        // Only the children laid out at this moment are searched, so a cell scrolled out of view
        // is not found.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_album_item_name);
            if (name != null && albumName.equals(name.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Taps the album in the page's grid of albums and opens the detail screen.
     */
    public static AlbumDetail2Activity openFromGrid(Activity page, String name) {
        // waitFor returns nothing, so the cell is looked up again before the click.
        waitFor(() -> cell(page, name) != null);
        cell(page, name).performClick();
        return next(page, AlbumDetail2Activity.class);
    }

    /** Opens the album's detail screen by its id, as the Discover list does. */
    public static AlbumDetail2Activity openById(String albumId) {
        // Builds the screen straight from an intent, with no page to follow from.
        return Robolectric.buildActivity(AlbumDetail2Activity.class,
                AlbumDetail2Activity.createIntent(app(), albumId, null, null)).setup().get();
    }

    /**
     * Writes these pictures (a few bytes each) into the phone's Pictures folder and lets the app
     * read them.
     */
    public static void pictures(String... names) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (String name : names) {
            // Each file holds four bytes and is not a real image.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        }
        // Granted after the files are written, so the app can read them through the media
        // permission.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The files of the detail screen's sorted list (null while the timeline is shown). */
    public static List<FileEntity> sorted(AlbumDetail2Activity detail) {
        ListView list = detail.findViewById(R.id.lv_timeline);
        // Any other adapter, or no list at all, gives null.
        return list != null && list.getAdapter() instanceof AlbumFileSortAdapter ? ((AlbumFileSortAdapter) list.getAdapter()).getDataList() : null;
    }

    // ---- on the API stand-in, as a user's phone would ----------------------------------------

    public static String album(ApiServer server, String owner, String json) {
        // Creates the album as its owner and returns the id from the response.
        return server.call(server.tokenFor(owner), "POST", "album", json).json().getString("id");
    }

    public static void join(ApiServer server, String userId, String albumId) {
        server.call(server.tokenFor(userId), "PUT", "join/" + server.album(albumId).inviteCode, "{}");
    }

    public static String photo(ApiServer server, String owner, String albumId, String batchId, int seq) {
        return file(server, owner, albumId, batchId, seq, "image/png", PNG);
    }

    /** Uploads one file of the given batch as the phone would, and finishes the batch. */
    public static String file(ApiServer server, String owner, String albumId, String batchId, int seq, String mime, byte[] bytes) {
        String token = server.tokenFor(owner);
        // The same three steps as the phone: register the file in its batch with its seq number,
        // upload its content, then finish the batch.
        String id = server.call(token, "POST", "file", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId
                + "\",\"seq_num\":" + seq + ",\"mime_type\":\"" + mime + "\"}").json().getString("id");
        server.call(token, "PUT", "file/content/" + id, bytes);
        server.call(token, "PUT", "file/batch", "{\"album\":\"" + albumId + "\",\"batch_id\":\"" + batchId + "\"}");
        return id;
    }

    public static void like(ApiServer server, String userId, String fileId) {
        server.call(server.tokenFor(userId), "POST", "file/like/" + fileId, "{}");
    }

    public static void comment(ApiServer server, String userId, String fileId, String msg) {
        server.call(server.tokenFor(userId), "POST", "file/comment/" + fileId, "{\"msg\":\"" + msg + "\"}");
    }

    // ---- the screen --------------------------------------------------------------------------

    /** The row of the latest OptionDialog that shows this text. */
    public static View option(String text) {
        // Looks only in the latest dialog, which must have an ll_options view.
        return find(ShadowDialog.getLatestDialog().findViewById(R.id.ll_options), text);
    }

    /** Confirms the alert dialog once it shows. */
    public static void confirm() {
        // Waits until the latest dialog is a showing AlertDialog; afterwards the looper runs so
        // the click's effects are done before this returns.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick is false when no listener is set, so a dead button fails the test; the
        // looper then runs whatever the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root (root included) that matches. */
    public static View find(View root, Predicate<View> match) {
        // Depth first, parent before children, in child order; hidden views are included.
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view under root with this text. */
    public static View find(View root, String text) {
        return find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()));
    }

    /**
     * The texts (or, for empty fields, the hints) of the text views shown on the screen.
     */
    public static List<String> textsOnScreen(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static boolean shows(Activity activity, String text) {
        return contains(activity.getWindow().getDecorView(), text);
    }

    /** Whether a text view under root shows this text. */
    public static boolean contains(View root, String text) {
        // Unlike find(View, String), this counts only views that are shown on screen.
        return find(root, view -> view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) != null;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field gives its hint instead; a field with neither adds nothing.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
