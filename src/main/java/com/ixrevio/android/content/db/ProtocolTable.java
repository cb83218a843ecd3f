/*
 * Declares the ejm_protocols table with twenty columns. Each column's first argument matches the
 * 11 the constructor passes. _id autoincrements and every other column is not null.
 */
package com.ixrevio.android.content.db;

class ProtocolTable extends AbstractTable {
	/**
	 * Every column after _id is not null with no default, so each inserted row must supply all
	 * nineteen values, including the full protocolJSON text and numOfSteps.
	 */
	private static final Column COLUMNS[] = {
        new Column(11, "_id", "integer", "primary key autoincrement"),
        new Column(11, "created", "date", "not null"),
        new Column(11, "protID", "integer", "not null"),
        new Column(11, "protVersionID", "integer", "not null"),
        new Column(11, "version", "integer", "not null"),
        new Column(11, "draft", "boolean", "not null"),
        new Column(11, "isPublic", "boolean", "not null"),
        new Column(11, "name", "varchar", "not null"),
        new Column(11, "protDescription", "varchar", "not null"),
        new Column(11, "userID", "integer", "not null"),
        new Column(11, "authorID", "integer", "not null"),
        new Column(11, "authorName", "varchar", "not null"),
        new Column(11, "groupID", "integer", "not null"),
        new Column(11, "subGroupID", "integer", "not null"),
        new Column(11, "categoryID", "integer", "not null"),
        new Column(11, "categoryName", "varchar", "not null"),
        new Column(11, "viewCount", "integer", "not null"),
        new Column(11, "rating", "integer", "not null"),
        new Column(11, "protocolJSON", "varchar", "not null"),
        new Column(11, "numOfSteps", "integer", "not null")
    };
	
	ProtocolTable() {
        // Passes null where ScannedBarcodesTable passes its index array, so no index is declared
        // here.
        super("ejm_protocols", 11, COLUMNS, null, null);
    }
}
