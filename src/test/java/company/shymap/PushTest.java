/*
 * Pushes are simulated as GCM delivers them: the ordered c2dm RECEIVE broadcast is sent, then the
 * GcmIntentService the receiver started is run. Each test then checks what the push left behind:
 * local broadcasts to open screens, the cached user counter, the launcher badge broadcast, the
 * status-bar notification, the heads-up overlay service and the lock-screen activity. Which of
 * these a push reaches depends on ShymapApplication's activity count and on the shadowed screen
 * and keyguard state each test sets. Setup resets the process through LocationTest, signs in one
 * user, registers a second user as sender, and records every local push payload.
 */
package company.shymap;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import company.shymap.model.ModelUser;
import company.shymap.service.response.ShymapUserCounterResponse;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityLockScreenNotif;
import company.shymap.utils.GCMHelper;
import company.shymap.utils.UtilDate;

import static company.shymap.HistoryTest.field;
import static company.shymap.LocationTest.app;
import static company.shymap.LocationTest.run;
import static company.shymap.LocationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as GCM delivers them (an ordered c2dm RECEIVE broadcast to the app's GcmBroadcastReceiver), the
 * status bar, heads-up and lock-screen notices they give, the launcher badge, and GCM registration.
 */
public class PushTest extends AppTest {

    /**
     * Payloads of every PUSH_NOTIF_ACTION local broadcast, in the order received; filled by the
     * receiver registered in setup.
     */
    private final List<String> localPushes = new ArrayList<>();
    private ModelUser me;
    private String myToken, senderToken;
    private long senderId;

    @Before
    public void signedInWithFriend() throws Exception {
        // Starts with no visible activity, so pushes are handled as if the app were in the
        // background, and with no badger kept from an earlier test.
        new LocationTest().freshProcess();
        // The phone number is built from nanoTime modulo 10^8, so registrations vary between runs.
        // The suffixes 1 and 2 give the two users distinct numbers.
        String phone = "+62813" + (System.nanoTime() % 100000000L);
        myToken = registerUser(phone + "1", "Push Owner");
        me = signIn(myToken);
        senderToken = registerUser(phone + "2", "Push Sender");
        senderId = userId(senderToken);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localPushes.add(intent.getStringExtra("payload"));
            }
        }, new IntentFilter(GcmIntentService.PUSH_NOTIF_ACTION));
    }

    static long userId(String token) throws Exception {
        return call(token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
    }

    /** GCM's delivery: an ordered broadcast to the app's receiver, then the service it starts runs. */
    static void push(String payload) throws Exception {
        // The category, the "from" extra and the payload extra make up the delivery. The ordered
        // broadcast reaches the app's receiver, and run then executes the service that receiver
        // started.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("company.shymap.whomove")
                .putExtra("from", "123").putExtra("payload", payload);
        app().sendOrderedBroadcast(intent, null);
        waitFor(() -> true);
        run(GcmIntentService.class, started(GcmIntentService.class));
    }

    private String sender() {
        // A JSON member to splice into payloads, naming the second user with an empty photo.
        return "\"sender\":{\"id\":" + senderId + ",\"name\":\"Push Sender\",\"photo\":\"\"}";
    }

    private static Notification notification() {
        // Looks the notice up by the single fixed NOTIFICATION_ID, so each push replaces the
        // previous one and null means nothing was posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    /** The badge ShortcutBadger's default badger asks the launcher for, as the app's last broadcast of it. */
    private static int badge() {
        // Keeps the badge_count of the last BADGE_COUNT_UPDATE broadcast. The result is -1 when
        // there is no such broadcast or it lacks the extra.
        int count = -1;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void messagePushInBackgroundShowsNotificationHeadsUpAndBadge() throws Exception {
        // Sends a real message through the server, so the payload embeds the message object
        // exactly as the recipient fetches it.
        long id = call(senderToken, "POST", "/v/3/user/message?userid=" + me.id + "&type=0&text=Hello%20there").getAsJsonObject().get("id").getAsLong();
        JsonObject message = call(myToken, "GET", "/v/3/user/message/" + id).getAsJsonObject();
        String payload = "{\"type\":1,\"data\":{\"message_new\":3,\"thread_unread\":1,\"type\":0,\"text\":\"Hello there\",\"message\":"
                + message + "," + sender() + "}}";
        push(payload);

        // The payload reaches local receivers unchanged.
        assertEquals(payload, localPushes.get(0));
        // message_new 3 from the payload becomes both the cached counter and the badge.
        assertEquals(3, DiskCacheManager.getFromJson("api.usercounter", ShymapUserCounterResponse.class).message_new);
        assertEquals(3, badge());
        Notification n = notification();
        assertEquals("Push Sender", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.sound);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), tap.getComponent().getClassName());
        // Tapping the notice opens ActivityMain with no extras.
        assertNull(tap.getExtras());

        // the screen is on: the heads-up overlay shows the message for 5 s; a tap opens the chat with the sender
        Intent headsUpIntent = started(HeadsUpNotifService.class);
        HeadsUpNotifService headsUp = Robolectric.buildService(HeadsUpNotifService.class, headsUpIntent).create().startCommand(0, 1).get();
        // Reads the service's private overlay view through HistoryTest.field.
        View overlay = (View) field(headsUp, "headsUp");
        assertTrue(shows(overlay, "Push Sender") && shows(overlay, "Hello there"));
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        overlay.performClick();
        next(ActivityMain.class);
        // Tapping the overlay goes through ActivityMain to the chat, and the chat's "user" extra
        // carries the sender's id.
        assertTrue(next(ActivityChatFriend.class).getIntent().getStringExtra("user").contains("\"id\":" + senderId));
    }

    @Test
    public void placePushWithScreenLockedShowsLockScreenThenWhomoveTab() throws Exception {
        // A non-interactive screen plus restricted input mode stand for a screen that is off and
        // locked.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        push("{\"type\":14,\"data\":{\"message_new\":2,\"type\":\"arrive\",\"time\":\"2026-01-02 03:04:00\",\"userplace\":{\"id\":7,\"name\":\"Office\"},"
                + sender() + "}}");
        assertEquals(2, badge());
        assertEquals("Arrived at Office", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While locked, the lock-screen activity is shown in place of the heads-up overlay.
        assertNull(started(HeadsUpNotifService.class));

        ActivityLockScreenNotif lock = next(ActivityLockScreenNotif.class);
        assertTrue((lock.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        View root = lock.getWindow().getDecorView();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The push time is parsed as UTC and then formatted with formatTimeHistory, so the lock
        // screen must read push times as UTC.
        assertTrue(shows(root, "Push Sender") && shows(root, "Arrived at Office") && shows(root, "2")
                && shows(root, UtilDate.formatTimeHistory(utc.parse("2026-01-02 03:04:00"))));
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // dims after 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wakeLock.isHeld());
        assertEquals(0, lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // "View" opens the app on the who-move tab with the sender selected
        lock.findViewById(R.id.buttonView).performClick();
        assertTrue(lock.isFinishing());
        next(ActivityMain.class);
        ActivityDashboard dashboard = next(ActivityDashboard.class);
        // tab_pos selects TAB_WHOMOVE. The fragment tagged tab3 is the one shown, with the push's
        // sender selected.
        assertEquals(ActivityDashboard.TAB_WHOMOVE, dashboard.getIntent().getIntExtra("tab_pos", -1));
        assertTrue(dashboard.getSupportFragmentManager().findFragmentByTag("tab3").isVisible());
        assertEquals(senderId, dashboard.getWhomoveUser().id);
    }

    @Test
    public void pushRules() throws Exception {
        // in the foreground a message only reaches the screens; no status bar, heads-up or lock screen
        ShymapApplication.incrementActivityCount();
        push("{\"type\":3,\"data\":{\"message_new\":4,\"locationshare\":1,\"user_id\":" + senderId + "}}");
        assertEquals(1, localPushes.size());
        assertEquals(4, DiskCacheManager.getFromJson("api.usercounter", ShymapUserCounterResponse.class).message_new);
        assertEquals(4, badge());
        // The second and third pushes (types 2 and 13) each add one local broadcast, making 2 and
        // then 3.
        push("{\"type\":2,\"data\":{\"user_id\":" + senderId + "}}");
        assertEquals(2, localPushes.size());
        push("{\"type\":13,\"data\":{\"user_id\":" + me.id + ",\"local_date\":\"2026-01-02\"}}");
        assertEquals(3, localPushes.size());
        // An unknown type such as 99 is not forwarded, so the count stays at 3.
        push("{\"type\":99,\"data\":{}}");
        assertEquals(3, localPushes.size());
        // A place push while in front still raises the badge to 5 but posts no notice, starts no
        // overlay and opens no activity.
        push("{\"type\":14,\"data\":{\"message_new\":5,\"type\":\"leave\",\"userplace\":{\"id\":7,\"name\":\"Office\"}," + sender() + "}}");
        assertEquals(5, badge());
        assertNull(notification());
        assertNull(started(HeadsUpNotifService.class));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // in the background: a sound at most once per 30 s
        ShymapApplication.decrementActivityCount();
        String leave = "{\"type\":14,\"data\":{\"message_new\":1,\"type\":\"leave\",\"userplace\":{\"id\":7,\"name\":\"Office\"}," + sender() + "}}";
        push(leave);
        assertEquals("Leave Office", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification().sound);
        push(leave);
        // The identical push sent straight after replaces the notice without a sound, because less
        // than 30 s have passed.
        assertNull(notification().sound);

        // the lock screen opened with the screen on and unlocked goes straight to the app
        ActivityLockScreenNotif lock = launch(ActivityLockScreenNotif.class, new Intent());
        assertTrue(lock.isFinishing());
        assertNull(next(ActivityMain.class).getIntent().getExtras());
    }

    @Test
    public void dashboardRegistersForPush() throws Exception {
        LocationTest.launchDashboard();
        waitFor(() -> prefs().getString(GCMHelper.PROPERTY_REG_ID, "").startsWith("gcm-"));
        final String regid = prefs().getString(GCMHelper.PROPERTY_REG_ID, "");
        waitFor(() -> regid.equals(pushIds().get(me.id)));
        // a stored id is reused while the app version stays; another version registers again
        pushIds().clear();
        LocationTest.launchDashboard();
        waitFor(() -> regid.equals(pushIds().get(me.id)));
        // An appVersion that cannot match the running app makes the stored id stale. The next
        // launch registers again, stores a different id and sends that one.
        prefs().edit().putInt("appVersion", -5).commit();
        LocationTest.launchDashboard();
        waitFor(() -> !regid.equals(pushIds().get(me.id)) && pushIds().get(me.id) != null);
        assertEquals(prefs().getString(GCMHelper.PROPERTY_REG_ID, ""), pushIds().get(me.id));
    }

    /** The registration ids the server keeps per user. */
    @SuppressWarnings("unchecked")
    private static Map<Long, String> pushIds() throws Exception {
        // Reads the server's per-user id map by reflection on its db object, so tests can both
        // read and clear it.
        return (Map<Long, String>) field(field(server, "db"), "pushIds");
    }
}
