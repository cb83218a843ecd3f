/*
 * Base type whose type tag tells a sample from a series.
 */
package com.ixrevio.android.inventory.model

abstract class SampleAggregate {
    lateinit var type: AggregateType

    enum class AggregateType {
        SAMPLE, SERIES
    }
}
