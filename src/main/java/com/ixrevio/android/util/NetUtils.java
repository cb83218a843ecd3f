/*
 * Answers connectivity questions from the system's active network and turns failed requests into
 * user-facing title and message strings. getActiveNetworkInfo gives null for a null context, a
 * missing ConnectivityManager or no active network, and callers count all of those as not
 * connected. The error helpers treat connect and timeout exceptions as network trouble and pick
 * text by whether a network is up; any other Throwable gets the generic unexpected-error text.
 */
package com.ixrevio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrevio.android.R;
import com.ixrevio.android.net.NetworkConnectivityListener;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class NetUtils {

    /**
     * A single instance created when the class loads and shared through this field; nothing in
     * this class registers or uses it.
     */
    public static final NetworkConnectivityListener connectivityListener =
            new NetworkConnectivityListener();

    private NetUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returned when no network is connected, so isWiFiConnected is false then.
     */
    private static final int TYPE_UNKNOWN = -1;

    private static int getActiveNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);

        // An active network that is not yet connected also counts as unknown.
        if (info != null && info.isConnected()) {
            return info.getType();
        }

        return TYPE_UNKNOWN;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWiFiConnected(Context context) {
        return getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    public static String generateRequestErrorTitle(Context context, Throwable t) {
        if (t instanceof ConnectException || t instanceof SocketTimeoutException
                || t instanceof ConnectTimeoutException) {
            if (isNetworkAvailable(context)) {
                // This timeout text is chosen whenever any network is connected, not only Wi-Fi.
                return context.getResources().getString(R.string.error_title_request_timeout_wifi);
            } else {
                // Offline uses the same resource as the message helper's offline case, so title
                // and message show the same text.
                return context.getResources().getString(R.string.error_message_not_connected);
            }
        }

        return context.getResources().getString(R.string.error_title_unexpected_error);
    }

    public static String generateRequestErrorMessage(Context context, Throwable t) {
        if (t instanceof ConnectException || t instanceof SocketTimeoutException
                || t instanceof ConnectTimeoutException) {
            if (isNetworkAvailable(context)) {
                return context.getResources().getString(R.string.error_message_request_timeout_wifi);
            } else {
                return context.getResources().getString(R.string.error_message_not_connected);
            }
        }

        return context.getResources().getString(R.string.error_message_unexpected_error);
    }

}
