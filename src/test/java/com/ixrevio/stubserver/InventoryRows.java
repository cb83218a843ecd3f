package com.ixrevio.stubserver;

import com.google.gson.JsonObject;

/** Test helper: more samples on a test's server than the seed holds, so lists have further pages. */
public final class InventoryRows {
    private InventoryRows() {
    }

    /** Adds count copies of a seed sample (new ids, names "<prefix> n", newer than the seed's). */
    public static void addSamples(StubServer server, int fromSampleID, String prefix, int count) {
        Store st = server.store();
        for (int n = 1; n <= count; n++) {
            JsonObject s = st.get("samples", fromSampleID).deepCopy();
            int id = st.newId();
            s.addProperty("sampleID", id);
            s.addProperty("name", prefix + " " + n);
            s.addProperty("barcode", "T-" + id);
            s.addProperty("created", String.format("2026-11-01T08:%02d:00Z", n));
            st.put("samples", id, s);
        }
    }
}
