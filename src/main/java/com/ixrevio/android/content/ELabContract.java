/*
 * Gives each table behind the content provider a content URI and the full list of its columns, one
 * nested class per table. Every getContentUri joins the authority set by init with a fixed path
 * through uri, so the authority is read again on each call rather than stored in the URI classes.
 */
package com.ixrevio.android.content;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrevio.android.R;

/**
 * The content URIs and columns of ELabContentProvider. init must run at application start, before
 * any URI is asked for, because the authority comes from the resources.
 */
public final class ELabContract {
    /**
     * Null until init runs.
     */
    public static String AUTHORITY;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ELabContract() {
    }

    public static void init(Context context) {
        // Only the context's resources are read, so any context works; calling init again replaces
        // the authority.
        AUTHORITY = context.getResources().getString(R.string.content_provider_name);
    }

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /** ejm_note */
    public static final class Note implements BaseColumns {
        /**
         * Every column NoteTable creates for ejm_note, in the same order; _ID is the "_id" column
         * from BaseColumns.
         */
        public static final String[] PROJECTION_ALL = {
                _ID, "remoteID", "title", "created", "lastUpdate", "localUpdated", "localDeleted"};

        public static Uri getContentUri() {
            return uri("notes");
        }
    }

    /** ejm_note_text */
    public static final class NoteText implements BaseColumns {
        public static final String[] PROJECTION_ALL = {
                _ID, "remoteID", "noteID", "x", "y", "contents", "created"};

        public static Uri getContentUri() {
            // The text blocks' path sits under the notes path rather than having one of its own.
            return uri("notes/text");
        }
    }

    /** ejm_picture */
    public static final class Picture implements BaseColumns {
        /**
         * Matches PictureTable's columns; _data is the column whose URI the provider's openFile
         * reads.
         */
        public static final String[] PROJECTION_ALL = {
                _ID, "_data", "created", "remoteID", "localUpdated", "localDeleted"};

        public static Uri getContentUri() {
            return uri("pictures");
        }
    }

    /** ejm_scanned_barcodes */
    public static final class ScannedBarcode implements BaseColumns {
        public static final String[] PROJECTION_ALL = {
                _ID, "date_added", "barcode", "barcode_code", "barcode_ID", "barcode_type", "name",
                "device_type"};

        public static Uri getContentUri() {
            return uri("scanned_barcodes");
        }
    }

    /** ejm_notifications */
    public static final class ELabNotification implements BaseColumns {
        /**
         * All twelve columns of ejm_notifications, in the order NotificationsTable defines them.
         */
        public static final String[] PROJECTION_ALL = {
                _ID, "notificationID", "priority", "scope", "senderID", "senderName", "sendDate",
                "reverseDate", "message", "readDate", "remoteRead", "localDeleted"};

        public static Uri getContentUri() {
            return uri("notifications");
        }
    }

    /** ejm_recent_actions */
    public static final class RecentAction implements BaseColumns {
        public static final String[] PROJECTION_ALL = {
                _ID, "actionType", "timeOfAction", "itemContent"};

        public static Uri getContentUri() {
            return uri("recent_actions");
        }
    }

    /** ejm_protocols */
    public static final class Protocol implements BaseColumns {
        public static final String[] PROJECTION_ALL = {
                _ID, "created", "protID", "protVersionID", "version", "draft", "isPublic", "name",
                "protDescription", "userID", "authorID", "authorName", "groupID", "subGroupID",
                "categoryID", "categoryName", "viewCount", "rating", "protocolJSON", "numOfSteps"};

        public static Uri getContentUri() {
            return uri("protocols");
        }
    }

    /** ejm_measurementUnits */
    public static final class MeasurementUnit implements BaseColumns {
        /**
         * Matches MeasurementUnitsTable, whose columns all come with database version 11.
         */
        public static final String[] PROJECTION_ALL = {
                _ID, "quantityID", "quantityName", "unitName", "unitShort", "calculationFactor"};

        public static Uri getContentUri() {
            return uri("measurementUnits");
        }
    }
}
