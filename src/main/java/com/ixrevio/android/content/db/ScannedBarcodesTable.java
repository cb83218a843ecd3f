/*
 * Declares the ejm_scanned_barcodes table plus one index that orders rows by date_added
 * descending.
 */
package com.ixrevio.android.content.db;

class ScannedBarcodesTable extends AbstractTable {
	private static final String IDX_CREATED_DESC = "idx_scanned_barcodes_created_desc";
	/**
	 * barcode_code and barcode_ID carry 10 rather than 7. barcode_ID becomes -1 whenever an insert
	 * omits it, while barcode_code, name and device_type may be null.
	 */
	private static final Column COLUMNS[] = {
		new Column(7, "_id", "integer", "primary key autoincrement"),
		new Column(7, "date_added", "text", "not null"),
		new Column(7, "barcode", "text", "not null"),

		new Column(10, "barcode_code", "text", ""),
		new Column(10, "barcode_ID", "integer", "not null DEFAULT -1"),


		new Column(7, "barcode_type", "text", "not null"),
		new Column(7, "name", "text", ""),
		new Column(7, "device_type", "text", "")
	};
	private static final Index INDICES[] = {
		new Index(7, IDX_CREATED_DESC, "date_added desc", null)
	};
	
	ScannedBarcodesTable() {
        super("ejm_scanned_barcodes", 7, COLUMNS, null, INDICES);
    }
}
