/*
 * End-to-end tests of the history features against the in-process server. Each test signs in a new
 * user and makes a second user its friend through a friend request and its acceptance, and usually
 * has that friend upload a day of locations through friendsDay. The tests then open the
 * dashboard's history tab, the day map, directions to a shop or the add-place search, and check
 * what the screens show and which address lookups they start. field reads private state of map,
 * marker and fragment objects by reflection, because the assertions need the markers and route
 * that were drawn.
 */
package company.shymap;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGeocoder;

import company.shymap.adapter.AdapterListHistory;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityAddPlace;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityGetDirection;
import company.shymap.ui.ActivityHistoryMap;
import company.shymap.ui.ActivityNewsComments;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityUserPlace;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilMap;
import company.shymap.utils.UtilText;

import static company.shymap.LocationTest.app;
import static company.shymap.LocationTest.post;
import static company.shymap.LocationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history tab, the day map, directions to a shop and the coordinates of a typed address.
 */
public class HistoryTest extends AppTest {

    /**
     * Computed once when the class loads, in the same format as the local_date values sent by
     * friendsDay.
     */
    private static final String TODAY = UtilDate.formatDateOnly(new Date());
    private String myToken, friendToken;
    private ModelUser me;
    private long friendId;
    private ActivityDashboard dashboard;

    @Before
    public void signedInWithFriendsDay() throws Exception {
        // freshProcess is an instance method of LocationTest, so a new instance is made just to
        // run it before anyone signs in.
        new LocationTest().freshProcess();
        // A suffix from the nanosecond clock keeps these phone numbers apart from users left on
        // the shared server by earlier tests; the endings 1 and 2 make two numbers from one
        // suffix.
        String phone = "+62816" + (System.nanoTime() % 100000000L);
        myToken = registerUser(phone + "1", "Hist Owner");
        me = signIn(myToken);
        friendToken = registerUser(phone + "2", "Hist Friend");
        friendId = PushTest.userId(friendToken);
        call(friendToken, "POST", "/v/3/user/friend/friend?userid_friend=" + me.id);
        call(myToken, "PUT", "/v/3/user/friend/friend/" + friendId);
    }

    /** The friend's phone uploads a day: two moves, a stay of 15 min at its place "Home", a move. */
    private void friendsDay() throws Exception {
        call(friendToken, "POST", "/v/3/user/place?name=Home&address=Street&latitude=-6.32&longitude=106.92");
        // Timestamps are Unix seconds starting an hour ago, so the last point, 1600 s later, is
        // still in the past.
        long t = System.currentTimeMillis() / 1000 - 3600;
        // The first point lies a day earlier and is dated yesterday, which gives the day map an
        // earlier day to move to.
        String yesterday = UtilDate.formatDateOnly(new Date((t - 86400) * 1000));
        // The points at -6.32,106.92 and within 0.0002 degrees of it span t+600 to t+1500, which
        // is 900 s, the 15-minute stay at Home; the other points today are moves.
        post(friendToken, "/v/3/user/location", "{\"ping\":0,\"locations\":[" + point(t - 86400, -6.4, 107, yesterday) + ","
                + point(t, -6.30, 106.90, TODAY) + "," + point(t + 60, -6.31, 106.91, TODAY) + "," + point(t + 600, -6.32, 106.92, TODAY) + ","
                + point(t + 900, -6.3201, 106.9201, TODAY) + "," + point(t + 1500, -6.3202, 106.9202, TODAY) + ","
                + point(t + 1600, -6.33, 106.93, TODAY) + "]}");
    }

    private static String point(long time, double lat, double lng, String date) {
        // Builds one location object by string concatenation, with the numbers written as Java
        // prints them.
        return "{\"time\":" + time + ",\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"local_date\":\"" + date + "\"}";
    }

    /** Opens the dashboard's history tab; returns the friend's row once shown. */
    private View openHistory() throws Exception {
        // The day is put on the server before the dashboard is launched and loads the tab.
        friendsDay();
        dashboard = LocationTest.launchDashboard();
        dashboard.findViewById(R.id.tabHistory).performClick();
        final ListView[] list = new ListView[1];
        // The fragment tagged tab6 holds the list; the wait ends when its view exists and shows
        // exactly one row, the friend's day, and the list is kept in list[0].
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag("tab6").getView() != null
                && (list[0] = (ListView) dashboard.getSupportFragmentManager().findFragmentByTag("tab6").getView().findViewById(R.id.listView))
                .getChildCount() == 1);
        return list[0].getChildAt(0);
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /** The record cells of a row's table, newest last, then the map button. */
    private static View cell(View row, int index) {
        TableLayout table = (TableLayout) row.findViewById(R.id.tableLocations);
        // Each table row holds six cells, so index 7 is row 1, column 1, and index 4 is in the
        // first row.
        return ((ViewGroup) table.getChildAt(index / 6)).getChildAt(index % 6);
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain because getDeclaredField sees only fields declared on that
        // exact class, which may be a superclass of the runtime type.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) throws Exception {
        return (List<Marker>) field(map, "markers");
    }

