/*
 * Declares the ejm_recent_actions table, whose three non-id columns are the fields
 * NoteSync.saveNoteAsAction inserts, all not null.
 */
package com.ixrevio.android.content.db;

class RecentActionsTable extends AbstractTable {
    private static final Column COLUMNS[] = {
            new Column(9, "_id", "integer", "primary key autoincrement"),
            new Column(9, "actionType", "varchar", "not null"),
            new Column(9, "timeOfAction", "date", "not null"),
            new Column(9, "itemContent", "varchar", "not null")
    };

    RecentActionsTable() {
        super("ejm_recent_actions", 9, COLUMNS, null, null);
    }
}
