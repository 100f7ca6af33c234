/*
 * Exercises the album, file, batch and member table helpers on a real SQLite database under
 * Robolectric. Each test opens helpers through open, which records them so that tearDown can
 * release every one and then clear ORMLite's shared helper; setUp initialises BaseInfoManager
 * before any test body runs. Rows are built by parsing JSON with DataParser, so fields and
 * defaults follow the server format, and the tests check queries, ordering, paging, counters and
 * replacement of rows.
 */
package com.selbera.android.helper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selbera.android.Consts.FileSort;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Batch;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.MemberEntity;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.http.DataParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table helpers on a real SQLite database; entities are read from JSON as the app reads them
 * from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    private final List<BaseDBHelper<?, ?>> mHelpers = new ArrayList<BaseDBHelper<?, ?>>();

    @Before
    public void setUp() {
        BaseInfoManager.getInstance().init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        for (BaseDBHelper<?, ?> helper : mHelpers) {
            helper.release();
        }
        // Clears the helper OpenHelperManager keeps statically, so the next test does not pick up
        // one already released.
        OpenHelperManager.setHelper(null);
    }

    /**
     * Registers the helper for release and returns it unchanged, so a test can open and keep it in
     * one expression.
     */
    private <H extends BaseDBHelper<?, ?>> H open(H helper) {
        mHelpers.add(helper);
        return helper;
    }

    private static AlbumEntity album(String id, String owner) {
        // Every album has size 3 and 2 members; the changeSize and resetOldSize checks count from
        // these numbers.
        return DataParser.parser("{\"id\":\"" + id + "\",\"owner\":\"" + owner + "\",\"size\":3,\"members\":2}",
                AlbumEntity.class);
    }

    private static FileEntity file(String id, String owner, String date, int likes, int comments) {
        // All files share album a1, batch b1 and active status, so listForNomal("a1", ...) sees
        // each one; only owner, date, likes and comments vary.
        return DataParser.parser("{\"id\":\"" + id + "\",\"album\":\"a1\",\"batch_id\":\"b1\",\"owner\":\"" + owner
                + "\",\"create_date\":\"" + date + "\",\"likes\":" + likes + ",\"comments\":" + comments
                + ",\"status\":\"active\"}", FileEntity.class);
    }

    private static List<String> ids(List<FileEntity> files) {
        List<String> ids = new ArrayList<String>();
        for (FileEntity f : files) {
            ids.add(f.getId());
        }
        return ids;
    }

    @Test
    public void updateOrCreateWritesGeneratedIdIntoNewBatchSoItCanBeLocked() {
        BatchDBHelper helper = open(BatchDBHelper.newInstance());
        Batch batch = Batch.createBatch("b1", "a1", "u1", "2024-01-02T03:04:05.000Z", 2);
        assertEquals(0, batch.getBatchIDInDB());

        // A new batch has database id 0 until saved; updateOrCreate must write the generated id
        // back into the object, because lockBatch and the second save both go by it.
        assertTrue(helper.updateOrCreate(batch));
        assertTrue(batch.getBatchIDInDB() > 0);
        assertTrue(helper.lockBatch(batch.getBatchIDInDB()));
        // resetWaitStatus is expected to touch exactly one row, the batch just locked, which then
        // heads queryWaitUploadBatch.
        assertEquals(1, helper.resetWaitStatus());
        assertEquals(batch.getBatchIDInDB(), helper.queryWaitUploadBatch().get(0).getBatchIDInDB());

        // Saved again with its id, the batch is updated, not added.
        assertTrue(helper.updateOrCreate(batch));
        assertEquals(1, helper.listBatchSplit("a1", null, 0, 10).size());
    }

    @Test
    public void joinedAlbumsAreListedApartFromFriendAlbums() {
        AlbumDBHelper helper = open(AlbumDBHelper.newInstance());
        AlbumEntity mine = album("mine", "me");
        AlbumEntity joined = album("joined", "friend");
        AlbumEntity friends = album("friends", "friend");
        friends.setHasJoined(false);
        // Parsed albums count as joined unless set otherwise, so only friends is unjoined and
        // listJoinedAlbums returns mine and joined.
        helper.updateOrCreateList(Arrays.asList(mine, joined, friends));

        List<AlbumEntity> list = helper.listJoinedAlbums();
        assertEquals(2, list.size());
        assertFalse(list.contains(friends));
        assertEquals(Arrays.asList(friends), helper.listAllFriendAlbums());
        assertEquals(Arrays.asList(friends), helper.listAlbums(false, "friend"));
        // With false, listUserAlbums returns both of friend's albums; with true, only the joined
        // one.
        assertEquals(2, helper.listUserAlbums("friend", false).size());
        assertEquals(Arrays.asList(joined), helper.listUserAlbums("friend", true));

        // An album from an event keeps the stored phone-only fields.
        helper.resetOldSize("friends");
        // The re-parsed album carries default phone-only fields; update with true must keep the
        // stored hasJoined false and the old size 3 set by resetOldSize, and returns false for an
        // id with no row.
        AlbumEntity fromEvent = album("friends", "friend");
        assertTrue(helper.update(fromEvent, true));
        AlbumEntity stored = helper.queryById("friends");
        assertFalse(stored.hasJoined());
        assertEquals(3, stored.getOldSize());
        assertFalse(helper.update(album("unknown", "friend"), true));

        // Deletes the one unjoined friend album, leaving mine and joined.
        assertEquals(1, helper.deleteAlbums("friend", false));
        assertEquals(2, helper.listJoinedAlbums().size());
    }

    @Test
    public void listForNomalOrdersByEachFileSortAndPages() {
        FileDBHelper helper = open(FileDBHelper.newInstance());
        helper.updateOrCreateList(Arrays.asList(
                file("f1", "u1", "2024-01-01T00:00:00.000Z", 5, 0),
                file("f2", "u2", "2024-01-02T00:00:00.000Z", 1, 7),
                file("f3", "u1", "2024-01-03T00:00:00.000Z", 3, 2)));

        // Worked orders: timeline is newest first (f3, f2, f1); likes 5, 1, 3 give f1, f3, f2;
        // comments 0, 7, 2 give f2, f3, f1.
        assertEquals(Arrays.asList("f3", "f2", "f1"),
                ids(helper.listForNomal("a1", null, FileSort.TIMELINE_SORT.getDb_sort(), 0, 10)));
        assertEquals(Arrays.asList("f1", "f3", "f2"),
                ids(helper.listForNomal("a1", null, FileSort.LIKE_SORT.getDb_sort(), 0, 10)));
        assertEquals(Arrays.asList("f2", "f3", "f1"),
                ids(helper.listForNomal("a1", null, FileSort.COMMENTS_SORT.getDb_sort(), 0, 10)));
        // Arguments 1 and 1 return a single file, the second of the like order; owner u1 below
        // narrows the timeline to f3 and f1.
        assertEquals(Arrays.asList("f3"),
                ids(helper.listForNomal("a1", null, FileSort.LIKE_SORT.getDb_sort(), 1, 1)));
        assertEquals(Arrays.asList("f3", "f1"),
                ids(helper.listForNomal("a1", "u1", FileSort.TIMELINE_SORT.getDb_sort(), 0, 10)));
    }

    @Test
    public void changeSizeMovesACountUpAndDownButNotBelowZero() {
        FileDBHelper files = open(FileDBHelper.newInstance());
        files.create(file("f1", "u1", "2024-01-01T00:00:00.000Z", 1, 0));
        // changeSize adds or subtracts one in the named column: likes 1 becomes 2.
        assertTrue(files.changeSize("f1", "likes", true));
        assertEquals(2, files.queryById("f1").getLikes());
        assertTrue(files.changeSize("f1", "comments", true));
        assertTrue(files.changeSize("f1", "comments", false));
        // Comments go 0 to 1 and back to 0; a further decrement returns false and leaves 0, and so
        // does an id with no row.
        assertFalse(files.changeSize("f1", "comments", false));
        assertEquals(0, files.queryById("f1").getComments());
        assertFalse(files.changeSize("missing", "likes", true));

        AlbumDBHelper albums = open(AlbumDBHelper.newInstance());
        albums.create(album("a1", "me"));
        // The same call on the album table: members 2 becomes 1.
        assertTrue(albums.changeSize("a1", "members", false));
        assertEquals(1, albums.queryById("a1").getMembers());
    }

    @Test
    public void updateMember4AlbumReplacesThatAlbumsMembers() {
        MemberDBHelper helper = open(MemberDBHelper.newInstance());
        helper.updateMember4Album("a1", members("a1", "u1", "u2"));
        helper.updateMember4Album("a2", members("a2", "u1"));

        // Replacing a1's members with u3 alone must drop u1 and u2 from a1 but leave a2's u1 row.
        helper.updateMember4Album("a1", members("a1", "u3"));

        List<MemberEntity> list = helper.listByAlbumId("a1");
        assertEquals(1, list.size());
        assertEquals("u3", list.get(0).getUserId());
        assertEquals(1, helper.listByAlbumId("a2").size());
        // queryById finds members by user id here: u2 is gone after the replace, and u1 disappears
        // only once its last row, in a2, is deleted.
        assertNull(helper.queryById("u2"));
        assertTrue(helper.deleteAlbumMember("a2", "u1"));
        assertNull(helper.queryById("u1"));
    }

    private static List<MemberEntity> members(String albumId, String... userIds) {
        List<MemberEntity> list = new ArrayList<MemberEntity>();
        for (String uid : userIds) {
            list.add(DataParser.parser("{\"album_id\":\"" + albumId + "\",\"user_id\":\"" + uid
                    + "\",\"role\":\"member\",\"permissions\":[\"read\"]}", MemberEntity.class));
        }
        return list;
    }
}
