/*
 * Downloads a file over GET or POST through the shared ELabRestClient into a new temp file.
 * Progress is shown in one status-bar notification with id 1, so a later download replaces the
 * notification of an earlier one. On success the response headers must supply both a filename and
 * a content type. The temp file is then renamed to that name in the same folder, and the
 * notification gets a tap action that opens it through the app's FileProvider. Both start methods
 * repeat these steps and differ only in the request call.
 */
package com.ixrevio.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixrevio.android.R;
import com.ixrevio.android.net.ELabRestClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.File;

public class FileDownloader {
    private static final String TAG = "FileDownloader";

    /**
     * Created on the first getInstance call; the object holds no state of its own.
     */
    private static FileDownloader instance;

    /**
     * Minimum gain in percentage points between two progress updates of the notification.
     */
    private static final int MINIMUM_DOWNLOAD_PROGRESS = 10;

    /**
     * Holds the name and MIME type taken from the response headers and is built only when both are
     * non-empty.
     */
    private static class FileMetaData {
        protected String fileName;
        protected String contentType;

        private FileMetaData(String fileName, String contentType) {
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    private FileDownloader() {}

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }

        return instance;
    }

    /**
     * lastSegmentOfUrl is used only as the notification title and falls back to the
     * default_filename string when it is null or empty. The saved name comes from the response
     * headers.
     */
    public void startGetRequestDownload(Context context, String downloadURL, String lastSegmentOfUrl,
                                        Header[] headers, RequestParams requestParams) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns without a notification or a toast, so the caller gets no visible sign of the
        // failure.
        if (notificationManager == null) {
            Log.e(TAG, "Failed to get NotificationManager service");
            return;
        }

        // On Android 8 and later the notification appears only if a channel with this id is
        // registered with the system.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_elab");

        final String default_filename = context.getString(R.string.default_filename);

        builder.setContentTitle((lastSegmentOfUrl != null && !lastSegmentOfUrl.isEmpty()) ? lastSegmentOfUrl : default_filename)
                .setContentText(context.getString(R.string.download_in_progress))
                .setColor(ContextCompat.getColor(context, R.color.app_color_accent))
                .setSmallIcon(android.R.drawable.stat_sys_download);

        final File tempFile = FileUtils.getNewTempFile(context);

        // The failure is shown before any request is sent, so onStart never runs and no "started"
        // toast appears.
        if (tempFile == null) {
            builder.setProgress(0, 0, false);
            builder.setContentText(context.getString(R.string.download_failed));
            notificationManager.notify(1, builder.build());
            return;
        }

        final NotificationManager notifyManager = notificationManager;

        // Sets the standard SSLSocketFactory on the shared client before the request; onFinish
        // sets the same factory again when the request ends.
        ELabRestClient.getClient().setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        // The handler streams the body into tempFile, and every callback below updates the same
        // builder and notification id.
        ELabRestClient.getClient().get(context, downloadURL, headers, requestParams, new FileAsyncHttpResponseHandler(tempFile) {

            // Last percentage shown, kept per request so that updates can be throttled.
            private int currentProgress;

            @Override
            public void onStart() {
                currentProgress = 0;

                builder.setProgress(100, 0, false);

                notifyManager.notify(1, builder.build());

                Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Percentage of totalSize written so far, e.g. 2,500 of 10,000 bytes gives 25.
                int progress = (int) (bytesWritten * 100.0 / totalSize);

                // Updates are posted only after a gain of at least 10 points: from 0, a 5 is
                // skipped, a 12 is shown, a 20 is skipped (8 points) and a 22 is shown.
                if ((progress > 0) && (progress - currentProgress >= MINIMUM_DOWNLOAD_PROGRESS)) {
                    currentProgress = progress;

                    builder.setProgress(100, currentProgress, false);

                    notifyManager.notify(1, builder.build());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                builder.setContentText(context.getString(R.string.download_failed));
                // A progress of (0, 0, false) removes the bar from the notification.
                builder.setProgress(0, 0, false);
                builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                notifyManager.notify(1, builder.build());
                Log.w(TAG, "File download failed", throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                // Without both a filename and a content type the download is reported as failed,
                // even with a 2xx status.
                final FileMetaData fileMetaData = validateResponse(headers);

                if (fileMetaData != null) {
                    // Same folder as the temp file, so renameTo stays on one file system.
                    final File target = new File(file.getParent(), fileMetaData.fileName);

                    if (file.renameTo(target)) {

                        // The authority must match a FileProvider declared for this package, and
                        // getUriForFile throws IllegalArgumentException if target lies outside
                        // that provider's configured paths.
                        final Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", target);
                        final Intent fileOpenIntent = new Intent(Intent.ACTION_VIEW);

                        fileOpenIntent.setDataAndType(fileUri, fileMetaData.contentType);
                        // Lets the app that handles the VIEW intent read the content URI.
                        fileOpenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // FLAG_ONE_SHOT lets the tap action fire only once.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fileOpenIntent, PendingIntent.FLAG_ONE_SHOT);

                        builder.setProgress(0, 0, false);
                        builder.setContentText(context.getString(R.string.download_completed));
                        builder.setContentIntent(pendingIntent);
                        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                        notifyManager.notify(1, builder.build());

                        Toast.makeText(context, R.string.download_finished, Toast.LENGTH_SHORT).show();

                        // Skips the failure reporting that follows, which is reached when the
                        // metadata is missing or the rename fails.
                        return;
                    }
                }

                builder.setContentText(context.getString(R.string.download_failed));
                builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                notifyManager.notify(1, builder.build());

                Log.w(TAG, "File download failed, missing FileMetaData");
            }

            @Override
            public void onFinish() {
                // restore the default socket factory on the shared client
                ELabRestClient.getClient().setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
            }
        });
    }

    /**
     * Same flow as startGetRequestDownload, except that the request is sent with post and
     * requestBody is passed along with requestParams.
     */
    public void startPostRequestDownload(Context context, String downloadURL, String lastSegmentOfUrl, Header[] headers,
                                         String requestBody, RequestParams requestParams) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "Failed to get NotificationManager service");
            return;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_elab");

