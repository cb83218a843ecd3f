package com.ixrevio.android.inventory.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A sample series as GET sampleSeries/{id} returns it, filled by Gson by field name. samples is
 * never null: it starts empty when the reply has none.
 */
public class SampleSeries implements Serializable {

    private static final long serialVersionUID = -3829305419561538162L;

    private int seriesID;
    private String name;
    private List<SampleShort> samples = new ArrayList<>();

    public int getSeriesID() {
        return seriesID;
    }

    public String getName() {
        return name;
    }

    public List<SampleShort> getSamples() {
        return samples;
    }
}
