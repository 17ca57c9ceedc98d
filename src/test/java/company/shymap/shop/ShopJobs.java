package company.shymap.shop;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import company.shymap.ActivityMain;
import company.shymap.AppTest;
import company.shymap.R;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityDashboard;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the shop job tests: a GPS fix as Android gives it, a signed-in start, the shop tab. */
abstract class ShopJobs extends AppTest {

    /** A GPS fix delivered by Android's LocationManager to the app's GPSService. */
    static void fix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // the app asks for fixes at most every 10 s: let that time pass as on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in a new user and starts the app from its launcher; returns the dashboard it opens. */
    static ActivityController<ActivityDashboard> start(String phone) throws Exception {
        signIn(registerUser(phone, "Dina"));
        Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityDashboard.class, next).setup();
    }

    /** Opens the shop tab and waits for its list to hold count shops. */
    static ListView shopTab(ActivityDashboard dash, int count) throws Exception {
        dash.findViewById(R.id.tabShop).performClick();
        waitFor(() -> dash.findViewById(R.id.listShopItem) != null
                && ((ListView) dash.findViewById(R.id.listShopItem)).getAdapter().getCount() == count);
        return (ListView) dash.findViewById(R.id.listShopItem);
    }

    static String name(ListView list, int position) {
        return ((ModelVendor) list.getAdapter().getItem(position)).vendors_name;
    }
}
