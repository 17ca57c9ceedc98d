/*
 * Test helpers for the chat and group tests. Users, friendships, groups and messages are set up
 * directly through the server API. The app is then driven under Robolectric as Android would drive
 * it: from the launcher to the dashboard, into a chat and back. Pushes are built from the server's
 * own reply to a sent message and delivered as a broadcast to the single receiver the manifest
 * resolves. The dashboard's controller is kept in a static field that start fills, and openThread
 * and backToDashboard then move it through pause, stop, restart and resume, so start must come
 * first in each test.
 */
package company.shymap.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import company.shymap.ActivityMain;
import company.shymap.AppTest;
import company.shymap.R;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the chat and group job tests: users, the app's start, its services and pushes. */
abstract class ChatBase extends AppTest {
    /**
     * Counter behind each new user's phone number. Starting at 1000, the first user gets "+62811"
     * + 1001 + "00", which is +62811100100, so numbers never repeat within a run.
     */
    private static final AtomicInteger PHONES = new AtomicInteger(1000);

    /** A group owner made on the server with these users as members. */
    static long group(String[] owner, String name, String[]... members) throws Exception {
        // The group name goes into the query unescaped, so it must be plain letters and digits.
        // The new group's id is read from the reply's id field.
        long id = call(owner[0], "POST", "/v/3/user/group/group?name=" + name).getAsJsonObject().get("id").getAsLong();
        for (String[] m : members) {
            // Each member is invited and then approves with their own token, so after the loop
            // every listed user is a member.
            call(owner[0], "POST", "/v/3/user/group/inviteUsers?groupid=" + id + "&arr_userid[]=" + m[1]);
            call(m[0], "POST", "/v/3/user/group/approveInvitation?groupid=" + id);
        }
        return id;
    }

    /** A user signed up through the server: [token, id]. */
    static String[] user(String name) throws Exception {
        String token = registerUser("+62811" + PHONES.incrementAndGet() + "00", name);
        // The id is read from the first element of the /me reply. The pair [token, id] is the form
        // every other helper takes its users in.
        return new String[] {token, call(token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString()};
    }

    static void befriend(String[] a, String[] b) throws Exception {
        // Friendship takes both sides: a asks for b, then b accepts using a's id.
        call(a[0], "POST", "/v/3/user/friend/friend?userid_friend=" + b[1] + "&addmethod=1");
        call(b[0], "PUT", "/v/3/user/friend/friend/" + a[1]);
    }

    static JsonObject say(String[] from, String[] to, String text) throws Exception {
        // Only spaces are escaped, so the text must avoid other characters that have a meaning in
        // a URL query. The server's reply is returned so pushMessage can build the push for it.
        return call(from[0], "POST", "/v/3/user/message?userid=" + to[1] + "&type=0&text=" + text.replace(" ", "%20")).getAsJsonObject();
    }

    /** The type 1 push the server would send the receiver of this 1:1 message. */
    static void pushMessage(JsonObject sent) throws Exception {
        // The copy keeps every field of the sent message. otheraccount is set to the sender's
        // account because, on the receiver's side, the other party is the sender.
        JsonObject message = sent.deepCopy();
        message.add("otheraccount", sent.get("account"));
        JsonObject sender = new JsonObject();
        sender.addProperty("id", sent.getAsJsonObject("account").get("id").getAsLong());
        JsonObject data = new JsonObject();
        data.add("message", message);
        data.add("sender", sender);
        data.addProperty("type", 0);
        data.addProperty("text", sent.get("messages_text").getAsString());
        data.addProperty("message_new", 1);
        data.addProperty("thread_unread", 1);
        JsonObject payload = new JsonObject();
        payload.addProperty("type", 1);
        payload.add("data", data);
        push(payload.toString());
    }

    /** The other user's view of their chat with peer, newest first. */
    static JsonArray chatOf(String[] who, String[] peer) throws Exception {
        // Only the first 50 messages are fetched, which covers every chat these tests build.
        return call(who[0], "GET", "/v/3/user/thread/message?user_id=" + peer[1] + "&offset=0&limit=50").getAsJsonObject().getAsJsonArray("data");
    }

    static JsonObject newest(String[] who, String[] peer) throws Exception {
        // Throws if the chat is still empty, since JsonArray.get fails on a missing index.
        return chatOf(who, peer).get(0).getAsJsonObject();
    }

    /** Signed in as me, launches the app as the launcher does and returns the dashboard it opens. */
    static ActivityDashboard start(String[] me) throws Exception {
        signIn(me[0]);
        launch(ActivityMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Robolectric records the activity that ActivityMain starts but does not start it. So the
        // next started intent is read, checked to be the dashboard's, and used to build the
        // dashboard here.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), i.getComponent().getClassName());
        // setup takes the dashboard through create, start and resume. The controller is kept so
        // later helpers can move its lifecycle.
        dashboard = Robolectric.buildActivity(ActivityDashboard.class, i).setup();
        runServices();
        return dashboard.get();
    }

    /**
     * Set by start. Later helpers move this controller, not the activity, so the dashboard's
     * lifecycle stays in step with what the tests do on screen.
     */
    static ActivityController<ActivityDashboard> dashboard;

    /** Back from a chat: the dashboard below gets the intent the chat started (CLEAR_TOP, SINGLE_TOP). */
    static ActivityDashboard backToDashboard(ActivityChatFriend chat) throws Exception {
        // onBackPressed makes the chat start the dashboard's intent. That intent is read back and
        // given to the existing controller, which openThread left stopped, so restart comes before
        // newIntent and resume.
        chat.onBackPressed();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), i.getComponent().getClassName());
        dashboard.restart().newIntent(i).resume();
        // waitFor with a condition already met: the same settle step that follows each action in
        // these helpers.
        waitFor(() -> true);
        return dashboard.get();
    }

