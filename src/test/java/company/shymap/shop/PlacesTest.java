/*
 * Covers the user's saved places: listing and deleting a stored place, adding one by my location,
 * geocoder search and map drag, and opening two screens nothing links to. DeviceGeocoder is
 * installed for the whole class through Config. It replaces Android's Geocoder with a static KNOWN
 * list, which addPlace fills by calling place. The places helper signs in, optionally posts a
 * place straight to the server, then reaches the places screen from the who-move tab. serverPlaces
 * reads back what the server holds.
 */
package company.shymap.shop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import company.shymap.R;
import company.shymap.ui.ActivityAddPlace;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityPlacesAround;
import company.shymap.ui.ActivityShopPromoDetail;
import company.shymap.ui.ActivityUserPlace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = PlacesTest.DeviceGeocoder.class)
public class PlacesTest extends ShopJobs {

    /** My places from the who-move tab's button, after the place given (if any) was stored. */
    private ActivityUserPlace places(String phone, String place) throws Exception {
        fix(-6.176, 106.824);
        ActivityDashboard dash = start(phone).get();
        if (place != null) {
            // The place's query string is sent unchanged, so it must already be URL-encoded, as in
            // listAndDelete.
            call(token, "POST", "/v/3/user/place?" + place);
        }
        dash.findViewById(R.id.tabWhomove).performClick();
        // The add-place button is awaited before the click because it may not exist until the
        // tab's content is shown.
        waitFor(() -> dash.findViewById(R.id.buttonAddPlace) != null);
        dash.findViewById(R.id.buttonAddPlace).performClick();
        return next(ActivityUserPlace.class);
    }

    private static JsonArray serverPlaces() throws Exception {
        return call(token, "GET", "/v/3/user/place").getAsJsonArray();
    }

    /** The device's geocoder: finds the places it knows by a part of their address, and the nearest one to a point. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, and filled by the tests themselves; while it is empty, both lookups return empty
         * lists.
         */
        static final List<Address> KNOWN = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            List<Address> nearest = new ArrayList<>(KNOWN);
            // Orders the places by straight-line distance in degrees, then keeps up to max. From
            // (-6.1754, 106.8272), Monumen Nasional is at 0 and Masjid Istiqlal at about 0.0064,
            // so Monumen comes first.
            nearest.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
            return nearest.subList(0, Math.min(max, nearest.size()));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            for (Address a : KNOWN) {
                // Matches a case-insensitive part of the first address line, in KNOWN's order, and
                // stops at max. "istiqlal" finds only Masjid Istiqlal, Sawah Besar.
                if (found.size() < max && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    /**
     * Builds a geocoder result with only its first address line and its coordinates set.
     */
    private static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** J20, J21: the places list shows the stored place with its initials; delete asks, then removes it here and on the server. */
    @Test
    public void listAndDelete() throws Exception {
        ActivityUserPlace places = places("+6281200000031", "name=Rumah%20Nenek&address=Jl.%20Kenari%201&latitude=-6.19&longitude=106.85");
        ListView list = (ListView) places.findViewById(R.id.listView);
        waitFor(() -> shows(list, "Rumah Nenek"));
        assertTrue(shows(list, "Jl. Kenari 1"));
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks first; only the positive button removes the row here and the copy on the
        // server.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shows(list, "Rumah Nenek"));
        assertEquals(0, serverPlaces().size());
    }

    /** J22: my location, a typed address found by the geocoder, then dragging the map, each move the map and fill the address from its point; save stores that point. */
    @Test
    public void addPlace() throws Exception {
        DeviceGeocoder.KNOWN.add(place("Monumen Nasional, Gambir", -6.1754, 106.8272));
        DeviceGeocoder.KNOWN.add(place("Masjid Istiqlal, Sawah Besar", -6.1702, 106.8310));
        ActivityUserPlace places = places("+6281200000032", null);
        places.findViewById(R.id.buttonAddPlace).performClick();
        ActivityAddPlace add = next(ActivityAddPlace.class);
        EditText address = (EditText) add.findViewById(R.id.editAddress);
        ((EditText) add.findViewById(R.id.editName)).setText("Kantor");
        add.findViewById(R.id.buttonMyLocation).performClick();
        GoogleMap map = map(add);
        // My location moves the camera to -6.176, the fixed point set in places.
        assertEquals(-6.176, map.getCameraPosition().target.latitude, 1e-6);

        address.setText("istiqlal");
        add.findViewById(R.id.buttonSearch).performClick();
        runServices();
        // The found place moves the camera to its latitude, and its address line fills the address
        // field.
        assertEquals(-6.1702, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals("Masjid Istiqlal, Sawah Besar", address.getText().toString());

        // Moving the camera to Monumen's point must turn the address into the nearest known line.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-6.1754, 106.8272)));
        waitFor(() -> true);
        runServices();
        assertEquals("Monumen Nasional, Gambir", address.getText().toString());
        add.findViewById(R.id.buttonSave).performClick();
        // Save posts the place with the camera's point, not the point found by the search.
        waitFor(() -> serverPlaces().size() == 1);
        JsonObject place = serverPlaces().get(0).getAsJsonObject();
        assertEquals("Kantor", place.get("name").getAsString());
        assertEquals("Monumen Nasional, Gambir", place.get("address").getAsString());
        assertEquals(-6.1754, place.get("userplaces_latitude").getAsDouble(), 1e-6);
    }

    /** Screens nothing starts: registered, and each opens. */
    @Test
    public void unreachedScreensOpen() throws Exception {
        signIn(registerUser("+6281200000033", "Dina"));
        // Each screen is launched with an empty Intent; a screen that is not finishing counts as
        // opened.
        assertTrue(!launch(ActivityShopPromoDetail.class, new Intent()).isFinishing());
        assertTrue(!launch(ActivityPlacesAround.class, new Intent()).isFinishing());
    }
}