    @Test
    public void historyTabShowsFriendsDayWithRecordsAndLikeCommentBar() throws Exception {
        View row = openHistory();
        assertEquals("Hist Friend", text(row, R.id.textName).getText().toString());
        assertEquals("1 place and 3 movement", text(row, R.id.textMovement).getText().toString());
        // newest first; the stay is numbered (ModelArchivedlocation's deserializer ran)
        assertEquals("1", text(cell(row, 1), R.id.textNumber).getText().toString());
        // the newest record is selected: its address comes from the Geocoder
        assertEquals("Fetching address", text(row, R.id.textAddress).getText().toString());
        // After WhomoveTest.geocode supplies this address, the row shows it after "at".
        WhomoveTest.geocode("Jl. Thamrin 5");
        assertEquals("at Jl. Thamrin 5", text(row, R.id.textAddress).getText().toString());
        // Selecting the stay's cell switches the address line to the place name.
        cell(row, 1).performClick();
        assertEquals("at Home", text(row, R.id.textAddress).getText().toString());

        text(row, R.id.captionLike).performClick();
        waitFor(() -> "Unlike".equals(text(row, R.id.captionLike).getText().toString()));
        assertEquals("1", text(row, R.id.textLikeCount).getText().toString());
        // the label turns before the server's answer: wait for the like to be stored
        waitFor(() -> call(friendToken, "GET", "/v/3/user/history/like?user_id=" + friendId + "&local_date=" + TODAY + "&offset=0&limit=10")
                .getAsJsonObject().getAsJsonObject("paging").get("total").getAsInt() == 1);

        // comments: the comment screen hands back the updated day, which replaces the row
        text(row, R.id.captionComment).performClick();
        // The comment screen is started for a result, so its intent is taken from the dashboard's
        // for-result queue.
        Intent comments = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(ActivityNewsComments.class.getName(), comments.getComponent().getClassName());
        ActivityNewsComments screen = Robolectric.buildActivity(ActivityNewsComments.class, comments).setup().get();
        ((EditText) screen.findViewById(R.id.textMessage)).setText("Nice");
        screen.findViewById(R.id.buttonPost).performClick();
        // The comment screen's own count reaching 1 shows the post went through before the server
        // is asked for its total.
        waitFor(() -> "1".equals(text(screen.getWindow().getDecorView(), R.id.textCommentCount).getText().toString()));
        assertEquals(1, call(friendToken, "GET", "/v/3/user/history/comment?user_id=" + friendId + "&local_date=" + TODAY + "&offset=0&limit=10")
                .getAsJsonObject().getAsJsonObject("paging").get("total").getAsInt());
        // Back sets the screen's result, and receiveResult hands that code and intent to the
        // dashboard.
        screen.onBackPressed();
        shadowOf(dashboard).receiveResult(comments, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> true);
        // The list is looked up again because the returned day replaces the row.
        ListView list = (ListView) dashboard.getSupportFragmentManager().findFragmentByTag("tab6").getView().findViewById(R.id.listView);
        waitFor(() -> "1".equals(text(list.getChildAt(0), R.id.textCommentCount).getText().toString()));
    }

    @Test
    public void dayMapWithSeekBarAndOtherDays() throws Exception {
        // A GPS position of my own is needed for the distance shown in the info window.
        fix(-6.2, 106.8);
        View row = openHistory();
        // Index 4 comes after the four record cells, so it is the map button; with no records the
        // button is cell 0.
        cell(row, 4).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivityHistoryMap.class.getName(), open.getComponent().getClassName());
        ActivityController<ActivityHistoryMap> controller = Robolectric.buildActivity(ActivityHistoryMap.class, open).setup();
        ActivityHistoryMap dayMap = controller.get();
        final SupportMapFragment[] fragment = new SupportMapFragment[1];
        // Waits until the map fragment exists, its private map field is set and all four records
        // have markers.
        waitFor(() -> (fragment[0] = (SupportMapFragment) dayMap.getSupportFragmentManager().findFragmentById(R.id.containerMap)) != null
                && field(fragment[0], "map") != null && markers((GoogleMap) field(fragment[0], "map")).size() == 4);
        GoogleMap map = (GoogleMap) field(fragment[0], "map");
        SeekBar seekBar = (SeekBar) dayMap.findViewById(R.id.seekbar);
        // Four records give seek bar positions 0 to 3, starting at the newest.
        assertEquals(3, seekBar.getMax());
        assertEquals(3, seekBar.getProgress());
        assertTrue(shows(dayMap.getWindow().getDecorView(), UtilDate.formatDateHistory(TODAY)));

