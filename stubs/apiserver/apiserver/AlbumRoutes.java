/*
 * Stand-in for the app's API server (see ApiServer), album part: albums (create, list, read,
 * cover id, update, no-push, delete, share count, thumbnail), members (list, lookup, removal
 * with block, role change, permission reset), joining by invite code, reports and hot albums.
 */
package apiserver;

import static apiserver.ApiServer.MEMBER;
import static apiserver.ApiServer.OWNER;
import static apiserver.ApiServer.READ;
import static apiserver.ApiServer.blank;
import static apiserver.ApiServer.obj;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;
import apiserver.ApiServer.Res;
import apiserver.Model.Album;
import apiserver.Model.Member;
import apiserver.Model.User;

final class AlbumRoutes {
    private static final String[] READ_WRITE = {"read", "write"};

    private AlbumRoutes() {
    }

    /** Applies the album fields present in a POST/PUT album body. */
    private static void apply(ApiServer s, Album a, JSONObject b) {
        if (b.containsKey("name")) {
            String name = b.getString("name");
            if (blank(name)) {
                throw new Fail(400, "bad_request", "empty album name");
            }
            for (String word : s.sensitiveWords) {
                if (name.contains(word)) {
                    throw new Fail(400, "sensitive_word", "the name holds a listed word");
                }
            }
            a.name = name;
        }
        if (b.containsKey("note")) {
            a.note = b.getString("note");
        }
        if (b.containsKey("access_password")) {
            a.password = blank(b.getString("access_password")) ? null : b.getString("access_password");
        }
        if (b.getJSONArray("permissions") != null) {
            a.permissions = b.getJSONArray("permissions").toArray(new String[0]);
        }
        a.isPrivate = b.containsKey("is_private") ? b.getBooleanValue("is_private") : a.isPrivate;
        a.isLocked = b.containsKey("is_locked") ? b.getBooleanValue("is_locked") : a.isLocked;
        a.commentOff = b.containsKey("comment_off") ? b.getBooleanValue("comment_off") : a.commentOff;
        a.likeOff = b.containsKey("like_off") ? b.getBooleanValue("like_off") : a.likeOff;
    }

    private static Member member(Album a, String uid) {
        Member m = a.members.get(uid);
        if (m == null) {
            throw new Fail(404, "not_found", uid + " is not a member");
        }
        return m;
    }

    /** Six letters or digits no other album has. */
    private static String inviteCode(ApiServer s) {
        while (true) {
            String code = Long.toString(2176782336L + s.random.nextInt(Integer.MAX_VALUE), 36).substring(1);
            if (s.albums.values().stream().noneMatch(a -> a.inviteCode.equals(code))) {
                return code;
            }
        }
    }

    /** Album lists: {albums, limit}, sorted (when asked) by sort (by_mod_date, by_create_date) and order. */
    static Res albumList(ApiServer s, Req r, List<Album> list, boolean sort) {
        Comparator<Album> c = Comparator.comparingLong(a -> "by_create_date".equals(r.arg("sort")) ? a.created : a.modDate);
        if (sort) {
            list.sort("asc".equals(r.arg("order")) ? c : c.reversed());
        }
        return Res.json(obj("albums", ApiServer.page(list, r).stream().map(a -> s.albumJson(a, r.user))
                .collect(Collectors.toList()), "limit", r.intArg("limit", 100)));
    }

