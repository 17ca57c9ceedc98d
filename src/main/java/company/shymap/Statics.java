/*
 * Holds app-wide singletons created once by init from the Application: a Gson with custom adapters
 * for ModelVendor and PushNotifPayload, a GCM helper, a Picasso image loader with a disk-cached
 * OkHttp client, and a Google Analytics tracker. The fields stay null until init runs, so they may
 * be used only after ShymapApplication.onCreate.
 */
package company.shymap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import company.shymap.model.ModelVendor;
import company.shymap.model.PushNotifPayload;
import company.shymap.utils.GCMHelper;
import company.shymap.utils.UtilFile;

import java.io.File;
import java.io.IOException;

public class Statics {
    public static Picasso picasso;
    /**
     * Used across the app for the JSON stored in preferences, so its adapters decide how those
     * saved values read back.
     */
    public static Gson gson;
    public static GCMHelper gcm;
    public static Tracker tracker;

    public static void init(Application context) {
        gson = new GsonBuilder()
                .registerTypeAdapter(ModelVendor.class, new ModelVendor.ModelVendorDeserializer())
                .registerTypeAdapter(ModelVendor.class, new ModelVendor.ModelVendorSerializer())
                .registerTypeAdapter(PushNotifPayload.class, new PushNotifPayload.PushNotifMessageDeserializer())
                .create();

        gcm = new GCMHelper();

        initPicasso(context);
        initTracker(context);
    }

    private static void initPicasso(Application context) {
        OkHttpClient client = new OkHttpClient();
        try {
            File cacheDir = new File(
                    UtilFile.getExternalOrInternalCacheDir(context),
                    "company.shymap.picasso_cache");
            // The cache limit is 50 × 1024 × 1024 = 52,428,800 bytes.
            Cache cache = new Cache(cacheDir, 50 * 1024L * 1024L);
            client.setCache(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttpDownloader(client));
        picasso = builder.build();
    }

    private static void initTracker(Application context) {
        // Get the GoogleAnalytics singleton.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        // Reports activity starts and stops automatically, with no manual calls needed in each
        // activity.
        analytics.enableAutoActivityReports(context);

        // Use the GoogleAnalytics singleton to get a Tracker.
        String trackingId = context.getString(R.string.ga_trackingId_live);
        tracker = analytics.newTracker(trackingId);
        tracker.enableAutoActivityTracking(true);
        // The timeout is in seconds, so a session ends after 5 minutes of inactivity.
        tracker.setSessionTimeout(300);
    }
}
