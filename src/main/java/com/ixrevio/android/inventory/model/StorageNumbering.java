/*
 * Labelling schemes for storage rows and columns, used by
 * StorageDimension.Details.stringForPosition.
 */
package com.ixrevio.android.inventory.model;

public enum StorageNumbering {
    NUMERIC,
    ALPHA,
    ROMAN,
    NONE;
}
