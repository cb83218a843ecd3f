/*
 * Holds a note image ID with its origin and real name, read-only.
 */
package com.ixrevio.android.inventory.model

class NoteImageDigest {
    val noteImageID: Int = -1
    val origin: String = ""
    val realName: String = ""
}
