/*
 * Shared steps the shop tests build on. start registers a user through the server, signs in and
 * launches the launcher activity under Robolectric, then builds the dashboard from the intent that
 * launch fired. The static token that start writes is the session every later server check uses,
 * so start must run before myId or any call made with token. The map helpers get the GoogleMap
 * from the fragment in containerMap and read its private fields by reflection, so tap can drive
 * the marker listener and info window adapter the app installed, as a touch on the map would.
 */
package company.shymap.shop;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import company.shymap.ActivityMain;
import company.shymap.AppTest;
import company.shymap.R;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityDashboard;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the shop job tests: a signed-in start, the shop tab, the map. */
abstract class ShopJobs extends AppTest {
    /** The signed-in user's session token. */
    static String token;

    /** Signs in a new user and starts the app from its launcher; returns the dashboard it opens. */
    static ActivityController<ActivityDashboard> start(String phone) throws Exception {
        // The token is kept in the static field so the subclasses' later server checks run as this
        // same user.
        token = registerUser(phone, "Dina");
        signIn(token);
        return startSignedIn();
    }

    /**
     * Reads the id from the first element of the array the endpoint returns, so token must already
     * be set.
     */
    static long myId() throws Exception {
        return call(token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
    }

    /**
     * The dashboard is built from whatever ActivityMain started next, so a session must already be
     * stored for that to be the dashboard.
     */
    static ActivityController<ActivityDashboard> startSignedIn() {
        Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // getNextStartedActivity pops the intent off the application's queue, so a second call
        // would not see it again.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityDashboard.class, next).setup();
    }

    /** Opens the shop tab and waits for its list to hold count shops. */
    static ListView shopTab(ActivityDashboard dash, int count) throws Exception {
        dash.findViewById(R.id.tabShop).performClick();
        // The list exists only once the tab's content is inflated, so the null check must come
        // first; the count must match exactly, so a page still loading keeps the wait going.
        waitFor(() -> dash.findViewById(R.id.listShopItem) != null
                && ((ListView) dash.findViewById(R.id.listShopItem)).getAdapter().getCount() == count);
        return (ListView) dash.findViewById(R.id.listShopItem);
    }

    /** The GoogleMap the app's map fragment in containerMap hands out. */
    static GoogleMap map(FragmentActivity activity) throws Exception {
        // The cast fails if containerMap holds a fragment of another type.
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerMap);
        // A one-slot array lets the lambda write the map out of the callback.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // getMapAsync may deliver later, so this polls until the callback has filled the slot.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** What the map holds or was handed by the app: its markers, or the listener or adapter the app set. */
    @SuppressWarnings("unchecked")
    static <T> T onMap(GoogleMap map, String field) throws Exception {
        // getDeclaredField sees only fields declared in GoogleMap itself and throws
        // NoSuchFieldException for a wrong name; setAccessible lets a private one be read.
        Field f = GoogleMap.class.getDeclaredField(field);
        f.setAccessible(true);
        // The cast to T is unchecked, so a wrong type surfaces as a ClassCastException at the
        // caller.
        return (T) f.get(map);
    }

    /** A tap on a marker as the map reports it: the app's click listener, then the info window it asks for. */
    static View tap(GoogleMap map, Marker marker) throws Exception {
        ((GoogleMap.OnMarkerClickListener) onMap(map, "markerClickListener")).onMarkerClick(marker);
        // The click listener runs first, so whatever it sets is in place before the adapter builds
        // the window.
        return ((GoogleMap.InfoWindowAdapter) onMap(map, "infoWindowAdapter")).getInfoWindow(marker);
    }

    /** Taps a row of a list as the user does. */
    static void tapRow(ListView list, int position) {
        // The row view is built fresh from the adapter rather than taken from the list's children,
        // so rows not yet laid out can be tapped too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The result the finished activity set goes back to the one that started it for a result. */
    static void returnResult(Activity from, Activity to) {
        // Pops the intent that to started for a result and hands it back with the code and data
        // from set, which runs to's onActivityResult.
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Reads the name from the adapter's item, so it works for rows not drawn yet; the cast needs
     * the list to hold ModelVendor items.
     */
    static String name(ListView list, int position) {
        return ((ModelVendor) list.getAdapter().getItem(position)).vendors_name;
    }
}
