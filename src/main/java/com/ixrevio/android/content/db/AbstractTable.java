package com.ixrevio.android.content.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the local database, described by its columns and indices. The table, each column and
 * each index carry the database version that introduced them, so an older database is brought up
 * to date by creating what it lacks. constraints, when not null, are table constraints written
 * after the columns in create table.
 */
abstract class AbstractTable {
    private final String name;
    private final int version;
    private final Column[] columns;
    private final String constraints;
    private final Index[] indices;

    AbstractTable(String name, int version, Column[] columns, String constraints, Index[] indices) {
        this.name = name;
        this.version = version;
        this.columns = columns;
        this.constraints = constraints;
        this.indices = (indices == null) ? new Index[0] : indices;
    }

    void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("create table ").append(name).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i].getDefinition());
        }
        if (constraints != null) {
            sql.append(", ").append(constraints);
        }
        db.execSQL(sql.append(")").toString());
        for (Index index : indices) {
            db.execSQL(index.getCreateStatement(name));
        }
    }

    /**
     * Brings the table from oldVersion up: creates it whole when it is newer than oldVersion,
     * otherwise adds the columns and indices introduced after oldVersion.
     */
    void upgrade(SQLiteDatabase db, int oldVersion) {
        if (version > oldVersion) {
            create(db);
            return;
        }
        for (Column column : columns) {
            if (column.getVersion() > oldVersion) {
                db.execSQL("alter table " + name + " add column " + column.getDefinition());
            }
        }
        for (Index index : indices) {
            if (index.getVersion() > oldVersion) {
                db.execSQL(index.getCreateStatement(name));
            }
        }
    }
}
