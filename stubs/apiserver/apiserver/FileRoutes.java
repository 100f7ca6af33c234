/*
 * Stand-in for the app's API server (see ApiServer), file part: upload (POST file, PUT
 * file/content/{id} with the bytes, PUT file/batch), the timeline (album/batches, album/batch/
 * {id}/files) and sorted items, file read and delete, the image bytes at file/content/{id} and
 * file/dwurl/{id}, download and share counts, likes and comments.
 */
package apiserver;

import static apiserver.ApiServer.MEMBER;
import static apiserver.ApiServer.READ;
import static apiserver.ApiServer.blank;
import static apiserver.ApiServer.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import apiserver.ApiServer.Res;
import apiserver.Model.Album;
import apiserver.Model.Batch;
import apiserver.Model.Comment;
import apiserver.Model.FileItem;

/**
 * Registers the file routes on the given server, which all work on its shared maps of albums,
 * batches, files and comments. An upload takes two calls in order. POST file makes a pending
 * FileItem and, if there is none yet, its Batch under the key album id + "/" + batch id. PUT
 * file/content/{id} then writes the body at the Content-Range offset and turns the file active,
 * recording file_created, once its length reaches the range total. For example, a body sent as
 * bytes 0-99/200 leaves the file pending, and a second body sent as bytes 100-199/200 completes
 * it. Deleting, counting downloads and shares, liking and commenting change the FileItem in place
 * and record an event through s.event. The list routes filter, sort and page what s.activeFiles
 * gives for the album.
 */
final class FileRoutes {
    private FileRoutes() {
    }

