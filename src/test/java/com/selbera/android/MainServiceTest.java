/*
 * Exercises MainService against the test API server, with one account signed in and a connected
 * Wi-Fi network set before each test. The tests call the service or write batches and files
 * straight into the local database, then move the main looper with waitFor or idleFor until posted
 * results, timed polls or uploads have run. Outcomes are checked three ways: on the server, in
 * BatchDBHelper and FileDBHelper rows, and in the transition messages the recorder collects.
 */
package com.selbera.android;

import static com.selbera.android.AccountTestSupport.album;
import static com.selbera.android.AccountTestSupport.app;
import static com.selbera.android.AccountTestSupport.awaitLogin;
import static com.selbera.android.AccountTestSupport.join;
import static com.selbera.android.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.selbera.android.AccountTestSupport.StandInTest;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.data.UploadImage;
import com.selbera.android.helper.AlbumBatchFileProvider;
import com.selbera.android.helper.MainServiceHelper;
import com.selbera.android.helper.db.BatchDBHelper;
import com.selbera.android.helper.db.FileDBHelper;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.http.RequestClient;
import com.selbera.android.manager.TempDataManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.IServiceActivity;
import com.selbera.android.util.DatabaseUtils;
import com.selbera.android.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * MainService's background jobs against the API server stand-in: uploads (J45 resumes them),
 * event sync (J44) and the stop action (J46).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest extends StandInTest {

    /**
     * Set in setUp: the signed-in user's id, and the token the login saved, used to call the
     * server as that user.
     */
    private String me, myToken;
    /**
     * Set only by startService, so tearDown destroys the service only in tests that started it.
     */
    private ServiceController<MainService> controller;
    private final List<TransitionMessage> messages = new ArrayList<>();
    /**
     * The recorder appends each message it is given to messages, which tests then check for
     * message types 2 and 12.
     */
    private final TransitionManager.TransitionListener recorder = messages::add;

    /**
     * The user must exist on the server before the login, and the token is read only once
     * awaitLogin has seen status 200.
     */
    @Before
    public void setUp() throws Exception {
        me = server.addUser("13800000001", "secret1", "me");
        awaitLogin(listener -> UserManager.getInstance().login(app(), "13800000001", "secret1", listener));
        myToken = AppPreference.TOKEN.get();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Code that asks for the active network will see a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // TransitionManager is shared by the whole process, so tearDown must remove the recorder,
        // or a later test's messages would also land in this list.
        TransitionManager.getInstance().addTransitionListener(recorder, 2, 12);
    }

    @After
    public void tearDown() {
        TransitionManager.getInstance().removeTransitionListener(recorder);
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void uploadsBatchOfTwoPictures() throws Exception {
        // The album's name and privacy are put into TempDataManager before createNewAlbumRequest
        // runs.
        MainService service = startService();
        TempDataManager.getInstance().putData("album_name", "Trip");
        TempDataManager.getInstance().putData("is_private", false);
        final AlbumEntity[] album = {null};
        // A one-element array lets the callback hand its value out of the lambda.
        service.createNewAlbumRequest((status, value, tag) -> album[0] = value);
        waitFor(() -> album[0] != null);

        List<FileEntity> fakes = fakeFiles(album[0].getId(), 2);
        // The batch takes its id from the first fake file and its expected count from the list
        // size, 2 here.
        Batch batch = Batch.newMineBatch(fakes.get(0).getBatchId(), album[0].getId(), fakes.size());
        service.uploadBatchFiles(batch, ListUtils.cloneList(fakes));

        // Two messages means one per uploaded file, and the batch row must also be marked
        // finished.
        waitFor(() -> isFinished(batch) && messages.size() == 2);
        assertEquals(2, server.files(album[0].getId()).size());
        for (TransitionMessage msg : messages) {
            assertEquals(2, msg.getMsgType());
            assertTrue(((FileEntity) msg.getObject("file_entity")).isActive());
        }
    }

    @Test
    public void resumesBatchLeftLockedByKilledProcess() throws Exception {
        // The album is created directly on the server, so no service call is involved before the
        // batch is written.
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        List<FileEntity> fakes = fakeFiles(albumId, 2);
        Batch batch = Batch.newMineBatch(fakes.get(0).getBatchId(), albumId, fakes.size());
        BatchDBHelper batchDB = BatchDBHelper.newInstance();
        batchDB.updateOrCreate(batch);
        // A batch row that is saved and locked, with its files in the file table, is what an
        // upload cut off mid-way leaves behind.
        batchDB.lockBatch(batch.getBatchIDInDB());
        batchDB.release();
        FileDBHelper fileDB = FileDBHelper.newInstance();
        fileDB.updateOrCreateList(fakes);
        fileDB.release();

        // Only starting the service runs here; no upload call is made, yet both files must reach
        // the server.
        startService();

        waitFor(() -> isFinished(batch));
        assertEquals(2, server.files(albumId).size());
    }

    @Test
    public void pollPutsFileAddedByAnotherMemberInDB() throws Exception {
        MainService service = startService();
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        final boolean[] loaded = {false};
        // The album list is loaded before the second member joins and adds a file.
        service.requestMyAlbums((status, value, tag) -> loaded[0] = true, null);
        waitFor(() -> loaded[0]);
        String otherToken = joinAsOtherMember(albumId);
        // The second member creates the file record and then uploads its three bytes, without
        // finishing the batch.
        JSONObject file = server.call(otherToken, "POST", "file", "{\"album\":\"" + albumId
                + "\",\"name\":\"b\",\"size\":3,\"mime_type\":\"image/jpeg\",\"batch_id\":\"b1\"}").json();
        server.call(otherToken, "PUT", "file/content/" + file.getString("id"), new byte[]{1, 2, 3});

        service.startEventService();
        // Moving the looper clock 31 seconds lets delayed work posted by the event service run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        waitFor(() -> !messages.isEmpty());
        // The new file arrives as a type 12 message, and its row is stored under this album.
        assertEquals(12, messages.get(0).getMsgType());
        FileDBHelper fileDB = FileDBHelper.newInstance();
        assertEquals(albumId, fileDB.queryById(file.getString("id")).getAlbum());
        fileDB.release();
    }

    @Test
    public void pollDeletingFilesOfTwoBatchesEmptiesBoth() throws Exception {
        MainService service = startService();
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        final boolean[] loaded = {false};
        service.requestMyAlbums((status, value, tag) -> loaded[0] = true, null);
        waitFor(() -> loaded[0]);
        String otherToken = joinAsOtherMember(albumId);
        String other = server.userByMobile("13800000002").id;
        String f1 = AccountTestSupport.photo(server, other, albumId, "b1", 1);
        String f2 = AccountTestSupport.photo(server, other, albumId, "b2", 1);
        service.startEventService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Both photos are in separate batches, b1 and b2, and each must appear in the local
        // database before deletion is tested.
        waitFor(() -> batch("b1", albumId) != null && batch("b2", albumId) != null);

        server.call(otherToken, "DELETE", "file/" + f1, null);
        server.call(otherToken, "DELETE", "file/" + f2, null);
        // the next poll is timed from the end of the last one, which may come after this point
        waitFor(() -> {
            // Each pass moves the looper clock one second, until a poll has removed at least one
            // of the two batches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return batch("b1", albumId) == null || batch("b2", albumId) == null;
        });
        // Once one batch is gone the other may still be being removed, so the test pauses briefly
        // before asserting that both are gone.
        Thread.sleep(200);
        assertNull(batch("b1", albumId));
        assertNull(batch("b2", albumId));
    }

    @Test
    public void refusedOwnershipTransferReachesTheListener() {
        MainService service = startService();
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        // The member's user id is not known to the server, so asking to change that member's role
        // returns 404.
        MemberEntity stranger = new Gson().fromJson("{\"album_id\":\"" + albumId + "\",\"user_id\":\"nobody\"}",
                MemberEntity.class);
        final int[] status = {0};
        service.setMemberRole(stranger, (code, value, tag) -> status[0] = code);
        waitFor(() -> status[0] != 0);
        assertEquals(404, status[0]);
    }

    @Test
    public void joinedAlbumPageLoadsOnceOnTheMainThread() throws Exception {
        // The album "a1" exists only locally: one batch of two files, with no server call
        // involved.
        List<FileEntity> fakes = fakeFiles("a1", 2);
        BatchDBHelper batchDB = BatchDBHelper.newInstance();
        batchDB.updateOrCreate(Batch.newMineBatch(fakes.get(0).getBatchId(), "a1", fakes.size()));
        batchDB.release();
        FileDBHelper fileDB = FileDBHelper.newInstance();
        fileDB.updateOrCreateList(fakes);
        fileDB.release();
        AlbumBatchFileProvider provider = new AlbumBatchFileProvider(new Gson().fromJson("{\"id\":\"a1\"}",
                AlbumEntity.class), true, null, (ok, list, start, size, tag, local) -> { });

        // a second scroll event while the first page is still loading
        provider.loadData(null);
        provider.loadData(null);
        // An empty job is run through DatabaseUtils.handleDatabaseSync before the check; the page
        // is still not delivered, because delivery waits for the main looper.
        DatabaseUtils.handleDatabaseSync(() -> null);
        assertNull(provider.getLoadedDataList());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the main looper delivers one page holding the batch with both files, not one
        // page per loadData call.
        assertEquals(1, provider.getLoadedDataList().size());
        assertEquals(2, provider.getLoadedDataList().get(0).getFileList().size());
    }

    @Test
    public void downloadIsSavedAtTheGivenPath() {
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        // The uploaded photo is the 8-byte PNG header, so the saved file must also be 8 bytes
        // long.
        String fileId = AccountTestSupport.photo(server, me, albumId, "b1", 1);
        File target = new File(app().getFilesDir(), "saved.png");
        RequestClient.downloadFile(server.getBaseUrl() + "/file/content/" + fileId, target.getPath()).executeSync(null);
        assertEquals(AccountTestSupport.PNG.length, target.length());
    }

    @Test
    public void helperReleasedBeforeTheConnectionArrives() {
        // The activity is only created, not resumed, which is enough to bind from.
        Activity activity = Robolectric.buildActivity(BoundActivity.class).create().get();
        MainServiceHelper helper = MainServiceHelper.newInstance();
        helper.bindMainService(activity);
        // the activity is destroyed before the connection arrives
        helper.release();
        // After release, a connection that arrives later must not leave the helper holding a
        // service.
        assertNull(helper.getMainService());
    }

    /**
     * The smallest IServiceActivity that bindMainService accepts; it holds no service and ignores
     * the ready callback.
     */
    public static class BoundActivity extends Activity implements IServiceActivity {
        @Override
        public MainService getMainService() {
            return null;
        }

        @Override
        public void onServicePrepared() {
        }
    }

    @Test
    public void stopActionStopsEventServiceAndService() throws Exception {
        MainService service = startService();
        String albumId = album(server, me, "{\"name\":\"Home\"}");
        service.startEventService();
        joinAsOtherMember(albumId);

        // The stop action is delivered as a second start command, with start id 2, to the running
        // service.
        controller.withIntent(new Intent(app(), MainService.class).setAction("action.stop.service"))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The real-time pause gives any work already in flight time to finish before the checks.
        Thread.sleep(500);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // the member_joined event is still waiting on the server: no poll ran after the stop
        assertTrue(server.call(myToken, "GET", "event?limit=100", null).text().contains("member_joined"));
    }

    private MainService startService() {
        // The first start command uses start id 1; the controller is kept so tearDown can destroy
        // the service.
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private String joinAsOtherMember(String albumId) {
        // The second account always uses mobile 13800000002 with its own password.
        String other = server.addUser("13800000002", "secret2", "other");
        join(server, other, albumId);
        return server.tokenFor(other);
    }

    /**
     * Writes count solid-colour 40x30 JPEG pictures into the app's files folder and turns them
     * into file entities for the album, as the phone would before an upload.
     */
    private List<FileEntity> fakeFiles(String albumId, int count) throws Exception {
        List<UploadImage> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File picture = new File(app().getFilesDir(), "picture" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            // The colour value grows by 40 for each index, so no two pictures share the same
            // contents.
            bitmap.eraseColor(0xFF106020 + i * 40);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            images.add(new UploadImage(picture.getPath()));
        }
        // The image list is initialised before the fake entities are built from it.
        UploadImage.initUploadImage(images);
        return Utils.createFakeFileEntities(albumId, images);
    }

    private Batch batch(String batchId, String albumId) {
        BatchDBHelper batchDB = BatchDBHelper.newInstance();
        // Null when no local row matches this batch id and album.
        Batch local = batchDB.queryBatch(batchId, albumId);
        batchDB.release();
        return local;
    }

    private boolean isFinished(Batch batch) {
        BatchDBHelper batchDB = BatchDBHelper.newInstance();
        // The row is read fresh from the database on each poll, because the Batch passed in
        // supplies only the ids and never changes.
        Batch local = batchDB.queryBatch(batch.getBatch_id(), batch.getAlbum_id());
        batchDB.release();
        return local != null && local.isFinished();
    }
}
