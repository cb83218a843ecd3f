/*
 * Request body carrying a new section's type, header and date strings.
 */
package com.ixrevio.android.net.model

class NewSectionBody (
    val sectionType: String,
    val sectionHeader: String,
    val sectionDate: String
)
