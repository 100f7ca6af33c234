/*
 * Robolectric tests, run on a plain Application, of app helpers: parsing an event list into typed
 * objects, making placeholder file entities for images about to be uploaded, keeping two
 * preference flags apart, parcelling a contact, parsing a short link, and splitting a key that
 * TextUtils.concat built. The tests that write AppPreference values first initialise
 * BaseInfoManager with the application and a main-looper handler. The event helper builds each
 * JSON event that the parse test feeds in.
 */
package com.selbera.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.selbera.android.AppPreference;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.ContactUserInfo;
import com.selbera.android.data.Event;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.UploadImage;
import com.selbera.android.parser.Parser;
import com.solrinia.core.BaseInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsParserTest {

    /**
     * Builds one event JSON object whose id is "e-" plus the op type, with user u2 and a fixed
     * creation date. A null object leaves the object key out entirely, which is the case
     * avatar_updated needs.
     */
    private static String event(String opType, String object) {
        return "{\"id\":\"e-" + opType + "\",\"op_type\":\"" + opType + "\",\"user_id\":\"u2\","
                + "\"created_date\":\"2024-05-01T10:00:00.000Z\"" + (object == null ? "" : ",\"object\":" + object) + "}";
    }

    @Test
    public void parseEventListGivesEachObjectTheClassItsKindNames() {
        // Seven events, one for each kind; system_file_deleted carries only an id, and
        // avatar_updated has no object at all.
        String json = "{\"events\":[" + event("file_created", "{\"id\":\"f1\",\"album\":\"a1\",\"seq_num\":2}") + ","
                + event("like_created", "{\"obj_id\":\"f1\"}") + ","
                + event("comment_deleted", "{\"id\":\"c1\",\"obj_id\":\"f1\",\"msg\":\"hi\"}") + ","
                + event("member_joined", "{\"album_id\":\"a1\",\"user_id\":\"u2\",\"role\":\"member\"}") + ","
                + event("album_updated", "{\"id\":\"a1\",\"name\":\"Trip\",\"size\":4}") + ","
                + event("system_file_deleted", "{\"id\":\"f2\"}") + ","
                + event("avatar_updated", null) + "]}";

        List<Event> list = Parser.parseEventList(json);

        // Each object is expected back as the entity class that its op type names, with
        // system_file_deleted also giving a FileEntity; a kind mapped to any other class fails its
        // cast below with ClassCastException.
        assertEquals(7, list.size());
        assertEquals("f1", ((FileEntity) list.get(0).getObject()).getId());
        assertEquals(2, ((FileEntity) list.get(0).getObject()).getSeqNum());
        assertEquals("f1", ((LikeEntity) list.get(1).getObject()).getObjId());
        assertEquals("c1", ((CommentEntity) list.get(2).getObject()).getId());
        assertEquals("u2", ((MemberEntity) list.get(3).getObject()).getUserId());
        assertEquals("Trip", ((AlbumEntity) list.get(4).getObject()).getName());
        assertEquals("f2", ((FileEntity) list.get(5).getObject()).getId());
        // An event without an object still keeps its op type and user.
        assertNull(list.get(6).getObject());
        assertEquals("avatar_updated", list.get(6).getOpType());
        assertEquals("u2", list.get(6).getUserId());
        // An empty array gives an empty list, while a body that is not JSON gives null instead of
        // an exception.
        assertTrue(Parser.parseEventList("{\"events\":[]}").isEmpty());
        assertNull(Parser.parseEventList("<html>busy</html>"));
    }

    @Test
    public void createFakeFileEntitiesMakesFindablePlaceholders() throws Exception {
        BaseInfoManager.getInstance().init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // Every placeholder is expected to carry this stored user id as its owner.
        AppPreference.USER_ID.put("me");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<UploadImage> images = new ArrayList<UploadImage>();
        for (String name : new String[] {"a.jpg", "b.png"}) {
            File file = new File(dir, name);
            // Creating empty files makes each path exist on disk; the test never reads their
            // contents.
            file.createNewFile();
            images.add(new UploadImage(file.getPath()));
        }

        // as AlbumDetail2Activity.pushImages prepares an upload
        UploadImage.initUploadImage(images);
        List<FileEntity> fakes = Utils.createFakeFileEntities("a1", images);

        assertEquals(2, fakes.size());
        String batchId = fakes.get(0).getBatchId();
        for (int i = 0; i < fakes.size(); i++) {
            FileEntity fake = fakes.get(i);
            assertEquals("unupload", fake.getStatus());
            assertEquals(images.get(i).filePath, fake.getFilePath());
            assertEquals("a1", fake.getAlbum());
            assertEquals("me", fake.getOwner());
            // All placeholders from one call share a single batch id.
            assertEquals(batchId, fake.getBatchId());
            // the album pages find the placeholder again from the server file's album, batch and seq
            assertEquals(Utils.createHashId("a1", batchId, String.valueOf(fake.getSeqNum())), fake.getId());
        }
        assertEquals("image/jpeg", fakes.get(0).getMimeType());
        // Album and batch are the same for both placeholders, so distinct ids mean each has its
        // own seq number.
        assertTrue(!fakes.get(0).getId().equals(fakes.get(1).getId()));
        // A second call on the same images gets a new batch id.
        assertTrue(!batchId.equals(Utils.createFakeFileEntities("a1", images).get(0).getBatchId()));
    }

    @Test
    public void showActivityAndUploadFlagsKeepTheirOwnValues() {
        BaseInfoManager.getInstance().init(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AppPreference.IS_First_UPLOAD.put(false);
        AppPreference.IS_First_SHOW_ACT.put(true);
        // The upload flag still reads false after the show-activity flag is set to true, so the
        // two flags do not share a stored key.
        assertEquals(false, AppPreference.IS_First_UPLOAD.get());
    }

    @Test
    public void contactPassedInAParcelIsReadBack() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new ContactUserInfo("u2", "Bob", 3, 4, 5, true), 0);
        // The parcel must be rewound before reading; otherwise readParcelable starts after the
        // data that was just written.
        parcel.setDataPosition(0);
        ContactUserInfo back = parcel.readParcelable(ContactUserInfo.class.getClassLoader());
        parcel.recycle();
        assertEquals("Bob", back.getName());
        // The fifth constructor argument, 5, is the value read back as uploaded files.
        assertEquals(5, back.getUploadedFiles());
    }

    @Test
    public void shortLinkMayEndTheLink() {
        // The short link runs from just after the separator to the end of the string, with no
        // separator needed after it.
        assertEquals("abcdefghi", AlbumUtils.parseShortLink("x/abcdefghi", '/'));
    }

    @Test
    public void splitUndoesConcat() {
        // the member cache key of AlbumUtils, split again by BatchRequestManager's member request
        String key = TextUtils.concat("album-1", "user_2");
        // Each part holds a hyphen or an underscore, yet both come back whole and in order, so the
        // separator that concat inserts is neither of those.
        assertArrayEquals(new String[] {"album-1", "user_2"}, TextUtils.split(key));
    }
}
