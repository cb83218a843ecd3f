/*
 * Declares Retrofit calls for browsing samples and sample series: paged searches over samples
 * alone or over samples mixed with series, single lookups by ID with an expand option, a quantity
 * query, and archiving sent as HTTP DELETE. Each call passes the caller's Authorization header
 * value.
 */
package com.ixrevio.android.controllers;

import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleAggregate;
import com.ixrevio.android.inventory.model.SampleQuantity;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.net.model.PagedResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SampleService {

    /**
     * Every query value here is marked encoded, so Retrofit inserts the strings exactly as given;
     * callers must escape reserved characters such as spaces or ampersands in search before
     * passing them.
     */
    @GET("samples")
    Call<PagedResponse<List<Sample>>> getRecentlyCreatedSamples(@Header("Authorization") String token,
                                                                @Query(value = "$expand", encoded = true) String expand,
                                                                @Query(value = "search", encoded = true) String search,
                                                                @Query(value = "$sort", encoded = true) String sort,
                                                                @Query(value = "$records", encoded = true) int records,
                                                                @Query(value = "$page", encoded = true) int page);

    /**
     * Takes the same query parameters as getRecentlyCreatedSamples but targets a different
     * endpoint and parses each list item as a SampleAggregate.
     */
    @GET("samplesAndSeries")
    Call<PagedResponse<List<SampleAggregate>>> getSamplesAndSeries(@Header("Authorization") String token,
                                                @Query(value = "$expand", encoded = true) String expand,
                                                @Query(value = "search", encoded = true) String search,
                                                @Query(value = "$sort", encoded = true) String sort,
                                                @Query(value = "$records", encoded = true) int records,
                                                @Query(value = "$page", encoded = true) int page);

    /**
     * Unlike the paged searches, expand here is not marked encoded, so Retrofit URL-encodes it
     * before sending.
     */
    @GET("samples/{sampleID}")
    Call<Sample> getSampleByID(@Header("Authorization") String token,
                               @Path("sampleID") int id,
                               @Query(value = "$expand") String expand);

    @GET("samples/{sampleID}/quantity")
    Call<SampleQuantity> getSampleQuantity(@Header("Authorization") String token,
                                           @Path("sampleID") int id);

    /**
     * Uses the same path that getSampleByID reads; only the DELETE verb tells the two requests
     * apart.
     */
    @DELETE("samples/{sampleID}")
    Call<ResponseBody> archiveSample(@Header("Authorization") String token,
                                     @Path("sampleID") int id);

    @GET("sampleSeries/{sampleSeriesID}")
    Call<SampleSeries> getSampleSeriesByID(@Header("Authorization") String token,
                                           @Path("sampleSeriesID") int id,
                                           @Query(value = "$expand") String expand);

    /**
     * The placeholder is named seriesID here, and it must match the Path annotation's value for
     * Retrofit to substitute the ID.
     */
    @DELETE("sampleSeries/{seriesID}")
    Call<ResponseBody> archiveSampleSeries(@Header("Authorization") String token,
                                           @Path("seriesID") int id);

}
