package com.ixrevio.android.inventory.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A full sample as GET samples/{id} returns it, filled by Gson by field name. location, meta,
 * experimentData and outputExperimentData are present only when expanded; meta entries are read by
 * MetaDeserializer. A seriesID of 0 means the sample belongs to no series.
 */
public class Sample implements Serializable {

    private static final long serialVersionUID = 2316807513093527214L;

    private int sampleID;
    private int seriesID;
    private String name;
    private String barcode;
    private String description;
    private String note;
    private String quantity;
    private String owner;
    private Date created;
    private Date expiration;
    private boolean archived;
    private int position;
    private Location location;
    private SampleType sampleType;
    private List<Meta> meta;
    private List<ExperimentData> experimentData;
    private List<ExperimentData> outputExperimentData;

    public int getSampleID() {
        return sampleID;
    }

    public int getSeriesID() {
        return seriesID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getOwner() {
        return owner;
    }

    public Date getCreated() {
        return created;
    }

    public Date getExpiration() {
        return expiration;
    }

    /**
     * Never null: a missing "archived" reads as false.
     */
    public Boolean getArchived() {
        return archived;
    }

    public Location getLocation() {
        return location;
    }

    public SampleType getSampleType() {
        return sampleType;
    }

    public List<Meta> getMeta() {
        return meta;
    }

    public List<ExperimentData> getExperimentData() {
        return experimentData;
    }

    public List<ExperimentData> getOutputExperimentData() {
        return outputExperimentData;
    }

    /**
     * The short form experiment sections take; barcode and name become "" when absent, as
     * SampleShort's defaults are.
     */
    public SampleShort toSampleShort() {
        SampleShort result = new SampleShort();
        result.setSampleID(sampleID);
        result.setSeriesID(seriesID);
        result.setBarcode(barcode != null ? barcode : "");
        result.setName(name != null ? name : "");
        result.setPosition(position);
        result.setLocation(location);
        result.setSampleType(sampleType);
        return result;
    }
}
