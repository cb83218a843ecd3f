/*
 * Represents one positioned block of text in a note, stored in its own local row linked to the
 * parent by noteID and exchanged with the server as an entry of the note's textblocks array. It
 * converts between a Cursor row, server JSON and ContentValues in the same way Note does, with x
 * and y kept as plain integers.
 */
package com.ixrevio.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixrevio.android.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteText implements Serializable {

	private static final long serialVersionUID = 5118070139088903202L;

	private long id = -1;
	private long remoteID = -1;
    /**
     * Local id of the owning Note; Note.setId and Note.addNoteText keep it in step with the
     * parent.
     */
    private long noteID = -1;
    private int x;
    private int y;
    private String contents;
    private Date created;

	public static final String JSON_REMOTE_ID = "textBlockID";
	public static final String JSON_X = "x";
	public static final String JSON_Y = "y";
	public static final String JSON_CONTENTS = "contents";
	public static final String JSON_CREATED = "created";

	/**
	 * Returns converted note text entity
	 */
	public static NoteText fromCursor(Cursor cursor) {
		NoteText e = new NoteText();
		e.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		e.setRemoteID(cursor.getLong(cursor.getColumnIndex("remoteID")));
		e.setNoteID(cursor.getLong(cursor.getColumnIndex("noteID")));
        e.setX(cursor.getInt(cursor.getColumnIndex("x")));
        e.setY(cursor.getInt(cursor.getColumnIndex("y")));
		e.setContents(cursor.getString(cursor.getColumnIndex("contents")));
        e.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        return e;
	}

	/**
	 * Returns converted note text entity
	 */
	public static NoteText fromJSON(JSONObject jsobj) throws JSONException {
		// The server JSON carries no note reference, so noteID stays -1 here until the parent
		// Note's setId or addNoteText assigns it.
		NoteText e = new NoteText();
		e.setRemoteID(jsobj.getLong(JSON_REMOTE_ID));
        e.setX(jsobj.getInt(JSON_X));
        e.setY(jsobj.getInt(JSON_Y));
		e.setContents(jsobj.getString(JSON_CONTENTS));
        e.setCreated(DateUtils.parseISODateTimeUTC(jsobj.getString(JSON_CREATED)));
		return e;
	}

	/**
	 * Returns note text entity JSON
	 */
	public JSONObject toJSON() throws JSONException {
		// Neither the local id nor noteID is written; the block's parent is conveyed by its place
		// inside the note's textblocks array.
		JSONObject jsobj = new JSONObject();
		jsobj.put(JSON_REMOTE_ID, getRemoteID());
		jsobj.put(JSON_X, getX());
		jsobj.put(JSON_Y, getY());
		jsobj.put(JSON_CONTENTS, getContents());
		jsobj.put(JSON_CREATED, DateUtils.formatISODateTimeUTC(getCreated()));
        return jsobj;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// As in Note, _id and remoteID are left out while at their -1 default, but noteID is
		// always written, so a block with no parent yet is stored with noteID -1. created must be
		// non-null because getTime is called on it.
		if (getId() > 0) {
			values.put("_id", getId());
		}
		if (getRemoteID() > 0) {
			values.put("remoteID", getRemoteID());
		}
		values.put("noteID", getNoteID());
		values.put("x", getX());
		values.put("y", getY());
		values.put("contents", getContents());
		values.put("created", getCreated().getTime());
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRemoteID() {
		return remoteID;
	}

	public void setRemoteID(long remoteID) {
		this.remoteID = remoteID;
	}

	public long getNoteID() {
		return noteID;
	}

	public void setNoteID(long noteID) {
		this.noteID = noteID;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
