/*
 * Lists the data types a metadata entry can have; Meta.fromJSON parses these names from the
 * sampleDataType key.
 */
package com.ixrevio.android.inventory.model;

public enum MetaDataType {
    TEXT,
    TEXTAREA,
    TEXTAUTOCOMPLETE,
    RADIO,
    CHECKBOX,
    NUMERIC,
    BOOL,
    COMBO,
    DATE,
    DATETIME,
    TIMESTAMP,
    FILE,
    SAMPLELINK,
    PROJECT;
}
