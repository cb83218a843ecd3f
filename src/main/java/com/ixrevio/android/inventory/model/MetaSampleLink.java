/*
 * Metadata entry that links to other samples; its constructor reads the samples array into
 * SampleLink objects holding each linked sample's ID, barcode and name.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaSampleLink extends Meta implements Serializable {

    private static final long serialVersionUID = 7286477555383590535L;

    public static class SampleLink implements Serializable {

        private static final long serialVersionUID = -4522136480749173154L;

        private int sampleID;
        private String barcode;
        private String name;

        SampleLink(JSONObject sample) throws JSONException {
            sampleID = sample.getInt("sampleID");
            barcode = sample.getString("barcode");
            name = sample.getString("name");
        }

        public int getSampleID() {
            return sampleID;
        }

        public String getBarcode() {
            return barcode;
        }

        public String getName() {
            return name;
        }
    }

    private List<SampleLink> samples = new ArrayList<>();

    MetaSampleLink(JSONObject meta) throws JSONException {
        super(meta);

        // optJSONArray returns null for a missing key, so a missing array leaves the list empty
        // instead of throwing.
        JSONArray jsonSamples = meta.optJSONArray("samples");

        if (jsonSamples != null) {
            for (int i = 0; i < jsonSamples.length(); i++) {
                // A link lacking sampleID, barcode or name makes SampleLink throw JSONException,
                // which aborts the whole entry rather than skipping that one link.
                samples.add(new SampleLink(jsonSamples.getJSONObject(i)));
            }
        }
    }

    public List<SampleLink> getSamples() {
        return samples;
    }
}
