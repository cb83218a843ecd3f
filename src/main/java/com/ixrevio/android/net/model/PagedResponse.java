package com.ixrevio.android.net.model;

/**
 * Object that represents a paged response from the server that could have more pages.
 *
 * <p>Use type T to indicate what type of object will be found in "data".
 */
public class PagedResponse<T> {
    /**
     * These counters are filled as received; nothing here checks them against each other.
     */
    public int currentPage;

    public int recordCount;

    public int totalRecords;

    public int maxRecords;

    public T data;

}
