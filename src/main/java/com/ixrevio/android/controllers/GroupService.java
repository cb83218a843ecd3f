/*
 * Declares Retrofit calls for listing groups page by page and for reading or changing the active
 * group, each carrying the caller's Authorization header value as given.
 */
package com.ixrevio.android.controllers;

import com.ixrevio.android.net.model.Group;
import com.ixrevio.android.net.model.PagedResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface GroupService {

    /**
     * The page number is appended unencoded as the $page query parameter.
     */
    @GET("groups")
    Call<PagedResponse<List<Group>>> getGroups(@retrofit2.http.Header("Authorization") String token,
                                               @Query(value = "$page", encoded = true) int page);

    @GET("groups/active")
    Call<Group> getActiveGroup(@retrofit2.http.Header("Authorization") String token);

    @PUT("groups/active")
    Call<Void> setActiveGroup(@retrofit2.http.Header("Authorization") String token,
                              @Body int groupID);

}
