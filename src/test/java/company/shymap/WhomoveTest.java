/*
 * Drives the dashboard's who-move tab under Robolectric against the server reached through call
 * and post. Each test starts from a setup that registers an owner and a friend, makes the friend
 * share its location with the owner, and posts both positions. It then opens the tab and checks
 * the friend strip, the map markers, the selected friend's menu and the live updates. The tab
 * field is set only by openWhomove, and strip, map, click and tapStrip all read it, so openWhomove
 * must run first. Markers are found by latitude through reflection into the map object, and
 * address lookups are answered by running the queued FetchAddressIntentService intents against a
 * stubbed Geocoder.
 */
package company.shymap;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityLocationShareOffDialog;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.ui.ActivityUserPlace;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilText;
import it.sephiroth.android.library.widget.HListView;

import static company.shymap.HistoryTest.field;
import static company.shymap.LocationTest.app;
import static company.shymap.LocationTest.post;
import static company.shymap.LocationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The who-move tab: friends who share their location with me on the map and in the strip, the actions on
 * the selected friend, and the live updates from GPS and pushes.
 */
public class WhomoveTest extends AppTest {

    /**
     * Set in setup. The tokens authenticate call and post as the owner or the friend, and friendId
     * goes into push payloads and URLs.
     */
    private String myToken, friendToken;
    private ModelUser me;
    private long friendId;
    /**
     * Set by openWhomove. tab is the fragment tagged tab3, and it must have a view before any
     * helper uses it.
     */
    private ActivityDashboard dashboard;
    private Fragment tab;

    @Before
    public void signedInWithSharingFriend() throws Exception {
        // Begins every test from LocationTest's fresh-process state before any user is made.
        new LocationTest().freshProcess();
        // The nanosecond clock modulo 10^8 gives a suffix of at most eight digits, which keeps
        // phone numbers unique between tests. The owner gets 1 appended and the friend 2, so a
        // suffix of 12345678 yields numbers ending 123456781 and 123456782.
        String phone = "+62814" + (System.nanoTime() % 100000000L);
        myToken = registerUser(phone + "1", "Wm Owner");
        me = signIn(myToken);
        friendToken = registerUser(phone + "2", "Wm Friend");
        // Must run after signIn, because sharingFriend reads me.id.
        friendId = sharingFriend(friendToken);
        // The owner is at latitude -6.2 and the friend at -6.25. The tests find their markers by
        // these latitudes.
        locate(myToken, -6.2, 106.8);
        locate(friendToken, -6.25, 106.85);
    }

    /** Befriends me and shares its location with me; returns its id. */
    private long sharingFriend(String token) throws Exception {
        long id = PushTest.userId(token);
        call(token, "POST", "/v/3/user/friend/friend?userid_friend=" + me.id);
        call(myToken, "PUT", "/v/3/user/friend/friend/" + id);
        call(token, "POST", "/v/3/user/locationshare/share?userid=" + me.id);
        call(myToken, "PUT", "/v/3/user/locationshare/share/" + id + "?status=1");
        return id;
    }

    /** The user's phone posts a location (the upload SendLocationIntentService makes). */
    static void locate(String token, double lat, double lng) throws Exception {
        // The time is sent in whole seconds, and the body carries a single location with ping 1
        // and today's local date.
        post(token, "/v/3/user/location", "{\"ping\":1,\"locations\":[{\"time\":" + System.currentTimeMillis() / 1000 + ",\"latitude\":" + lat
                + ",\"longitude\":" + lng + ",\"local_date\":\"" + UtilDate.formatDateOnly(new Date()) + "\"}]}");
        // Sleeping over a second means two posts in a row never carry the same seconds timestamp.
        Thread.sleep(1100);
    }

    /** Opens the dashboard, the tabs of these buttons, then its who-move tab as the user does; waits until the strip shows n friends. */
    private void openWhomove(final int friends, int... tabsBefore) throws Exception {
        // Sets the device fix to the owner's posted position before launch, so the map has my
        // location from the start.
        LocationTest.fix(-6.2, 106.8);
        dashboard = LocationTest.launchDashboard();
        // Each earlier tab is clicked before who-move, as a user switching tabs would.
        // mapInItsOwnTabAfterShopTab uses this to open Shop first.
        for (int button : tabsBefore) {
            dashboard.findViewById(button).performClick();
            waitFor(() -> true);
        }
        dashboard.findViewById(R.id.tabWhomove).performClick();
        // tab is assigned inside the condition, so the field holds the fragment once its view
        // exists.
        waitFor(() -> (tab = dashboard.getSupportFragmentManager().findFragmentByTag("tab3")) != null && tab.getView() != null);
        // Waits for both the friend count and the map object, since markerAt reads markers through
        // map().
        waitFor(() -> strip().getAdapter().getCount() == friends && map() != null);
    }