        final String default_filename = context.getString(R.string.default_filename);

        builder.setContentTitle((lastSegmentOfUrl != null && !lastSegmentOfUrl.isEmpty()) ? lastSegmentOfUrl : default_filename)
                .setContentText(context.getString(R.string.download_in_progress))
                .setColor(ContextCompat.getColor(context, R.color.app_color_accent))
                .setSmallIcon(android.R.drawable.stat_sys_download);

        final File tempFile = FileUtils.getNewTempFile(context);

        if (tempFile == null) {
            builder.setProgress(0, 0, false);
            builder.setContentText(context.getString(R.string.download_failed));
            notificationManager.notify(1, builder.build());
            return;
        }

        final NotificationManager notifyManager = notificationManager;

        ELabRestClient.getClient().setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        ELabRestClient.getClient().post(context, downloadURL, headers, requestParams, requestBody,
                new FileAsyncHttpResponseHandler(tempFile) {

                    private int currentProgress;

                    @Override
                    public void onStart() {
                        currentProgress = 0;

                        builder.setProgress(100, 0, false);

                        notifyManager.notify(1, builder.build());

                        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Same 10-point throttling as the GET handler.
                        int progress = (int) (bytesWritten * 100.0 / totalSize);

                        if ((progress > 0) && (progress - currentProgress >= MINIMUM_DOWNLOAD_PROGRESS)) {
                            currentProgress = progress;

                            builder.setProgress(100, currentProgress, false);

                            notifyManager.notify(1, builder.build());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        builder.setProgress(0, 0, false);
                        builder.setContentText(context.getString(R.string.download_failed));
                        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                        notifyManager.notify(1, builder.build());
                        Log.w(TAG, "File download failed", throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {

                        // The same header check as the GET path; a null result means the download
                        // is reported as failed.
                        final FileMetaData fileMetaData = validateResponse(headers);

                        if (fileMetaData != null) {
                            final File target = new File(file.getParent(), fileMetaData.fileName);

                            if (file.renameTo(target)) {

                                final Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", target);
                                final Intent fileOpenIntent = new Intent(Intent.ACTION_VIEW);

                                fileOpenIntent.setDataAndType(fileUri, fileMetaData.contentType);
                                fileOpenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fileOpenIntent, PendingIntent.FLAG_ONE_SHOT);

                                builder.setProgress(0, 0, false);
                                builder.setContentText(context.getString(R.string.download_completed));
                                builder.setContentIntent(pendingIntent);
                                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                                notifyManager.notify(1, builder.build());

                                Toast.makeText(context, R.string.download_finished, Toast.LENGTH_SHORT).show();

                                return;
                            }
                        }

                        builder.setContentText(context.getString(R.string.download_failed));
                        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
                        notifyManager.notify(1, builder.build());
                        Log.w(TAG, "File download failed, missing FileMetaData");
                    }

                    @Override
                    public void onFinish() {
                        // Runs after onSuccess or onFailure and puts the standard factory back on
                        // the shared client.
                        ELabRestClient.getClient().setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
                    }
                });
    }

    /**
     * Scans every header case-insensitively by name prefix; a later matching header overwrites the
     * value from an earlier one. Returns null unless both values end up non-empty.
     */
    private static FileMetaData validateResponse(Header[] headers) {
        String fileName = "";
        String contentType = "";

        for (Header header : headers) {
            // validate the filename and the content type
            if (header.getName().toLowerCase().startsWith("Content-Disposition".toLowerCase())) {
                // Takes the text after "filename=", e.g. for attachment; filename="report.pdf";
                // size=10 the second token is "report.pdf"; size=10.
                final String[] tokens = header.getValue().split("filename=");

                if (tokens.length > 1) {
                    // Cutting at ';' and removing quotes gives report.pdf. File.getName then keeps
                    // only the last path segment, so "dir/a.txt" becomes a.txt.
                    fileName = new File(tokens[1].split(";")[0].replaceAll("\"", "").trim()).getName();
                }

            } else if (header.getName().toLowerCase().startsWith("Content-Type".toLowerCase())) {
                // For "text/plain; charset=utf-8" the first token is "text/plain". A value of ";"
                // splits into zero tokens, which the length check below guards against.
                final String[] tokens = header.getValue().split(";");

                if (tokens.length > 0) {
                    contentType = tokens[0];
                }
            }
        }

        // Both values are required because the name is used for the rename and the type for the
        // VIEW intent.
        if (!fileName.isEmpty() && !contentType.isEmpty()) {
            return new FileMetaData(fileName, contentType);
        }

        return null;
    }
}
