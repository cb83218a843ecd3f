/*
 * Sets up process-wide state once, before any activity runs. onCreate first initialises the
 * contract, content provider and account layer. If a stored preference marks the API endpoint as
 * changed, it then switches the account layer to that endpoint. After that it configures the
 * Universal Image Loader and Picasso singletons, points the network client at a fixed base URL,
 * creates the notification channel on Android O and later, and registers a lifecycle handler and
 * the app lock.
 */
package com.ixrevio.android.application;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContentProvider;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.exceptions.AlternateAPIAddressNotSetException;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.CustomLifecycleHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.wordpress.passcodelock.AppLockManager;

public class ELabApplication extends MultiDexApplication {

    Context mCtx;

    /**
     * Reads a boolean resource, so the answer is fixed per build or resource configuration rather
     * than per user; other screens use it to enable inventory-only behaviour.
     */
    public static boolean isElabInventory(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.isElabInventory);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mCtx = this;

        // Init contract
        ELabContract.init(this);
        ELabContentProvider.init(this);

        // Init Accounts
        ELabAccount.init(this);

        // Load preference stored API endpoint URL if configured
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a fresh install keeps the default endpoint and never calls
        // setNewAPIEndPoint.
        boolean changed = preferences.getBoolean("pref_API_endpoint_changed", false);
        if (changed) {
            // ELabAccount is initialised just above, before this call. A missing alternate address
            // only logs a warning, so startup continues with whatever endpoint is already in
            // effect.
            try {
                ELabAccount.setNewAPIEndPoint(this);
            } catch (AlternateAPIAddressNotSetException e) {
                Log.w("ElabApplication: ", "Failed to set new API address during app startup");
            }
        }

        // Init Image Loader
        initImageLoader();

        // Init Picasso
        initPicasso();

        // Init Network Client
        initNetworkClient();

        // Create Notification channel (for version O and up)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Register lifecycle handler
        registerActivityLifecycleCallbacks(new CustomLifecycleHandler());

        // Enable the default app lock if one is available
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);

    }


    private void initImageLoader() {
        // Priority NORM_PRIORITY - 2 is 5 - 2 = 3, below normal, so image decoding yields to UI
        // work. MD5 file names keep cache keys safe for the filesystem, the disk cache is capped
        // at 52,428,800 bytes, and tasks run in the order they were queued.
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();

        // Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
    }

    // only for android O and up
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = getString(R.string.notification_channel_elab_title);
        String description = getString(R.string.notification_channel_elab_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id is a literal; notifications posted on O and later must use this exact id
        // to land in this channel. Re-creating an existing channel does not change its importance
        // once the user has seen it.
        NotificationChannel channel = new NotificationChannel("notification_channel_elab", name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.app_color_accent));
        // getSystemService may return null, in which case no channel is created and startup
        // continues.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initPicasso() {

        // Downloads go through the OkHttp client from ELabRestClient, so Picasso image requests
        // use whatever configuration that client carries. Failures are only logged and never
        // rethrown.
        Picasso built = new Picasso.Builder(mCtx)
                .downloader(new OkHttp3Downloader(ELabRestClient.getOkHttpClient(mCtx)))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        Log.w("Picasso ", "Image download failed for URI " + uri, exception);
                    }
                }).build();

        // Picasso allows the singleton to be set only once and throws IllegalStateException if an
        // instance already exists. This must therefore run before any code calls the default
        // Picasso instance.
        Picasso.setSingletonInstance(built);
    }

    private void initNetworkClient() {
        // The base URL here is the constant, independent of the endpoint preference handled above.
        NetworkClient.init(Constants.EU_CLOUD_API_V1_URL);
    }
}
