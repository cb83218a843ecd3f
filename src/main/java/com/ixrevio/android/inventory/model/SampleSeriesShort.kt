package com.ixrevio.android.inventory.model

import java.io.Serializable

/**
 * A series entry of the samplesAndSeries list. Every field may be missing from the reply, so all
 * are nullable. sampleID is the sample the series is picked by in select mode.
 */
class SampleSeriesShort : SampleAggregate(), Serializable {
    init {
        // Setting type here means every SampleSeriesShort has it initialised.
        type = AggregateType.SERIES
    }

    var seriesID: Int? = null
    var sampleID: Int? = null
    var name: String? = null
    var size: Int? = null
    var location: Location? = null
    var sampleType: SampleType? = null
}
