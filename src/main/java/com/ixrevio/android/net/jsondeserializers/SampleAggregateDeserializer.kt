/*
 * Reads a JSON object into either a SampleSeriesShort or a SampleShort, picked from its "type"
 * primitive through SampleAggregate.AggregateType. The subtype is built by the Gson context.
 * IllegalArgumentException, IllegalStateException and ClassCastException raised while reading are
 * each wrapped, with their cause, in a JsonParseException.
 */
package com.ixrevio.android.net.jsondeserializers

import com.ixrevio.android.inventory.model.SampleAggregate
import com.ixrevio.android.inventory.model.SampleSeriesShort
import com.ixrevio.android.inventory.model.SampleShort
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

// Sample aggregate deserializer to map the server multiple classes in a hierarchy to a single object
 class SampleAggregateDeserializer : JsonDeserializer<SampleAggregate> {
  override fun deserialize(
      json: JsonElement?,
      typeOfT: Type?,
      context: JsonDeserializationContext?
  ): SampleAggregate {
    try {
      if (context != null){
        // The return inside let ends the method, so the throw after this block runs only when the
        // context yields null.
        context.deserialize<JsonObject>(json, JsonObject::class.java)?.let { jsonObject: JsonObject ->
          val type = SampleAggregate.AggregateType
              .valueOf(jsonObject.getAsJsonPrimitive("type").asString)

          // "SERIES" maps to SampleSeriesShort and "SAMPLE" to SampleShort; any other constant
          // throws.
          return when (type) {
            SampleAggregate.AggregateType.SERIES -> {
              context.deserialize(jsonObject, SampleSeriesShort::class.java)
            }
            SampleAggregate.AggregateType.SAMPLE -> {
              context.deserialize(jsonObject, SampleShort::class.java)
            }
            else -> throw JsonParseException("Unknown aggregate type: $type")
          }
        }
        throw JsonParseException("Sample aggregate root was not an object")
      }
      throw JsonParseException("Sample aggregate root was not an object")
    } catch (e: IllegalArgumentException) {
      // A "type" name that valueOf does not recognise ends up here.
      throw JsonParseException("IllegalArgumentException occurred while parsing Meta JSON", e)
    } catch (e: IllegalStateException) {
      throw JsonParseException("IllegalStateException occurred while parsing Meta JSON", e)
    } catch (e: ClassCastException) {
      throw JsonParseException("ClassCastException occurred while parsing Meta JSON", e)
    }
  }
}
