/*
 * Builds the fixtures that the social screen tests share. It registers users with unique phones on
 * the server, makes them friends, and posts news and location fixes over HTTP. It then drives the
 * app under Robolectric: it starts the app signed in, opens a dashboard tab, lays out list rows so
 * that they exist, answers dialogs, passes results between screens and runs the GCM intent service
 * on the test thread. dashboard() stores its controller in a static field, so it has to run before
 * pauseResume().
 */
package company.shymap.social;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import company.shymap.ActivityMain;
import company.shymap.AppTest;
import company.shymap.GcmIntentService;
import company.shymap.ui.ActivityDashboard;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the social jobs' tests: users, friendships, news, the dashboard and pushes. */
public abstract class SocialTest extends AppTest {

    /**
     * Seeded from the clock modulo 100000, so separate runs start at different numbers, and
     * atomic, so each user() call in a run gets a new one.
     */
    private static final AtomicInteger PHONE = new AtomicInteger((int) (System.nanoTime() % 100000));

    /** A user: token and id. */
    protected static class User {
        String token;
        long id;
        String name;
        String phone;
    }

    protected static User user(String name) throws Exception {
        User u = new User();
        u.name = name;
        // Example: a counter value of 12345 gives 1000000000 + 12345 * 7 = 1000086415, so the
        // phone is "81000086415". A seed below 100000 keeps the sum at ten digits, so the phone
        // has eleven.
        u.phone = "8" + (1000000000L + PHONE.incrementAndGet() * 7L);
        u.token = registerUser(u.phone, name);
        // The id comes from /me, whose reply is an array with this user first.
        u.id = call(u.token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
        return u;
    }

    protected static void befriend(User a, User b) throws Exception {
        // b's PUT on a's id comes after a's POST naming b, which is the request it answers.
        call(a.token, "POST", "/v/3/user/friend/friend?addmethod=1&userid_friend=" + b.id);
        call(b.token, "PUT", "/v/3/user/friend/friend/" + a.id);
    }

    /** Posts a news as that user (with a photo when photo is true, at a shop when vendor > 0); returns the activity. */
    protected static JsonObject postNews(User u, String text, boolean photo, long vendor) throws Exception {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("text", text);
        if (photo) {
            // The media part is three bytes with an image/jpeg type and the file name p.jpg, not a
            // real picture.
            body.addFormDataPart("media", "p.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}));
        }
        if (vendor > 0) {
            body.addFormDataPart("vendorid", String.valueOf(vendor));
        }
        Request request = new Request.Builder().url(baseUrl() + "/v/3/user/news/news").post(body.build())
                .header("Authorization", "Bearer " + u.token).build();
        String reply = new OkHttpClient().newCall(request).execute().body().string();
        // The caller gets the data object, which holds the posted news under "news".
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
    }

    /**
     * Set by dashboard() and used by pauseResume(), so pauseResume acts on the most recently
     * started dashboard. It is null before any dashboard() call.
     */
    protected static ActivityController<ActivityDashboard> controller;

    /** The dashboard goes behind another screen and comes back. */
    protected static void pauseResume() throws Exception {
        // Follows the order Android uses when another activity covers this one and then leaves:
        // pause and stop, then restart, start and resume.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> true);
    }

    /** Posts two location fixes of that user on that day (yyyy-MM-dd), making a day history. */
    protected static void dayHistory(User u, String day) throws Exception {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The day is read at 08:00 UTC and converted from milliseconds to epoch seconds. The
        // second fix is at t + 3600, one hour later, slightly south-east of the first.
        long t = format.parse(day + " 08:00").getTime() / 1000;
        String json = "{\"locations\":[{\"time\":" + t + ",\"latitude\":-6.176,\"longitude\":106.824,\"local_date\":\"" + day
                + "\"},{\"time\":" + (t + 3600) + ",\"latitude\":-6.19,\"longitude\":106.83,\"local_date\":\"" + day + "\"}]}";
        Request request = new Request.Builder().url(baseUrl() + "/v/3/user/location").header("Authorization", "Bearer " + u.token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        new OkHttpClient().newCall(request).execute().body().string();
    }

    /** Starts the app signed in as u and opens the dashboard tab with that button. */
    protected static ActivityDashboard dashboard(User u, int tabButton) throws Exception {
        signIn(u.token);
        launch(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // ActivityMain is expected to start the dashboard. The controller is built from that
        // started intent, checked by class name, so extras that ActivityMain put on it reach the
        // dashboard; setup() creates, starts and resumes it and makes it visible.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(ActivityDashboard.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityDashboard.class, started).setup();
        ActivityDashboard dashboard = controller.get();
        dashboard.findViewById(tabButton).performClick();
        waitFor(() -> true);
        return dashboard;
    }

    /** Delivers a GCM push with this payload JSON as Android would, and runs GcmIntentService on it. */
    protected static void push(String payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries GCM's receive action, the app's package as its category and the
        // payload as an extra. The app's receiver then has to start GcmIntentService for
        // runService to find it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", "gcm").putExtra("payload", payload));
        waitFor(() -> true);
        runService(GcmIntentService.class);
    }

    /** Runs the IntentService of that class that the app started, as Android would (its worker step on this thread). */
    protected static <T extends IntentService> void runService(Class<T> type) throws Exception {
        Intent started;
        // Takes started services off the queue and drops those of other classes until one of type
        // appears. If none was started, the queue yields null and the loop ends with an exception.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(type.getName()));
        org.robolectric.android.controller.ServiceController<T> service = Robolectric.buildService(type, started).create();
        // create() runs only onCreate, so no start command reaches the service. Its protected
        // onHandleIntent is therefore called by reflection with the started intent, on the test
        // thread, before the service is destroyed.
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), started);
        service.destroy();
        waitFor(() -> true);
    }

    /** The shown row view of list position pos. */
    protected static View row(final ListView list, final int pos) throws Exception {
        // The adapter must hold more than pos items before it can scroll to pos.
        waitFor(() -> list.getAdapter().getCount() > pos);
        list.setSelection(pos);
        waitFor(() -> {
            // Each poll measures and lays out the list at an explicit 480 by 4000 pixels, because
            // rows exist as children only after a layout pass. Children count from the first
            // visible position, so pos 20 with row 18 first is child 2.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return list.getChildAt(pos - list.getFirstVisiblePosition()) != null;
        });
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * The dialog last clicked by answer(). The latest dialog stays the same until a new one is
     * shown, so a repeat call waits for a different dialog instead of clicking this one again.
     */
    private static AlertDialog answered;

    /** Clicks this button of the next alert dialog the app shows. */
    protected static void answer(int which) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != answered
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answered = ShadowAlertDialog.getLatestAlertDialog();
        answered.getButton(which).performClick();
        waitFor(() -> true);
    }

    /** The view with that id inside the dashboard tab (0-based TAB_* position). */
    protected static View tabView(ActivityDashboard dashboard, int tab, int id) {
        // Tab fragments are tagged from 1, so tab 0 is "tab1" and tab 2 is "tab3". The fragment
        // must already exist and have its view.
        return dashboard.getSupportFragmentManager().findFragmentByTag("tab" + (tab + 1)).getView().findViewById(id);
    }

    /** The shown row of the list (laid out tall) whose views show this text; fails when none. */
    protected static View rowShowing(final ListView list, final String text) throws Exception {
        // A one-element array lets the lambda hand out the found row, since a lambda cannot assign
        // a local variable.
        final View[] found = new View[1];
        waitFor(() -> {
            // The list is laid out 6000 pixels tall, taller than row() uses, so more rows exist as
            // children at once. The first child that shows the text wins.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 6000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the list row showing text as a finger would (the list's item click). */
    protected static void tapRow(ListView list, String text) throws Exception {
        View row = rowShowing(list, text);
        // Passes the row's adapter position and id 0 to the list's item click listener, as a real
        // tap would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        waitFor(() -> true);
    }

    /** Clicks the view with this id in the latest plain Dialog the app showed. */
    protected static void dialogClick(int id) throws Exception {
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Hands the result a finished child screen set to the screen that started it. */
    protected static void returnResult(android.app.Activity parent, android.app.Activity child) throws Exception {
        // The parent receives the child's starting intent, result code and result intent, so its
        // onActivityResult runs with what the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor(() -> true);
    }

    protected static String text(JsonElement news) {
        return news.getAsJsonObject().getAsJsonObject("news").get("news_text").getAsString();
    }

    protected static boolean shown(View v) {
        // A missing view counts as not shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    protected static View find(ViewGroup root, int id) {
        return root.findViewById(id);
    }
}
