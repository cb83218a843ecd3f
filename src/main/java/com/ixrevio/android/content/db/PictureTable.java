package com.ixrevio.android.content.db;

class PictureTable extends AbstractTable {
    /**
     * _data holds the picture's content URI; the provider's openFile reads it. remoteID stays null
     * until the upload succeeds, and the two flags default to 0.
     */
    private static final Column COLUMNS[] = {
            new Column(1, "_id", "integer", "primary key autoincrement"),
            new Column(1, "_data", "text", ""),
            new Column(1, "created", "date", ""),
            new Column(1, "remoteID", "integer", ""),
            new Column(1, "localUpdated", "integer", "default 0"),
            new Column(1, "localDeleted", "integer", "default 0")
    };

    PictureTable() {
        super("ejm_picture", 1, COLUMNS, null, null);
    }
}
