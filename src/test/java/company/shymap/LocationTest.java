/*
 * Drives the app's own-location pipeline end to end under Robolectric against the test server. A
 * dashboard launch starts PostLocationService, which records a GPS fix as a PendingLocation row
 * and schedules its next run by alarm. SendLocationIntentService then uploads the queued rows in
 * batches, and switches ConnectivityBroadcastReceiver on while there is no network. The helpers
 * read the shadow application's queue of started services, run an IntentService until it stops
 * itself, and count queued rows. The process-wide activity count and ShortcutBadger's static
 * badger carry over between tests, so freshProcess resets both first; PushTest reuses app,
 * started, run and launchDashboard.
 */
package company.shymap;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import company.shymap.db.PendingLocation;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityDashboard;
import company.shymap.utils.UtilDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own location: GPS binding, PostLocationService recording a fix, SendLocationIntentService uploading the
 * queue, and ConnectivityBroadcastReceiver retrying when the network comes back.
 */
public class LocationTest extends AppTest {

    /** A fresh process: no activity counted as visible; no launcher badger kept from an earlier test's app. */
    @Before
    public void freshProcess() throws Exception {
        // Walks the shared counter down one step at a time until it is zero, so every test starts
        // with the app counted as in the background. A count of 2 left by an earlier test takes
        // two steps to clear.
        while (ShymapApplication.getActivityCount() > 0) {
            ShymapApplication.decrementActivityCount();
        }
        // Sets the static field to null through reflection; the null target works because the
        // field is static. The next badge update then has no badger left from an earlier test's
        // application.
        Field badger = ShortcutBadger.class.getDeclaredField("mShortcutBadger");
        badger.setAccessible(true);
        badger.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next service the app started of this class (others started before it are passed over), or null. */
    static Intent started(Class<? extends Service> type) {
        // Each getNextStartedService call consumes one intent from the queue. Non-matching intents
        // ahead of the match are therefore gone for later calls. An empty queue ends the loop and
        // returns null.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs a started IntentService as Android does (onHandleIntent on its worker thread) until it stops itself. */
    static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1. The wait returns only
        // after the service has stopped itself, which an IntentService does once its queued
        // intents are handled.
        final IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** A POST with a JSON body as another device would make it; returns the envelope's data. */
    static JsonElement post(String token, String path, String json) throws Exception {
        // Uses a separate OkHttpClient rather than the app's client, so the request carries only
        // the bearer token it is given.
        Request request = new Request.Builder().url(baseUrl() + path).header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // The reply must be a JSON object. A false "status" fails the test with the whole reply as
        // the message; otherwise the "data" member is returned and may be any JSON type.
        JsonObject reply = JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
        assertTrue(reply.toString(), reply.get("status").getAsBoolean());
        return reply.get("data");
    }

    static long pending() {
        // Counts every row in the local upload queue; no where clause and no arguments are passed.
        return PendingLocation.count(PendingLocation.class, null, null);
    }

    /**
     * True only for an explicit ENABLED setting. A component still in its default state counts as
     * not enabled, so the later assertFalse holds whether the receiver was disabled or never
     * touched.
     */
    static boolean receiverEnabled() {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), ConnectivityBroadcastReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * With a fix at -6.2, 106.8 already set, one recording run should leave exactly one row for
     * today. It should also set a wake-up alarm about 60 s ahead that starts PostLocationService
     * again. The upload must then empty the queue and put the longitude into the server's archive
     * for that day.
     */
    @Test
    public void dashboardRecordsAndUploadsOwnLocation() throws Exception {
        String token = registerUser("+6281300000101", "Gps Owner");
        ModelUser me = signIn(token);
        fix(-6.2, 106.8);
        ActivityDashboard dashboard = launchDashboard();
        assertTrue(dashboard.getServiceBinder().getGPSService().hasLocation());

        // the first visible screen starts PostLocationService; it binds GPSService and records the fix
        Robolectric.buildService(PostLocationService.class, started(PostLocationService.class)).create().startCommand(0, 1);
        waitFor(() -> pending() == 1);
        PendingLocation row = PendingLocation.listAll(PendingLocation.class).get(0);
        assertEquals(-6.2, row.latitude, 1e-9);
        assertEquals(UtilDate.formatDateOnly(new Date()), row.localDate);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Allows 5 s of slack either way. For example, a trigger at now + 58000 ms gives |−2000| <
        // 5000 and passes; one at now + 66000 ms gives 6000 and fails.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        assertEquals(PostLocationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        run(SendLocationIntentService.class, started(SendLocationIntentService.class));
        waitFor(() -> pending() == 0);
        // Reads the day back through the server's history API for the same user and local date the
        // row carries.
        JsonObject day = call(token, "GET", "/v/3/user/history/user-date?user_id=" + me.id + "&local_date=" + row.localDate)
                .getAsJsonObject().getAsJsonObject("archive");
        assertEquals(106.8, day.getAsJsonArray("records").get(0).getAsJsonObject().get("longitude").getAsDouble(), 1e-9);
    }

    static ActivityDashboard launchDashboard() throws Exception {
        // Goes in through the launcher entry, so ActivityMain's own routing for a signed-in user
        // has to open the dashboard.
        launch(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return next(ActivityDashboard.class);
    }

    @Test
    public void queueUploadsInBatchesOfFiftyDropsOldRowsAndWaitsForNetwork() throws Exception {
        String token = registerUser("+6281300000102", "Queue Owner");
        ModelUser me = signIn(token);
        // Times are epoch seconds: row.time stores seconds, and the Date constructor gets them
        // multiplied by 1000.
        long now = System.currentTimeMillis() / 1000;
        // One row is stamped 25 hours back with that moment's own local date; it is the one the
        // upload is expected to drop.
        addRow(now - 25 * 3600, UtilDate.formatDateOnly(new Date((now - 25 * 3600) * 1000)));
        for (int i = 0; i < 120; i++) {
            // 120 rows stamped now−600 through now−481 s, one second apart, giving a definite
            // oldest-first order for batching.
            addRow(now - 600 + i, UtilDate.formatDateOnly(new Date()));
        }
        final List<Intent> allSent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                allSent.add(intent);
            }
        }, new IntentFilter(SendLocationIntentService.EVENT_ALL_SENT));

        // offline: nothing is sent and the connectivity receiver is switched on
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored; a null active network then reads as
        // offline.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run(SendLocationIntentService.class, new Intent(app(), SendLocationIntentService.class));
        // All 121 rows are still queued, including the 25-hour-old one, so stale rows are only
        // dropped on a run that has a network.
        assertEquals(121, pending());
        assertTrue(receiverEnabled());

        // the network comes back: Android delivers CONNECTIVITY_CHANGE to the enabled receiver
        shadowOf(cm).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        // The restart that follows the connectivity broadcast is told apart from the earlier plain
        // start by its KEY_WAKEFUL extra being true.
        Intent retry = started(SendLocationIntentService.class);
        assertTrue(retry.getBooleanExtra("KEY_WAKEFUL", false));
        run(SendLocationIntentService.class, retry);
        // the row older than 24 h is dropped, the 50 oldest others are sent, and the service starts again
        waitFor(() -> pending() == 70);
        Intent again = started(SendLocationIntentService.class);
        run(SendLocationIntentService.class, again);
        // 70 − 50 = 20. No EVENT_ALL_SENT has been broadcast yet, because rows remain.
        waitFor(() -> pending() == 20);
        assertTrue(allSent.isEmpty());
        run(SendLocationIntentService.class, started(SendLocationIntentService.class));
        // The last 20 go in one short batch. Emptying the queue broadcasts EVENT_ALL_SENT once,
        // switches the receiver off and starts no further run.
        waitFor(() -> pending() == 0 && allSent.size() == 1);
        assertFalse(receiverEnabled());
        assertNull(started(SendLocationIntentService.class));
        String yesterday = UtilDate.formatDateOnly(new Date((now - 25 * 3600) * 1000));
        JsonObject today = call(token, "GET", "/v/3/user/history/user-date?user_id=" + me.id + "&local_date=" + UtilDate.formatDateOnly(new Date()))
                .getAsJsonObject();
        // The server's prevDate for today must not be the dropped row's date; a null prevDate also
        // passes. This shows the 25-hour-old row never reached the server.
        assertTrue(today.get("prevDate").isJsonNull() || !yesterday.equals(today.get("prevDate").getAsString()));
    }

