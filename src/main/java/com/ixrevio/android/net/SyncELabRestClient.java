/*
 * Wraps an eLab cloud API in blocking calls that return parsed notes, notifications, protocols,
 * group IDs or downloaded files. Every call shares one synchronous HTTP client, so the response
 * handler has already run by the time the client call returns, and the handler's fields are read
 * straight after. Note calls use form-encoded POSTs to the legacy endpoint, with an action name
 * and the token as parameters. The other calls use versioned REST paths with a Bearer header built
 * from the account token. The private doGet, doPost and doPut helpers check both the status and
 * the JSON body, and turn failures into HttpResponseException with the transport error attached as
 * cause.
 */
package com.ixrevio.android.net;

import android.content.Context;
import android.util.Log;

import com.ixrevio.android.Constants;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.dao.Note;
import com.ixrevio.android.dao.NoteDigest;
import com.ixrevio.android.inventory.model.ElabNotificationDigest;
import com.ixrevio.android.inventory.model.ElabProtocol;
import com.ixrevio.android.inventory.model.MeasurementUnit;
import com.ixrevio.android.inventory.model.ProtocolDigest;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.util.ELabUtils;
import com.ixrevio.android.util.StringUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncELabRestClient extends ELabRestClient {
    private static final String TAG = "SyncElabRestClient";
    /**
     * Shared by every request in the class; because it is synchronous, each call blocks its
     * calling thread until the handler callbacks complete.
     */
    private static final SyncHttpClient client = new SyncHttpClient();

    protected SyncELabRestClient() {
    }

    /**
     * Reads the required "notesList" array and turns each element into a NoteDigest in server
     * order; a response without that key throws JSONException rather than returning an empty
     * array.
     */
    public static NoteDigest[] getNoteDigests(String token) throws HttpResponseException, JSONException {
        RequestParams params = new RequestParams();
        params.put("action", "getNoteList");
        params.put("token", token);
        JSONObject json = doPost(Constants.EU_CLOUD_API_URL, params);
        JSONArray jsonNotes = json.getJSONArray("notesList");
        NoteDigest[] notes = new NoteDigest[jsonNotes.length()];
        for (int i = 0; i < notes.length; ++i) {
            notes[i] = NoteDigest.fromJSON(jsonNotes.getJSONObject(i));
        }
        return notes;
    }

    /**
     * Gets list of notes from server.
     *
     * @param token   Auth token.
     * @param noteIDs Collection of IDs.
     * @return Notes list.
     * @throws HttpResponseException Response is not successful.
     */
    public static Note[] getNotes(String token, Collection<Long> noteIDs) throws HttpResponseException, JSONException {
        // IDs travel as one string built with a comma separator, so IDs 3 and 7 become a single
        // "noteIDs" value rather than repeated parameters.
        String idsString = StringUtils.join(",", noteIDs);
        RequestParams params = new RequestParams();
        params.put("action", "getNotes");
        params.put("token", token);
        params.put("noteIDs", idsString);
        JSONObject json = doPost(Constants.EU_CLOUD_API_URL, params);
        // Unlike getNoteDigests, a missing "notes" key is tolerated: optJSONArray yields null and
        // an empty array is returned.
        JSONArray jsonNotes = json.optJSONArray("notes");
        if (jsonNotes == null) {
            return new Note[0];
        }
        Note[] notes = new Note[jsonNotes.length()];
        for (int i = 0; i < notes.length; ++i) {
            notes[i] = Note.fromJSON(jsonNotes.getJSONObject(i));
        }
        return notes;
    }

    /**
     * Sends the whole note as serialized JSON in one form field and returns the server-assigned
     * "noteID"; JSONException is thrown if the response lacks it.
     */
    public static long saveNote(String token, Note note) throws HttpResponseException, JSONException {
        RequestParams params = new RequestParams();
        params.put("action", "saveNote");
        params.put("token", token);
        params.put("note", note.toJSON().toString());
        JSONObject json = doPost(Constants.EU_CLOUD_API_URL, params);
        return json.getLong("noteID");
    }

    /**
     * @param noteIDs Collection of IDs.
     * @throws HttpResponseException Response is not successful.
     * @throws JSONException         Unexpected response is received. It can occur in case if API errors.
     */
    public static void deleteNotes(String token, Collection<Long> noteIDs) throws HttpResponseException, JSONException {
        String idsString = StringUtils.join(",", noteIDs);
        RequestParams params = new RequestParams();
        params.put("action", "deleteNotes");
        params.put("token", token);
        params.put("noteIDs", idsString);
        // The response body is checked inside doPost but otherwise discarded; success is signalled
        // only by the absence of an exception.
        doPost(Constants.EU_CLOUD_API_URL, params);
    }

    public static void markNotificationsAsRead(
            Context context, int[] ids) throws HttpResponseException, JSONException {
        // The request body is a bare JSON array of IDs, so ids {4, 9} are sent as [4,9].
        JSONArray jsonArray = new JSONArray();

        StringEntity entity = null;
        // The catch covers the checked exception that the StringEntity constructor may declare;
        // when it fires, entity stays null, the failure is only logged and the request is still
        // sent.
        try {
            for (int i : ids){
                jsonArray.put(i);
            }

            entity = new StringEntity(jsonArray.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }
        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };
        // Goes through the entity-based doPost, which also checks the JSON body, so a reply that
        // does not parse as a JSON object fails the call.
        doPost(context,
                Constants.EU_CLOUD_API_V1_URL + "notifications/setRead",
                entity, headers);
    }

    public static void deleteNotifications(
            Context context, int[] ids) throws HttpResponseException, JSONException {
        JSONArray jsonArray = new JSONArray();

        StringEntity entity = null;
        try {
            for (int i : ids){
                jsonArray.put(i);
            }

            entity = new StringEntity(jsonArray.toString());
        } catch (Exception e) {
            // Same body-building pattern as markNotificationsAsRead, with only the endpoint path
            // differing.
            Log.e("ElabRestClient: ", "Exception occurred while creating POST request", e);
        }
        Header[] headers = new Header[]{
            new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
            new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };
        doPost(context,
            Constants.EU_CLOUD_API_V1_URL + "notifications/delete",
                entity, headers);
    }

    public static List<ElabNotificationDigest> getNotificationDigest(
            Context context) throws HttpResponseException, JSONException {
        Header[] headers = new Header[]{
            new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
            new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };
        // GET carries no body, so the Content-Type header has nothing to describe; only the
        // Authorization header matters to the server.
        JSONObject json = doGet(context,
                Constants.EU_CLOUD_API_V1_URL + "notifications/digest",
                headers);

        JSONArray jsonArray = json.getJSONArray("notificationDigests");
        List<ElabNotificationDigest> notificationDigests = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++){
            // The cast assumes each array element is a JSON object; any other element type fails
            // with ClassCastException rather than JSONException.
            notificationDigests.add(ElabNotificationDigest.fromJSON((JSONObject) jsonArray.get(i)));
        }

        return notificationDigests;
    }

    public static Map<String, Integer> getUserGroupIDs(
            Context context) throws HttpResponseException, JSONException {
        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };

        // Calls the client directly instead of doGet, so a failure here throws without the
        // transport error attached as cause.
        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // The expand query asks the server to include both group IDs in the user object read
        // below.
        client.get(context,
                Constants.EU_CLOUD_API_V1_URL + "auth/user?expand=primaryGroupID,primarySubGroupID",
                        headers, null, handler);

        checkStatusCode(handler.status);
        checkStatusCode(handler.response);
        JSONObject json = handler.response.optJSONObject("user");

        // A body without a "user" object is reported as JSONException, matching the other methods'
        // contract for malformed replies.
        if (json == null) {
            throw new JSONException("Unexpected response");
        }

        // The returned map always has exactly these two keys; getInt throws JSONException if
        // either is absent or not numeric.
        Map<String, Integer> ids = new HashMap<>();
        ids.put("primaryGroupID", json.getInt("primaryGroupID"));
        ids.put("primarySubGroupID", json.getInt("primarySubGroupID"));
        return ids;
    }

    public static List<ProtocolDigest> getProtocolDigestForAllScopes(
            Context context) throws HttpResponseException, JSONException {
        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };
        List<ProtocolDigest> list = new ArrayList<>();

        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // This endpoint answers with a top-level JSON array, so the result lands in responseArray
        // rather than response, and only the status is checked.
        client.get(context, Constants.EU_CLOUD_API_V1_URL + "protocols/digest?scope=all",
                        headers, null, handler);
        checkStatusCode(handler.status);
        JSONArray jsonArray = handler.responseArray;

        for (int i = 0; i < jsonArray.length(); i++) {
            ProtocolDigest el = ProtocolDigest.fromJSON(jsonArray.getJSONObject(i));
            list.add(el);
        }

        return list;
    }

    public static List<ElabProtocol> getProtocolsByIDs(
            Context context, int[] ProtocolIDs) throws HttpResponseException, JSONException {
        JSONArray jsonArray = new JSONArray();

        StringEntity entity = null;
        try {
            for (int i : ProtocolIDs){
                jsonArray.put(i);
            }

            entity = new StringEntity(jsonArray.toString());
        } catch (Exception e) {
            Log.e("ElabRestClient: ", "Exception occurred while creating POST request", e);
        }
        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };

        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // The content-type argument is null here; the JSON content type comes from the explicit
        // header in the array.
        client.post(context, Constants.EU_CLOUD_API_V1_URL + "protocols/dynamic/", headers, entity,
                null, handler);

        checkStatusCode(handler.status);
        JSONArray json = handler.responseArray;

        List<ElabProtocol> list = new ArrayList<>();
        // Units are loaded once and shared by every protocol parse, so a single lookup serves the
        // whole list.
        List<MeasurementUnit> units = ELabUtils.getMeasurementUnits(context);

        for (int i = 0; i < json.length(); i++) {
            ElabProtocol el = ElabProtocol.fromJSON(json.getJSONObject(i),
                    units);
            list.add(el);
        }

        return list;
    }

    /**
     * The caller's handler receives the callbacks directly; since the client is synchronous, they
     * have all run by the time this method returns, and no status check is made here.
     */
    public static void getMeasurementUnits(Context context, JsonHttpResponseHandler handler) {

        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };

        client.get(context,
                Constants.EU_CLOUD_API_V1_URL + "measurementUnits/",
                headers,
                null,
                handler);
    }

    public static File downloadProtocolImage(
            Context context,
            int id,
            String imageName, int maxWidth) throws HttpResponseException {

        // For example, id 12 and maxWidth 800 give "protocols/file/12?maxWidth=800", appended to
        // the versioned base URL.
        String downloadURL = "protocols/file/" + id + "?maxWidth=" + maxWidth;

        Header[] headers = new Header[]{
                new BasicHeader("Authorization", "Bearer " + ELabAccount.getAuthToken(context)),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };

        // Downloads go into a private "protAttachments" folder under the app's files directory,
        // which is created on demand.
        File fileDir = new File(context.getFilesDir(), "protAttachments");
        fileDir.mkdirs();
        // A random UUID name keeps concurrent downloads from writing to the same file before the
        // final rename.
        File tempFile = new File(fileDir, UUID.randomUUID().toString());

        SyncFileResponseHandler handler = new SyncFileResponseHandler(tempFile);
        client.get(context, Constants.EU_CLOUD_API_V1_URL + downloadURL, headers, null, handler);

        try {
            checkStatusCode(handler.status);
        } catch (HttpResponseException e) {
            tempFile.delete();
            throw e;
        }

        File dstFile = new File(fileDir, imageName);

        // The handler's file is the download target passed to the handler, so the rename moves the
        // finished download to its requested name.
        if (handler.file.renameTo(dstFile)) {
            return dstFile;
        }

        Log.w(TAG, "Renaming of protocol file failed");
        tempFile.delete();
        // A failed rename is logged and reported as null rather than as an exception, so callers
        // must check for null.
        return null;
    }

    private static JSONObject doGet(
            Context context,
            String url,
            Header[] headers) throws HttpResponseException {
        // All four helpers share this shape: issue the request, check the numeric status and then
        // the parsed object, and chain the handler's throwable onto any HttpResponseException.
        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        client.get(context, url, headers, null, handler);
        try {
            checkStatusCode(handler.status);
            checkStatusCode(handler.response);
        } catch (HttpResponseException e) {
            if (handler.throwable != null) {
                e.initCause(handler.throwable);
            }
            throw e;
        }
        return handler.response;
    }

    private static JSONObject doPost(String url, RequestParams params) throws HttpResponseException {
        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // The no-context overload form-encodes params and sends no custom headers; this is the
        // legacy action-based path.
        client.post(url, params, handler);
        try {
            checkStatusCode(handler.status);
            checkStatusCode(handler.response);
        } catch (HttpResponseException e) {
            if (handler.throwable != null) {
                e.initCause(handler.throwable);
            }
            throw e;
        }
        return handler.response;
    }

    private static JSONObject doPost(Context context,
            String url,
            HttpEntity entity,
            Header[] headers) throws HttpResponseException {
        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // The explicit content type overrides the one StringEntity would report, so the server
        // sees the JSON body labelled as UTF-8.
        client.post(context, url, headers, entity, "application/json; charset=utf-8", handler);
        try {
            checkStatusCode(handler.status);
            checkStatusCode(handler.response);
        } catch (HttpResponseException e) {
            if (handler.throwable != null) {
                e.initCause(handler.throwable);
            }
            throw e;
        }
        return handler.response;
    }

    private static JSONObject doPut(Context context, String url, HttpEntity entity, Header[] headers)
            throws HttpResponseException {
        SyncJsonResponseHandler handler = new SyncJsonResponseHandler();
        // Mirrors the entity-based doPost, using the PUT verb.
        client.put(context, url, headers, entity, "application/json; charset=utf-8", handler);
        try {
            checkStatusCode(handler.status);
            checkStatusCode(handler.response);
        } catch (HttpResponseException e) {
            if (handler.throwable != null) {
                e.initCause(handler.throwable);
            }
            throw e;
        }
        return handler.response;
    }


    /**
     * Acts as a result holder: the callbacks store their arguments in public fields, which the
     * caller reads once the synchronous request returns. Which success callback fires depends on
     * whether the body parses as a JSON object or a JSON array, so only one of response and
     * responseArray is set.
     */
    static class SyncJsonResponseHandler extends JsonHttpResponseHandler {
        public JSONObject response;
        public JSONArray responseArray;
        /**
         * Stays 0 if no callback sets it.
         */
        public int status;
        public Throwable throwable;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            status = statusCode;
            this.response = response;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            status = statusCode;
            this.responseArray = response;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            status = statusCode;
            this.throwable = throwable;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            status = statusCode;
            this.throwable = throwable;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            status = statusCode;
            this.throwable = throwable;
        }
    }

    /**
     * Streams the body into the file given to the constructor and records the status, cause and
     * the server-suggested name.
     */
    private static class SyncFileResponseHandler extends FileAsyncHttpResponseHandler {
        public int status;
        public String fileName;
        public File file;
        public Throwable throwable;

        SyncFileResponseHandler(File file) {
            super(file);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            this.status = statusCode;
            this.fileName = parseFileName(headers);
            this.file = file;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            this.status = statusCode;
            this.throwable = throwable;
        }

        /**
         * Takes the first ";"-separated part that starts with "filename", case-insensitively. For
         * example, attachment; filename="a.png" splits into "attachment" and filename="a.png"; the
         * value after "=" is trimmed and its quotes removed, giving a.png. Returns null when there
         * is no Content-Disposition header or no filename part.
         */
        private String parseFileName(Header[] headers) {
            // Content-Disposition: attachment; filename="fname.ext"
            String fileName = null;
            for (Header h : headers) {
                if (h.getName().equalsIgnoreCase("content-disposition")) {
                    String content = h.getValue();
                    String[] participles = content.split(";");
                    for (String pa : participles) {
                        pa = pa.trim();
                        if (pa.toLowerCase().startsWith("filename")) {
                            fileName = pa.split("=")[1].trim()
                                    .replaceAll("\"","");
                            return fileName;
                        }
                    }
                }
            }

            return fileName;
        }
    }


}
