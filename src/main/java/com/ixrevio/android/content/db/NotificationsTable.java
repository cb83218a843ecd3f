package com.ixrevio.android.content.db;

class NotificationsTable extends AbstractTable {
    /**
     * remoteRead and localDeleted start as the text 'false', which the screens and the sync compare
     * against; setting them to true stores 1. readDate is "" while the notification is unread.
     */
    private static final Column COLUMNS[] = {
            new Column(1, "_id", "integer", "primary key autoincrement"),
            new Column(1, "notificationID", "integer", ""),
            new Column(1, "priority", "text", ""),
            new Column(1, "scope", "text", ""),
            new Column(1, "senderID", "integer", ""),
            new Column(1, "senderName", "text", ""),
            new Column(1, "sendDate", "text", ""),
            new Column(1, "reverseDate", "text", ""),
            new Column(1, "message", "text", ""),
            new Column(1, "readDate", "text", ""),
            new Column(1, "remoteRead", "boolean", "default 'false'"),
            new Column(1, "localDeleted", "boolean", "default 'false'")
    };

    NotificationsTable() {
        super("ejm_notifications", 1, COLUMNS, null, null);
    }
}