        // the newest record's window tells the distance from my fix
        Marker newest = markers(map).get(3);
        // Calls the registered InfoWindowAdapter directly to get the view the map would show for
        // this marker.
        View window = ((GoogleMap.InfoWindowAdapter) field(map, "infoWindowAdapter")).getInfoWindow(newest);
        // The expected text is built with the same UtilMap and UtilText calls, so the check covers
        // the wiring rather than a fixed string.
        float metres = UtilMap.distanceBetween(newest.getPosition(), new LatLng(-6.2, 106.8));
        assertEquals(UtilText.formatDistance((double) metres), ((TextView) window.findViewById(R.id.textDistance)).getText().toString());

        // the seek bar moved back one record: that record is shown and centred, the later one hidden
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // With a max of 3 the key step is 1, so DPAD_LEFT moves the progress from 3 to 2.
        assertEquals(2, seekBar.getProgress());
        assertFalse((Boolean) field(newest, "visible"));
        // A 1e-9 tolerance is used because both values are doubles.
        assertEquals(markers(map).get(2).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);

        // previous day, then back
        dayMap.findViewById(R.id.buttonDateLeft).performClick();
        // Yesterday has a single point, so one marker.
        waitFor(() -> markers(map).size() == 1);
        // Recomputes yesterday as friendsDay did: one hour plus one day before now.
        String yesterday = UtilDate.formatDateOnly(new Date(System.currentTimeMillis() - 3600 * 1000 - 86400 * 1000));
        assertTrue(shows(dayMap.getWindow().getDecorView(), UtilDate.formatDateHistory(yesterday)));
        // Yesterday is the earliest day uploaded, and the left button is expected to be disabled
        // there.
        assertFalse(dayMap.findViewById(R.id.buttonDateLeft).isEnabled());
        dayMap.findViewById(R.id.buttonDateRight).performClick();
        waitFor(() -> markers(map).size() == 4);

        // left and come back: one map again, with the day's markers
        controller.pause().stop().restart().start().resume();
        // After pause, stop and restart the fragment is looked up again, and exactly one
        // SupportMapFragment may exist, so coming back does not stack a second map.
        SupportMapFragment again = (SupportMapFragment) dayMap.getSupportFragmentManager().findFragmentById(R.id.containerMap);
        waitFor(() -> field(again, "map") != null && markers((GoogleMap) field(again, "map")).size() == 4);
        int maps = 0;
        for (android.support.v4.app.Fragment f : dayMap.getSupportFragmentManager().getFragments()) {
            maps += f instanceof SupportMapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
    }

