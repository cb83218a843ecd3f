// Stand-in lab-notebook server (stubs/server): notes through the legacy form API (saveNote,
// deleteNotes, getNoteList, getNotes) and note images under /api/v1/noteImages.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrevio.stubserver.StubServer.HttpError;
import com.ixrevio.stubserver.StubServer.Req;
import com.ixrevio.stubserver.StubServer.Res;

import java.util.ArrayList;
import java.util.List;

final class NotesApi {
    private NotesApi() {
    }

    static void register(StubServer s, Store st) {
        String v1 = "/api/v1/";
        s.on("GET", v1 + "noteImages/digest/?", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject img : st.all("noteImages")) {
                if (Json.i(img, "userID", 0) == r.userID) {
                    list.add(Json.pick(img, "noteImageID", "origin", "realName"));
                }
            }
            return Res.ok(Store.page(list, r.qInt("$page", 0), r.qInt("$records", 0)));
        });
        s.on("POST", v1 + "noteImages/?", r -> {
            String name = r.q("fileName");
            if (name == null || name.isEmpty() || r.body.length == 0) {
                throw new HttpError(400, "fileName and image bytes are required");
            }
            int id = st.addBlob(name, r.contentType.isEmpty() ? "application/octet-stream" : r.contentType, r.body);
            st.put("noteImages", id, Json.obj("noteImageID", id, "userID", r.userID, "fileID", id,
                    "origin", "ELAB", "realName", name));
            return Res.ok(id);
        });
        s.on("GET", v1 + "noteImages/(\\d+)/?", r -> Res.file(st.blob(ownImage(r, st).get("fileID").getAsInt())));
        s.on("DELETE", v1 + "noteImages/(\\d+)/?", r -> {
            JsonObject img = st.find("noteImages", r.id(1));
            if (img == null || Json.i(img, "userID", 0) != r.userID) {
                // Already gone: the app's picture sync takes 304 as deleted.
                return new Res(304, null, null);
            }
            st.delete("noteImages", r.id(1));
            return Res.done();
        });
    }

    private static JsonObject ownImage(Req r, Store st) {
        JsonObject img = st.get("noteImages", r.id(1));
        if (Json.i(img, "userID", 0) != r.userID) {
            throw new HttpError(404, "note image not found");
        }
        return img;
    }

    /** action=saveNote, note=<JSON>: a noteID of -1 (or unknown) creates the note; answers its noteID. */
    static Res saveNote(Req r, Store st) {
        JsonObject note;
        try {
            note = JsonParser.parseString(r.form.getOrDefault("note", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "note must be a JSON object");
        }
        long sent = note.has("noteID") ? note.get("noteID").getAsLong() : -1;
        JsonObject old = sent > 0 && sent < Integer.MAX_VALUE ? st.find("notes", (int) sent) : null;
        int id = old != null && Json.i(old, "userID", 0) == r.userID ? (int) sent : st.newId();
        String now = Json.nowLegacy();
        JsonArray blocks = new JsonArray();
        for (JsonElement e : Json.a(note, "textblocks")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (Json.i(b, "textBlockID", -1) <= 0) {
                b.addProperty("textBlockID", st.newId());
            }
            if (!b.has("created")) {
                b.addProperty("created", now);
            }
            blocks.add(b);
        }
        st.put("notes", id, Json.obj("noteID", id, "userID", r.userID, "title", Json.s(note, "title", ""),
                "created", old != null ? old.get("created") : Json.s(note, "created", now),
                "lastUpdate", Json.s(note, "lastUpdate", now), "textblocks", blocks));
        return Res.ok(Json.obj("status", 200, "noteID", id));
    }

    /** action=deleteNotes, noteIDs="1,2". */
    static Res deleteNotes(Req r, Store st) {
        for (JsonObject n : notes(r, st, true)) {
            st.delete("notes", n.get("noteID").getAsInt());
        }
        return Res.ok(Json.obj("status", 200));
    }

    /** action=getNoteList: the user's notes without their text. */
    static Res noteList(Req r, Store st) {
        JsonArray list = new JsonArray();
        for (JsonObject n : notes(r, st, false)) {
            list.add(Json.pick(n, "noteID", "title", "created", "lastUpdate"));
        }
        return Res.ok(Json.obj("status", 200, "notesList", list));
    }

    /** action=getNotes, noteIDs="1,2": those notes with their text blocks. */
    static Res getNotes(Req r, Store st) {
        JsonArray list = new JsonArray();
        for (JsonObject n : notes(r, st, true)) {
            list.add(Json.pick(n, "noteID", "title", "created", "lastUpdate", "textblocks"));
        }
        return Res.ok(Json.obj("status", 200, "notes", list));
    }

    /** The user's notes; only those named in noteIDs when byIds. */
    private static List<JsonObject> notes(Req r, Store st, boolean byIds) {
        List<String> ids = List.of(r.form.getOrDefault("noteIDs", "").replace(" ", "").split(","));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : st.all("notes")) {
            if (Json.i(n, "userID", 0) == r.userID && (!byIds || ids.contains(n.get("noteID").getAsString()))) {
                out.add(n);
            }
        }
        return out;
    }
}
