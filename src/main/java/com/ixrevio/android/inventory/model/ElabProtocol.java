/*
 * Represents a protocol built either from a server JSON object or from a local database row,
 * keeping the full protocol JSON as text. fromJSON copies the fields, stores the whole source
 * object as a string and, when units are given, splices a units array into that string through
 * appendMeasurementUnits. fromCursor restores the same fields from differently named columns and
 * takes the stored text as is. Equality and hashing rest on protID alone.
 */
package com.ixrevio.android.inventory.model;

import android.database.Cursor;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElabProtocol {
    private int  protID ;
    private  String  created ;
    private  int  protVersionID ;
    private  int  version ;
    private  boolean  draft ;
    private  boolean  isPublic ;
    private  String  name ;
    private String  description;
    private  int  userID ;
    private  int  authorID ;
    private  String  author ;
    private  int  groupID ;
    private  int  subGroupID ;
    private  int  categoryID ;
    private  String  category ;
    private  int  viewCount ;
    private  int  rating ;
    private  int  numSteps ;
    /**
     * Raw JSON text, possibly with the spliced units array; toString builds its own shorter
     * summary and does not use it.
     */
    private String protocolJsonString;

    /**
     * Private, so instances come only from fromJSON or fromCursor.
     */
    private ElabProtocol() {

    }

    /**
     * measurementUnits must not be null, since isEmpty is called on it; an empty list leaves the
     * stored JSON unchanged.
     */
    public static ElabProtocol fromJSON(JSONObject jsonObject, List<MeasurementUnit> measurementUnits ) throws JSONException {

        ElabProtocol item = new ElabProtocol();

        item.protID = jsonObject.getInt("protID");
        item.created = jsonObject.getString("created");
        item.protVersionID = jsonObject.getInt("protVersionID");
        item.version = jsonObject.getInt("version");
        item.draft = jsonObject.getBoolean("draft");
        item.isPublic = jsonObject.getBoolean("isPublic");
        item.name = jsonObject.getString("name");
        item.description = jsonObject.getString("description");
        item.userID = jsonObject.getInt("userID");
        item.authorID = jsonObject.getInt("authorID");
        // author is the only optional key and defaults to an empty string; any other missing key
        // throws JSONException.
        item.author = jsonObject.optString("author", "");
        item.groupID = jsonObject.getInt("groupID");
        // The JSON key is subgroupID in lower case, unlike the subGroupID column read in
        // fromCursor.
        item.subGroupID = jsonObject.getInt("subgroupID");
        item.categoryID = jsonObject.getInt("categoryID");
        item.category = jsonObject.getString("category");
        item.viewCount = jsonObject.getInt("viewCount");
        item.rating = jsonObject.getInt("rating");
        item.numSteps = jsonObject.getInt("numSteps");
        // Taken after the fields are read, so it is the server object as received;
        // appendMeasurementUnits then edits this string, not the JSONObject.
        item.protocolJsonString = jsonObject.toString();

        if ( !measurementUnits.isEmpty()) {
            appendMeasurementUnits(item, measurementUnits);
        }

        return item;
    }

    // Inserts a "units" array before the closing brace of the protocol JSON
    private static void appendMeasurementUnits(final ElabProtocol item, List<MeasurementUnit> measurementUnits) {

        // The leading comma relies on the object already having members, which holds because the
        // required keys above were read from it.
        StringBuilder measurementUnitsSB = new StringBuilder(",\"units\": [");
        for (Iterator<MeasurementUnit> mUnitsIterator = measurementUnits.iterator(); mUnitsIterator.hasNext(); ) {
            MeasurementUnit mUnit = mUnitsIterator.next();
            measurementUnitsSB.append(mUnit.toJSONString());
            // A comma goes between units and the closing bracket after the last one; the caller's
            // non-empty check ensures that bracket is written, since an empty list would leave the
            // array unclosed.
            if (mUnitsIterator.hasNext())
                measurementUnitsSB.append(",");
            else
                measurementUnitsSB.append("]");
        }

        StringBuilder protocolJSONSB = new StringBuilder(item.protocolJsonString);
        // The last closing brace in the serialized object is its outer end, so inserting there
        // puts the array inside the top-level object: {"protID":1} with one unit U becomes
        // {"protID":1,"units": [U]}.
        final int lastBracket = protocolJSONSB.lastIndexOf("}");
        protocolJSONSB.insert(lastBracket, measurementUnitsSB);
        item.protocolJsonString = protocolJSONSB.toString();
    }

    /**
     * Reads the current row; column names differ from the JSON keys (protDescription, authorName,
     * categoryName, numOfSteps), so the query must supply those names.
     */
    public static ElabProtocol fromCursor(Cursor cursor){

        ElabProtocol item = new ElabProtocol();

        item.protID = cursor.getInt(cursor.getColumnIndex("protID"));
        item.protVersionID = cursor.getInt(cursor.getColumnIndex("protVersionID"));
        item.created = cursor.getString(cursor.getColumnIndex("created"));
        item.version = cursor.getInt(cursor.getColumnIndex("version"));
        // Booleans are stored as integers and only 1 counts as true, so 2 or any other nonzero
        // value reads as false.
        item.draft = cursor.getInt(cursor.getColumnIndex("draft")) == 1;
        item.isPublic = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.description = cursor.getString(cursor.getColumnIndex(("protDescription")));
        item.userID = cursor.getInt(cursor.getColumnIndex("userID"));
        item.authorID = cursor.getInt(cursor.getColumnIndex("authorID"));
        item.author = cursor.getString(cursor.getColumnIndex("authorName"));
        item.groupID = cursor.getInt(cursor.getColumnIndex("groupID"));
        item.subGroupID = cursor.getInt(cursor.getColumnIndex("subGroupID"));
        item.categoryID = cursor.getInt(cursor.getColumnIndex("categoryID"));
        item.category = cursor.getString(cursor.getColumnIndex("categoryName"));
        item.viewCount = cursor.getInt(cursor.getColumnIndex("viewCount"));
        item.rating = cursor.getInt(cursor.getColumnIndex("rating"));
        item.numSteps = cursor.getInt(cursor.getColumnIndex("numOfSteps"));
        // The stored text is used as is; no units are appended on this path.
        item.protocolJsonString = cursor.getString(cursor.getColumnIndex("protocolJSON"));

        return item;
    }

    @Override
    public String toString() {
        // Builds a JSON-style summary by string concatenation, wrapping author, category and
        // created in quotes without escaping; name, description, groupID and the stored protocol
        // JSON are left out.
        String header =
                "{ "
                        + "\"protID\": "+ protID+ ", "
                        + "\"protVersionID\": "+ protVersionID+ ", "
                        + "\"created\": \""+ created+ "\", "
                        + "\"version\": "+ version+ ", "
                        + "\"draft\": "+ draft+ ", "
                        + "\"viewCount\": "+ viewCount+ ", "
                        + "\"rating\": "+ rating+ ", "
                        + "\"userID\": "+ userID+ ", "
                        + "\"authorID\": "+ authorID+ ", "
                        + "\"isPublic\": "+ isPublic+ ", "
                        + "\"subgroupID\": "+ subGroupID+ ", "
                        + "\"author\": "+ "\"" + author + "\", "
                        + "\"categoryID\": "+ categoryID+ ", "
                        + "\"category\": "+ "\"" + category+ "\", "
                        + "\"numSteps\": "+ numSteps
                        + " }";

        return header;
    }

    public int getProtID() {
        return protID;
    }

    public String getCreated() {
        return created;
    }

    public int getProtVersionID() {
        return protVersionID;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getUserID() {
        return userID;
    }

    public int getAuthorID() {
        return authorID;
    }

    public String getAuthor() {
        return author;
    }

    public int getGroupID() {
        return groupID;
    }

    public int getSubGroupID() {
        return subGroupID;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public String getCategory() {
        return category;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getRating() {
        return rating;
    }

    public int getNumSteps() {
        return numSteps;
    }

    public String getProtocolJsonString() {
        return protocolJsonString;
    }

    public void setProtocolJsonString(String protocolJsonString) {
        this.protocolJsonString = protocolJsonString;
    }

    /**
     * Compares protID only, so two versions or a draft and a release of the same protocol are
     * equal; this matches hashCode, which returns protID.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof  ElabProtocol) {
            return this.protID == ((ElabProtocol) obj).getProtID();
        }
        return  false;
    }

    @Override
    public int hashCode() {
        return protID;
    }
}
