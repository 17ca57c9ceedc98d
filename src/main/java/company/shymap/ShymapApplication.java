/*
 * Application subclass that sets up shared singletons at process start: the disk cache, the
 * Statics helpers, the API client with the device's ANDROID_ID, and Crashlytics. It also keeps a
 * static count of running activities, which other code reads to tell foreground from background.
 */
package company.shymap;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.orm.SugarApp;

import company.shymap.service.ShymapClient;

import io.fabric.sdk.android.Fabric;

public class ShymapApplication extends SugarApp {

    private static final String TAG = "ShymapApplication";

    /**
     * Raised and lowered by activities through the increment and decrement methods below; above
     * zero means the app is in the foreground.
     */
    private static int activityCount = 0;
    private static boolean prevInBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        DiskCacheManager.createInstance(context);
        Statics.init(this);
        ShymapClient.createInstance(context);

        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "Device ID " + deviceID);
        ShymapClient.setDeviceId(deviceID);

        Fabric.with(this, new Crashlytics());
    }

    public static void incrementActivityCount() {
        activityCount++;
        // True only when the count has just gone from 0 to 1, meaning the app came back from the
        // background. Going from 1 to 2 sets it to false.
        prevInBackground = (activityCount == 1);
    }

    public static void decrementActivityCount() {
        activityCount--;
    }

    public static int getActivityCount() {
        return activityCount;
    }

    public static boolean isForeground() {
        return activityCount > 0;
    }

    public static boolean isPrevInBackground() {
        return prevInBackground;
    }
}
