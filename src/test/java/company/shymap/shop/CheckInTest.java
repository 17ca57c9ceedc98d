/*
 * Covers check-ins from the dashboard's shop tab: a full check-in with text and a picked image,
 * choosing the check-in's shop on a map picker with paging, and a failing post. Every path starts
 * at checkInFromCard, which fixes the location, opens the dashboard and taps a shop card. Results
 * are read back from the server through vendor, whose checkin paging total counts check-ins.
 * mapPicker writes the checkIn field so that pickShopOnMap can return the chosen shop into that
 * screen.
 */
package company.shymap.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import company.shymap.R;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityCheckIn;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivitySelectShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckInTest extends ShopJobs {

    /** The check-in screen from a shop card in the tab. */
    private ActivityCheckIn checkInFromCard(String phone, int row) throws Exception {
        fix(-6.176, 106.824);
        ActivityDashboard dash = start(phone).get();
        ListView list = shopTab(dash, 20);
        // The adapter builds a fresh row view for the given position, so the card can be clicked
        // even when it is not on screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.locationShopList).performClick();
        return next(ActivityCheckIn.class);
    }

    private static JsonObject vendor(long id) throws Exception {
        // The vendor endpoint answers with an array, and its first element is the shop.
        return call(token, "GET", "/v/3/vendor/vendor/" + id).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** J12: text, a camera photo and the card's shop go up with progress; the shop then counts the check-in. */
    @Test
    public void checkInWithTextPhotoAndShop() throws Exception {
        ActivityCheckIn checkIn = checkInFromCard("+6281200000011", 0);
        assertTrue(shows(checkIn.findViewById(R.id.containerShop), "Kopi Monas"));
        ((EditText) checkIn.findViewById(R.id.newsmessage)).setText("Morning coffee");
        checkIn.findViewById(R.id.imagenews).performClick();
        // Tapping the image opens a chooser, and picking its second item starts an activity for
        // result. That request is answered below with a content Uri whose bytes the shadowed
        // resolver serves.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(checkIn).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(checkIn.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3}));
        shadowOf(checkIn).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        checkIn.findViewById(R.id.btncheckin).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "You have checked in successfully"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitFor(checkIn::isFinishing);
        JsonObject kopi = vendor(1);
        // The first card's shop is vendor 1, and its check-in total must be 1. The newest activity
        // must carry the typed text and exactly one file.
        assertEquals(1, kopi.getAsJsonObject("checkin").getAsJsonObject("paging").get("total").getAsInt());
        JsonObject news = call(token, "GET", "/v/3/user/activity").getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonObject("news");
        assertEquals("Morning coffee", news.get("news_text").getAsString());
        assertEquals(1, news.getAsJsonArray("file").size());
    }

    private ActivityCheckIn checkIn;

    /** The check-in screen's map picker, its first page shown. */
    private ActivitySelectShop mapPicker(String phone) throws Exception {
        checkIn = checkInFromCard(phone, 0);
        checkIn.findViewById(R.id.containerShop).performClick();
        ActivitySelectShop select = next(ActivitySelectShop.class);
        ListView list = (ListView) select.findViewById(R.id.listShopItem);
        // Twenty rows mean the first page has loaded.
        waitFor(() -> list != null && list.getAdapter().getCount() == 20);
        return select;
    }

    /** J5: the shop of a check-in is picked on the map: markers, a marker's info window, panning reloads, a row returns the shop. */
    @Test
    public void pickShopOnMap() throws Exception {
        ActivitySelectShop select = mapPicker("+6281200000012");
        ListView list = (ListView) select.findViewById(R.id.listShopItem);
        GoogleMap map = map(select);
        List<Marker> markers = new ArrayList<>(ShopJobs.<List<Marker>>onMap(map, "markers"));
        // There are 21 markers, one more than the 20 rows of the first page.
        assertEquals(21, markers.size());
        Marker bakmi = null;
        for (Marker m : markers) {
            // Markers are matched on exact latitude. Bakmi Gajah Mada sits at -6.1625, and its
            // info window must show that name.
            if (m.getPosition().latitude == -6.1625) {
                bakmi = m;
            }
        }
        View window = tap(map, bakmi);
        assertEquals("Bakmi Gajah Mada", ((TextView) window.findViewById(R.id.textName)).getText().toString());

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-6.219, 106.803)));
        // Panning alone is not enough. The main looper is advanced 600 ms so that work posted with
        // a delay of up to that runs, and only then is the reloaded first row awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> "Es Teler Senayan".equals(name(list, 0)));
        tapRow(list, 0);
        assertTrue(select.isFinishing());
        // The picker finished with the tapped shop, and its result is passed back into the
        // check-in screen that mapPicker opened.
        returnResult(select, checkIn);
        assertTrue(shows(checkIn.findViewById(R.id.containerShop), "Es Teler Senayan"));
        checkIn.findViewById(R.id.btncheckin).performClick();
        // Es Teler Senayan is vendor 5 here. Its check-in total reaching 1 shows that the picked
        // shop was posted, not the card's shop.
        waitFor(() -> vendor(5).getAsJsonObject("checkin").getAsJsonObject("paging").get("total").getAsInt() == 1);
    }

    /** J5: the map's later pages are read around the map's point, as its first page is. */
    @Test
    public void mapPagesAroundTheMap() throws Exception {
        ActivitySelectShop select = mapPicker("+6281200000014");
        ListView list = (ListView) select.findViewById(R.id.listShopItem);
        map(select).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-6.90, 107.60)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> "Surabi Setiabudhi".equals(name(list, 0)));
        // Selecting row 19, the last of the first page, makes the list fetch another page, which
        // brings it to 25 rows.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 25);
        // Rows 20 to 24 are the second page, and each address must end with Jakarta.
        for (int i = 20; i < 25; i++) {
            assertTrue(((ModelVendor) list.getAdapter().getItem(i)).vendors_address.endsWith("Jakarta"));
        }
    }

    /** The server unreachable: an error alert, the screen and its inputs stay. */
    @Test
    public void checkInFailing() throws Exception {
        ActivityCheckIn checkIn = checkInFromCard("+6281200000013", 0);
        // The server URL is switched only after the screen has loaded, so only the check-in post
        // hits the unreachable loopback port.
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        ((EditText) checkIn.findViewById(R.id.newsmessage)).setText("Offline");
        checkIn.findViewById(R.id.btncheckin).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Error"));
        assertTrue(!checkIn.isFinishing());
        assertEquals("Offline", ((EditText) checkIn.findViewById(R.id.newsmessage)).getText().toString());
    }
}