    static void register(ApiServer s) {
        s.on("POST", "album", true, r -> {
            Album a = new Album(s.newId("a"), inviteCode(s), r.user.id, s.now());
            JSONObject b = r.json();
            if (!b.containsKey("name")) {
                b.put("name", "");
            }
            apply(s, a, b);
            a.members.put(r.user.id, new Member(a.id, r.user.id, "owner", READ_WRITE));
            s.albums.put(a.id, a);
            s.event("album_created", r.user, a, s.albumJson(a, null));
            return Res.json(s.albumJson(a, r.user));
        });
        // Mine (created and joined), or ?uid=: the albums that user owns and I may see (public
        // ones while they keep open_album, and those I am in).
        s.on("GET", "album/list", true, r -> {
            String uid = r.arg("uid");
            User other = uid == null ? null : s.users.get(uid);
            return albumList(s, r, s.albums.values().stream().filter(a -> !a.deleted && (uid == null
                    ? a.members.containsKey(r.user.id)
                    : a.owner.equals(uid) && (a.members.containsKey(r.user.id) || !a.isPrivate && other.openAlbum)))
                    .collect(Collectors.toList()), true);
        });
        s.on("GET", "album/*", true, r -> {
            Album a = s.album(r.seg(1), r.user, READ);
            a.viewers.add(r.user.id);
            return Res.json(s.albumJson(a, r.user));
        });
        s.on("GET", "album/thumbid/*", true, r -> Res.json(obj("thumb_id", s.coverOf(s.album(r.seg(2), r.user, READ)))));
        s.on("PUT", "album/*", true, r -> {
            Album a = s.album(r.seg(1), r.user, OWNER);
            apply(s, a, r.json());
            a.modDate = s.now();
            s.event("album_updated", r.user, a, s.albumJson(a, null));
            return Res.json(s.albumJson(a, r.user));
        });
        s.on("PUT", "album/nopush/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, MEMBER);
            if (r.json().getBooleanValue("no_push")) {
                a.noPush.add(r.user.id);
            } else {
                a.noPush.remove(r.user.id);
            }
            return Res.json(s.albumJson(a, r.user));
        });
        s.on("DELETE", "album/*", true, r -> {
            Album a = s.album(r.seg(1), r.user, OWNER);
            s.event("album_deleted", r.user, a, s.albumJson(a, null));
            a.deleted = true;
            return Res.ok();
        });
        s.on("PUT", "album/share/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, READ);
            a.shares += Math.max(1, r.json().getIntValue("shares"));
            return Res.json(s.albumJson(a, r.user));
        });
        s.on("PUT", "album/thumb/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, MEMBER);
            if (!s.activeFiles(a.id).contains(s.files.get(r.arg("file")))) {
                return Res.error(404, "not_found", "no such file in the album");
            }
            a.thumbFileId = r.arg("file");
            a.modDate = s.now();
            s.event("album_updated", r.user, a, s.albumJson(a, null));
            return Res.json(s.albumJson(a, r.user));
        });

        // ?uid= looks one member up; otherwise a page of members in joining order.
        s.on("GET", "member/*", true, r -> {
            Album a = s.album(r.seg(1), r.user, READ);
            if (r.arg("uid") != null) {
                return Res.json(s.memberJson(member(a, r.arg("uid"))));
            }
            List<JSONObject> list = a.members.values().stream().map(s::memberJson).collect(Collectors.toList());
            if ("desc".equals(r.arg("order"))) {
                java.util.Collections.reverse(list);
            }
            return Res.json(obj("members", ApiServer.page(list, r)));
        });
        // A member leaves (uid = self), or the owner removes one (block=y keeps them out).
        s.on("DELETE", "member/*", true, r -> {
            Album a = s.album(r.seg(1), r.user, MEMBER);
            String uid = r.arg("uid") == null ? r.user.id : r.arg("uid");
            Member m = member(a, uid);
            if (uid.equals(a.owner) || !uid.equals(r.user.id) && !a.owner.equals(r.user.id)) {
                return Res.error(403, "not_allowed", "the owner can't leave; only the owner removes others");
            }
            s.event("member_left", r.user, a, s.memberJson(m));
            a.members.remove(uid);
            a.noPush.remove(uid);
            if ("y".equals(r.arg("block"))) {
                a.blocked.add(uid);
            }
            return Res.ok();
        });
        // Role change; role "owner" hands the album over (the old owner stays as a member).
        s.on("PUT", "member", true, r -> {
            JSONObject b = r.json();
            Album a = s.album(b.getString("album_id"), r.user, OWNER);
            Member m = member(a, b.getString("user_id"));
            if ("owner".equals(b.getString("role")) && !m.userId.equals(a.owner)) {
                Member old = a.members.get(a.owner);
                old.role = "member";
                old.permissions = a.permissions;
                a.owner = m.userId;
                m.permissions = READ_WRITE;
            }
            m.role = blank(b.getString("role")) ? m.role : b.getString("role");
            JSONArray permissions = b.getJSONArray("permissions");
            if (permissions != null) {
                m.permissions = permissions.toArray(new String[0]);
            }
            s.event("member_updated", r.user, a, s.memberJson(m));
            JSONObject answer = obj("album_id", a.id, "user_id", m.userId, "role", m.role);
            if (permissions != null) {
                answer.put("permissions", m.permissions);
            }
            return Res.json(answer);
        });
        // Members get the album's permissions again; the owner reads and writes.
        s.on("PUT", "member/permissions/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, OWNER);
            for (Member m : a.members.values()) {
                m.permissions = m.userId.equals(a.owner) ? READ_WRITE : a.permissions;
            }
            return Res.json(obj("members", a.members.values().stream().map(s::memberJson).collect(Collectors.toList())));
        });
        s.on("PUT", "join/*", true, r -> {
            Album a = s.albums.values().stream().filter(x -> !x.deleted && x.inviteCode.equals(r.seg(1)))
                    .findFirst().orElse(null);
            if (a == null) {
                return Res.error(404, "not_found", "no album with this invite code");
            }
            if (a.members.containsKey(r.user.id)) {
                return Res.empty(304);
            }
            if (a.blocked.contains(r.user.id)) {
                return Res.error(403, "user_blocked", "blocked from this album");
            }
            if (a.isLocked) {
                return Res.error(403, "album_locked", "the album takes no new members");
            }
            if (a.password != null && !a.password.equals(r.json().getString("password"))) {
                return Res.error(403, "invalid_password", "wrong album password");
            }
            Member m = new Member(a.id, r.user.id, "member", a.permissions);
            a.members.put(r.user.id, m);
            s.event("member_joined", r.user, a, s.memberJson(m));
            return Res.json(s.albumJson(a, r.user));
        });
        s.on("POST", "report", true, r -> {
            JSONObject b = r.json();
            String type = b.getString("obj_type"), id = b.getString("obj_id");
            if ("file".equals(type)) {
                s.file(id, r.user);
            } else if ("album".equals(type)) {
                s.album(id, r.user, READ);
            } else if (!"user".equals(type) || !s.users.containsKey(id)) {
                return Res.error(400, "bad_request", "unknown obj_type or obj_id");
            }
            b.put("reporter", r.user.id);
            s.reports.add(b);
            return Res.ok();
        });
    }
}
