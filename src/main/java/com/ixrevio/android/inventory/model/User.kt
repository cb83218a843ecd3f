/*
 * Holds a user's identity, name, email, institute, primary group and subgroup IDs and domain,
 * read-only.
 */
package com.ixrevio.android.inventory.model

class User {
    val userID: Int = -1
    val userName: String = ""
    val email: String = ""
    val firstName: String = ""
    val lastName: String = ""
    val instituteID: Int = -1
    val primaryGroupID: Int = -1
    val primarySubGroupID: Int = -1
    val domain: String = ""
}
