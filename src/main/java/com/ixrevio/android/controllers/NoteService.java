/*
 * Declares Retrofit calls for syncing notes and their images with the server: digests to see what
 * exists remotely, then fetching, saving and deleting notes, and streaming, uploading and deleting
 * image files by ID. Every call takes the Authorization header value from the caller.
 */
package com.ixrevio.android.controllers;

import com.ixrevio.android.dao.Note;
import com.ixrevio.android.inventory.model.NoteImageDigest;
import com.ixrevio.android.net.model.PagedResponse;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface NoteService {

    @GET("notes/digest")
    Call<PagedResponse> getNoteDigest(@Header("Authorization") String token,
                                      @Query("$expand") String expand);

    @GET("notes")
    Call<PagedResponse> getNotes(@Header("Authorization") String token, @retrofit2.http.Body int[] ids);

    /**
     * The generic HTTP annotation with hasBody lets this DELETE carry the ID array as its request
     * body, which the plain DELETE annotation does not permit.
     */
    @HTTP(method = "DELETE", path = "notes", hasBody = true)
    Call<ResponseBody> deleteNotes(@Header("Authorization") String token, @retrofit2.http.Body int[] ids);

    @POST("notes")
    Call<ResponseBody> saveNote(@Header("Authorization") String token,
                                @retrofit2.http.Body Note note);

    @GET("noteImages/digest")
    Call<PagedResponse<List<NoteImageDigest>>> getNoteImageDigest(@Header("Authorization") String token,
                                                                  @Query("$expand") String expand);

    /**
     * Streaming hands back the body without reading it all into memory first, so the caller must
     * read and close it.
     */
    @Streaming
    @GET("noteImages/{noteImageID}")
    Call<ResponseBody> downloadNoteImageByID(@Header("Authorization") String token,
                                             @Path("noteImageID") int noteImageID);

    /**
     * The Content-Type header and fileName query describe the raw bytes sent as the body, and the
     * reply is converted to an Integer.
     */
    @POST("noteImages")
    Call<Integer> uploadNoteImage(@Header("Authorization") String token,
                                  @Header("Content-Type") String contentType,
                                  @Query("fileName") String fileName,
                                  @retrofit2.http.Body RequestBody file);

    @DELETE("noteImages/{noteImageID}")
    Call<ResponseBody> deleteNoteImageByID(@Header("Authorization") String token,
                                           @Path("noteImageID") int noteImageID);

}
