// Stand-in lab-notebook server (stubs/server): the in-memory data, read from the seed file at start,
// and the JSON views several areas share (users, locations, sample rows).
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrevio.stubserver.StubServer.HttpError;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {

    /** A stored file: uploads, section images and files, meta files, protocol figures. */
    static final class Blob {
        final String name;
        final String contentType;
        final byte[] bytes;

        Blob(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** Each seed array and the key that identifies its rows. */
    private static final String[][] TABLES = {
            {"users", "userID"}, {"groups", "groupID"}, {"projects", "projectID"}, {"studies", "studyID"},
            {"experiments", "experimentID"}, {"sections", "expJournalID"}, {"sampleTypes", "sampleTypeID"},
            {"samples", "sampleID"}, {"sampleSeries", "seriesID"}, {"storages", "storageID"},
            {"storageLayers", "storageLayerID"}, {"reservations", "storageLayerReservationID"},
            {"protocols", "protID"}, {"notifications", "notificationID"}, {"notes", "noteID"},
            {"noteImages", "noteImageID"}};

    private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<>();
    final Map<Integer, Blob> blobs = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final JsonArray measurementUnits;
    /** Section edit locks: expJournalID to the token that holds it. */
    final Map<Integer, String> locks = new HashMap<>();
    /** Push registrations: deviceUUID to its app name, token and user. */
    final Map<String, JsonObject> pushTokens = new HashMap<>();
    private int nextId = 100000;

    Store(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String[] t : TABLES) {
            Map<Integer, JsonObject> rows = new LinkedHashMap<>();
            if (seed.has(t[0])) {
                for (JsonElement e : seed.getAsJsonArray(t[0])) {
                    rows.put(e.getAsJsonObject().get(t[1]).getAsInt(), e.getAsJsonObject());
                }
            }
            tables.put(t[0], rows);
        }
        for (JsonObject u : all("users")) {
            tokens.put(Json.s(u, "token", ""), u.get("userID").getAsInt());
        }
        for (JsonElement e : seed.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            String type = Json.s(f, "contentType", "application/octet-stream");
            byte[] bytes = f.has("color") ? png(Json.s(f, "color", "#808080"))
                    : Json.s(f, "text", "").getBytes(StandardCharsets.UTF_8);
            blobs.put(f.get("fileID").getAsInt(), new Blob(Json.s(f, "name", "file"), type, bytes));
        }
        measurementUnits = seed.has("measurementUnits") ? seed.getAsJsonArray("measurementUnits") : new JsonArray();
    }

    /** A 64x64 PNG of one colour, for seeded images. */
    private static byte[] png(String color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- tables ----------------------------------------------------------------------------

    List<JsonObject> all(String table) {
        return new ArrayList<>(tables.get(table).values());
    }

    JsonObject find(String table, int id) {
        return tables.get(table).get(id);
    }

    /** The row, or 404. */
    JsonObject get(String table, int id) {
        JsonObject row = find(table, id);
        if (row == null) {
            throw new HttpError(404, table + " " + id + " not found");
        }
        return row;
    }

    void put(String table, int id, JsonObject row) {
        tables.get(table).put(id, row);
    }

    JsonObject delete(String table, int id) {
        return tables.get(table).remove(id);
    }

    int newId() {
        return nextId++;
    }

    int addBlob(String name, String contentType, byte[] bytes) {
        int id = newId();
        blobs.put(id, new Blob(name, contentType, bytes));
        return id;
    }

    Blob blob(int id) {
        Blob b = blobs.get(id);
        if (b == null) {
            throw new HttpError(404, "file " + id + " not found");
        }
        return b;
    }

    // ---- users and tokens -----------------------------------------------------------------

    /** The user a token belongs to, or -1. */
    int userForToken(String token) {
        return token == null ? -1 : tokens.getOrDefault(token, -1);
    }

    String issueToken(int userID) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userID);
        return token;
    }

    /** The user as the API shows it: no password, OTP secret or token. */
    JsonObject userView(int userID) {
        JsonObject u = get("users", userID);
        return Json.pick(u, "userID", "userName", "email", "firstName", "lastName", "instituteID",
                "primaryGroupID", "primarySubGroupID");
    }

    boolean inGroup(int userID, int groupID) {
        return Json.contains(Json.a(get("users", userID), "groups"), groupID);
    }

    // ---- inventory views shared by several areas -------------------------------------------

    /**
     * Where something stored in layerID at position is: the chain of layers from the root down,
     * each {parent, name, storageLayerID, barcode, position, positionName}; null for no layer.
     */
    JsonObject location(int layerID, int position) {
        JsonObject layer = find("storageLayers", layerID);
        if (layer == null) {
            return null;
        }
        JsonObject parent = location(Json.i(layer, "parentID", 0), Json.i(layer, "position", 0));
        return Json.obj("parent", parent, "name", Json.s(layer, "name", ""), "storageLayerID", layerID,
                "barcode", Json.s(layer, "barcode", ""), "position", position,
                "positionName", positionName(layer, position));
    }

    /** A grid cell's label, row letters/numbers then column, e.g. "B3"; "" outside grids. */
    static String positionName(JsonObject layer, int position) {
        if (!Json.b(layer, "isGrid") || position <= 0) {
            return "";
        }
        JsonObject dim = layer.getAsJsonObject("dimension");
        JsonObject rows = dim.getAsJsonObject("rows");
        JsonObject cols = dim.getAsJsonObject("columns");
        int columns = Json.i(cols, "count", 1);
        int row = (position - 1) / columns;
        int col = (position - 1) % columns;
        return label(Json.s(rows, "numbering", "NUMERIC"), row) + label(Json.s(cols, "numbering", "NUMERIC"), col);
    }

    private static String label(String numbering, int index) {
        switch (numbering) {
            case "ALPHA":
                return String.valueOf((char) ('A' + index));
            case "NONE":
                return "";
            default:
                return Integer.toString(index + 1);
        }
    }

    JsonObject sampleType(int sampleTypeID) {
        JsonObject t = find("sampleTypes", sampleTypeID);
        return t == null ? null : Json.pick(t, "sampleTypeID", "name", "backgroundColor", "foregroundColor");
    }

    /** A sample as list rows show it (SampleShort; type SAMPLE for the mixed inventory list). */
    JsonObject sampleShort(JsonObject s) {
        return Json.obj("type", "SAMPLE", "sampleID", s.get("sampleID"), "seriesID", Json.i(s, "seriesID", 0),
                "barcode", Json.s(s, "barcode", ""), "name", Json.s(s, "name", ""),
                "position", Json.i(s, "position", 0),
                "location", location(Json.i(s, "storageLayerID", 0), Json.i(s, "position", 0)),
                "sampleType", sampleType(Json.i(s, "sampleTypeID", 0)));
    }

    /** The user's samples (not archived), optionally only those of one series. */
    List<JsonObject> liveSamples() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : all("samples")) {
            if (!Json.b(s, "archived")) {
                out.add(s);
            }
        }
        return out;
    }

    /** A list page as the app's PagedResponse reads it; records <= 0 means all in one page. */
    static JsonObject page(List<? extends JsonElement> items, int page, int records) {
        int size = records > 0 ? records : Math.max(items.size(), 1);
        int from = Math.min(page * size, items.size());
        int to = Math.min(from + size, items.size());
        JsonArray data = Json.arr(items.subList(from, to));
        return Json.obj("currentPage", page, "recordCount", data.size(), "totalRecords", items.size(),
                "maxRecords", size, "data", data);
    }
}
