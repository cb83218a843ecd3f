package com.ixrevio.android.content.db;

class MeasurementUnitsTable extends AbstractTable {
    /**
     * Filled from the server's measurement units by ProtocolSync, together with the protocols
     * table of the same version.
     */
    private static final Column COLUMNS[] = {
            new Column(11, "_id", "integer", "primary key autoincrement"),
            new Column(11, "quantityID", "integer", ""),
            new Column(11, "quantityName", "varchar", ""),
            new Column(11, "unitName", "varchar", ""),
            new Column(11, "unitShort", "varchar", ""),
            new Column(11, "calculationFactor", "real", "")
    };

    MeasurementUnitsTable() {
        super("ejm_measurementUnits", 11, COLUMNS, null, null);
    }
}
