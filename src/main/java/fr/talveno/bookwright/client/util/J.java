package fr.talveno.bookwright.client.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lenient JSON readers: each returns its fallback when the object is null, the key is absent or
 * null, or the value is of another kind or cannot be read as the asked type.
 */
public final class J {
    private J() {
    }

    private static JsonElement get(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    public static String str(JsonObject o, String key, String def) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public static int integer(JsonObject o, String key, int def) {
        JsonElement e = get(o, key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsInt() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static float number(JsonObject o, String key, float def) {
        JsonElement e = get(o, key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsFloat() : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : def;
    }

    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** An array's strings, or a lone value as one element; empty when absent. */
    public static List<String> list(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (e == null) return new ArrayList<>();
        return e.isJsonArray() ? strings(e) : e.isJsonPrimitive() ? new ArrayList<>(List.of(e.getAsString())) : new ArrayList<>();
    }

    /** An array's primitive elements as strings (other elements are skipped). */
    public static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive()) out.add(x.getAsString());
            }
        }
        return out;
    }
}