    /**
     * Writes a queue row directly at -6.2, 106.8. The time is in epoch seconds, and localDate is
     * passed separately so a test can pair an old time with that time's own date.
     */
    private static void addRow(long time, String localDate) {
        PendingLocation row = new PendingLocation();
        row.time = time;
        row.latitude = -6.2;
        row.longitude = 106.8;
        row.localDate = localDate;
        row.save();
    }

    @Test
    public void postLocationWithoutSignInOrFix() throws Exception {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // not signed in: nothing recorded, only the next run scheduled
        ShymapClient.setToken(null);
        Robolectric.buildService(PostLocationService.class, new Intent(app(), PostLocationService.class)).create().startCommand(0, 1);
        waitFor(() -> true);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // signed in with the app in front but no fix yet: a ping, then the next run
        signIn(registerUser("+6281300000103", "No Fix"));
        // Counts one visible screen without launching any, so the service sees the app as in
        // front.
        ShymapApplication.incrementActivityCount();
        Robolectric.buildService(PostLocationService.class, new Intent(app(), PostLocationService.class)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
        // No fix was ever set in this test, so no row is recorded and no upload is started; only
        // the next alarm shows that the run finished.
        assertEquals(0, pending());
        assertNull(started(SendLocationIntentService.class));
    }
}
