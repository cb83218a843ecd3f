// Stand-in lab-notebook server (stubs/server): protocols (search, digest, versions with steps,
// figures) and measurement units under /api/v1/.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrevio.stubserver.StubServer.HttpError;
import com.ixrevio.stubserver.StubServer.Req;
import com.ixrevio.stubserver.StubServer.Res;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ProtocolApi {
    private ProtocolApi() {
    }

    static void register(StubServer s, Store st) {
        String v1 = "/api/v1/";
        s.on("GET", v1 + "measurementUnits/?", r -> Res.ok(st.measurementUnits));
        s.on("GET", v1 + "protocols/?", r -> {
            String scope = r.q("scope") == null ? "all" : r.q("scope");
            String search = r.q("search") == null ? "" : r.q("search").toLowerCase();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : st.all("protocols")) {
                if (!Json.b(p, "deleted") && inScope(r, st, p, scope)
                        && Json.s(p, "name", "").toLowerCase().contains(search)) {
                    out.add(view(st, p, latest(p)));
                }
            }
            out.sort(Comparator.comparing(p -> Json.s(p, "name", "").toLowerCase()));
            // One page holds everything: the app asks again with the same URL while it has fewer than totalRecords.
            return Res.ok(Store.page(out, 0, 0));
        });
        s.on("GET", v1 + "protocols/digest/?", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : st.all("protocols")) {
                if (inScope(r, st, p, "all")) {
                    out.add(Json.obj("protID", p.get("protID"), "protVersionID", latest(p).get("protVersionID"),
                            "deleted", Json.b(p, "deleted")));
                }
            }
            return Res.ok(out);
        });
        s.on("POST", v1 + "protocols/dynamic/?", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement id : r.json().getAsJsonArray()) {
                JsonObject p = st.find("protocols", id.getAsInt());
                if (p != null && !Json.b(p, "deleted") && inScope(r, st, p, "all")) {
                    out.add(view(st, p, latest(p)));
                }
            }
            return Res.ok(out);
        });
        s.on("GET", v1 + "protocols/dynamic/(\\d+)/?", r -> {
            for (JsonObject p : st.all("protocols")) {
                for (JsonElement v : Json.a(p, "versions")) {
                    if (Json.i(v.getAsJsonObject(), "protVersionID", -1) == r.id(1)) {
                        if (!inScope(r, st, p, "all")) {
                            throw new HttpError(403, "no access to this protocol");
                        }
                        return Res.ok(view(st, p, v.getAsJsonObject()));
                    }
                }
            }
            throw new HttpError(404, "no protocol version " + r.id(1));
        });
        s.on("GET", v1 + "protocols/file/(\\d+)/?", r -> Res.file(st.blob(r.id(1))));
    }

    /** user: the user's own; group: the active group's; public: published; all: any of these. */
    private static boolean inScope(Req r, Store st, JsonObject p, String scope) {
        boolean own = Json.i(p, "userID", 0) == r.userID;
        boolean group = Json.i(p, "groupID", 0) == Json.i(st.get("users", r.userID), "primaryGroupID", 0);
        boolean pub = Json.b(p, "isPublic");
        switch (scope) {
            case "user":
                return own;
            case "group":
                return group;
            case "public":
                return pub;
            default:
                return own || group || pub;
        }
    }

    private static JsonObject latest(JsonObject p) {
        JsonObject best = null;
        for (JsonElement v : Json.a(p, "versions")) {
            if (best == null || Json.i(v.getAsJsonObject(), "version", 0) > Json.i(best, "version", 0)) {
                best = v.getAsJsonObject();
            }
        }
        if (best == null) {
            throw new HttpError(500, "protocol " + p.get("protID") + " has no version");
        }
        return best;
    }

    /** One version of a protocol, as ElabProtocol.fromJSON and the viewer read it. */
    private static JsonObject view(Store st, JsonObject p, JsonObject version) {
        JsonObject v = Json.pick(p, "protID", "isPublic", "name", "description", "userID", "authorID", "groupID",
                "subgroupID", "categoryID", "category", "viewCount", "rating");
        for (String k : new String[]{"protVersionID", "version", "draft", "created", "steps"}) {
            v.add(k, Json.pick(version, k).get(k));
        }
        JsonObject author = st.find("users", Json.i(p, "authorID", 0));
        v.addProperty("author", author == null ? "" : Json.s(author, "firstName", "") + " " + Json.s(author, "lastName", ""));
        v.addProperty("numSteps", Json.a(version, "steps").size());
        return v;
    }
}
