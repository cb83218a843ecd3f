/*
 * Checks that Gson, with MetaDeserializer registered for Meta, builds each meta row as the class
 * matching its sampleDataType. A type it does not know must fail as a parse error.
 */
package com.ixrevio.android.net.jsondeserializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.ixrevio.android.inventory.model.Meta;
import com.ixrevio.android.inventory.model.MetaFile;
import com.ixrevio.android.inventory.model.MetaSampleLink;
import com.ixrevio.android.inventory.model.MetaString;

import org.junit.Test;

/** A sample's meta rows arrive as one list whose entries the deserializer turns into the class of their type. */
public class MetaDeserializerTest {
    /**
     * The adapter is registered for Meta itself, so both a Meta value and each element of a Meta[]
     * go through MetaDeserializer.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Meta.class, new MetaDeserializer()).create();

    @Test
    public void eachTypeBecomesItsClass() {
        // Each entry's type brings its own fields: a value for TEXT, a file list for FILE, a
        // sample list for SAMPLELINK. The casts below fail if a row became the wrong class.
        Meta[] metas = gson.fromJson("["
                + "{\"sampleDataType\":\"TEXT\",\"key\":\"Buffer\",\"value\":\"PBS\"},"
                + "{\"sampleDataType\":\"FILE\",\"key\":\"Sheet\",\"files\":[{\"fileID\":7,\"name\":\"a.pdf\"}]},"
                + "{\"sampleDataType\":\"SAMPLELINK\",\"key\":\"Parent\",\"samples\":[{\"sampleID\":3,\"name\":\"S3\"}]}]", Meta[].class);
        assertEquals("PBS", ((MetaString) metas[0]).getValue());
        assertEquals("a.pdf", ((MetaFile) metas[1]).getFiles().get(0).getName());
        assertEquals(3, ((MetaSampleLink) metas[2]).getSamples().get(0).getSampleID());
    }

    @Test
    public void unknownTypeIsAParseError() {
        // Returning from the catch is the pass. Only getting past the call reaches the forced
        // failure below.
        try {
            gson.fromJson("{\"sampleDataType\":\"HOLOGRAM\",\"key\":\"x\"}", Meta.class);
        } catch (JsonParseException expected) {
            return;
        }
        assertTrue("an unknown sampleDataType must not parse", false);
    }
}
