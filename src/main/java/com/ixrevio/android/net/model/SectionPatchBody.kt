/*
 * Request body carrying only a new section header.
 */
package com.ixrevio.android.net.model

class SectionPatchBody (
    val sectionHeader: String,
)