    /** A day whose records array is empty: it parses, and its row holds just the map button. */
    @Test
    public void dayWithoutRecordsShowsOnlyTheMapButton() throws Exception {
        friendsDay();
        JsonObject day = call(myToken, "GET", "/v/3/user/history/user-date?user_id=" + friendId + "&local_date=" + TODAY)
                .getAsJsonObject().getAsJsonObject("archive");
        // Replacing the server's records with an empty array reaches the empty case without a
        // special upload.
        day.add("records", new JsonArray());
        // The client's deserializer is used so that ModelArchivedlocation's own parsing runs on
        // the empty array.
        ModelArchivedlocation archive = ShymapClient.getInstance().getGsonDeserializer().fromJson(day, ModelArchivedlocation.class);
        // A bare Activity is enough as the adapter's context; no dashboard is needed.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterListHistory adapter = new AdapterListHistory(screen);
        adapter.add(archive);
        View row = adapter.getView(0, null, new ListView(screen));
        TableLayout table = (TableLayout) row.findViewById(R.id.tableLocations);
        // One table row with one cell: only the map button.
        assertEquals(1, table.getChildCount());
        assertEquals(1, ((ViewGroup) table.getChildAt(0)).getChildCount());
        cell(row, 0).performClick();
        assertEquals(ActivityHistoryMap.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directionsToShopFollowGps() throws Exception {
        // Vendor 1 is read from the server and passed as the JSON text of the array's first
        // element, in the vendor extra.
        String vendor = call(myToken, "GET", "/v/3/vendor/vendor/1").getAsJsonArray().get(0).toString();
        ActivityShopProfile shop = launch(ActivityShopProfile.class, new Intent().putExtra("vendor", vendor));
        shop.findViewById(R.id.getdirectionbutton).performClick();
        ActivityGetDirection directions = next(ActivityGetDirection.class);
        // Before any location arrives, the screen shows the GPS error text.
        waitFor(() -> shows(directions.getWindow().getDecorView(), directions.getString(R.string.shymap_error_gps)));

        // the first fix draws the route from me to the shop, the next one redraws it
        fix(-6.2, 106.8);
        GoogleMap map = (GoogleMap) field(directions.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        // The route has to start at my position; the next check expects it to end at latitude
        // -6.176, which comes from the server's vendor.
        waitFor(() -> route(map) != null && route(map).get(0).latitude == -6.2);
        assertEquals(-6.176, route(map).get(route(map).size() - 1).latitude, 1e-9);
        assertFalse(shows(directions.getWindow().getDecorView(), directions.getString(R.string.shymap_error_gps)));
        fix(-6.19, 106.81);
        waitFor(() -> route(map).get(0).latitude == -6.19);
        // The second location replaces the route instead of adding a line, so there is still one
        // polyline.
        assertEquals(1, ((List<?>) field(map, "polylines")).size());
    }

    /** The points of the one route drawn, or null. */
    @SuppressWarnings("unchecked")
    private static List<LatLng> route(GoogleMap map) throws Exception {
        List<Polyline> lines = (List<Polyline>) field(map, "polylines");
        // Returns the points in the first polyline's options, or null while nothing has been
        // drawn.
        return lines.isEmpty() ? null : ((PolylineOptions) field(lines.get(0), "options")).getPoints();
    }

    /**
     * Robolectric's Geocoder answers only the listener form of getFromLocationName; the app's blocking form
     * gets its IOException, so this drives the lookup to the app's failure answer.
     */
    @Test
    public void typedAddressLookup() throws Exception {
        ActivityUserPlace places = launch(ActivityUserPlace.class, new Intent());
        places.findViewById(R.id.buttonAddPlace).performClick();
        ActivityAddPlace addPlace = next(ActivityAddPlace.class);
        ((EditText) addPlace.findViewById(R.id.editAddress)).setText("Monas");
        addPlace.findViewById(R.id.buttonSearch).performClick();
        // The search button stays disabled while the lookup is pending.
        assertFalse(addPlace.findViewById(R.id.buttonSearch).isEnabled());
        Intent lookup = started(FetchAddressIntentService.class);
        // Skips FetchAddressIntentService intents that carry no ADDRESS_DATA_EXTRA; the one that
        // carries the typed text is this search.
        while (lookup.getStringExtra(FetchAddressIntentService.Constants.ADDRESS_DATA_EXTRA) == null) {
            lookup = started(FetchAddressIntentService.class);
        }
        assertEquals("Monas", lookup.getStringExtra(FetchAddressIntentService.Constants.ADDRESS_DATA_EXTRA));
        WhomoveTest.lookup(lookup, "Monas");
        // The IOException path ends in this dialog and turns the button back on.
        assertEquals("No geocoder available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(addPlace.findViewById(R.id.buttonSearch).isEnabled());

        // no Geocoder on the device at all: the search still gets its answer
        ShadowGeocoder.setIsPresent(false);
        addPlace.findViewById(R.id.buttonSearch).performClick();
        assertFalse(addPlace.findViewById(R.id.buttonSearch).isEnabled());
        // The same skipping of intents without the address extra as in the first search.
        for (lookup = started(FetchAddressIntentService.class); lookup.getStringExtra(FetchAddressIntentService.Constants.ADDRESS_DATA_EXTRA) == null; ) {
            lookup = started(FetchAddressIntentService.class);
        }
        WhomoveTest.lookup(lookup, "Monas");
        assertTrue(addPlace.findViewById(R.id.buttonSearch).isEnabled());
    }

    @Test
    public void addressLookupFailures() throws Exception {
        // no Geocoder on the device: the row's "Fetching address" clears
        ShadowGeocoder.setIsPresent(false);
        View row = openHistory();
        // The text given does not matter here; the call only drives the pending lookup.
        WhomoveTest.geocode("unused");
        assertEquals("", text(row, R.id.textAddress).getText().toString());

        // a Geocoder that finds nothing: the day map's window asks once, not again and again
        ShadowGeocoder.setIsPresent(true);
        cell(row, 4).performClick();
        ActivityHistoryMap dayMap = next(ActivityHistoryMap.class);
        waitFor(() -> ((SupportMapFragment) dayMap.getSupportFragmentManager().findFragmentById(R.id.containerMap)) != null
                && field(dayMap.getSupportFragmentManager().findFragmentById(R.id.containerMap), "map") != null
                && markers((GoogleMap) field(dayMap.getSupportFragmentManager().findFragmentById(R.id.containerMap), "map")).size() == 4);
        List<Intent> lookups = new ArrayList<>();
        // Drains every lookup intent started so far.
        for (Intent i; (i = started(FetchAddressIntentService.class)) != null; ) {
            lookups.add(i);
        }
        assertFalse(lookups.isEmpty());
        for (Intent i : lookups) {
            WhomoveTest.lookup(i);
        }
        // Once every lookup has been answered with no result, no new one is started, so the window
        // does not keep asking after a failed lookup.
        assertNull(started(FetchAddressIntentService.class));
    }
}
