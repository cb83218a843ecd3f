package com.ixrevio.android.content.db;

class NoteTextTable extends AbstractTable {
    /**
     * A text block of a note: noteID is the local _id of its row in ejm_note, x and y its position.
     */
    private static final Column COLUMNS[] = {
            new Column(1, "_id", "integer", "primary key autoincrement"),
            new Column(1, "remoteID", "integer", ""),
            new Column(1, "noteID", "integer", ""),
            new Column(1, "x", "integer", ""),
            new Column(1, "y", "integer", ""),
            new Column(1, "contents", "varchar", ""),
            new Column(1, "created", "date", "")
    };

    NoteTextTable() {
        super("ejm_note_text", 1, COLUMNS, null, null);
    }
}
