/*
 * A lightweight summary of a server note, built only from JSON, carrying the remote ID, title and
 * the two timestamps but no text blocks or local database state.
 */
package com.ixrevio.android.dao;

import com.ixrevio.android.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteDigest implements Serializable {

	private static final long serialVersionUID = -2689478242994983449L;

	/**
	 * -1 marks a digest whose remoteID was never set.
	 */
	private long remoteID = -1;
	private String title;
	private Date created;
	private Date lastUpdate;

	public static final String FIELD_REMOTE_ID = "noteID";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_CREATED = "created";
	public static final String FIELD_LAST_UPDATE = "lastUpdate";

	/*
	 * Returns converted note digest
	 */
	public static NoteDigest fromJSON(JSONObject jsobj) throws JSONException {
		// All four keys are required: getLong and getString throw JSONException when one is
		// missing, and both dates are parsed as ISO date-times in UTC.
		NoteDigest e = new NoteDigest();
		e.setRemoteID(jsobj.getLong(FIELD_REMOTE_ID));
		e.setTitle(jsobj.getString(FIELD_TITLE));
		e.setCreated(DateUtils.parseISODateTimeUTC(jsobj
			.getString(FIELD_CREATED)));
		e.setLastUpdate(DateUtils.parseISODateTimeUTC(jsobj
			.getString(FIELD_LAST_UPDATE)));
		return e;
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
}
