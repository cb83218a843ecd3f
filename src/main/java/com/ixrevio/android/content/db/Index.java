package com.ixrevio.android.content.db;

/**
 * An index on a table, with the database version that introduced it. columns is the indexed
 * column list as SQL ("date_added desc"); where, when not null, makes it a partial index.
 */
class Index {
    private final int version;
    private final String name;
    private final String columns;
    private final String where;

    Index(int version, String name, String columns, String where) {
        this.version = version;
        this.name = name;
        this.columns = columns;
        this.where = where;
    }

    int getVersion() {
        return version;
    }

    String getCreateStatement(String table) {
        String sql = "create index if not exists " + name + " on " + table + " (" + columns + ")";
        return (where == null) ? sql : sql + " where " + where;
    }
}
