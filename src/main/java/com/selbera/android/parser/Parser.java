package com.selbera.android.parser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.Event;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.data.MemberEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses bodies whose parts take different classes.
 */
public class Parser {

    /**
     * One shared Gson for all calls; Gson instances are thread-safe, so the static methods can
     * share it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Reads {"events": [...]} (GET event). Each event's "object" becomes the class the noun of its
     * op_type names: album_created gives an AlbumEntity, file_deleted a FileEntity, like_created a
     * LikeEntity, comment_deleted a CommentEntity, member_joined a MemberEntity; other events
     * (avatar_updated) get no object. A body that doesn't parse gives null.
     */
    public static List<Event> parseEventList(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray array = root.getAsJsonArray("events");
            List<Event> list = new ArrayList<Event>();
            // A body without an "events" array gives an empty list, not null; only a body that
            // fails to parse gives null.
            if (array == null) {
                return list;
            }
            for (JsonElement element : array) {
                // The event's own fields come from Gson first; "object" is then read a second time
                // with the class its op_type picks.
                Event event = GSON.fromJson(element, Event.class);
                JsonElement object = element.getAsJsonObject().get("object");
                Class<?> clazz = getObjectClass(event.getOpType());
                // A missing, null or non-object "object" leaves the event without an object
                // instead of failing the whole list.
                if (clazz != null && object != null && object.isJsonObject()) {
                    event.setObject(GSON.fromJson(object, clazz));
                }
                list.add(event);
            }
            return list;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Class<?> getObjectClass(String opType) {
        if (opType == null) {
            return null;
        }
        // The "system_" prefix is dropped first, so system_member_joined maps like member_joined.
        if (opType.startsWith("system_")) {
            opType = opType.substring("system_".length());
        }
        // Only the noun prefix matters: file_created and file_deleted both give FileEntity.
        if (opType.startsWith("album_")) {
            return AlbumEntity.class;
        } else if (opType.startsWith("file_")) {
            return FileEntity.class;
        } else if (opType.startsWith("like_")) {
            return LikeEntity.class;
        } else if (opType.startsWith("comment_")) {
            return CommentEntity.class;
        } else if (opType.startsWith("member_")) {
            return MemberEntity.class;
        }
        return null;
    }
}
