/*
 * Lists the kinds of experiment section, turns a name string into one of them, and gives each a
 * localized label from Android string resources. fromString matches without regard to case and
 * falls back to UNKNOWN. toUserReadableString maps every constant to a resource, and some
 * constants share one label.
 */
package com.ixrevio.android.inventory.model

import android.content.Context
import com.ixrevio.android.R
import java.util.Locale

enum class SectionType {
    CANVAS,
    PROCEDURE,
    NOTES,
    FILES,
    IMAGE,
    BASESAMPLES,
    OUTPUTSAMPLES,
    MARVINJS,
    PARAGRAPH,
    COMMENT,
    DATATABLE,
    SAMPLESIN,
    SAMPLESOUT,
    FILE,
    EXCEL,
    CHEMICAL,
    UNKNOWN;

    companion object {
        /**
         * Upper-casing with Locale.ROOT keeps matching independent of the device language, so a
         * Turkish locale cannot turn the i in "file" into a dotted capital. For example, "Canvas"
         * gives CANVAS, while "samples" gives UNKNOWN because only SAMPLESIN and SAMPLESOUT are
         * listed. A new constant must also be added here, or it always parses as UNKNOWN.
         */
        fun fromString(string: String): SectionType {
            return when (string.toUpperCase(Locale.ROOT)) {
                "CANVAS" -> CANVAS
                "PROCEDURE" -> PROCEDURE
                "NOTES" -> NOTES
                "FILES" -> FILES
                "IMAGE" -> IMAGE
                "BASESAMPLES" -> BASESAMPLES
                "OUTPUTSAMPLES" -> OUTPUTSAMPLES
                "MARVINJS" -> MARVINJS
                "PARAGRAPH" -> PARAGRAPH
                "COMMENT" -> COMMENT
                "DATATABLE" -> DATATABLE
                "SAMPLESIN" -> SAMPLESIN
                "SAMPLESOUT" -> SAMPLESOUT
                "FILE" -> FILE
                "EXCEL" -> EXCEL
                "CHEMICAL" -> CHEMICAL
                else -> UNKNOWN
            }
        }

    }

    fun toUserReadableString(context: Context): String {
        // The when has no else branch and covers every constant, so a new constant does not
        // compile until it gets a label here. FILES and FILE share the files label, and PROCEDURE
        // uses the protocol string.
        return when (this) {
            CANVAS -> context.resources.getString(R.string.section_type_canvas)
            PROCEDURE -> context.resources.getString(R.string.section_type_protocol)
            NOTES -> context.resources.getString(R.string.section_type_notes)
            FILES -> context.resources.getString(R.string.section_type_files)
            IMAGE -> context.resources.getString(R.string.section_type_images)
            BASESAMPLES -> context.resources.getString(R.string.section_type_basesamples)
            OUTPUTSAMPLES -> context.resources.getString(R.string.section_type_outputsamples)
            MARVINJS -> context.resources.getString(R.string.section_type_marvinjs)
            PARAGRAPH -> context.resources.getString(R.string.section_type_paragraph)
            COMMENT -> context.resources.getString(R.string.section_type_comment)
            DATATABLE -> context.resources.getString(R.string.section_type_datatable)
            SAMPLESIN -> context.resources.getString(R.string.section_type_samples)
            SAMPLESOUT -> context.resources.getString(R.string.section_type_samples_generated)
            FILE -> context.resources.getString(R.string.section_type_files)
            EXCEL -> context.resources.getString(R.string.section_type_excel)
            CHEMICAL -> context.resources.getString(R.string.section_type_chemical)
            UNKNOWN -> context.resources.getString(R.string.section_type_unknown)
        }
    }
}
