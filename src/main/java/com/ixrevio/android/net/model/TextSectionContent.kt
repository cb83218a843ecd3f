/*
 * Holds a text section's contents; it is built together with a list of meta maps.
 */
package com.ixrevio.android.net.model

class TextSectionContent (
    val contents: String,
    meta: List<Map<String, Any?>>,
)