    private HListView strip() {
        return (HListView) tab.getView().findViewById(R.id.listFriends);
    }

    private GoogleMap map() throws Exception {
        // Reads the private map field of the fragment's mapFragment by reflection through
        // HistoryTest.field.
        return (GoogleMap) field(field(tab, "mapFragment"), "map");
    }

    @SuppressWarnings("unchecked")
    private Marker markerAt(double lat) throws Exception {
        // Compares latitudes within 1e-9 rather than with ==, so a marker at -6.25 still matches
        // after double rounding. Returns the first match, or null when there is none.
        for (Marker m : (List<Marker>) field(map(), "markers")) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-9) {
                return m;
            }
        }
        return null;
    }

    /** A tap on the strip's item as the user's finger gives it. */
    private void tapStrip(int position) throws Exception {
        View child = strip().getChildAt(position);
        // x is the child's centre with the strip's scroll removed; for example, left 200, width
        // 100 and scrollX 50 give 200 + 50 − 50 = 200. y is half the child's height.
        float x = child.getLeft() + child.getWidth() / 2f - strip().getScrollX(), y = child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap rather than a drag, so the list's
        // own click handling selects the item.
        strip().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    private View click(int id) throws Exception {
        View v = tab.getView().findViewById(id);
        // Fails if the control is hidden, so a test never clicks something the user could not see.
        assertTrue(v.isShown());
        v.performClick();
        waitFor(() -> true);
        return v;
    }

    /** Runs the address lookups the app started, with the device's Geocoder answering this address (none without lines). */
    static void geocode(String... lines) throws Exception {
        // Keeps taking started lookup intents until none is left, so every lookup the app queued
        // is answered with the same lines.
        for (Intent intent; (intent = started(FetchAddressIntentService.class)) != null; ) {
            lookup(intent, lines);
        }
    }

    /**
     * Robolectric's ResultReceiver calls back on the sending thread; the app's receivers have a main-thread
     * Handler, so the lookup runs on the main thread, where Android delivers their answers.
     */
    static void lookup(Intent intent, String... lines) throws Exception {
        FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class, intent).create().get();
        Address address = new Address(Locale.getDefault());
        // One address line per argument, plus a fixed position at -6.3, 106.9.
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        address.setLatitude(-6.3);
        address.setLongitude(106.9);
        // With no lines, the Geocoder answers an empty list, which is the case of no address
        // found.
        shadowOf((Geocoder) field(service, "geocoder")).setFromLocation(lines.length == 0 ? Collections.<Address>emptyList()
                : Collections.singletonList(address));
        service.onHandleIntent(intent);
        waitFor(() -> true);
    }

    private String nextActivity(Class<? extends Activity> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Asserts that the next started activity is of the given class and returns its user extra.
        // The tests search that extra for a JSON id.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("user");
    }

    @Test
    public void friendsOnMapAndStripAndActionsOnSelectedFriend() throws Exception {
        // Five places, with latitudes from -6.11 to -6.15. Later the places strip must count five,
        // and a marker must sit at -6.15.
        for (int i = 1; i <= 5; i++) {
            call(myToken, "POST", "/v/3/user/place?name=Place" + i + "&address=Street&latitude=-6.1" + i + "&longitude=106.7");
        }
        openWhomove(1);
        assertFalse(tab.getView().findViewById(R.id.containerLanding).isShown());
        waitFor(() -> ((HListView) tab.getView().findViewById(R.id.listPlaces)).getAdapter().getCount() == 5);
        assertEquals(1L, ((HListView) tab.getView().findViewById(R.id.listPlaces)).getAdapter().getItem(4));
        assertTrue(shows(tab.getView(), "1+"));
        assertNotNull(markerAt(-6.15));
        assertNotNull(markerAt(-6.2));
        Marker friend = markerAt(-6.25);

        // select the friend in the strip: centred, menu shown, info window with name, distance and address
        tapStrip(0);
        assertEquals(-6.25, map().getCameraPosition().target.latitude, 1e-9);
        assertTrue(tab.getView().findViewById(R.id.containerMenu).isShown());
        geocode("Jl. Sudirman 1", "Jakarta");
        // Gets the window the map would show for the friend's marker from the info window adapter
        // set on the map.
        View window = ((GoogleMap.InfoWindowAdapter) field(map(), "infoWindowAdapter")).getInfoWindow(friend);
        // The two Geocoder lines joined by the platform line separator.
        String address = "Jl. Sudirman 1" + System.getProperty("line.separator") + "Jakarta";
        assertEquals(address, ((TextView) window.findViewById(R.id.textAddress)).getText().toString());
        assertEquals("Wm Friend", ((TextView) window.findViewById(R.id.textName)).getText().toString());
        // The expected distance is the server's own getLocation answer for the friend, formatted
        // with UtilText.formatDistance, so the check does not depend on how the distance is
        // computed.
        Double distance = ShymapClient.getInstance().getGsonDeserializer().fromJson(
                call(myToken, "GET", "/v/3/user/locationshare/getLocation/" + friendId), company.shymap.service.response.ShymapUserSharedLocationResponse.class).distance;
        assertEquals(UtilText.formatDistance(distance), ((TextView) window.findViewById(R.id.textDistance)).getText().toString());
        // the address is kept: the window read it again without a lookup
        assertEquals(address, FetchAddressIntentService.getCachedLocationAddress(-6.25, 106.85));
        friend.showInfoWindow();
        assertNull(started(FetchAddressIntentService.class));

        click(R.id.buttonMessage);
        assertTrue(nextActivity(ActivityChatFriend.class).contains("\"id\":" + friendId));
        click(R.id.buttonHistory);
        assertTrue(nextActivity(ActivityProfileUser.class).contains("\"id\":" + friendId));
        click(R.id.buttonCall);
        // The call button starts a dial intent whose tel: number begins with +, as every
        // registered phone here does.
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:+"));

        // my location: centred on me, my profile button instead of the menu
        click(R.id.buttonMyLocation);
        // After my-location is clicked, the camera target moves from the friend's -6.25 back to my
        // -6.2.
        assertEquals(-6.2, map().getCameraPosition().target.latitude, 1e-9);
        assertFalse(tab.getView().findViewById(R.id.containerMenu).isShown());
        click(R.id.buttonSelfProfile);
        assertTrue(nextActivity(ActivityProfileUser.class).contains("\"id\":" + me.id));
        click(R.id.buttonAddPlace);
        nextActivity(ActivityUserPlace.class);
    }

    /** Issue 16: opened after the Shop tab, which has a containerMap too, the map sits in the who-move tab with the friend's marker. */
    @Test
    public void mapInItsOwnTabAfterShopTab() throws Exception {
        openWhomove(1, R.id.tabShop);
        View mapView = ((Fragment) field(tab, "mapFragment")).getView();
        assertTrue(mapView.getParent() == tab.getView().findViewById(R.id.containerMap));
        assertTrue(mapView.isShown());
        assertNotNull(markerAt(-6.25));
    }

    @Test
    public void mapOffAndStopSharing() throws Exception {
        openWhomove(1);
        tapStrip(0);
        // map off: the marker hides, the thumbnail gets its badge, the choice is kept
        click(R.id.buttonMapOn);
        assertTrue(shows(tab.getView(), "map off"));
        // Reads the marker's private visible field by reflection.
        assertFalse((Boolean) field(markerAt(-6.25), "visible"));
        assertTrue(strip().getChildAt(0).findViewById(R.id.imageMapoff).isShown());
        // The map-off choice is stored by friend id in the client's who-move map-off set for this
        // app.
        assertTrue(ShymapClient.getInstance().getWhomoveMapoff(app()).contains(friendId));
        click(R.id.buttonMapOn);
        assertTrue(shows(tab.getView(), "map on"));
        assertTrue((Boolean) field(markerAt(-6.25), "visible"));
        assertFalse(ShymapClient.getInstance().getWhomoveMapoff(app()).contains(friendId));

        // stop sharing: the dialog asks the server, and the friend leaves the strip and the map
        click(R.id.buttonShareSwitch);
        // The dialog is built from the exact intent the dashboard started. Its result is then
        // handed back to the dashboard with receiveResult.
        Intent ask = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        ActivityLocationShareOffDialog dialog = Robolectric.buildActivity(ActivityLocationShareOffDialog.class, ask).setup().get();
        dialog.findViewById(R.id.buttonYes).performClick();
        waitFor(dialog::isFinishing);
        shadowOf(dashboard).receiveResult(ask, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        waitFor(() -> true);
        assertEquals(0, strip().getAdapter().getCount());
        // Both the adapter count and the child count must be zero, so the rows are gone from the
        // screen and not only from the data.
        assertEquals(0, strip().getChildCount());
        assertNull(markerAt(-6.25));
        // After the dialog's yes, the server reports share status 0 for the friend.
        assertEquals(0, call(myToken, "GET", "/v/3/user/getLocationshareStatus/" + friendId).getAsJsonObject().get("locationshare").getAsInt());

        // with nobody sharing, the update shows the landing and its add-friend button opens the contacts
        click(R.id.buttonUpdate);
        waitFor(() -> tab.getView().findViewById(R.id.containerLanding).isShown());
        click(R.id.buttonAddFriend);
        // The add-friend button switches to the fragment tagged tab2.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("tab2").isVisible());
    }

    @Test
    public void liveUpdatesFromGpsAndPushes() throws Exception {
        // The +62815 prefix keeps this third user's number apart from the two made in setup.
        String otherToken = registerUser("+62815" + (System.nanoTime() % 100000000L), "Wm Other");
        long otherId = sharingFriend(otherToken);
        locate(otherToken, -6.3, 106.9);
        openWhomove(2);
        // The server decides the strip's order, so the test records which friend is first and
        // later moves the one behind it to check reordering.
        boolean otherFirst = ((ModelUser) strip().getAdapter().getItem(0)).id == otherId;

        // a GPS fix moves my marker
        LocationTest.fix(-6.22, 106.82);
        assertNotNull(markerAt(-6.22));
        assertNull(markerAt(-6.2));

        // the friend moves: its push (type 2) moves its marker
        locate(friendToken, -6.26, 106.86);
        // The friend's new position is posted before the push, so the reload the push causes finds
        // -6.26.
        PushTest.push("{\"type\":2,\"data\":{\"user_id\":" + friendId + "}}");
        waitFor(() -> markerAt(-6.26) != null);
        assertNull(markerAt(-6.25));

        // the friend who moved last (push type 12 → the dashboard's onWhomoveChange) comes to the front
        final long last = otherFirst ? friendId : otherId;
        locate(last == friendId ? friendToken : otherToken, last == friendId ? -6.27 : -6.31, 106.87);
        PushTest.push("{\"type\":12,\"data\":{\"user_id\":" + last + "}}");
        waitFor(() -> ((ModelUser) strip().getAdapter().getItem(0)).id == last);

        // the other stops sharing: its push (type 3) reloads the strip without it
        call(otherToken, "DELETE", "/v/3/user/locationshare/share/" + me.id);
        PushTest.push("{\"type\":3,\"data\":{\"message_new\":0,\"locationshare\":0,\"user_id\":" + otherId + "}}");
        waitFor(() -> strip().getAdapter().getCount() == 1);
        assertEquals(friendId, ((ModelUser) strip().getAdapter().getItem(0)).id);

        // satellite switch, kept for the next map
        click(R.id.buttonMapMode);
        // mapType is read by reflection from the map object.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, field(map(), "mapType"));
        assertTrue(prefs().contains("MapSatelliteViewHelper.mapMode"));

        // the last one stops sharing too: the strip empties and its marker leaves the map
        Marker friendMarker = markerAt(last == friendId ? -6.27 : -6.26);
        assertNotNull(friendMarker);
        call(friendToken, "DELETE", "/v/3/user/locationshare/share/" + me.id);
        PushTest.push("{\"type\":3,\"data\":{\"message_new\":0,\"locationshare\":0,\"user_id\":" + friendId + "}}");
        waitFor(() -> strip().getAdapter().getCount() == 0);
        // The very marker object found above must be gone from the map's list, not just moved.
        assertFalse(((List<?>) field(map(), "markers")).contains(friendMarker));
    }
}
