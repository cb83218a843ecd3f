/*
 * Declares Retrofit endpoints for projects, studies, experiments and experiment sections. They
 * cover listing, creating, renaming and archiving sections, plus each section's samples, images,
 * files, data table, text content and lock. Each method only builds a Call, and no request is sent
 * until the caller executes or enqueues it. Every method takes the Authorization header value as a
 * parameter, so the caller supplies the token on each call. Paths resolve against the base URL of
 * the Retrofit instance that creates this service. Section endpoints are keyed by expJournalID,
 * while creating and listing sections use the parent experimentID.
 */
package com.ixrevio.android.controllers

import com.ixrevio.android.inventory.model.ElabExperiment
import com.ixrevio.android.inventory.model.ElabImage
import com.ixrevio.android.inventory.model.ElabProject
import com.ixrevio.android.inventory.model.ElabStudy
import com.ixrevio.android.inventory.model.ExperimentSection
import com.ixrevio.android.inventory.model.SampleShort
import com.ixrevio.android.inventory.model.SectionFile
import com.ixrevio.android.net.model.NewSectionBody
import com.ixrevio.android.net.model.PagedResponse
import com.ixrevio.android.net.model.SectionPatchBody
import com.ixrevio.android.net.model.TextSectionContent
import java.util.ArrayList
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ExperimentService {

    /**
     * Sample IDs travel as the request body. removeSamplesFromSection uses the same samples path
     * with DELETE.
     */
    @PUT("experiments/sections/{expJournalID}/samples")
    fun addSamplesToSection(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int,
        @Body sampleIDs: Array<Int>
    ): Call<Int>

    /**
     * The image bytes go as a raw RequestBody, so the caller picks its media type. The name goes
     * in the URL instead, where Retrofit encodes fileName=plot.png as ?fileName=plot.png.
     */
    @POST("experiments/sections/{expJournalID}/images")
    fun addSectionImage(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int,
        @Body file: RequestBody,
        @Query("fileName") fileName: String
    ): Call<String>

    /**
     * Archiving is a DELETE on the section itself. ResponseBody hands back the raw body unparsed,
     * and the caller must close it.
     */
    @DELETE("experiments/sections/{expJournalID}")
    fun archiveExperimentSection(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<ResponseBody>

    @POST("experiments/{experimentID}/sections")
    fun createNewExperimentSection(
        @Header("Authorization") userToken: String,
        @Path("experimentID") experimentID: Int,
        @Body newSectionBody: NewSectionBody
    ): Call<Int>

    @HTTP(path = "experiments/sections/{expJournalID}/images", method = "DELETE", hasBody = true)
    fun deleteSectionImages(
        @Header("Authorization") userToken: String,
        @Body experimentFileIDs: Array<Int>,
        @Path("expJournalID") expJournalID: Int
    ): Call<Int>

    @GET("experiments/sections/{expJournalID}")
    fun getExperimentSection(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<ExperimentSection>

    /**
     * Here PagedResponse wraps an ArrayList of sections, whereas getExperiments types
     * PagedResponse by the element itself.
     */
    @GET("experiments/{experimentID}/sections")
    fun getExperimentSections(
        @Header("Authorization") userToken: String,
        @Path("experimentID") experimentID: Int
    ): Call<PagedResponse<ArrayList<ExperimentSection>>>

    @GET("experiments")
    fun getExperiments(
        @Header("Authorization") userToken: String
    ): Call<PagedResponse<ElabExperiment>>

    @GET("projects")
    fun getProjects(
        @Header("Authorization") userToken: String
    ): Call<PagedResponse<ElabProject>>

    @GET("experiments/sections/{expJournalID}/files")
    fun getSectionFiles(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<PagedResponse<ArrayList<SectionFile>>>

    @GET("experiments/sections/{expJournalID}/images")
    fun getSectionImages(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<PagedResponse<ArrayList<ElabImage>>>

    @GET("experiments/sections/{expJournalID}/samples")
    fun getSectionSamples(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ) : Call<PagedResponse<ArrayList<SampleShort>>>

    /**
     * The table arrives as an outer array of string arrays, with no PagedResponse wrapper.
     */
    @GET("experiments/sections/{expJournalID}/datatable")
    fun getSectionTable(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ) : Call<Array<Array<String>>>

    @GET("studies")
    fun getStudies(
        @Header("Authorization") userToken: String
    ): Call<PagedResponse<ElabStudy>>

    /**
     * With Call<Void> any response body is discarded, so the outcome shows only in the Response
     * status. releaseTextSectionEditLock targets the same lock path with DELETE.
     */
    @PUT("experiments/sections/{expJournalID}/lock")
    fun getTextSectionEditLock(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<Void>

    @DELETE("experiments/sections/{expJournalID}/lock")
    fun releaseTextSectionEditLock(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int
    ): Call<Void>

    @HTTP(path = "experiments/sections/{expJournalID}/samples", method = "DELETE", hasBody = true)
    fun removeSamplesFromSection(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int,
        @Body sampleIDs: Array<Int>,
        @Query("archiveSamples") archiveSamples: Boolean
    ): Call<Int>

    @PATCH("experiments/sections/{expJournalID}")
    fun renameExperimentSection(
        @Header("Authorization") userToken: String,
        @Path("expJournalID") expJournalID: Int,
        @Body sectionPatchBody: SectionPatchBody
    ): Call<ResponseBody>

    /**
     * Because Content-Type is passed as a header parameter, Retrofit uses this value as the body's
     * media type in place of the converter's.
     */
    @PUT("experiments/sections/{expJournalID}/content")
    fun setTextSectionContent(
        @Header("Authorization") userToken: String,
        @Header("Content-Type") contentType: String,
        @Path("expJournalID") expJournalID: Int,
        @Body textSectionContent: TextSectionContent
    ): Call<Void>

}
