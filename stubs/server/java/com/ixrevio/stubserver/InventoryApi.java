// Stand-in lab-notebook server (stubs/server): the inventory under /api/v1/ — samples and series,
// quantities, metadata, storage layers and devices, barcodes, moves, group and meta files — and
// the device reservations of the legacy form API.
package com.ixrevio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixrevio.stubserver.StubServer.HttpError;
import com.ixrevio.stubserver.StubServer.Req;
import com.ixrevio.stubserver.StubServer.Res;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class InventoryApi {
    private InventoryApi() {
    }

    /** Text metadata longer than this comes truncated in the sample; the full text is one call away. */
    private static final int META_PREVIEW = 50;

    static void register(StubServer s, Store st) {
        String v1 = "/api/v1/";
        s.on("GET", v1 + "samplesAndSeries/?", r -> samplesAndSeries(r, st));
        s.on("GET", v1 + "samples/(\\d+)/?", r -> Res.ok(sampleView(st, st.get("samples", r.id(1)))));
        s.on("DELETE", v1 + "samples/(\\d+)/?", r -> {
            st.get("samples", r.id(1)).addProperty("archived", true);
            return Res.done();
        });
        s.on("GET", v1 + "samples/(\\d+)/meta/(\\d+)/?", r -> {
            for (JsonElement m : Json.a(st.get("samples", r.id(1)), "meta")) {
                if (Json.i(m.getAsJsonObject(), "sampleMetaID", -1) == r.id(2)) {
                    return Res.ok(Json.obj("data", Json.s(m.getAsJsonObject(), "value", "")));
                }
            }
            throw new HttpError(404, "no such metadata");
        });
        s.on("POST", v1 + "samples/(\\d+)/moveToLayer/(\\d+)/?", r -> {
            JsonObject sample = st.get("samples", r.id(1));
            int position = Json.i(r.jsonObject(), "position", 0);
            checkCell(st, st.get("storageLayers", r.id(2)), position, r.id(1));
            sample.addProperty("storageLayerID", r.id(2));
            sample.addProperty("position", position);
            return Res.done();
        });
        s.on("GET", v1 + "samples/(\\d+)/quantity/?", r -> {
            if (!st.get("samples", r.id(1)).has("quantity")) {
                // a plain-text 404: the app's quantity screen reads it as "none yet"
                return Res.text(404, "sample has no quantity", "text/plain; charset=utf-8");
            }
            JsonObject q = quantity(st.get("samples", r.id(1)));
            JsonObject unit = unit(st, Json.s(q, "displayUnit", ""));
            double factor = unit.get("calculationFactor").getAsDouble();
            return Res.ok(Json.obj("amount", round(q.get("amount").getAsDouble() / factor), "unit", q.get("unit"),
                    "unitShort", unit.get("unitShort"), "displayUnit", Json.s(unit, "unitName", ""),
                    "calculationFactor", BigDecimal.valueOf(factor).stripTrailingZeros().toPlainString(),
                    "quantityType", unit.get("quantityName")));
        });
        s.on("POST", v1 + "samples/(\\d+)/quantity/(add|subtract)/?", r -> {
            JsonObject q = quantity(st.get("samples", r.id(1)));
            double delta;
            try {
                delta = Double.parseDouble(r.text().trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "body must be a number");
            }
            double amount = q.get("amount").getAsDouble();
            if (delta < 0 || (r.groups[1].equals("subtract") && delta > amount + 1e-12)) {
                throw new HttpError(400, "cannot take " + delta + " from " + amount);
            }
            double result = round(r.groups[1].equals("add") ? amount + delta : Math.max(0, amount - delta));
            q.addProperty("amount", result);
            return Res.text(200, Double.toString(result), "text/plain; charset=utf-8");
        });
        s.on("PUT", v1 + "samples/(\\d+)/quantity/?", r -> setQuantity(r, st, true));
        s.on("PATCH", v1 + "samples/(\\d+)/quantity/?", r -> setQuantity(r, st, false));
        s.on("DELETE", v1 + "samples/(\\d+)/quantity/?", r -> {
            st.get("samples", r.id(1)).remove("quantity");
            return Res.done();
        });
        s.on("GET", v1 + "sampleTypes/(\\d+)/?", r -> Res.ok(st.get("sampleTypes", r.id(1))));

        s.on("GET", v1 + "sampleSeries/(\\d+)/?", r -> Res.ok(seriesView(st, st.get("sampleSeries", r.id(1)), false)));
        s.on("DELETE", v1 + "sampleSeries/(\\d+)/?", r -> {
            st.get("sampleSeries", r.id(1)).addProperty("archived", true);
            for (JsonObject sample : seriesSamples(st, r.id(1))) {
                sample.addProperty("archived", true);
            }
            return Res.done();
        });
        s.on("POST", v1 + "sampleSeries/(\\d+)/moveToLayer/(\\d+)/?", r -> {
            JsonObject series = st.get("sampleSeries", r.id(1));
            JsonObject layer = st.get("storageLayers", r.id(2));
            int position = Json.i(r.jsonObject(), "position", 0);
            List<JsonObject> samples = seriesSamples(st, r.id(1));
            // The series' samples go with it, into consecutive cells of a grid, each of which must be free.
            for (int i = 0; i < samples.size(); i++) {
                checkCell(st, layer, position + i, samples.get(i).get("sampleID").getAsInt());
            }
            series.addProperty("storageLayerID", r.id(2));
            series.addProperty("position", position);
            int cell = position;
            for (JsonObject sample : samples) {
                sample.addProperty("storageLayerID", r.id(2));
                sample.addProperty("position", Json.b(layer, "isGrid") ? cell++ : 0);
            }
            return Res.done();
        });

        s.on("GET", v1 + "storageLayers/(\\d+)/?", r -> Res.ok(layerView(st, st.get("storageLayers", r.id(1)))));
        s.on("POST", v1 + "storageLayers/(\\d+)/moveToLayer/(\\d+)/?", r -> {
            JsonObject layer = st.get("storageLayers", r.id(1));
            st.get("storageLayers", r.id(2));
            for (int p = r.id(2); p != 0; p = Json.i(st.get("storageLayers", p), "parentID", 0)) {
                if (p == r.id(1)) {
                    throw new HttpError(400, "a layer cannot move into itself");
                }
            }
            layer.addProperty("parentID", r.id(2));
            return Res.done();
        });
        s.on("GET", v1 + "storage/(\\d+)/meta/?",
                r -> Res.ok(Json.obj("data", Json.a(st.get("storages", r.id(1)), "meta"))));
        s.on("GET", v1 + "barcode/([^/]+)/?", r -> barcode(st, r.groups[0].trim()));
        s.on("GET", v1 + "groups/(\\d+)/files/(\\d+)/?", r -> {
            if (!st.inGroup(r.userID, r.id(1))) {
                throw new HttpError(403, "not a member of group " + r.id(1));
            }
            return Res.file(st.blob(r.id(2)));
        });
        s.on("GET", "/members/metaFiles/authloader.ashx", r -> Res.file(st.blob(r.qInt("fileID", -1))));
    }

    // ---- samples ---------------------------------------------------------------------------

    /** samplesAndSeries?search&$sort&$records&$page: samples outside series and series, mixed. */
    private static Res samplesAndSeries(Req r, Store st) {
        String search = r.q("search") == null ? "" : r.q("search").toLowerCase();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject sample : st.liveSamples()) {
            if (Json.i(sample, "seriesID", 0) == 0 && matches(sample, search)) {
                rows.add(sample);
            }
        }
        for (JsonObject series : st.all("sampleSeries")) {
            if (!Json.b(series, "archived") && matches(series, search)) {
                rows.add(series);
            }
        }
        String[] sort = (r.q("$sort") == null ? "created DESC" : r.q("$sort")).trim().split("\\s+");
        Comparator<JsonObject> order = Comparator.comparing(o -> Json.s(o, sort[0], ""));
        rows.sort(sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject o : rows) {
            items.add(o.has("sampleID") ? st.sampleShort(o) : seriesView(st, o, true));
        }
        return Res.ok(Store.page(items, r.qInt("$page", 0), r.qInt("$records", 0)));
    }

    private static boolean matches(JsonObject o, String search) {
        return Json.s(o, "name", "").toLowerCase().contains(search)
                || Json.s(o, "barcode", "").toLowerCase().contains(search);
    }

    private static JsonObject sampleView(Store st, JsonObject s) {
        JsonObject v = st.sampleShort(s);
        v.remove("type");
        for (String k : new String[]{"description", "note", "owner", "created", "expiration"}) {
            v.add(k, Json.pick(s, k).get(k));
        }
        v.addProperty("archived", Json.b(s, "archived"));
        JsonObject q = s.has("quantity") ? s.getAsJsonObject("quantity") : null;
        if (q == null) {
            v.addProperty("quantity", "");
        } else {
            JsonObject unit = unit(st, Json.s(q, "displayUnit", ""));
            double shown = round(q.get("amount").getAsDouble() / unit.get("calculationFactor").getAsDouble());
            v.addProperty("quantity", BigDecimal.valueOf(shown).stripTrailingZeros().toPlainString() + " " + Json.s(unit, "unitShort", ""));
        }
        JsonArray meta = new JsonArray();
        for (JsonElement e : Json.a(s, "meta")) {
            meta.add(metaView(st, e.getAsJsonObject()));
        }
        v.add("meta", meta);
        JsonArray in = new JsonArray();
        JsonArray out = new JsonArray();
        int id = s.get("sampleID").getAsInt();
        for (JsonObject x : st.all("sections")) {
            if (!Json.b(x, "deleted") && Json.contains(Json.a(x, "samples"), id)) {
                JsonArray target = "SAMPLESOUT".equals(Json.s(x, "sectionType", "")) ? out : in;
                JsonObject exp = st.find("experiments", Json.i(x, "experimentID", 0));
                JsonObject data = Json.obj("experimentID", x.get("experimentID"),
                        "experimentName", exp == null ? "" : Json.s(exp, "name", ""));
                if (!target.contains(data)) {
                    target.add(data);
                }
            }
        }
        v.add("experimentData", in);
        v.add("outputExperimentData", out);
        return v;
    }

    /** A sample's metadata as the app's Meta deserializer reads it, by sampleDataType. */
    private static JsonObject metaView(Store st, JsonObject m) {
        JsonObject v = Json.pick(m, "sampleMetaID", "sampleDataType", "key");
        switch (Json.s(m, "sampleDataType", "TEXT")) {
            case "FILE": {
                JsonArray files = new JsonArray();
                for (JsonElement f : Json.a(m, "files")) {
                    files.add(Json.obj("fileID", f, "name", st.blob(f.getAsInt()).name));
                }
                v.add("files", files);
                break;
            }
            case "SAMPLELINK": {
                JsonArray samples = new JsonArray();
                for (JsonElement id : Json.a(m, "samples")) {
                    samples.add(Json.pick(st.get("samples", id.getAsInt()), "sampleID", "barcode", "name"));
                }
                v.add("samples", samples);
                break;
            }
            default: {
                String value = Json.s(m, "value", "");
                v.addProperty("value", value.length() > META_PREVIEW ? value.substring(0, META_PREVIEW) : value);
                v.addProperty("truncated", value.length() > META_PREVIEW);
            }
        }
        return v;
    }

    /** Ten significant digits: drops the binary noise of unit conversions (0.0015 / 0.001 is 1.5). */
    private static double round(double value) {
        return new BigDecimal(value).round(new MathContext(10)).doubleValue();
    }

    private static JsonObject quantity(JsonObject sample) {
        if (!sample.has("quantity")) {
            throw new HttpError(404, "sample has no quantity");
        }
        return sample.getAsJsonObject("quantity");
    }

    /** The measurement unit named unitName (case ignored), or 400. */
    private static JsonObject unit(Store st, String unitName) {
        for (JsonElement e : st.measurementUnits) {
            if (Json.s(e.getAsJsonObject(), "unitName", "").equalsIgnoreCase(unitName)) {
                return e.getAsJsonObject();
            }
        }
        throw new HttpError(400, "unknown unit " + unitName);
    }

    /** PUT {unit, displayUnit, amount} sets the quantity; PATCH {unit, displayUnit} keeps the amount. */
    private static Res setQuantity(Req r, Store st, boolean withAmount) {
        JsonObject sample = st.get("samples", r.id(1));
        JsonObject body = r.jsonObject();
        JsonObject unit = unit(st, Json.s(body, "displayUnit", ""));
        String base = Json.s(body, "unit", "");
        String expected = Json.s(unit, "quantityName", "").equalsIgnoreCase("Volume") ? "Liter"
                : Json.s(unit, "quantityName", "").equalsIgnoreCase("Mass") ? "Gram" : "Unit";
        if (!expected.equalsIgnoreCase(base)) {
            throw new HttpError(400, "unit " + base + " does not fit " + Json.s(unit, "unitName", ""));
        }
        double amount;
        if (withAmount) {
            amount = body.has("amount") ? body.get("amount").getAsDouble() : -1;
        } else {
            amount = sample.has("quantity") ? sample.getAsJsonObject("quantity").get("amount").getAsDouble() : 0;
        }
        if (amount < 0) {
            throw new HttpError(400, "amount must be 0 or more");
        }
        sample.add("quantity", Json.obj("amount", amount, "unit", expected, "displayUnit", Json.s(unit, "unitName", "")));
        return Res.done();
    }

    // ---- series ----------------------------------------------------------------------------

    private static List<JsonObject> seriesSamples(Store st, int seriesID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sample : st.liveSamples()) {
            if (Json.i(sample, "seriesID", 0) == seriesID) {
                out.add(sample);
            }
        }
        return out;
    }

    /** A series (SampleSeries), or its list row (SampleSeriesShort, type SERIES, first sampleID). */
    private static JsonObject seriesView(Store st, JsonObject series, boolean listRow) {
        int id = series.get("seriesID").getAsInt();
        List<JsonObject> samples = seriesSamples(st, id);
        JsonObject v = Json.obj("seriesID", id, "name", Json.s(series, "name", ""), "barcode", Json.s(series, "barcode", ""),
                "size", samples.size(), "archived", Json.b(series, "archived"),
                "location", st.location(Json.i(series, "storageLayerID", 0), Json.i(series, "position", 0)),
                "sampleType", st.sampleType(Json.i(series, "sampleTypeID", 0)));
        if (listRow) {
            v.addProperty("type", "SERIES");
            v.addProperty("sampleID", samples.isEmpty() ? -1 : samples.get(0).get("sampleID").getAsInt());
        } else {
            JsonArray rows = new JsonArray();
            for (JsonObject sample : samples) {
                rows.add(st.sampleShort(sample));
            }
            v.add("samples", rows);
        }
        return v;
    }

    // ---- storage ---------------------------------------------------------------------------

    private static JsonObject layerView(Store st, JsonObject layer) {
        int id = layer.get("storageLayerID").getAsInt();
        JsonObject v = Json.pick(layer, "storageLayerID", "storageID", "name", "barcode", "maxSize", "position",
                "isGrid", "transposed", "dimension");
        JsonObject unit = st.find("storages", Json.i(layer, "storageID", 0));
        if (unit != null) {
            JsonObject u = Json.pick(unit, "storageID", "barcode", "name", "department", "address", "building", "floor",
                    "room", "notes", "deviceType", "deviceTypeName", "status", "hasPlanner", "hasValidation");
            JsonArray managers = new JsonArray();
            for (JsonElement m : Json.a(unit, "managers")) {
                managers.add(Json.pick(st.get("users", m.getAsInt()), "userID", "userName", "firstName", "lastName"));
            }
            u.add("managerList", managers);
            v.add("storage", u);
        } else {
            v.add("storage", null);
        }
        v.add("location", st.location(Json.i(layer, "parentID", 0), Json.i(layer, "position", 0)));
        JsonArray samples = new JsonArray();
        for (JsonObject sample : st.liveSamples()) {
            if (Json.i(sample, "storageLayerID", 0) == id) {
                samples.add(st.sampleShort(sample));
            }
        }
        v.add("samples", samples);
        JsonArray children = new JsonArray();
        for (JsonObject child : st.all("storageLayers")) {
            if (Json.i(child, "parentID", 0) == id) {
                children.add(Json.pick(child, "storageLayerID", "maxSize", "barcode", "name", "isGrid"));
            }
        }
        v.add("storageLayers", children);
        return v;
    }

    /** A grid cell must exist and be free of other samples. */
    private static void checkCell(Store st, JsonObject layer, int position, int sampleID) {
        if (!Json.b(layer, "isGrid")) {
            return;
        }
        JsonObject dim = layer.getAsJsonObject("dimension");
        int cells = Json.i(dim.getAsJsonObject("rows"), "count", 0) * Json.i(dim.getAsJsonObject("columns"), "count", 0);
        if (position < 1 || position > cells) {
            throw new HttpError(400, "position " + position + " is outside the grid (1.." + cells + ")");
        }
        for (JsonObject other : st.liveSamples()) {
            if (Json.i(other, "storageLayerID", 0) == layer.get("storageLayerID").getAsInt()
                    && Json.i(other, "position", 0) == position && other.get("sampleID").getAsInt() != sampleID) {
                throw new HttpError(409, "position " + position + " is taken");
            }
        }
    }

    private static Res barcode(Store st, String code) {
        for (JsonObject s : st.liveSamples()) {
            if (code.equals(Json.s(s, "barcode", null))) {
                return Res.ok(Json.obj("id", s.get("sampleID"), "type", "SAMPLE"));
            }
        }
        for (JsonObject s : st.all("sampleSeries")) {
            if (!Json.b(s, "archived") && code.equals(Json.s(s, "barcode", null))) {
                return Res.ok(Json.obj("id", s.get("seriesID"), "type", "SAMPLESERIES"));
            }
        }
        for (JsonObject l : st.all("storageLayers")) {
            if (code.equals(Json.s(l, "barcode", null))) {
                return Res.ok(Json.obj("id", l.get("storageLayerID"), "type", "STORAGELAYER"));
            }
        }
        // The lookup answers an unknown code in plain text, not in the JSON error form (the scanners read it so).
        return Res.text(404, "unknown barcode " + code, "text/plain; charset=utf-8");
    }

    // ---- device reservations (legacy form API) ----------------------------------------------

    /** action=getDeviceReservations, storageLayerID. */
    static Res reservations(Req r, Store st) {
        int layerID = formInt(r, "storageLayerID");
        plannerLayer(st, layerID);
        JsonArray list = new JsonArray();
        for (JsonObject res : st.all("reservations")) {
            if (Json.i(res, "storageLayerID", 0) == layerID) {
                JsonObject v = res.deepCopy();
                JsonObject user = st.find("users", Json.i(res, "reservedForID", 0));
                v.addProperty("reservedForName", user == null ? ""
                        : Json.s(user, "firstName", "") + " " + Json.s(user, "lastName", ""));
                list.add(v);
            }
        }
        return Res.ok(Json.obj("status", 200, "reservations", list));
    }

    /** action=addDeviceReservation (storageLayerID) or editDeviceReservation (storageLayerReservationID), start, end, description. */
    static Res saveReservation(Req r, Store st, boolean add) {
        JsonObject res = add ? null : ownReservation(r, st);
        int layerID = add ? formInt(r, "storageLayerID") : Json.i(res, "storageLayerID", 0);
        plannerLayer(st, layerID);
        Instant start = Json.instant(r.form.get("start"));
        Instant end = Json.instant(r.form.get("end"));
        if (!end.isAfter(start)) {
            throw new HttpError(400, "end must be after start");
        }
        for (JsonObject other : st.all("reservations")) {
            if (Json.i(other, "storageLayerID", 0) == layerID && other != res
                    && Json.instant(Json.s(other, "start", "")).isBefore(end) && start.isBefore(Json.instant(Json.s(other, "end", "")))) {
                return Res.ok(Json.obj("status", "CONFLICT"));
            }
        }
        if (add) {
            int id = st.newId();
            res = Json.obj("storageLayerReservationID", id, "storageLayerID", layerID, "isPermanent", false,
                    "reservationType", "RESERVATION", "reservedForID", r.userID);
            st.put("reservations", id, res);
        }
        res.addProperty("start", DateTimeFormatter.ISO_INSTANT.format(start));
        res.addProperty("end", DateTimeFormatter.ISO_INSTANT.format(end));
        res.addProperty("description", r.form.getOrDefault("description", ""));
        return Res.ok(Json.obj("status", "OK", "storageLayerReservationID", res.get("storageLayerReservationID")));
    }

    /** action=deleteDeviceReservation, storageLayerReservationID. */
    static Res deleteReservation(Req r, Store st) {
        JsonObject res = ownReservation(r, st);
        st.delete("reservations", res.get("storageLayerReservationID").getAsInt());
        return Res.ok(Json.obj("status", 200));
    }

    private static JsonObject ownReservation(Req r, Store st) {
        JsonObject res = st.get("reservations", formInt(r, "storageLayerReservationID"));
        if (Json.i(res, "reservedForID", 0) != r.userID) {
            throw new HttpError(403, "reservation belongs to another user");
        }
        return res;
    }

    /** The layer must belong to a device with a planner. */
    private static void plannerLayer(Store st, int layerID) {
        JsonObject unit = st.find("storages", Json.i(st.get("storageLayers", layerID), "storageID", 0));
        if (unit == null || !Json.b(unit, "hasPlanner")) {
            throw new HttpError(400, "storage layer " + layerID + " has no planner");
        }
    }

    private static int formInt(Req r, String name) {
        try {
            return Integer.parseInt(r.form.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " must be a number");
        }
    }
}
