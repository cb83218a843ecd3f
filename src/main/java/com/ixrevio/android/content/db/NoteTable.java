package com.ixrevio.android.content.db;

class NoteTable extends AbstractTable {
    /**
     * created and lastUpdate hold epoch milliseconds. remoteID stays null until the note has been
     * saved on the server; the two flags default to 0 for rows inserted without them.
     */
    private static final Column COLUMNS[] = {
            new Column(1, "_id", "integer", "primary key autoincrement"),
            new Column(1, "remoteID", "integer", ""),
            new Column(1, "title", "varchar", ""),
            new Column(1, "created", "date", ""),
            new Column(1, "lastUpdate", "date", ""),
            new Column(1, "localUpdated", "integer", "default 0"),
            new Column(1, "localDeleted", "integer", "default 0")
    };

    NoteTable() {
        super("ejm_note", 1, COLUMNS, null, null);
    }
}
