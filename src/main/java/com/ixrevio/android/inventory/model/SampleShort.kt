/*
 * Describes one sample and tags itself SAMPLE.
 */
package com.ixrevio.android.inventory.model

import java.io.Serializable

class SampleShort : SampleAggregate(), Serializable {
    init {
        type = AggregateType.SAMPLE
    }

    var sampleID: Int = -1
    var seriesID: Int = -1
    var barcode: String = ""
    var name: String = ""
    var position: Int = -1
    var location: Location? = null
    var sampleType: SampleType? = null

    /**
     * Deserialization skips the init block and does not store the base type tag, so this sets
     * SAMPLE again.
     */
    private fun readResolve(): Any {
        type = AggregateType.SAMPLE
        return this
    }
}
