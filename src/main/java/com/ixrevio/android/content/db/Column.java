package com.ixrevio.android.content.db;

/**
 * One column of a table: its name, SQL type and constraints, and the database version that
 * introduced it. A database older than that version gains the column on upgrade.
 */
class Column {
    private final int version;
    private final String name;
    private final String type;
    private final String constraints;

    Column(int version, String name, String type, String constraints) {
        this.version = version;
        this.name = name;
        this.type = type;
        this.constraints = constraints;
    }

    int getVersion() {
        return version;
    }

    /**
     * The column's definition as it stands in create table and alter table add column.
     */
    String getDefinition() {
        if (constraints == null || constraints.isEmpty()) {
            return name + " " + type;
        }
        return name + " " + type + " " + constraints;
    }
}
