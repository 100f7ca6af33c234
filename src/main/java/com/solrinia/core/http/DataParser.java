package com.solrinia.core.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Turns response bodies into data classes with Gson, which honours @SerializedName.
 */
public class DataParser {
    private static final Gson GSON = new Gson();

    /**
     * @return the parsed value, or null when the body doesn't parse as that type
     */
    public static <T> T parser(String json, Type type) {
        // Only JsonParseException is caught; any other runtime exception reaches the caller.
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value under key in a JSON object, as text; null when absent or not an object.
     */
    public static String toStringByKey(String json, String key) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonElement value = ((JsonObject) root).get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            // Primitives come back unquoted ("a" gives a, 3 gives 3); objects and arrays come back
            // as their JSON text, e.g. {"x":1}.
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
