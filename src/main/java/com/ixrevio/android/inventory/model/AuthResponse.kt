/*
 * Holds a token, a user and two login flags that outside code can only read.
 */
package com.ixrevio.android.inventory.model

class AuthResponse {
    val token: String = ""
    val user: User = User()
    var federatedLogin: Boolean = false
        private set

    var twoFactorAuthLogin = false
        private set
}
