package com.ixrevio.android.content.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database behind ELabContentProvider. A new database gets every table; an older
 * one gains the tables, columns and indices introduced after its version.
 */
public class ELabSQLiteHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "elab.db";
    /**
     * The highest version any table, column or index carries.
     */
    public static final int DATABASE_VERSION = 11;

    private static final AbstractTable[] TABLES = {
            new NoteTable(),
            new NoteTextTable(),
            new PictureTable(),
            new ScannedBarcodesTable(),
            new NotificationsTable(),
            new RecentActionsTable(),
            new ProtocolTable(),
            new MeasurementUnitsTable()
    };

    public ELabSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (AbstractTable table : TABLES) {
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (AbstractTable table : TABLES) {
            table.upgrade(db, oldVersion);
        }
    }
}
