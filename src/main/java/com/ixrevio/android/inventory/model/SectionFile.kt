/*
 * Describes one stored experiment file, its origin, names and storage time, with optional hybrid
 * storage details.
 */
package com.ixrevio.android.inventory.model

import java.io.Serializable
import java.util.Date

class SectionFile(
        val experimentFileID: Int,
        val origin: FileOrigin,
        val parentExperimentFileID: Int,
        val userID: Int,
        val storedName: String,
        val realName: String,
        val stored: Date,
        val hybridStorage: HybridStorage?
) : Serializable {

    enum class FileOrigin { ELAB, TARGET, ONSITE, S3 }

    /**
     * Being inner, each instance holds its enclosing SectionFile and can only be created from one.
     */
    inner class HybridStorage(val url: String, val localStorageRequest: String) : Serializable
}
