/*
 * Holds one process-wide Retrofit instance and the service proxies built from it, all in static
 * fields. init builds them once from a base URL and ignores later calls. restartWithNewURL always
 * rebuilds the client and replaces every service, so the getters return proxies for the new URL
 * from then on. The getters return whatever is stored, which is null until one of those two
 * methods has run. Both paths use the same OkHttp timeout and Gson setup.
 */
package com.ixrevio.android.net;

import android.util.Log;

import com.ixrevio.android.controllers.AuthService;
import com.ixrevio.android.controllers.ExperimentService;
import com.ixrevio.android.controllers.GroupService;
import com.ixrevio.android.controllers.NoteService;
import com.ixrevio.android.controllers.SampleService;
import com.ixrevio.android.controllers.StorageService;
import com.ixrevio.android.inventory.model.Meta;
import com.ixrevio.android.inventory.model.SampleAggregate;
import com.ixrevio.android.net.jsondeserializers.MetaDeserializer;
import com.ixrevio.android.net.jsondeserializers.SampleAggregateDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkClient {

    private static final String TAG = "NetworkClient";

    /**
     * Header names and the JSON content type, for callers that build requests.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_AUTH = "Authorization";

    public static final String HEADER_CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    /**
     * Replaced as a whole by restartWithNewURL. Proxies a caller already holds keep using the
     * Retrofit that created them.
     */
    private static Retrofit instance;
    private static AuthService authServiceInstance;
    private static ExperimentService experimentServiceInstance;
    private static SampleService sampleServiceInstance;
    private static StorageService storageServiceInstance;
    private static NoteService noteServiceInstance;
    private static GroupService groupServiceInstance;

    private NetworkClient() {

    }

    public static void init(String apiURL) {
        // Only the first call builds anything. Changing the URL afterwards requires
        // restartWithNewURL.
        if (instance == null) {
            // Only the read timeout is set, to 10 seconds: a response that stalls longer between
            // reads fails the call. The other timeouts keep OkHttp's defaults.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            instance = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(apiURL)
                    .addConverterFactory(GsonConverterFactory.create(createGsonConverter()))
                    .build();
            createServices(instance);
        }
    }

    public static void restartWithNewURL(String newAPIURL) {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // There is no null guard here, so this both initialises and replaces.
        instance = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(newAPIURL)
                .addConverterFactory(GsonConverterFactory.create(createGsonConverter()))
                .build();
        createServices(instance);
    }

    /**
     * Builds all six service proxies from the same Retrofit, so they always share one base URL and
     * converter.
     */
    private static void createServices(Retrofit instance) {
        authServiceInstance = instance.create(AuthService.class);
        experimentServiceInstance = instance.create(ExperimentService.class);
        sampleServiceInstance = instance.create(SampleService.class);
        storageServiceInstance = instance.create(StorageService.class);
        noteServiceInstance = instance.create(NoteService.class);
        groupServiceInstance = instance.create(GroupService.class);
    }

    private static Gson createGsonConverter() {
        return new GsonBuilder()
                .enableComplexMapKeySerialization()
                .registerTypeAdapter(Meta.class, new MetaDeserializer())
                .registerTypeAdapter(SampleAggregate.class, new SampleAggregateDeserializer())
                .create();
    }

    public static Retrofit getClient() {
        if (instance == null) {
            // Only logs a warning and still returns null.
            Log.w(TAG, "Instance was null during getClient() call. Did you forget to call init()?");
        }
        return instance;
    }

    /**
     * Returns null before init. After a restart it returns the proxy for the new URL.
     */
    public static AuthService getAuthService() {
        return authServiceInstance;
    }

    public static ExperimentService getExperimentService() {
        return experimentServiceInstance;
    }

    public static SampleService getSampleService() {
        return sampleServiceInstance;
    }

    public static StorageService getStorageService() {
        return storageServiceInstance;
    }

    public static NoteService getNoteService() {
        return noteServiceInstance;
    }

    public static GroupService getGroupService() {
        return groupServiceInstance;
    }
}
