/*
 * Declares one Retrofit call that posts a username and password to auth/user and yields an
 * AuthResponse.
 */
package com.ixrevio.android.controllers

import com.ixrevio.android.inventory.model.AuthResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthService {
    @POST("auth/user")
    fun authenticate(
        @Body authBody: AuthBody
    ) : Call<AuthResponse>

    class AuthBody(val username: String, val password: String)
}