    static void register(ApiServer s) {
        s.on("POST", "file", true, r -> {
            JSONObject b = r.json();
            Album a = s.album(b.getString("album"), r.user, MEMBER);
            if (!a.owner.equals(r.user.id) && !Arrays.asList(a.permissions).contains("write")) {
                return Res.error(403, "not_allowed", "members may not upload to this album");
            }
            String batchId = b.getString("batch_id");
            if (blank(batchId)) {
                return Res.error(400, "bad_request", "batch_id missing");
            }
            s.batches.computeIfAbsent(a.id + "/" + batchId, k -> new Batch(batchId, a.id, r.user.id, s.now()));
            FileItem f = new FileItem(s.newId("f"), a.id, batchId, r.user.id, b.getIntValue("seq_num"), s.now());
            f.name = b.getString("name");
            f.title = b.getString("title");
            f.mimeType = b.getString("mime_type");
            f.digest = b.getString("digest");
            f.size = b.getLongValue("size");
            s.files.put(f.id, f);
            return Res.json(s.fileJson(f));
        });
        // The bytes of one Content-Range ("bytes FROM-TO/TOTAL"); complete, the file turns active.
        s.on("PUT", "file/content/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            Album a = s.album(f.albumId, r.user, MEMBER);
            if (!f.owner.equals(r.user.id)) {
                return Res.error(403, "not_allowed", "not your file");
            }
            int from = 0;
            long total = r.body.length;
            if (r.range != null && r.range.matches("bytes \\d+-\\d+/\\d+")) {
                String[] parts = r.range.substring(6).split("[-/]");
                from = Integer.parseInt(parts[0]);
                total = Long.parseLong(parts[2]);
            }
            byte[] old = f.content == null || from == 0 ? new byte[0] : f.content;
            byte[] content = Arrays.copyOf(old, Math.max(old.length, from + r.body.length));
            System.arraycopy(r.body, 0, content, from, r.body.length);
            f.content = content;
            if (content.length >= total && !f.isActive()) {
                f.status = "active";
                a.modDate = s.now();
                s.event("file_created", r.user, a, s.fileJson(f));
            }
            return Res.json(s.fileJson(f));
        });
        s.on("PUT", "file/batch", true, r -> {
            Batch b = s.batches.get(r.json().getString("album") + "/" + r.json().getString("batch_id"));
            if (b == null || !b.owner.equals(r.user.id)) {
                return Res.error(404, "not_found", "no such batch of yours");
            }
            b.finished = true;
            return Res.json(s.batchJson(b));
        });
        s.on("GET", "file/*", true, r -> Res.json(s.fileJson(s.file(r.seg(1), r.user))));
        s.on("DELETE", "file/*", true, r -> {
            FileItem f = s.file(r.seg(1), r.user);
            Album a = s.albums.get(f.albumId);
            if (!f.owner.equals(r.user.id) && !a.owner.equals(r.user.id)) {
                return Res.error(403, "not_allowed", "not your file");
            }
            f.deleted = true;
            if (f.id.equals(a.thumbFileId)) {
                a.thumbFileId = null;
            }
            a.modDate = s.now();
            s.event("file_deleted", r.user, a, s.fileJson(f));
            return Res.ok();
        });
        s.on("GET", "file/dwurl/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            return f.isActive() ? Res.json(obj("url", s.getBaseUrl() + "/file/content/" + f.id))
                    : Res.error(404, "not_found", "not uploaded yet");
        });
        // The image URLs the app builds: no token needed.
        s.on("GET", "file/content/*", false, r -> {
            FileItem f = s.files.get(r.seg(2));
            return f == null || !f.isActive() ? Res.error(404, "not_found", "no content")
                    : new Res(200, f.content, f.mimeType == null ? AccountRoutes.imageType(f.content) : f.mimeType);
        });
        s.on("PUT", "file/download/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            f.downloads += Math.max(1, r.json().getIntValue("downloads"));
            s.event("file_downloaded", r.user, s.albums.get(f.albumId), s.fileJson(f));
            return Res.json(s.fileJson(f));
        });
        s.on("PUT", "file/share/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            f.shares += Math.max(1, r.json().getIntValue("shares"));
            s.event("file_shared", r.user, s.albums.get(f.albumId), s.fileJson(f));
            return Res.json(s.fileJson(f));
        });

        // ?uid=: 200 with the like when that user likes the file, 204 when not; else the likers.
        s.on("GET", "file/like/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            if (r.arg("uid") != null) {
                return f.likes.containsKey(r.arg("uid")) ? Res.json(s.likeJson(f, r.arg("uid"))) : Res.empty(204);
            }
            List<JSONObject> likes = f.likes.keySet().stream().map(uid -> s.likeJson(f, uid)).collect(Collectors.toList());
            java.util.Collections.reverse(likes);
            return Res.json(obj("likes", ApiServer.page(likes, r)));
        });
        s.on("POST", "file/like/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            if (s.albums.get(f.albumId).likeOff && !s.albums.get(f.albumId).owner.equals(r.user.id)) {
                return Res.error(403, "not_allowed", "likes are off in this album");
            }
            if (f.likes.containsKey(r.user.id)) {
                return Res.error(409, "exists", "already liked");
            }
            f.likes.put(r.user.id, s.now());
            s.event("like_created", r.user, s.albums.get(f.albumId), s.likeJson(f, r.user.id));
            return Res.json(s.likeJson(f, r.user.id));
        });
        s.on("DELETE", "file/like/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            if (!f.likes.containsKey(r.user.id)) {
                return Res.error(404, "not_found", "not liked");
            }
            JSONObject like = s.likeJson(f, r.user.id);
            f.likes.remove(r.user.id);
            s.event("like_deleted", r.user, s.albums.get(f.albumId), like);
            return Res.json(like);
        });
        s.on("GET", "file/comment/*", true, r -> {
            List<JSONObject> list = s.file(r.seg(2), r.user).comments.stream().map(s::commentJson)
                    .collect(Collectors.toList());
            if (!"asc".equals(r.arg("order"))) {
                java.util.Collections.reverse(list);
            }
            return Res.json(obj("comments", ApiServer.page(list, r)));
        });
        s.on("POST", "file/comment/*", true, r -> {
            FileItem f = s.file(r.seg(2), r.user);
            String msg = r.json().getString("msg");
            if (s.albums.get(f.albumId).commentOff) {
                return Res.error(403, "not_allowed", "comments are off in this album");
            }
            if (blank(msg)) {
                return Res.error(400, "bad_request", "empty comment");
            }
            Comment c = new Comment(s.newId("c"), f.id, r.user.id, r.json().getString("reply_to_user"), msg, s.now());
            f.comments.add(c);
            s.comments.put(c.id, c);
            s.event("comment_created", r.user, s.albums.get(f.albumId), s.commentJson(c));
            return Res.json(s.commentJson(c));
        });
        s.on("DELETE", "file/comment/*", true, r -> {
            Comment c = s.comments.get(r.seg(2));
            if (c == null) {
                return Res.error(404, "not_found", "no comment " + r.seg(2));
            }
            FileItem f = s.file(c.fileId, r.user);
            Album a = s.albums.get(f.albumId);
            if (!r.user.id.equals(c.owner) && !r.user.id.equals(f.owner) && !r.user.id.equals(a.owner)) {
                return Res.error(403, "not_allowed", "not your comment");
            }
            f.comments.remove(c);
            s.comments.remove(c.id);
            s.event("comment_deleted", r.user, a, s.commentJson(c));
            return Res.ok();
        });

        // Files of the album, most likes / comments / newest first (sort = likes, comments, create_date).
        s.on("GET", "album/items/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, READ);
            String uid = r.arg("uid"), sort = String.valueOf(r.arg("sort"));
            Comparator<FileItem> c = Comparator.comparingLong(f -> sort.contains("like") ? f.likes.size()
                    : sort.contains("comment") ? f.comments.size() : f.created);
            c = c.thenComparingLong(f -> f.created);
            List<FileItem> list = s.activeFiles(a.id).stream().filter(f -> uid == null || uid.equals(f.owner))
                    .sorted("asc".equals(r.arg("order")) ? c : c.reversed()).collect(Collectors.toList());
            return Res.json(obj("files", ApiServer.page(list, r).stream().map(s::fileJson).collect(Collectors.toList())));
        });
        // Batches holding uploaded files, newest first.
        s.on("GET", "album/batches/*", true, r -> {
            Album a = s.album(r.seg(2), r.user, READ);
            List<FileItem> active = s.activeFiles(a.id);
            List<Batch> list = s.batches.values().stream().filter(b -> b.albumId.equals(a.id)
                    && active.stream().anyMatch(f -> f.batchId.equals(b.id)))
                    .sorted(Comparator.comparingLong((Batch b) -> b.created).reversed()).collect(Collectors.toList());
            return Res.json(obj("batches", ApiServer.page(list, r).stream().map(s::batchJson).collect(Collectors.toList())));
        });
        s.on("POST", "album/batch/*/files", true, r -> {
            Album a = s.album(r.seg(2), r.user, READ);
            List<JSONObject> answer = new ArrayList<>();
            for (Object id : r.json().getJSONArray("batches") == null ? new ArrayList<>() : r.json().getJSONArray("batches")) {
                answer.add(obj("batch_id", id, "files", s.activeFiles(a.id).stream().filter(f -> f.batchId.equals(id))
                        .sorted(Comparator.comparingInt(f -> f.seqNum)).map(s::fileJson).collect(Collectors.toList())));
            }
            return Res.json(obj("batches", answer));
        });
    }
}
