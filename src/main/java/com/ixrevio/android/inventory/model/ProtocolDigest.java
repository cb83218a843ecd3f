/*
 * Summary of one protocol read from JSON, holding its ID, its version ID and the deleted flag.
 */
package com.ixrevio.android.inventory.model;

import org.json.JSONObject;

public class ProtocolDigest {

    private int protID;
    private int protVersionID;
    private boolean remotelyDeleted;

    public static ProtocolDigest fromJSON(JSONObject digest) {
        ProtocolDigest protocol = new ProtocolDigest();

        // Every field uses an opt getter, so missing keys give 0 or false instead of throwing.
        protocol.protID = digest.optInt("protID");
        protocol.protVersionID = digest.optInt("protVersionID");
        protocol.remotelyDeleted = digest.optBoolean("deleted");

        return protocol;
    }

    public int getProtID() {
        return protID;
    }

    public int getProtVersionID() {
        return protVersionID;
    }

    public boolean isRemotelyDeleted() {
        return remotelyDeleted;
    }
}
