/*
 * Declares Retrofit lookups for a storage's metadata list and for a storage layer by ID, each
 * authorized by a caller-supplied header value.
 */
package com.ixrevio.android.controllers

import com.ixrevio.android.inventory.model.StorageLayer
import com.ixrevio.android.inventory.model.StorageMetaList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface StorageService {

    @GET("storage/{storageID}/meta")
    fun getDeviceSpecByStorageID(
        @Header("Authorization") userToken: String,
        @Path("storageID") storageID: Int
    ): Call<StorageMetaList>

    /**
     * The backslash stops Kotlin string templating, so the query key is literally $expand, with
     * expandParameters as its value.
     */
    @GET("storageLayers/{storageLayerID}")
    fun getStorageLayerByID(
        @Header("Authorization") userToken: String,
        @Path("storageLayerID") storageLayerID: Int,
        @Query("\$expand") expandParameters: String
    ): Call<StorageLayer>

}
