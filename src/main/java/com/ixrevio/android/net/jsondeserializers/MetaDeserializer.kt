/*
 * Turns a JSON object into one of the Meta subtypes, choosing the subtype from its
 * "sampleDataType" string. deserialize reads that string and maps it to a MetaDataType value, then
 * passes the object to createMetaSubClassFromType, which hands it back to the Gson context for the
 * chosen class. Unknown type names and subtype parse failures are raised as JsonParseException, so
 * callers only need to handle that one exception type.
 */
package com.ixrevio.android.net.jsondeserializers

import com.ixrevio.android.inventory.model.Meta
import com.ixrevio.android.inventory.model.MetaDataType
import com.ixrevio.android.inventory.model.MetaFile
import com.ixrevio.android.inventory.model.MetaSampleLink
import com.ixrevio.android.inventory.model.MetaString
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class MetaDeserializer : JsonDeserializer<Meta> {
  @Throws(JsonParseException::class)
  override fun deserialize(
      json: JsonElement?,
      typeOfT: Type?,
      context: JsonDeserializationContext?
  ): Meta {
    try {
      // A null context leaves no way to read the root, so it is treated like a non-object root.
      if (context != null){
        context.deserialize<JsonObject>(json, JsonObject::class.java)?.let { jsonObject: JsonObject ->
          val metaType = jsonObject["sampleDataType"].asString
          val type = MetaDataType.valueOf(metaType)
          // The return leaves deserialize from inside the let block, so the throw below runs only
          // when the context yields null for the root.
          return createMetaSubClassFromType(type, jsonObject, context)
        }
        throw JsonParseException("Meta object root was not an object")
      }
      throw JsonParseException("Meta object root was not an object")
    } catch (e: IllegalArgumentException) {
      throw JsonParseException("IllegalArgumentException occurred while parsing Meta JSON")
    }
  }


  @Throws(JsonParseException::class)
  private fun createMetaSubClassFromType(
      type: MetaDataType,
      rootObject: JsonObject,
      context: JsonDeserializationContext
  ): Meta {
    // "FILE" builds a MetaFile and "SAMPLELINK" builds a MetaSampleLink; every other constant
    // falls to the else branch and builds a MetaString, so a new enum value is read as a string
    // unless a branch is added.
    return when (type) {
      MetaDataType.FILE -> {
        try {
          context.deserialize<MetaFile>(rootObject, MetaFile::class.java)
        } catch (e: IllegalStateException) {
          throw JsonParseException("Invalid files array in Meta JSON")
        }
      }

      MetaDataType.SAMPLELINK -> {
        try {
          context.deserialize<MetaSampleLink>(rootObject, MetaSampleLink::class.java)
        } catch (e: IllegalStateException) {
          throw JsonParseException("Invalid Samples array in Meta JSON")
        }
      }

      else -> {
        try {
          context.deserialize<MetaString>(rootObject, MetaString::class.java)
        } catch (e: ClassCastException) {
          throw JsonParseException("Invalid String value in Meta JSON")
        } catch (e: IllegalStateException) {
          throw JsonParseException("Invalid String value in Meta JSON")
        }
      }
    }
  }

}
