// Stand-in lab-notebook server (stubs/server): small helpers to build and read Gson JSON trees.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

final class Json {
    private Json() {
    }

    /** An object from key/value pairs; values go through Gson (null stays a JSON null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], tree(kv[i + 1]));
        }
        return o;
    }

    static JsonElement tree(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        return v instanceof JsonElement ? (JsonElement) v : StubServer.GSON.toJsonTree(v);
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }

    /** A copy of o with only the given keys (missing keys become null). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) {
            out.add(k, o.has(k) ? o.get(k).deepCopy() : JsonNull.INSTANCE);
        }
        return out;
    }

    static int i(JsonObject o, String key, int dflt) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : dflt;
    }

    static String s(JsonObject o, String key, String dflt) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : dflt;
    }

    static boolean b(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static JsonArray a(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static boolean contains(JsonArray a, int value) {
        for (JsonElement e : a) {
            if (e.getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    static void remove(JsonArray a, int value) {
        for (int k = a.size() - 1; k >= 0; k--) {
            if (a.get(k).getAsInt() == value) {
                a.remove(k);
            }
        }
    }

    /** Now as ISO-8601 UTC, "2026-12-17T10:15:00Z" (Gson, Joda and the digests all read it). */
    static String now() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /** Now in the legacy notes' form, "yyyy-MM-dd'T'HH:mm:ss" in UTC. */
    static String nowLegacy() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    /** An ISO date-time with offset (as Joda writes it) or without (taken as UTC). */
    static Instant instant(String text) {
        if (text == null) {
            throw new StubServer.HttpError(400, "a date-time is required");
        }
        try {
            return OffsetDateTime.parse(text).toInstant().truncatedTo(ChronoUnit.SECONDS);
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
            } catch (DateTimeParseException e2) {
                throw new StubServer.HttpError(400, "not a date-time: " + text);
            }
        }
    }
}
