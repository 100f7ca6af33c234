/*
 * Stand-in for the app's HTTP API server (see ApiServer): the records it keeps in memory. Tests
 * read them through ApiServer's accessors; the JSON the app sees is built in ApiServer.
 */
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public final class Model {
    private Model() {
    }

    /** An account. The mobile is kept as sent: area code + number, e.g. "+8613800000000". */
    public static final class User {
        public final String id;
        public String mobile, password, name, oauthKey, avatarType;
        public boolean openAlbum = true;
        public byte[] avatar;

        User(String id) {
            this.id = id;
        }
    }

    public static final class Album {
        public final String id, inviteCode;
        public final long created;
        public String owner, name, note = "", password, thumbFileId;
        public String[] permissions = {"read", "write"};
        public boolean isPrivate, likeOff, commentOff, isLocked, deleted;
        public long modDate;
        public int shares;
        /** By user id, in joining order (the owner first). */
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final Set<String> blocked = new LinkedHashSet<>(), noPush = new LinkedHashSet<>(),
                viewers = new LinkedHashSet<>();

        Album(String id, String inviteCode, String owner, long now) {
            this.id = id;
            this.inviteCode = inviteCode;
            this.owner = owner;
            this.created = this.modDate = now;
        }

        public boolean readableBy(String uid) {
            return !deleted && (members.containsKey(uid) || !isPrivate);
        }
    }

    public static final class Member {
        public final String albumId, userId;
        public String role;
        public String[] permissions;

        Member(String albumId, String userId, String role, String[] permissions) {
            this.albumId = albumId;
            this.userId = userId;
            this.role = role;
            this.permissions = permissions;
        }
    }

    /** An upload batch; its id is made by the phone and sent with each POST file. */
    public static final class Batch {
        public final String id, albumId, owner;
        public final long created;
        public boolean finished;

        Batch(String id, String albumId, String owner, long created) {
            this.id = id;
            this.albumId = albumId;
            this.owner = owner;
            this.created = created;
        }
    }

    public static final class FileItem {
        public final String id, albumId, batchId, owner;
        public final int seqNum;
        public final long created;
        public String name, title, mimeType, digest, status = "pending";
        public long size;
        /** The uploaded bytes; status turns "active" once all of them arrived. */
        public byte[] content;
        public boolean deleted;
        public int downloads, shares;
        /** Liking user id -> time, in liking order. */
        public final Map<String, Long> likes = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();

        FileItem(String id, String albumId, String batchId, String owner, int seqNum, long created) {
            this.id = id;
            this.albumId = albumId;
            this.batchId = batchId;
            this.owner = owner;
            this.seqNum = seqNum;
            this.created = created;
        }

        public boolean isActive() {
            return !deleted && "active".equals(status);
        }
    }

    public static final class Comment {
        public final String id, fileId, owner, replyTo, msg;
        public final long created;

        Comment(String id, String fileId, String owner, String replyTo, String msg, long created) {
            this.id = id;
            this.fileId = fileId;
            this.owner = owner;
            this.replyTo = replyTo;
            this.msg = msg;
            this.created = created;
        }
    }

    /** One change, as GET event hands it to each user in {@code to}. */
    public static final class Event {
        public final String id, opType, userId;
        public final long created;
        public final JSONObject object;
        public final Set<String> to;

        Event(String id, String opType, String userId, long created, JSONObject object, Set<String> to) {
            this.id = id;
            this.opType = opType;
            this.userId = userId;
            this.created = created;
            this.object = object;
            this.to = to;
        }
    }
}
