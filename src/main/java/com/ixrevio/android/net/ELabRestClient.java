/*
 * Wraps the lab service's HTTP API in static helpers that each build one request and hand it to a
 * single shared loopj AsyncHttpClient. Every call returns at once, and the result arrives later
 * through the caller's response handler. Most helpers target the versioned REST base,
 * Constants.EU_CLOUD_API_V1_URL, and send a Bearer header built from ELabAccount.getAuthToken plus
 * a JSON content type. Older action-style helpers instead post form fields (an "action" name plus
 * the token) to Constants.EU_CLOUD_API_URL. Firebase push-token registration and topic
 * subscription sit beside these and keep their state in shared preferences under "pref_tokens" and
 * "pref_firebase_topics". Two checkStatusCode overloads turn a non-2xx status into an
 * HttpResponseException, and getOkHttpClient builds a separate OkHttp client for code that uses
 * that stack.
 */
package com.ixrevio.android.net;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixrevio.android.Constants;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.enums.ProtocolScope;
import com.ixrevio.android.exceptions.GCMRegistrationException;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELabRestClient {
    /**
     * Key that checkStatusCode(JSONObject) reads; a response without it is not treated as an
     * error.
     */
    public static final String RESP_STATUS = "status";

    /**
     * Request field names; the package-private ones are visible to the rest of the package, the
     * private ones further down only to this class.
     */
    static final String PARAM_INSTANCE_ID = "deviceUUID";
    static final String PARAM_NOTE = "note";
    static final String PARAM_FIREBASE_REGISTRATION_TOKEN = "registrationToken";
    public static final String PARAM_LOCAL_STORAGE_REQUEST = "localStorageRequest";
    static final String PARAM_IMAGE_ID = "noteImageID";
    static final String PARAM_NOTE_IDS = "noteIDs";
    static final String PARAM_TOKEN = "token";
    static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_ACTION = "action";

    public static final String RESP_TOKEN_VALID = "tokenValid";
    public static final String RESP_TOKEN = "token";
    public static final String RESP_EMAIL = "email";
    public static final String RESP_USER = "user";
    public static final String RESP_FEDERATED_LOGIN = "federatedLogin";
    public static final String RESP_TWO_FACTOR_AUTH_LOGIN = "twoFactorAuthLogin";
    public static final String RESP_NOTE_DIGESTS = "notesList";
    public static final String RESP_NOTE_ID = "noteID";
    public static final String RESP_IMAGE_LIST = "noteImagesList";
    public static final String RESP_NOTES = "notes";

    /**
     * Values for the PARAM_ACTION form field: each action-style request posts to the same URL and
     * differs only by this field and its parameters.
     */
    static final String ACTION_GET_NOTE_DIGESTS = "getNoteList";
    static final String ACTION_GET_NOTES = "getNotes";
    static final String ACTION_DELETE_NOTES = "deleteNotes";
    static final String ACTION_SAVE_NOTE = "saveNote";
    static final String ACTION_GET_IMAGE_LIST = "getMImages";
    static final String ACTION_GET_IMAGE = "getImage";
    static final String ACTION_DELETE_IMAGE = "deleteImage";
    static final String ACTION_UPLOAD_IMAGE = "uploadImage";
    private static final String ACTION_CHECK_TOKEN = "checkToken";
    private static final String ACTION_DOWNLOAD_GROUP_FILE = "downloadGroupFile";
    private static final String ACTION_GET_SAMPLE_META_VALUE = "getSampleMetaValue";
    private static final String ACTION_GET_DEVICE_RESERVATIONS = "getDeviceReservations";
    private static final String ACTION_ADD_DEVICE_RESERVATION = "addDeviceReservation";
    private static final String ACTION_EDIT_DEVICE_RESERVATION = "editDeviceReservation";
    private static final String ACTION_DELETE_DEVICE_RESERVATION = "deleteDeviceReservation";
    /**
     * HEADER_CONTENT_TYPE_JSON serves both as the explicit Content-Type header value and as the
     * contentType argument in several PUT, PATCH and POST calls.
     */
    public static final String HEADER_AUTH = "Authorization";
    public static final String HEADER_CONTENT = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    public static final String HEADER_CONTENT_TYPE_FORM_DATA = "application/x-www-form-urlencoded";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    static final int REQUEST_RUNNING = 2;
    static final int REQUEST_FINISHED = 1;

    /**
     * One static client is shared by every loopj request here, so any configuration applied to it
     * through getClient affects all of them.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();


    private static final String PARAM_STORAGE_LAYER_RESERVATION_ID = "storageLayerReservationID";
    private static final String PARAM_USER_NAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_POSITION = "position";
    private static final String PARAM_FILE_ID = "fileID";
    private static final String PARAM_PROTID_ARRAY = "protIDArray";
    private static final String PARAM_BARCODE = "barcode";

    private static final String TAG = "ElabRestClient";
    private static final String CHAR_ENCODING_UTF8 = "UTF-8";
    private static final String PARAM_STORAGE_LAYER_ID = "storageLayerID";
    private static final String PARAM_RESERVATION_START = "start";
    private static final String PARAM_RESERVATION_END = "end";
    private static final String PARAM_RESERVATION_DESCRIPTION = "description";
    private static final String PARAM_SAMPLE_META_ID = "sampleMetaID";

    /**
     * Protected constructor; all members are static
     */
    protected ELabRestClient() {
        //empty
    }

    /**
     * Builds a new OkHttp client on every call, so callers that want a single instance keep the
     * returned object. The interceptor reads the auth token each time a request is sent, not when
     * the client is built, so a token stored later is picked up. Here the token goes into
     * Authorization as is, without the "Bearer " prefix the loopj helpers add. Responses are
     * cached in the app's cache directory up to Constants.PICASSO_CACHE_SIZE bytes.
     */
    public static OkHttpClient getOkHttpClient(final Context context){
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // OkHttp's addHeader appends rather than replaces, so a request that
                        // already carries Authorization or Content-Type ends up with two values
                        // for that header.
                        Request original = chain.request();

                        // Request customization: add request headers
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Authorization", ELabAccount.getAuthToken(context))
                                .addHeader("Content-Type", "application/json; charset=utf-8");


                        Request request = requestBuilder.build();

                        return chain.proceed(request);
                    }
                }).cache(new Cache(context.getCacheDir(), Constants.PICASSO_CACHE_SIZE))
                .build();
        return client;
    }

    /**
     * Gets the AsyncHttpClient
     */
    public static AsyncHttpClient getClient() {
        // Returns the same shared instance the helpers use; changes made to it apply to every
        // request sent from this class.
        return client;
    }

    /**
     * Logs in on the EU base by posting a JSON body with username, password and domain to
     * auth/user. The domain is the base URL with its "/api/v1/" suffix cut off, leaving only
     * scheme and host. If building the body throws, the exception is only logged and the post
     * still goes out with a null entity.
     */
    public static void authenticate(Context context, String userName, String password, CustomJsonHttpResponseHandler handler) {
        JSONObject jsonObject = new JSONObject();
        StringEntity stringEntity =  null;
        String domain = Constants.EU_CLOUD_API_V1_URL.replace("/api/v1/","");

        try{
            jsonObject.put(PARAM_USER_NAME,userName);
            jsonObject.put(PARAM_PASSWORD,password);
            jsonObject.put(PARAM_DOMAIN, domain);

            stringEntity = new StringEntity(jsonObject.toString(), CHAR_ENCODING_UTF8);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        //Build up an array of headers
        Header[] headers = new Header[2];
        // Even this login request sends the stored account token as a Bearer header, following the
        // same two-header pattern as the authenticated helpers.
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.post(context,Constants.EU_CLOUD_API_V1_URL + "auth/user",headers,stringEntity, "",handler);
    }

    /**
     * Same login flow against a second, fixed API base instead of Constants.EU_CLOUD_API_V1_URL;
     * the domain sent is that base with "/api/v1/" removed. The body uses the single-argument
     * StringEntity, so the library's default charset applies instead of the explicit UTF-8 used in
     * authenticate.
     */
    public static void authenticateUSCloud(Context context, String userName, String password, CustomJsonHttpResponseHandler handler) {
        JSONObject jsonObject = new JSONObject();
        StringEntity stringEntity =  null;
        String domain = "https://region-two.example/api/v1/".replace("/api/v1/","");

        try{
            jsonObject.put(PARAM_USER_NAME,userName);
            jsonObject.put(PARAM_PASSWORD,password);
            jsonObject.put(PARAM_DOMAIN, domain);

            stringEntity = new StringEntity(jsonObject.toString());
        }
        catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.post(context, "https://region-two.example/api/v1/" + "auth/user",headers,stringEntity, "",handler);
    }

    /**
     * Fetches the current user from auth/user. A non-null token, such as one just returned by a
     * login, becomes the Bearer value; null falls back to the stored account token. With setDomain
     * true, the EU domain (derived as in authenticate) is appended as a domain query parameter.
     */
    public static void getUserInfo(Context context, String token, boolean setDomain, CustomJsonHttpResponseHandler handler) {
        String url = "auth/user";


        if(setDomain){
            url = url.concat("?domain=" + Constants.EU_CLOUD_API_V1_URL.replace("/api/v1/",""));
        }

        //Build up an array of headers
        Header[] headers = new Header[2];
        if(token != null) {
            headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + token);
        }
        else {
            headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        }
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Same endpoint; the expand query asks for primaryGroupID and primarySubGroupID in the user
     * data.
     */
    public static void getUserPrimaryGroupIDs(Context context,  JsonHttpResponseHandler handler) {
        String url = "auth/user";

        url = url.concat("?expand=primaryGroupID,primarySubGroupID");

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Completes a two-factor login using the token from the first login step rather than the
     * stored one. Values are concatenated into the query as given, so authCode must already be
     * query-safe: userId 42, code "123456" and rememberComputer true give
     * "auth/2FAApproval?userID=42&authCode=123456&rememberComputer=true".
     */
    public static void approveTwoFactorLogin(Context context, String token, int userId, String authCode, boolean rememberComputer, CustomJsonHttpResponseHandler handler) {
        String url = "auth/2FAApproval?userID=" + userId + "&" + "authCode=" + authCode +"&"+ "rememberComputer=" + rememberComputer;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + token);
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Sends no headers, so no Bearer token goes with this call. loopj URL-encodes the
     * RequestParams and appends them to the GET query as username=<name>.
     */
    public static void checkUserDomain(Context context, String userName, CustomJsonHttpResponseHandler handler) {
        String url = "auth/user/checkDomain";
        RequestParams params = new RequestParams(PARAM_USER_NAME, userName);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, params, handler);
    }

    /**
     * Action-style call: posts action=checkToken and the token as form fields, which loopj sends
     * as a URL-encoded body. The token travels in the body, not in an Authorization header.
     */
    public static void checkToken(String token, JsonHttpResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put(PARAM_ACTION,ACTION_CHECK_TOKEN);
        params.put(PARAM_TOKEN,token);
        client.post(Constants.EU_CLOUD_API_URL,params,handler);
    }

    /**
     * The barcode becomes a path segment without encoding, so a value containing "/" or "?"
     * changes the URL's structure; the path keeps a trailing slash.
     */
    public static void retrieveDataFromBarcode(Context context, String barcode, CustomJsonHttpResponseHandler handler) {

        String url = "barcode/" + barcode + "/";

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * The four reservation helpers use the action-style endpoint and pass the token explicitly as
     * a form field. Listing and adding address a storage layer by its ID, while edit and delete
     * address one reservation by its own ID.
     */
    public static void getDeviceReservations(String token, int storageLayerID, CustomJsonHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put(PARAM_ACTION,ACTION_GET_DEVICE_RESERVATIONS);
        params.put(PARAM_TOKEN,token);
        params.put(PARAM_STORAGE_LAYER_ID,storageLayerID);

        client.post(Constants.EU_CLOUD_API_URL,params,handler);
    }

    public static void addDeviceReservation(String token, int storageLayerID, String start, String end, String description,
                                            CustomJsonHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put(PARAM_ACTION,ACTION_ADD_DEVICE_RESERVATION);
        params.put(PARAM_TOKEN,token);
        params.put(PARAM_STORAGE_LAYER_ID,storageLayerID);
        // start, end and description pass through as given strings; no date format is checked or
        // converted here.
        params.put(PARAM_RESERVATION_START,start);
        params.put(PARAM_RESERVATION_END,end);
        params.put(PARAM_RESERVATION_DESCRIPTION,description);

        client.post(Constants.EU_CLOUD_API_URL,params,handler);
    }

    public static void editDeviceReservation(String token, int storageLayerReservationID, String start,
                                             String end, String description, CustomJsonHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put(PARAM_ACTION,ACTION_EDIT_DEVICE_RESERVATION);
        params.put(PARAM_TOKEN,token);
        params.put(PARAM_STORAGE_LAYER_RESERVATION_ID,storageLayerReservationID);
        params.put(PARAM_RESERVATION_START,start);
        params.put(PARAM_RESERVATION_END,end);
        params.put(PARAM_RESERVATION_DESCRIPTION,description);

        client.post(Constants.EU_CLOUD_API_URL,params,handler);
    }

    public static void deleteDeviceReservation(String token, int storageLayerReservationID, CustomJsonHttpResponseHandler handler)
    {
        RequestParams params = new RequestParams();
        params.put(PARAM_ACTION,ACTION_DELETE_DEVICE_RESERVATION);
        params.put(PARAM_TOKEN,token);
        params.put(PARAM_STORAGE_LAYER_RESERVATION_ID,storageLayerReservationID);

        client.post(Constants.EU_CLOUD_API_URL,params,handler);
    }

    /**
     * Sample 5 and meta field 12 give GET "samples/5/meta/12".
     */
    public static void getSampleMetaValue(Context context, int sampleId, int sampleMetaId, CustomJsonHttpResponseHandler handler)
    {
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);


        String url = "samples/" + sampleId + "/" + "meta" + "/" + sampleMetaId;

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Moves a sample into the storage layer named in the path and sends the slot as the JSON body
     * {"position": n}. IDs are strings here and are inserted into the path unchanged.
     */
    public static void moveSampleToLayer(Context context, String sampleID, String targetStorageID, int position, CustomJsonHttpResponseHandler handler)
    {
        StringEntity stringEntity =  null;
        JSONObject jsonObject = new JSONObject();

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        try {
            jsonObject.put(PARAM_POSITION, position);

            stringEntity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        String url = "samples/" + sampleID + "/" + "moveToLayer" + "/" + targetStorageID;

        client.post(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, "", handler);
    }

    public static void getSampleQuantityByID(Context context, int sampleID, CustomJsonHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);


        String url = "samples/" + sampleID + "/" + "quantity";

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    public static void getSampleTypeByID(Context context, int sampleTypeID, CustomJsonHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);


        String url = "sampleTypes/" + sampleTypeID;

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * The body is a bare number, not a JSON object: a quantity of 2.5 sends "2.5". Its content
     * type is set on the entity itself, and post gets null as its contentType argument.
     */
    public static void subtractQuantity(Context context, int sampleID, double quantity, TextHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        StringEntity stringEntity =  null;

        try {
            stringEntity = new StringEntity(String.valueOf(quantity));
            stringEntity.setContentType("application/json; charset=utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        String url = "samples/" + sampleID + "/quantity/subtract";

        client.post(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, null, handler);
    }

    /**
     * Mirrors subtractQuantity but posts to ".../quantity/add" and also passes the JSON type as
     * the contentType argument.
     */
    public static void addQuantity(Context context, int sampleID, double quantity, TextHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        StringEntity stringEntity =  null;

        try {
            stringEntity = new StringEntity(String.valueOf(quantity));
            stringEntity.setContentType("application/json; charset=utf-8");
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        String url = "samples/" + sampleID + "/quantity/add";

        client.post(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, HEADER_CONTENT_TYPE_JSON, handler);
    }

    /**
     * Writes a sample's quantity at "samples/<id>/quantity". An amount of -1 means "no amount":
     * only unit and displayUnit are sent, by PATCH. Any other amount, including 0, is sent with
     * both units by PUT, as {"unit":…,"displayUnit":…,"amount":3.0}.
     */
    public static void setQuantity(Context context, int sampleID, String unit, String displayUnit, double amount, CustomJsonHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        StringEntity stringEntity =  null;
        JSONObject jsonObject = new JSONObject();

        String url = "samples/" + sampleID + "/quantity";

        // This is an exact double comparison, so only -1.0 itself takes the PATCH branch; -1.0001
        // goes to PUT.
        if(amount == -1){
            try {
                jsonObject.put("unit",unit);
                jsonObject.put("displayUnit",displayUnit);

                stringEntity = new StringEntity(jsonObject.toString());
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while creating POST request", e);
            }

            client.patch(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, HEADER_CONTENT_TYPE_JSON, handler);
        }
        else{
            try{
                jsonObject.put("unit",unit);
                jsonObject.put("displayUnit",displayUnit);
                jsonObject.put("amount",amount);

                stringEntity = new StringEntity(jsonObject.toString());
            }
            catch (Exception e) {
                Log.e(TAG, "Exception occurred while creating POST request", e);
            }

            client.put(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, HEADER_CONTENT_TYPE_JSON, handler);
        }
    }

    /**
     * DELETE on the same quantity resource that setQuantity writes; no body is sent.
     */
    public static void clearQuantity(Context context, int sampleID, CustomJsonHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);


        String url = "samples/" + sampleID + "/quantity";

        client.delete(context, Constants.EU_CLOUD_API_V1_URL + url, headers, handler);
    }

    /**
     * Series counterpart of moveSampleToLayer, with the same position body and the path
     * "sampleSeries/<id>/moveToLayer/<target>".
     */
    public static void moveSampleSeriesToLayer(Context context, String sampleSeriesID, String targetStorageID,
                                               int position, CustomJsonHttpResponseHandler handler) {
        StringEntity stringEntity =  null;
        JSONObject jsonObject = new JSONObject();

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        try {
            jsonObject.put(PARAM_POSITION, position);

            stringEntity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating POST request", e);
        }

        String url = "sampleSeries/" + sampleSeriesID + "/" + "moveToLayer" + "/" + targetStorageID;

        client.post(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, "", handler);
    }

    /**
     * Sends DELETE to "sampleSeries/<id>" with no body.
     */
    public static void archiveSampleSeries(Context context, String sampleSeriesID, CustomJsonHttpResponseHandler handler) {
        String url = "sampleSeries/" + sampleSeriesID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.delete(context, Constants.EU_CLOUD_API_V1_URL + url, headers, handler);
    }

    /**
     * Both layer IDs travel in the path: source 3 and target 8 give
     * "storageLayers/3/moveToLayer/8". No body is sent.
     */
    public static void moveStorageLayerCompartment(Context context, int sourceStorageLayerID, int targetStorageLayerID, CustomJsonHttpResponseHandler handler){
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        String url = "storageLayers/" + sourceStorageLayerID + "/" + "moveToLayer" + "/" + targetStorageLayerID;
        // The null is cast to HttpEntity because the client has post overloads taking either an
        // entity or RequestParams in that position, and an uncast null would be ambiguous.
        client.post(context, Constants.EU_CLOUD_API_V1_URL + url, headers, (HttpEntity) null, null, handler);
    }

    /**
     * Removes a push registration on the server; the push token and deviceUUID are both path
     * segments: "gcm/registrationToken/<token>/android/<uuid>". In sendGCMRegistrationToken, by
     * contrast, the app name follows "registrationToken/".
     */
    public static void deleteRemoteGCMToken(Context context, String token, String deviceUUID, JsonHttpResponseHandler handler){
        String url = "gcm/registrationToken/" + token + "/android" + "/" + deviceUUID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.delete(context, Constants.EU_CLOUD_API_V1_URL + url,headers,handler);
    }

    /**
     * GET "protocols/<id>", with the standard two headers.
     */
    public static void getProtocolByID(Context context, int protocolID, CustomJsonHttpResponseHandler handler){
        String url = "protocols/" + protocolID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Fetches several protocols in one POST to protocols/dynamic. The IDs become a JSON array
     * body, so {4, 9} sends "[4,9]" and an empty array sends "[]".
     */
    public static void getProtocolsAsString(Context context, int[] protocolIDs, CustomJsonHttpResponseHandler handler){
        StringEntity stringEntity =  null;

        JSONArray jsonArray = new JSONArray();

        try {
            for(int protocolID : protocolIDs){
                jsonArray.put(protocolID);
            }
            stringEntity = new StringEntity(jsonArray.toString());
        } catch (Exception e) {
            Log.e(TAG + ": ", "Exception occurred while creating POST request", e);
        }
        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.post(context, Constants.EU_CLOUD_API_V1_URL + "protocols/dynamic", headers, stringEntity, null, handler);
    }

    /**
     * Single-ID counterpart, GET "protocols/dynamic/<id>".
     */
    public static void getProtocolAsString(Context context, int protocolID, CustomJsonHttpResponseHandler handler){
        String url = "protocols/dynamic/" + protocolID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Searches protocols within one scope, sorted by name. The query is form-encoded, so "cell
     * culture" becomes "cell+culture", giving
     * "protocols?scope=<scope>&search=cell+culture&$sort=name". The scope text comes from
     * ProtocolScope.toString(). If UTF-8 is reported unsupported, the method logs and returns
     * without sending, so the handler is never called.
     */
    public static void searchProtocols(Context context, ProtocolScope scope, String query, int limit, int page, CustomJsonHttpResponseHandler handler){
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(query, CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG,"Supplied character encoding (" + CHAR_ENCODING_UTF8 + ") was not supported",e);
            return;
        }
        String url;
        url = "protocols";
        url += "?scope=" + scope.toString();
        url += "&search=" + encodedQuery;
        url += "&$sort=name";

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * GET "measurementUnits/", with the standard two headers.
     */
    public static void getMeasurementUnits(Context context, JsonHttpResponseHandler handler){
        String url = "measurementUnits/";

        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * GET "projects/", with the standard two headers.
     */
    public static void retrieveElabProjects(Context context, CustomJsonHttpResponseHandler handler){
        String url = "projects/";

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Filters studies by projectID only: project 7 gives "studies?projectID=7".
     */
    public static void retrieveElabStudiesByProjectAndSubgroupID(Context context, int projectID, CustomJsonHttpResponseHandler handler){
        String url = "studies?projectID=" + projectID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Filters experiments by studyID: study 3 gives "experiments?studyID=3".
     */
    public static void retrieveElabExperimentsByGroupID(Context context, int studyID, CustomJsonHttpResponseHandler handler){
        String url = "experiments?studyID=" + studyID;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Encodes the query the same way searchProtocols does; if encoding fails, nothing is sent and
     * the handler is never called.
     */
    public static void sendProjectSearchQuery(Context context, String searchQuery, CustomJsonHttpResponseHandler handler)
    {
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(searchQuery, CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Supplied character encoding (" + CHAR_ENCODING_UTF8 + ") was not supported", e);
            return;
        }

        String url = "";
        url += "projects?search=" + encodedQuery;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Searches studies within one project: projectID 7 and "rna seq" give
     * "studies?projectID=7&search=rna+seq".
     */
    public static void sendStudySearchQuery(Context context, int projectID, String searchQuery, CustomJsonHttpResponseHandler handler)
    {
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(searchQuery, CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Supplied character encoding (" + CHAR_ENCODING_UTF8 + ") was not supported", e);
            return;
        }

        String url = "";
        url += "studies?projectID=" + projectID + "&search=" + encodedQuery;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Searches experiments within one study, built the same way as the study search but keyed by
     * studyID.
     */
    public static void sendExperimentSearchQuery(Context context, int studyID, String searchQuery, CustomJsonHttpResponseHandler handler)
    {
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(searchQuery, CHAR_ENCODING_UTF8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Supplied character encoding (" + CHAR_ENCODING_UTF8 + ") was not supported", e);
            return;
        }

        String url = "";
        url += "experiments?studyID=" + studyID + "&search=" + encodedQuery;

        //Build up an array of headers
        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.get(context, Constants.EU_CLOUD_API_V1_URL + url, headers, null, handler);
    }

    /**
     * Registers the device's push token with the server under an app name: "elabinventory" when
     * ELabApplication.isElabInventory is true, otherwise "ixrevio". The device ID comes from
     * FirebaseInstanceId. It makes up to three attempts, but it retries only when
     * sendRegistrationToServer throws synchronously. The server's answer arrives later in
     * sendGCMRegistrationToken's handler, which records the outcome itself. Because a retry
     * sleeps, this call can block its thread for up to 1.5 seconds.
     */
    public static void sendFirebaseTokenToServer(final Context context, final String token) {
        SharedPreferences prefs = context.getSharedPreferences("pref_tokens",
                Context.MODE_PRIVATE);

        String deviceUUID = FirebaseInstanceId.getInstance().getId();
        String appName = ELabApplication.isElabInventory(context) ? "elabinventory" : "ixrevio";

        // Try sending the token, retry 2 times before giving up. Start with 500 millis.
        int maxAttempts = 3;
        long sleeptime = 500;

        // Backoff trace: if attempt 0 fails, the method sleeps 500 ms; if attempt 1 fails, it
        // sleeps 1000 ms; if attempt 2 fails, it returns without sleeping. The logged attempt
        // number is this zero-based i.
        for (int i = 0; i < maxAttempts; i++) {
            try {
                sendRegistrationToServer(context, token, deviceUUID, appName);
                // Stop retrying on success, or when max attempts are reached
                break;
            } catch (GCMRegistrationException e) {
                Log.e(TAG, "Failed to send Firebase token to API, attempt #" + i, e);
                // if this is not the last attempt, sleep for a while before trying again.
                if (i != maxAttempts - 1) {
                    try {
                        Thread.sleep(sleeptime);
                    } catch (InterruptedException e1) {
                        // Restores the interrupt flag so code further up can still see the
                        // interruption; the loop itself goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                    sleeptime = sleeptime * 2;
                    // Marks the token as unsent after each failed attempt that will be retried;
                    // only the success callback sets the flag to true.
                    prefs.edit().putBoolean("gcm_token_sent", false).apply();
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Wraps any exception from building or queueing the request, runtime ones included, into a
     * GCMRegistrationException, the one type the retry loop catches.
     */
    private static void sendRegistrationToServer(final Context context, String token, String deviceUUID, String appName)
            throws GCMRegistrationException {
        try {
            sendGCMRegistrationToken(context, token, deviceUUID, appName);
        } catch (Exception e) {
            throw new GCMRegistrationException(e);
        }
    }

    /**
     * PUTs {"registrationToken": token, "deviceUUID": id} to the app-specific path; the response
     * callbacks decide the "gcm_token_sent" flag in "pref_tokens".
     */
    private static void sendGCMRegistrationToken(final Context context, String token, String deviceUUID, String appName) {
        // For example, this gives "gcm/registrationToken/ixrevio/android" for the journal app.
        String url = "gcm/registrationToken/" + appName + "/android";

        StringEntity stringEntity = null;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PARAM_FIREBASE_REGISTRATION_TOKEN, token);
            jsonObject.put(PARAM_INSTANCE_ID, deviceUUID);

            stringEntity = new StringEntity(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while creating PUT request", e);
        }

        Header[] headers = new Header[2];
        headers[0] = new BasicHeader(HEADER_AUTH, "Bearer " + ELabAccount.getAuthToken(context));
        headers[1] = new BasicHeader(HEADER_CONTENT, HEADER_CONTENT_TYPE_JSON);

        client.put(context, Constants.EU_CLOUD_API_V1_URL + url, headers, stringEntity, HEADER_CONTENT_TYPE_JSON, new JsonHttpResponseHandler() {

            // Only 200 and 204 count as accepted; any other status that reaches onSuccess leaves
            // the flag and the broadcast untouched.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 204 || statusCode == 200) {
                    Log.i(getClass().getName(), "GCM registration token received by API");
                    SharedPreferences prefs = context.getSharedPreferences("pref_tokens",
                            Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("gcm_token_sent", true).apply();

                    // This local broadcast lets in-process listeners react once the server
                    // confirms registration; nothing is broadcast on failure.
                    Intent intent = new Intent("broadcast_gcm_token_registration_finished");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            // One of the two failure overloads loopj may call, depending on how the error body
            // parses. It clears the sent flag and invalidates the current auth token in
            // AccountManager under an empty account type.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable t) {
                Log.w(getClass().getName(), "GCM registration token was rejected by API", t);
                SharedPreferences prefs = context.getSharedPreferences("pref_tokens",
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("gcm_token_sent", false).apply();
                AccountManager.get(context).invalidateAuthToken("", ELabAccount.getAuthToken(context));
            }

            // Handles the JSON-object failure exactly like the string variant, so both end in the
            // same stored state.
            @Override
            public void onFailure(int i, Header[] headers, Throwable t, JSONObject jsonObject) {
                Log.w(getClass().getName(), "GCM registration token was rejected by API", t);
                SharedPreferences prefs = context.getSharedPreferences("pref_tokens",
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("gcm_token_sent", false).apply();
                AccountManager.get(context).invalidateAuthToken("", ELabAccount.getAuthToken(context));
            }
        });
    }

    /**
     * Moves the group-topic subscription from one group to another; an oldGroupID of -1 means
     * there is no previous group to unsubscribe. Old 3 and new 7 unsubscribe "protocolUpdates_3",
     * then subscribe "protocolUpdates_7" and "publicProtocolUpdates". Unsubscribing first matters
     * when both IDs are equal: the topic ends up subscribed and stays in the stored set.
     */
    public static void subscribeToProtocolUpdatesForGroup(Context context, int oldGroupID, int newGroupID) {
        if (oldGroupID != -1) {
            unsubscribeFromTopics(context, new String[]{"protocolUpdates_" + oldGroupID});
        }
        subscribeToTopics(context, new String[]{"protocolUpdates_" + newGroupID, "publicProtocolUpdates"});
        Log.i(TAG, "Subscribed for protocol updates for groupID " + newGroupID + " and unsubscribed for updates for groupID " + oldGroupID);
    }

    /**
     * Subscribes only to the public topic; any group topic is left as it is.
     */
    public static void subscribeToPublicProtocolUpdates(Context context) {
        subscribeToTopics(context, new String[]{"publicProtocolUpdates"});
        Log.i(TAG, "Subscribed for public protocol updates");
    }

    /**
     * Subscribes each topic with Firebase and records it in "pref_firebase_topics" in the default
     * preferences, so the stored set lists what this code has subscribed. Adding a topic that is
     * already stored changes nothing, since it is a set.
     */
    private static void subscribeToTopics(Context context, String[] topics) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> oldTopicSet = prefs.getStringSet("pref_firebase_topics", null);
        // Android's getStringSet result must not be modified in place, so a copy is edited and
        // written back; a missing set starts empty.
        Set<String> newTopicSet = oldTopicSet != null ? new HashSet<>(oldTopicSet) : new HashSet<String>();

        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            newTopicSet.add(topic);
        }

        editor.putStringSet("pref_firebase_topics", newTopicSet);
        // commit writes synchronously, so the updated set is stored before the method returns.
        editor.commit();
    }

    /**
     * Unsubscribes each topic with Firebase and removes it from the stored set; removeAll ignores
     * topics the set does not contain. If no set was ever stored, Firebase is still told to
     * unsubscribe, but nothing is written.
     */
    private static void unsubscribeFromTopics(Context context, String[] topics) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> oldTopicSet = prefs.getStringSet("pref_firebase_topics", null);
        Set<String> unsubbedTopicSet = new HashSet<>();

        for (String topic : topics) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            unsubbedTopicSet.add(topic);
        }

        if (oldTopicSet != null) {
            Set<String> newTopicSet = new HashSet<>(oldTopicSet);
            newTopicSet.removeAll(unsubbedTopicSet);
            editor.putStringSet("pref_firebase_topics", newTopicSet);
        }

        editor.commit();
    }

    /**
     * Check if retrieved JSON contains a status which indicates an error.
     */
    public static void checkStatusCode(JSONObject response) throws HttpResponseException {
        try {
            // getInt throws JSONException for a missing or non-numeric status; that is only
            // logged, so such a response passes as success.
            checkStatusCode(response.getInt(RESP_STATUS));
        } catch (JSONException e) {
            // no status code was available, log the fact.
            Log.w(TAG, "Failed to retrieve status code from response: " + e.getMessage());
        }
    }

    /**
     * Check if the given status code indicates an error.
     */
    public static void checkStatusCode(int statusCode) throws HttpResponseException {
        // Accepts exactly 200 through 299: 204 passes, while 199 and 300 throw an
        // HttpResponseException carrying that status.
        if (statusCode < 200 || statusCode >= 300) {
            throw new HttpResponseException(statusCode);
        }
    }
}