    /** From the dashboard's chat tab, opens the thread whose row shows text. */
    static ActivityChatFriend openThread(ActivityDashboard dash, final String text) throws Exception {
        final ListView list = (ListView) dash.findViewById(R.id.listView);
        // The row may come from a later load, so this waits until some child shows text before
        // scanning.
        waitFor(() -> shows(list, text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                // Child indexes count visible rows only, so the adapter position adds the first
                // visible position. With position 3 at the top and a match at child 2, the click
                // goes to position 5. If no visible child matches, nothing is clicked and next
                // then fails.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                break;
            }
        }
        // The dashboard is paused and stopped by hand because the chat now covers it. This is the
        // state backToDashboard's restart expects.
        dashboard.pause().stop();
        return next(ActivityChatFriend.class);
    }

    /** Delivers a push as GCM would: the RECEIVE broadcast to the app's receiver, then its service. */
    static void push(String payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The RECEIVE action, with the package as category, is what the push receiver's intent
        // filter must match. The payload string rides in the payload extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("payload", payload);
        deliver(intent);
        runServices();
    }

    /** Delivers a broadcast to the app's manifest receiver that Android resolves for it (enabled ones only). */
    static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one enabled receiver must match, or the assertion fails before anything is
        // delivered.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        // The receiver is created from its manifest class name, so it needs a public no-argument
        // constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        // Android attaches a pending result before onReceive. Here a private shadow factory makes
        // an ordered one with code 0 and no data or extras, so the receiver's calls on its result
        // have one to act on.
        Method create = ShadowBroadcastPendingResult.class.getDeclaredMethod("create", int.class, String.class, Bundle.class, boolean.class);
        create.setAccessible(true);
        BroadcastReceiver.class.getMethod("setPendingResult", BroadcastReceiver.PendingResult.class).invoke(receiver, create.invoke(null, 0, null, null, true));
        receiver.onReceive(app, intent);
        // Services the receiver started run before the method returns.
        runServices();
    }

    static void click(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        view.performClick();
        waitFor(() -> true);
    }

    /** Presses a button of the dialog on screen. */
    static void answer(int which) throws Exception {
        // Takes the most recent alert dialog, so one must have been shown. which is one of
        // DialogInterface's BUTTON constants, such as YES.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        waitFor(() -> true);
    }

    /** The started child finished: its result goes back to the parent that asked for it. */
    static void finishInto(Activity parent, Activity child) throws Exception {
        // The child must already be finishing. Its result code and data are handed to the parent
        // with the intent it was started by, which the parent matches to its request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        waitFor(() -> true);
    }

    /** The first view with this id below root whose subtree shows text. */
    static View rowWith(View root, int id, String text) {
        // Checks the root before its children and descends depth-first, so the first match in
        // layout order wins. Returns null when nothing under root has this id and shows text.
        if (root.getId() == id && shows(root, text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = rowWith(((android.view.ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses Yes on the app's own yes/no dialog. */
    static void yes() throws Exception {
        // This Yes is the app's own button, found by id rather than an AlertDialog button, so
        // answer cannot press it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesCenterIconDialog).performClick();
        waitFor(() -> true);
    }

    /**
     * The positive button, used both for the app's OK alerts and for Yes.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
