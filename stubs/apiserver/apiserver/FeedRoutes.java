/*
 * Stand-in for the app's API server (see ApiServer), feed part: the event feed (GET event),
 * contacts and their matches, hot albums (Discover) and the sensitive-word list.
 */
package apiserver;

import static apiserver.ApiServer.obj;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import apiserver.ApiServer.Res;
import apiserver.Model.Album;
import apiserver.Model.Event;
import apiserver.Model.User;

final class FeedRoutes {
    private FeedRoutes() {
    }

    /** Two numbers match when one ends with the other and that holds at least 7 digits. */
    private static User userWithNumber(ApiServer s, String number, User except) {
        String d = number == null ? "" : number.replaceAll("\\D", "");
        for (User u : s.users.values()) {
            String m = u.mobile == null ? "" : u.mobile.replaceAll("\\D", "");
            if (u != except && Math.min(d.length(), m.length()) >= 7 && (m.endsWith(d) || d.endsWith(m))) {
                return u;
            }
        }
        return null;
    }

    static void register(ApiServer s) {
        // What happened for the caller since they last asked, oldest first, at most ?limit.
        s.on("GET", "event", true, r -> {
            int limit = Math.max(1, r.intArg("limit", 100)), i = s.eventCursors.getOrDefault(r.user.id, 0);
            List<JSONObject> answer = new ArrayList<>();
            for (; i < s.events.size() && answer.size() < limit; i++) {
                Event e = s.events.get(i);
                if (e.to.contains(r.user.id)) {
                    answer.add(obj("id", e.id, "op_type", e.opType, "user_id", e.userId,
                            "created_date", ApiServer.iso(e.created), "object", e.object));
                }
            }
            s.eventCursors.put(r.user.id, i);
            return Res.json(obj("events", answer));
        });
        s.on("POST", "contact", true, r -> {
            Map<String, String> book = s.contacts.computeIfAbsent(r.user.id, k -> new LinkedHashMap<>());
            List<JSONObject> sent = r.json().getJSONArray("contacts") == null ? new ArrayList<>()
                    : r.json().getJSONArray("contacts").toJavaList(JSONObject.class);
            for (JSONObject c : sent) {
                if (c.getString("contact") != null) {
                    book.put(c.getString("contact"), c.getString("name"));
                }
            }
            return Res.json(obj("count", sent.size()));
        });
        // The caller's contacts, each with reg_user_id when that number has an account.
        s.on("GET", "contact/list", true, r -> {
            List<JSONObject> list = new ArrayList<>();
            s.contacts.getOrDefault(r.user.id, new LinkedHashMap<>()).forEach((number, name) -> {
                User u = userWithNumber(s, number, r.user);
                list.add(obj("contact", number, "name", name, "reg_user_id", u == null ? null : u.id));
            });
            return Res.json(obj("contacts", ApiServer.page(list, r)));
        });
        // Public albums: type=hot by views, shares and files; type=promoted most recently changed.
        s.on("GET", "hot/list", false, r -> {
            Comparator<Album> c = "promoted".equals(r.arg("type")) ? Comparator.comparingLong(a -> a.modDate)
                    : Comparator.comparingLong(a -> a.viewers.size() + a.shares + s.activeFiles(a.id).size());
            return AlbumRoutes.albumList(s, r, s.albums.values().stream().filter(a -> !a.deleted && !a.isPrivate)
                    .sorted(c.reversed()).collect(Collectors.toList()), false);
        });
        // ?pos= is the version the phone has; the version is the number of words.
        s.on("GET", "list", false, r -> Res.json(obj("version", s.sensitiveWords.size(), "words",
                r.intArg("pos", 0) < s.sensitiveWords.size() ? s.sensitiveWords : new ArrayList<>())));
    }
}
