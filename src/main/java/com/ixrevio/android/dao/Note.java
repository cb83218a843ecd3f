/*
 * Holds a note that lives both in a local table and on the server, and converts it between a
 * Cursor row, server JSON and ContentValues for writing back. The local id and remoteID are kept
 * apart and both start at -1, so a note can exist locally before it has a server ID. Text blocks
 * travel as NoteText objects whose noteID is kept equal to this note's local id by setId and
 * addNoteText.
 */
package com.ixrevio.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixrevio.android.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable {

	private static final long serialVersionUID = -6280738824941540770L;

	/**
	 * -1 marks an ID not yet assigned; getContentValues treats any value of zero or below as
	 * absent.
	 */
	private long id = -1;
	private long remoteID = -1;
	private String title;
	private Date created;
	private Date lastUpdate;
	private boolean localUpdated = false;
	private boolean localDeleted = false;
	private List<NoteText> noteTexts;

	public static final String JSON_REMOTE_ID = "noteID";
	public static final String JSON_TITLE = "title";
	public static final String JSON_CREATED = "created";
	public static final String JSON_LAST_UPDATE = "lastUpdate";
	public static final String JSON_NOTE_TEXTS = "textblocks";

	/**
	 * Returns converted note entity
	 */
	public static Note fromCursor(Cursor cursor) {
		Note e = new Note();
		e.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		// A null remoteID column leaves the default -1 in place instead of reading the null as a
		// number.
		if (!cursor.isNull(cursor.getColumnIndex("remoteID"))) {
			e.setRemoteID(cursor
				.getLong(cursor.getColumnIndex("remoteID")));
		}
		e.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		// Dates are held in the table as epoch milliseconds; text blocks are not loaded here.
		e.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
		e.setLastUpdate(new Date(cursor.getLong(cursor
			.getColumnIndex("lastUpdate"))));
		e.setLocalUpdated(cursor.getInt(cursor.getColumnIndex("localUpdated"))!=0);
		e.setLocalDeleted(cursor.getInt(cursor.getColumnIndex("localDeleted"))!=0);
        return e;
	}

	/**
	 * Returns converted note entity
	 */
	public static Note fromJSON(JSONObject jsobj) throws JSONException {
		// Only the server ID is filled, so the local id stays -1 and getContentValues will omit
		// _id for a note built from JSON.
		Note e = new Note();
		e.setRemoteID(jsobj.getLong(JSON_REMOTE_ID));
		e.setTitle(jsobj.getString(JSON_TITLE));
		e.setCreated(DateUtils.parseISODateTimeUTC(jsobj
			.getString(JSON_CREATED)));
		e.setLastUpdate(DateUtils.parseISODateTimeUTC(jsobj
			.getString(JSON_LAST_UPDATE)));

        // The text block array is optional; when it is absent noteTexts stays null rather than
        // becoming an empty list.
        JSONArray texts = jsobj.optJSONArray(JSON_NOTE_TEXTS);
        if (texts!=null)
        {
            List<NoteText> tobjects = new ArrayList<NoteText>();
            for (int i = 0; i < texts.length(); i++) {
                tobjects.add(NoteText.fromJSON(texts.getJSONObject(i)));
            }
            e.setNoteTexts(tobjects);
        }
		return e;
	}

	/**
	 * Returns note entity JSON
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsobj = new JSONObject();
		jsobj.put(JSON_REMOTE_ID, getRemoteID());
		jsobj.put(JSON_TITLE, getTitle());
		jsobj.put(JSON_CREATED, DateUtils.formatISODateTimeUTC(getCreated()));
		jsobj.put(JSON_LAST_UPDATE,
			DateUtils.formatISODateTimeUTC(getLastUpdate()));
        // A null list produces JSON without a textblocks key, while an empty list yields an empty
        // array.
        if (getNoteTexts() != null) {
            JSONArray texts = new JSONArray();
            for (NoteText noteText : getNoteTexts()) {
                texts.put(noteText.toJSON());
            }
            jsobj.put(JSON_NOTE_TEXTS, texts);
        }
		return jsobj;
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// Columns at their -1 default are left out, so a note with id -1 and remoteID 42 gives
		// values holding remoteID 42 but no _id. created and lastUpdate must be non-null because
		// getTime is called on them.
		if (getId() > 0) {
			values.put("_id", getId());
		}
		if (getRemoteID() > 0) {
			values.put("remoteID", getRemoteID());
		}
		values.put("title", getTitle());
		values.put("created", getCreated().getTime());
		values.put("lastUpdate", getLastUpdate().getTime());
		values.put("localUpdated", isLocalUpdated() ? 1 : 0);
		values.put("localDeleted", isLocalDeleted() ? 1 : 0);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		// Also stamps the new id onto every attached text block so they stay linked to this note;
		// blocks supplied later through setNoteTexts are not updated.
		this.id = id;
        if (this.getNoteTexts() != null)
            for (NoteText noteText: this.getNoteTexts()) noteText.setNoteID(id);
	}

	public long getRemoteID() {
		return remoteID;
	}

	public void setRemoteID(long remoteID) {
		this.remoteID = remoteID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    public List<NoteText> getNoteTexts() {
        return noteTexts;
    }

    public void setNoteTexts(List<NoteText> noteText) {
        noteTexts = noteText;
    }

    public void addNoteText(NoteText noteText) {
        if (this.noteTexts == null) this.noteTexts = new ArrayList<>();
        this.noteTexts.add(noteText);
        noteText.setNoteID(this.getId());
        noteText.setNoteID(this.getId());
    }

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isLocalUpdated() {
		return localUpdated;
	}

	public void setLocalUpdated(boolean localUpdated) {
		this.localUpdated = localUpdated;
	}

	public boolean isLocalDeleted() {
		return localDeleted;
	}

	public void setLocalDeleted(boolean localDeleted) {
		this.localDeleted = localDeleted;
	}
}
