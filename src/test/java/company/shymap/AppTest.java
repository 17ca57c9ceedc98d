/*
 * Robolectric base for tests that drive the app end to end against a ShymapServer. Before each
 * test the shared server is started if needed, server_url is stored, the LocalBroadcastManager
 * singleton is reset and a GPSService binder is registered. After each test the main looper is
 * pumped until Retrofit worker threads go quiet, and the server stops after the class. Subclasses
 * use call and registerUser to reach the server directly, signIn to load the result into
 * ShymapClient, and runServices, fix, waitFor, next and shows to push the app and inspect its
 * screens.
 */
package company.shymap;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import shymapserver.ShymapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the server replacement runs in-process on a free loopback port and the app's
 * server_url setting points at it; helpers drive the app as Android would and wait for its replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ShymapServer server;
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            // Port 0 asks for any free port; baseUrl reads back the one chosen through getPort.
            server = new ShymapServer(0);
            server.start();
        }
        // commit writes synchronously, so the setting is stored before the test goes on.
        prefs().edit().putString("server_url", baseUrl()).commit();
        // Screens of earlier tests in this JVM stay registered in the process-wide LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Android creates a bound service on bindService; Robolectric needs to be handed it.
        Application app = RuntimeEnvironment.getApplication();
        // A new GPSService is built and created for every test, and its onBind result is the
        // binder the app's connection receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class),
                Robolectric.setupService(GPSService.class).onBind(null));
    }

    /** Lets replies still on their way reach this test's app instead of the next test's. */
    @After
    public void letRepliesArrive() throws Exception {
        // After 5 s it gives up silently rather than failing, so a stuck worker only delays the
        // next test.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads whose names start with Retrofit- count as busy, except the one named
                // exactly Retrofit-Idle.
                busy |= thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle");
            }
            if (!busy) {
                return;
            }
            Thread.sleep(20);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the services the app has started, as Android would, until none is left. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each started-service intent is taken off the queue once, so a service started by another
        // service is picked up on a later pass of the loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class type = Class.forName(i.getComponent().getClassName());
            // Only IntentService subclasses are run, through create and then handleIntent on this
            // thread; other started services are dropped.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type, i).create().handleIntent();
            }
            // A condition that is already true idles the main looper once, which delivers whatever
            // the service posted.
            waitFor(() -> true);
        }
    }

    /** Gives the app a GPS fix as Android's LocationManager would. */
    protected static void fix(double latitude, double longitude) throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // the app asks for fixes at most every 10 s: let that time pass as on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The elapsed-realtime stamp is taken after the 11 s advance, so it matches the advanced
        // shadow clock instead of lying 11 s behind it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Idles the main looper once, so work posted in reaction to the location has run before
        // the caller checks anything.
        waitFor(() -> true);
    }

    protected static String baseUrl() {
        // Valid only after pointAppAtServer has started the server; before that, server is null.
        return "http://127.0.0.1:" + server.getPort();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10 s limit is wall-clock time, not looper time, because replies come from real
        // network threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that the app starts, checks its class and creates it. */
    protected static <T extends Activity> T next(final Class<T> type) throws Exception {
        // A one-element array lets the anonymous Callable pass the intent back out, because
        // captured locals must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // ready to take clicks.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Creates the activity that the app started last, whatever its class; null when none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class is known only by name at run time, so a raw Class is used, and that is why the
        // unchecked warnings are suppressed.
        return next == null ? null : (Activity) Robolectric.buildActivity((Class) Class.forName(next.getComponent().getClassName()), next).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** True when a shown TextView below root has this text. */
    protected static boolean shows(View root, String text) {
        // isShown needs the view and all its ancestors to be visible, so hidden views with the
        // same text do not match.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One call to the server as another device would make it: returns the envelope's data. */
    protected static JsonElement call(String token, String method, String pathAndQuery) throws Exception {
        Request.Builder request = new Request.Builder().url(baseUrl() + pathAndQuery)
                .method(method, method.equals("GET") ? null : RequestBody.create(null, new byte[0]));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        JsonObject reply = JsonParser.parseString(HTTP.newCall(request.build()).execute().body().string()).getAsJsonObject();
        // The whole reply is the failure message, so a refused call shows the server's answer.
        assertEquals(reply.toString(), true, reply.get("status").getAsBoolean());
        return reply.get("data");
    }

    /** Registers a user by phone through the server's own sign-up; returns its session token. */
    protected static String registerUser(String phone, String name) throws Exception {
        // Phone sign-up takes three steps: request a code, verify it with the code the server
        // recorded to get a temporary token, then sign in with that token for the session token.
        call(null, "POST", "/v/3/phoneauths/registerPhone?phone=" + phone + "&country_code=ID");
        JsonElement verify = call(null, "POST", "/v/3/phoneauths/registerVerify?phone=" + phone + "&country_code=ID&verify_code=" + server.lastCode(phone));
        String temporary = verify.getAsJsonObject().get("token").getAsString();
        String token = call(temporary, "POST", "/auths/signin?DevicePlatform=Android").getAsJsonObject().get("token").getAsString();
        // Only spaces are percent-encoded by hand; any other character in name goes into the URL
        // as given.
        call(token, "POST", "/v/3/user/changeProfile?name=" + name.replace(" ", "%20"));
        return token;
    }

    /** Signs the app in as that user the way sign-in leaves it: token and user stored. */
    protected static ModelUser signIn(String token) throws Exception {
        ShymapClient.setToken(token);
        ShymapClient.getInstance().storeToken(RuntimeEnvironment.getApplication());
        JsonElement me = call(token, "GET", "/v/3/user/me");
        // The /me data is an array; its first element is parsed with the client's own deserializer
        // rather than a plain Gson.
        ModelUser user = ShymapClient.getInstance().getGsonDeserializer().fromJson(me, ModelUser[].class)[0];
        ShymapClient.setUser(RuntimeEnvironment.getApplication(), user);
        assertNotNull(ShymapClient.getUser());
        return user;
    }
}
