// Stand-in lab-notebook server (stubs/server): projects, studies, experiments and experiment
// sections under /api/v1/ (with their images, files, samples, tables and previews), and the
// text-section edit page under /members/.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrevio.stubserver.StubServer.HttpError;
import com.ixrevio.stubserver.StubServer.Req;
import com.ixrevio.stubserver.StubServer.Res;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class ExperimentApi {
    private ExperimentApi() {
    }

    private static final Set<String> SECTION_TYPES = Set.of("PARAGRAPH", "PROCEDURE", "COMMENT", "SAMPLESIN",
            "SAMPLESOUT", "EXCEL", "DATATABLE", "CANVAS", "MARVINJS", "IMAGE", "FILE");

    static void register(StubServer s, Store st) {
        String v1 = "/api/v1/";
        String sec = v1 + "experiments/sections/(\\d+)";
        s.on("GET", v1 + "projects/?", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : visible(r, st, "projects", null, 0)) {
                JsonObject v = p.deepCopy();
                v.addProperty("groupName", Json.s(st.get("groups", Json.i(p, "groupID", 0)), "name", ""));
                v.addProperty("numStudies", visible(r, st, "studies", "projectID", p.get("projectID").getAsInt()).size());
                out.add(v);
            }
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("GET", v1 + "studies/?", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject study : visible(r, st, "studies", "projectID", r.qInt("projectID", -1))) {
                JsonObject v = study.deepCopy();
                v.addProperty("experimentCount",
                        visible(r, st, "experiments", "studyID", study.get("studyID").getAsInt()).size());
                out.add(v);
            }
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("GET", v1 + "experiments/?",
                r -> Res.ok(Store.page(visible(r, st, "experiments", "studyID", r.qInt("studyID", -1)), 0, 0)));

        s.on("GET", v1 + "experiments/(\\d+)/sections/?", r -> {
            experiment(r, st, r.id(1));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject x : st.all("sections")) {
                if (Json.i(x, "experimentID", 0) == r.id(1) && !Json.b(x, "deleted")) {
                    out.add(sectionView(st, x));
                }
            }
            out.sort(Comparator.comparingInt(x -> Json.i(x, "order", 0)));
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("POST", v1 + "experiments/(\\d+)/sections/?", r -> {
            experiment(r, st, r.id(1));
            JsonObject body = r.jsonObject();
            String type = Json.s(body, "sectionType", "");
            if (!SECTION_TYPES.contains(type)) {
                throw new HttpError(400, "unknown sectionType " + type);
            }
            int order = 0;
            for (JsonObject x : st.all("sections")) {
                if (Json.i(x, "experimentID", 0) == r.id(1)) {
                    order = Math.max(order, Json.i(x, "order", 0) + 1);
                }
            }
            String now = Json.now();
            String date = body.has("sectionDate")
                    ? DateTimeFormatter.ISO_INSTANT.format(Json.instant(Json.s(body, "sectionDate", null))) : now;
            int id = st.newId();
            st.put("sections", id, Json.obj("expJournalID", id, "experimentID", r.id(1), "sectionType", type,
                    "sectionHeader", Json.s(body, "sectionHeader", ""), "sectionDate", date,
                    "order", order, "userID", r.userID, "created", now, "lastEditDate", now,
                    "lastEditUserID", r.userID, "deleted", false, "contents", ""));
            return Res.ok(id);
        });
        s.on("GET", sec + "/?", r -> Res.ok(sectionView(st, section(r, st))));
        s.on("PATCH", sec + "/?", r -> {
            JsonObject x = section(r, st);
            x.addProperty("sectionHeader", Json.s(r.jsonObject(), "sectionHeader", ""));
            edited(r, x);
            return Res.done();
        });
        s.on("DELETE", sec + "/?", r -> {
            JsonObject x = section(r, st);
            x.addProperty("deleted", true);
            edited(r, x);
            return Res.done();
        });
        s.on("PUT", sec + "/lock/?", r -> {
            section(r, st);
            String holder = st.locks.get(r.id(1));
            if (holder != null && !holder.equals(r.token)) {
                throw new HttpError(409, "section is being edited elsewhere");
            }
            st.locks.put(r.id(1), r.token);
            return Res.done();
        });
        s.on("DELETE", sec + "/lock/?", r -> {
            section(r, st);
            if (r.token.equals(st.locks.get(r.id(1)))) {
                st.locks.remove(r.id(1));
            }
            return Res.done();
        });
        s.on("PUT", sec + "/content/?", r -> {
            JsonObject x = section(r, st);
            String holder = st.locks.get(r.id(1));
            if (holder != null && !holder.equals(r.token)) {
                throw new HttpError(409, "section is being edited elsewhere");
            }
            x.addProperty("contents", Json.s(r.jsonObject(), "contents", ""));
            edited(r, x);
            return new Res(204, null, null);
        });
        s.on("GET", sec + "/html/?", r -> Res.text(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + Json.s(section(r, st), "contents", "") + "</body></html>", "text/html; charset=utf-8"));

        s.on("GET", sec + "/images/?", r -> {
            JsonObject x = section(r, st);
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement f : Json.a(x, "images")) {
                out.add(Json.obj("expJournalID", r.id(1), "experimentID", x.get("experimentID"), "experimentFileID", f));
            }
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("POST", sec + "/images/?", r -> {
            JsonObject x = section(r, st);
            if (r.body.length == 0) {
                throw new HttpError(400, "no image bytes");
            }
            String name = r.q("fileName") == null ? "image.jpg" : r.q("fileName");
            String type = r.contentType.startsWith("image/") ? r.contentType : guessImageType(name);
            int id = st.addBlob(name, type, r.body);
            Json.a(x, "images").add(id);
            edited(r, x);
            return Res.ok(String.valueOf(id));
        });
        s.on("DELETE", sec + "/images/?", r -> Res.ok(removeIds(r, section(r, st), "images", false, st)));
        s.on("GET", sec + "/images/(\\d+)/?", r -> Res.file(st.blob(member(section(r, st), "images", r.id(2)))));
        s.on("GET", sec + "/files/?", r -> {
            JsonObject x = section(r, st);
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement f : Json.a(x, "files")) {
                Store.Blob b = st.blob(f.getAsInt());
                // Files kept in the institute's own (hybrid) storage are fetched from there by a form POST.
                boolean onsite = Json.contains(Json.a(x, "onsiteFiles"), f.getAsInt());
                out.add(Json.obj("experimentFileID", f, "origin", onsite ? "ONSITE" : "ELAB", "parentExperimentFileID", 0,
                        "userID", x.get("userID"), "storedName", f.getAsInt() + "_" + b.name, "realName", b.name,
                        "stored", x.get("created"), "hybridStorage", onsite ? Json.obj("url", r.rootUrl()
                                + "hybrid/storage.ashx", "localStorageRequest", f.getAsString()) : null));
            }
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("GET", sec + "/files/(\\d+)/?", r -> Res.file(st.blob(member(section(r, st), "files", r.id(2)))));
        // The hybrid storage: action=download, localStorageRequest=<file id>, the token in the Authorization header.
        s.on("POST", "/hybrid/storage.ashx", r -> {
            if (!"download".equals(r.form.get("action"))) {
                throw new HttpError(400, "unknown action");
            }
            for (JsonObject x : st.all("sections")) {
                if (Json.contains(Json.a(x, "onsiteFiles"), parseId(r.form.get("localStorageRequest")))) {
                    experiment(r, st, Json.i(x, "experimentID", 0));
                    return Res.file(st.blob(parseId(r.form.get("localStorageRequest"))));
                }
            }
            throw new HttpError(404, "no such stored file");
        });
        s.on("GET", sec + "/samples/?", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement id : Json.a(section(r, st), "samples")) {
                JsonObject sample = st.find("samples", id.getAsInt());
                if (sample != null && !Json.b(sample, "archived")) {
                    out.add(st.sampleShort(sample));
                }
            }
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("PUT", sec + "/samples/?", r -> {
            JsonObject x = section(r, st);
            int added = 0;
            for (JsonElement id : r.json().getAsJsonArray()) {
                JsonObject sample = st.get("samples", id.getAsInt());
                if (!Json.contains(Json.a(x, "samples"), sample.get("sampleID").getAsInt())) {
                    Json.a(x, "samples").add(id.getAsInt());
                    added++;
                }
            }
            edited(r, x);
            return Res.ok(added);
        });
        s.on("DELETE", sec + "/samples/?",
                r -> Res.ok(removeIds(r, section(r, st), "samples", "true".equals(r.q("archiveSamples")), st)));
        s.on("GET", sec + "/datatable/?", r -> Res.ok(Json.a(section(r, st), "datatable")));
        s.on("GET", sec + "/excel/preview/?", r -> Res.file(st.blob(Json.i(section(r, st), "previewFileID", -1))));
        s.on("GET", sec + "/canvas/?", r -> Res.file(st.blob(Json.i(section(r, st), "previewFileID", -1))));
        s.on("GET", v1 + "experiments/(\\d+)/sections/(\\d+)/marvinjs/?", r -> {
            r.groups = new String[]{r.groups[1]};
            JsonObject x = section(r, st);
            return Res.file(st.blob(Json.i(x, "previewFileID", -1)));
        });

        s.on("GET", "/members/experiments/mobile/EditTextSection.aspx", r -> editPage(r, st));
    }

    /** Rows of a table in the user's groups, optionally only those whose key equals value; no deleted rows. */
    private static List<JsonObject> visible(Req r, Store st, String table, String key, int value) {
        String search = r.q("search") == null ? "" : r.q("search").toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : st.all(table)) {
            if (st.inGroup(r.userID, Json.i(row, "groupID", 0)) && !Json.b(row, "deleted")
                    && (key == null || Json.i(row, key, 0) == value)
                    && Json.s(row, "name", "").toLowerCase().contains(search)) {
                out.add(row);
            }
        }
        return out;
    }

    private static JsonObject experiment(Req r, Store st, int experimentID) {
        JsonObject e = st.get("experiments", experimentID);
        if (!st.inGroup(r.userID, Json.i(e, "groupID", 0))) {
            throw new HttpError(403, "no access to experiment " + experimentID);
        }
        return e;
    }

    /** The section of path group 1: 404 if missing or deleted, 403 outside the user's groups. */
    private static JsonObject section(Req r, Store st) {
        JsonObject x = st.get("sections", r.id(1));
        if (Json.b(x, "deleted")) {
            throw new HttpError(404, "section deleted");
        }
        experiment(r, st, Json.i(x, "experimentID", 0));
        return x;
    }

    private static JsonObject sectionView(Store st, JsonObject x) {
        JsonObject v = Json.pick(x, "expJournalID", "experimentID", "sectionHeader", "sectionType", "order", "userID",
                "created", "lastEditDate", "lastEditUserID", "sectionDate", "deleted");
        JsonObject author = st.find("users", Json.i(x, "userID", 0));
        JsonObject editor = st.find("users", Json.i(x, "lastEditUserID", 0));
        v.addProperty("firstName", author == null ? "" : Json.s(author, "firstName", ""));
        v.addProperty("lastName", author == null ? "" : Json.s(author, "lastName", ""));
        v.addProperty("lastEditUserFirstName", editor == null ? "" : Json.s(editor, "firstName", ""));
        v.addProperty("lastEditUserLastName", editor == null ? "" : Json.s(editor, "lastName", ""));
        v.add("content", null);
        return v;
    }

    private static void edited(Req r, JsonObject x) {
        x.addProperty("lastEditDate", Json.now());
        x.addProperty("lastEditUserID", r.userID);
    }

    private static int member(JsonObject x, String list, int id) {
        if (!Json.contains(Json.a(x, list), id)) {
            throw new HttpError(404, "file " + id + " is not in this section");
        }
        return id;
    }

    /** Takes the body's ids out of the section's list (archiving removed samples if asked); answers how many. */
    private static int removeIds(Req r, JsonObject x, String list, boolean archive, Store st) {
        int removed = 0;
        for (JsonElement id : r.json().getAsJsonArray()) {
            if (Json.contains(Json.a(x, list), id.getAsInt())) {
                Json.remove(Json.a(x, list), id.getAsInt());
                removed++;
                if (archive && st.find("samples", id.getAsInt()) != null) {
                    st.find("samples", id.getAsInt()).addProperty("archived", true);
                }
            }
        }
        edited(r, x);
        return removed;
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String guessImageType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    /**
     * The mobile editor for a text section: an editable copy of its HTML, and
     * window.Mobile.Experiment.EditTextSection.saveSection(id), which saves through the REST API and
     * reports {"action":"save_content","success":…} on the console.
     */
    private static Res editPage(Req r, Store st) {
        r.groups = new String[]{String.valueOf(r.qInt("expJournalID", -1))};
        JsonObject x = section(r, st);
        if (Json.i(x, "experimentID", 0) != r.qInt("experimentID", -1)) {
            throw new HttpError(404, "section not in this experiment");
        }
        String script = "window.Mobile = {Experiment: {EditTextSection: {saveSection: function (id) {\n"
                + "  var xhr = new XMLHttpRequest();\n"
                + "  xhr.open('PUT', '/api/v1/experiments/sections/' + id + '/content');\n"
                + "  xhr.setRequestHeader('Authorization', " + StubServer.GSON.toJson(r.token) + ");\n"
                + "  xhr.setRequestHeader('Content-Type', 'application/json; charset=utf-8');\n"
                + "  xhr.onloadend = function () {\n"
                + "    console.log(JSON.stringify({action: 'save_content', success: xhr.status >= 200 && xhr.status < 300}));\n"
                + "  };\n"
                + "  xhr.send(JSON.stringify({contents: document.getElementById('editor').innerHTML}));\n"
                + "}}}};\n";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Json.s(x, "sectionHeader", "")
                + "</title></head><body><div id=\"editor\" contenteditable=\"true\">" + Json.s(x, "contents", "")
                + "</div><script>\n" + script + "</script></body></html>";
        return Res.text(200, html, "text/html; charset=utf-8");
    }
}
