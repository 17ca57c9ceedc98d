/*
 * Drives the sign-up and sign-in flows end to end. Each test starts ActivityMain through
 * launchMain, follows the activities it starts with next and nextIntent, clicks views, and closes
 * alerts with ok. It then checks the stored token and user through ShymapClient and against the
 * server's /v/3/user/me. registerUser, call, server, prefs, launch, next and waitFor come from
 * AppTest. Screens started for a result get that result back through returnResult. The Facebook
 * session is cleared before each test, because it is process-wide.
 */
package company.shymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityIntro;
import company.shymap.ui.ActivityIntroSet;
import company.shymap.ui.ActivityIntroSetDialog;
import company.shymap.ui.ActivityIntroSetRegistration;
import company.shymap.ui.ActivityIntroSetVerify;
import company.shymap.ui.ActivitySelectCountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, phone sign-up and sign-in (typed code or SMS), Facebook sign-in and country choice, from
 * ActivityMain as the launcher opens it, against the server replacement.
 */
public class SignInJobsTest extends AppTest {

    /** No Facebook session kept from an earlier test in this JVM. */
    @Before
    public void freshProcessState() {
        resetProcessState();
    }

    /**
     * Static and package-visible, so other tests can clear the session too; setting null drops any
     * session an earlier test opened.
     */
    static void resetProcessState() {
        Session.setActiveSession(null);
    }

    @Test
    public void launchRoutesByTokenAndUser() throws Exception {
        // registerUser returns the new user's token without storing it, so the first launch has no
        // token and the start routes to the intro.
        String token = registerUser("81230000001", "Budi Santoso");
        launchMain(new Intent());
        next(ActivityIntro.class);

        // Setting and storing the token makes the next launch count as signed in, and the
        // dashboard route fills ShymapClient's user.
        ShymapClient.setToken(token);
        ShymapClient.getInstance().storeToken(RuntimeEnvironment.getApplication());
        launchMain(new Intent());
        next(ActivityDashboard.class);
        assertEquals("Budi Santoso", ShymapClient.getUser().users_oauth_name);
        // Recreating the client instance proves the user was persisted, not only held in memory.
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals("Budi Santoso", ShymapClient.getUser().users_oauth_name);

        // With a stored user the server is not asked, so even a down server leads to the dashboard.
        serverDown();
        launchMain(new Intent());
        next(ActivityDashboard.class);
        // With the stored user cleared, the start must fetch it. Against the down server that
        // fails, shows the error alert and falls back to the intro.
        ShymapClient.setUser(RuntimeEnvironment.getApplication(), null);
        launchMain(new Intent());
        ok("Failed fetching data. Try logging in again");
        next(ActivityIntro.class);
    }

    @Test
    public void notificationsOpenChatOrWhoMoveTab() throws Exception {
        signIn(registerUser("81230000002", "Rina Wati"));
        long sender = userId(registerUser("81230000003", "Agus Salim"));

        // A type 1 notification from a known sender opens the chat with that user, and the started
        // intent carries the user as JSON in its user extra.
        launchMain(new Intent().putExtra("messageNotif", "{\"type\":1,\"data\":{\"type\":0,\"text\":\"Hi\",\"sender\":{\"id\":" + sender + ",\"name\":\"Agus Salim\"}}}"));
        Intent chat = nextIntent();
        assertEquals(ActivityChatFriend.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("user").contains("\"Agus Salim\""));

        // An unknown sender id falls back to the dashboard instead of a chat.
        launchMain(new Intent().putExtra("messageNotif", "{\"type\":1,\"data\":{\"sender\":{\"id\":987654}}}"));
        assertEquals(ActivityDashboard.class.getName(), nextIntent().getComponent().getClassName());

        // A type 14 notification opens the dashboard on tab 2, with the sender selected and
        // tabWhomove selected.
        launchMain(new Intent().putExtra("userplacetrackingNotif",
                "{\"type\":14,\"data\":{\"type\":\"arrive\",\"sender\":{\"id\":" + sender + ",\"name\":\"Agus Salim\"}}}"));
        ActivityDashboard dashboard = next(ActivityDashboard.class);
        assertEquals(2, dashboard.getIntent().getIntExtra("tab_pos", -1));
        assertEquals(Long.valueOf(sender), dashboard.getWhomoveSelectUserId());
        assertEquals("Agus Salim", dashboard.getWhomoveUser().users_oauth_name);
        assertTrue(dashboard.findViewById(R.id.tabWhomove).isSelected());
    }

    @Test
    public void phoneRegistrationWithSmsCodeAndPhoto() throws Exception {
        // On the new-user path the verify screen has a Registration title, a disabled resend
        // button with a countdown such as (90 s), and the SMS receiver enabled.
        ActivityIntroSetVerify verify = toVerify(R.id.btnnewuser, "81230000010", "Indo", "Indonesia (+62)");
        assertEquals("Registration", ((TextView) verify.findViewById(R.id.titleHeader)).getText().toString());
        assertFalse(verify.findViewById(R.id.btnactionintoset_resend).isEnabled());
        assertTrue(((TextView) verify.findViewById(R.id.textCountdown)).getText().toString().matches("\\(\\d+ s\\)"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, smsReceiverState());

        // The SMS carries the code the server last issued for this number. Reading it advances to
        // registration, disables the receiver and removes the pending-verification preference.
        receiveSms("Your WhoMove verification code is " + server.lastCode("81230000010"));
        ActivityIntroSetRegistration registration = next(ActivityIntroSetRegistration.class);

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, smsReceiverState());
        assertFalse(prefs().contains(ActivityIntroSetVerify.PREFERENCES_INTRO_VERIFY));

        // The 20-character cap is checked before the real name is typed.
        typeTooLong(registration, R.id.textuserregistration, R.id.lengthusername);
        ((EditText) registration.findViewById(R.id.textuserregistration)).setText("Dewi Lestari");
        // The icon opens the image picker dialog, and pickFromGallery answers it with a file.
        registration.findViewById(R.id.iconuserregistration).performClick();
        pickFromGallery(registration);
        registration.findViewById(R.id.btnactionintosetregistration).performClick();
        next(ActivityDashboard.class);
        assertNull(shownDialog());

        // The server stores the number with the country prefix, so 81230000010 chosen under
        // Indonesia (+62) becomes 6281230000010. The photo the client cached must equal the
        // server's.
        JsonObject me = call(token(), "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Dewi Lestari", me.get("users_oauth_name").getAsString());
        assertEquals("6281230000010", me.get("users_oauth_username").getAsString());
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals("Dewi Lestari", ShymapClient.getUser().users_oauth_name);
        assertEquals(me.get("users_oauth_photo").getAsString(), ShymapClient.getUser().users_oauth_photo);
        assertEquals("ID", ShymapClient.getUser().country.code);
    }

    @Test
    public void phoneSignInWithTypedCode() throws Exception {
        registerUser("81230000020", "Sari Dewi");
        // The number is typed with a leading 0, and the server's last code is looked up by that
        // same typed string.
        ActivityIntroSetVerify verify = toVerify(R.id.btnsignin, "081230000020", "Indo", "Indonesia (+62)");
        enterCode(verify, server.lastCode("081230000020"));
        next(ActivityDashboard.class);

        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals("Sari Dewi", ShymapClient.getUser().users_oauth_name);
        assertEquals("Sari Dewi", call(token(), "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("users_oauth_name").getAsString());
    }

    @Test
    public void wrongCodeRefusedAndResendAfterCooldown() throws Exception {
        registerUser("81230000030", "Joko Widodo");
        ActivityIntroSetVerify verify = toVerify(R.id.btnsignin, "81230000030", "Indo", "Indonesia (+62)");
        String code = server.lastCode("81230000030");
        // Choosing 2222 when the real code is 1111, and 1111 otherwise, guarantees a code that
        // must be refused.
        enterCode(verify, code.equals("1111") ? "2222" : "1111");
        ok("Error verifying: Wrong verification code");
        assertFalse(verify.isFinishing());
        assertFalse(ShymapClient.hasLoginToken());

        // The user leaves; back after the 90 s cooldown, the start reopens the pending verification.
        prefs().edit().putLong(ActivityIntroSetVerify.PREFERENCES_COOLDOWN_TIME, System.currentTimeMillis() - 1000).commit();
        launchMain(new Intent());
        next(ActivityIntro.class);
        next(ActivityIntroSet.class);
        verify = next(ActivityIntroSetVerify.class);
        assertTrue(verify.findViewById(R.id.btnactionintoset_resend).isEnabled());
        verify.findViewById(R.id.btnactionintoset_resend).performClick();
        ok(verify.getString(R.string.shymap_action_intro_set_success_alert));
        // After a resend the button is disabled again until the next cooldown.
        assertFalse(verify.findViewById(R.id.btnactionintoset_resend).isEnabled());
        enterCode(verify, server.lastCode("81230000030"));
        next(ActivityDashboard.class);
        assertEquals("Joko Widodo", ShymapClient.getUser().users_oauth_name);
    }

    @Test
    public void serverDownOrTakenPhoneSaysSo() throws Exception {
        registerUser("81230000040", "Tono Hartono");
        ActivityIntroSet set = toPhone(R.id.btnnewuser, "81230000040", "Indo", "Indonesia (+62)");
        // Confirming an already registered number on the new-user path gives the server's
        // already-registered alert.
        confirmPhone(set);
        ok("This phone number is already registered. Please sign in instead.");

        // With the server unreachable, the network error alert shows and no further activity is
        // started.
        serverDown();
        confirmPhone(set);
        alert(set.getString(Constants.TEXT_ERROR_NETWORK));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookSignInAsksCountryOnce() throws Exception {
        // The Facebook user id given to Session becomes the account's username on the server.
        Session.setFacebookUserId("100000000000777");
        ActivityIntroSet set = introSet(R.id.btnsignin);
        clickFacebook(set);
        ActivitySelectCountry select = next(ActivitySelectCountry.class);
        // A new Facebook user has no country yet, so the country screen opens with its prompt;
        // searching Singa leaves exactly one row, which sets SG.
        ok("Please select the country you currently live in");
        chooseCountry(select, "Singa");
        next(ActivityDashboard.class);
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals("SG", ShymapClient.getUser().country.code);
        JsonObject me = call(token(), "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("100000000000777", me.get("users_oauth_username").getAsString());
        assertEquals("SG", me.getAsJsonObject("country").get("code").getAsString());

        // Signing in again: the user has a country now, so the dashboard opens at once.
        ShymapClient.getInstance().clearToken(RuntimeEnvironment.getApplication());
        set = introSet(R.id.btnsignin);
        clickFacebook(set);
        next(ActivityDashboard.class);
        assertTrue(ShymapClient.hasLoginToken());
    }

    // ---- steps

    static Activity launchMain(Intent extras) {
        // The launcher's action and category are added to the caller's intent, so extras such as
        // notifications ride on an ordinary start.
        return launch(ActivityMain.class, extras.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches the app and opens the intro's sign-in (or new user) screen. */
    private static ActivityIntroSet introSet(int button) throws Exception {
        launchMain(new Intent());
        next(ActivityIntro.class).findViewById(button).performClick();
        return next(ActivityIntroSet.class);
    }

    static Intent nextIntent() throws Exception {
        // The one-element array lets the lambda keep the intent it polled. waitFor repeats until a
        // started activity is recorded, and each poll takes that start off the queue.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static ActivityIntroSet toPhone(int button, String phone, String search, String shown) throws Exception {
        ActivityIntroSet set = introSet(button);
        set.findViewById(R.id.layoutcountry).performClick();
        // The country screen answers by result, so its choice is handed back before the shown
        // country name is checked.
        returnResult(set, chooseCountry(next(ActivitySelectCountry.class), search));
        assertEquals(shown, ((TextView) set.findViewById(R.id.textnamecountry)).getText().toString());
        ((EditText) set.findViewById(R.id.textPhone)).setText(phone);
        return set;
    }

    private static ActivityIntroSetVerify toVerify(int button, String phone, String search, String shown) throws Exception {
        ActivityIntroSet set = toPhone(button, phone, search, shown);
        confirmPhone(set);
        // The verify screen is taken only after the success alert is closed.
        ok(set.getString(R.string.shymap_action_intro_set_success_alert));
        return next(ActivityIntroSetVerify.class);
    }

    private static void confirmPhone(ActivityIntroSet set) throws Exception {
        // The confirm dialog repeats the typed phone; its OK finishes it, and returnResult passes
        // that result to the phone screen.
        set.findViewById(R.id.btnactionintoset).performClick();
        ActivityIntroSetDialog dialog = next(ActivityIntroSetDialog.class);
        assertEquals(((TextView) set.findViewById(R.id.textPhone)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.textPhone)).getText().toString());
        dialog.findViewById(R.id.btnactionintoset_ok).performClick();
        returnResult(set, dialog);
    }

    private static ActivitySelectCountry chooseCountry(ActivitySelectCountry select, String search) {
        ((EditText) select.findViewById(R.id.textsearch)).setText(search);
        ListView list = (ListView) select.findViewById(R.id.listView);
        // The search must narrow the list to a single country, so a vague or wrong search fails
        // here instead of picking a wrong row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return select;
    }

    /** Hands the finished child's result to its caller, as Android does. */
    private static void returnResult(Activity caller, Activity child) {
        // Asserting that the child finished catches a screen that did not close before its result
        // is passed on.
        assertTrue(child.isFinishing());
        // The child's own intent tells the caller's shadow which startActivityForResult call this
        // result answers.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void enterCode(ActivityIntroSetVerify verify, String code) {
        ((EditText) verify.findViewById(R.id.textVerifyCode)).setText(code);
        verify.findViewById(R.id.btnactionintoset).performClick();
    }

    /** Clicks the Facebook button (it has no id; it follows the phone form's button). */
    private static void clickFacebook(ActivityIntroSet set) {
        ViewGroup form = (ViewGroup) set.findViewById(R.id.btnactionintoset).getParent();
        // The button is the sibling right after btnactionintoset in the same parent; the text
        // check fails if the layout order changes.
        TextView button = (TextView) form.getChildAt(form.indexOfChild(set.findViewById(R.id.btnactionintoset)) + 1);
        assertEquals("Log in with Facebook", button.getText().toString());
        button.performClick();
    }

    /** An incoming SMS as Android delivers it: SMS_RECEIVED with a GSM SMS-DELIVER pdu (UCS-2 text). */
    private static void receiveSms(String text) throws Exception {
        // UTF-16BE gives the text in UCS-2 form. The header ends with the body length in bytes,
        // which must fit in one byte.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x26, 0x18, 0x32, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x51, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length};
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        // Sent through the application, so SMSBroadcastReceiver gets the pdus array and the 3gpp
        // format in the same extras the platform uses.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    /**
     * Reads whether SMSBroadcastReceiver is enabled; the verify screen turns it on while waiting
     * and off once a code arrives.
     */
    private static int smsReceiverState() {
        return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(
                new ComponentName(RuntimeEnvironment.getApplication(), SMSBroadcastReceiver.class));
    }

    /** Picks a small image in the gallery that the screen's ImagePickerHelper dialog offers. */
    static void pickFromGallery(Activity activity) throws Exception {
        // Row 1 of the picker dialog's list is taken as the gallery choice.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        File image = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A small real JPEG gives the screen a file it can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker's started intent is taken with nextIntent and answered as RESULT_OK with the
        // file's Uri.
        shadowOf(activity).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    static void serverDown() {
        // Points the client's server_url preference at a local port with nothing expected to
        // listen, so requests fail.
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
    }

    /** The token sign-in stored. */
    static String token() {
        return prefs().getString("ShymapClient.token", null);
    }

    private static long userId(String token) throws Exception {
        // The id comes from the first element of the array that /v/3/user/me returns.
        return call(token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
    }

    /** Types a 26-character text into the field: it keeps the first 20 and the counter reads 20/20. */
    static void typeTooLong(Activity activity, int field, int counter) {
        String text = "Rudi Hartono Wibisono Jaya";
        ((EditText) activity.findViewById(field)).setText(text);
        assertEquals(text.substring(0, 20), ((TextView) activity.findViewById(field)).getText().toString());
        assertEquals("20/20", ((TextView) activity.findViewById(counter)).getText().toString());
    }

    /** The shown alert (not a progress dialog) with this message, once it appears. */
    static AlertDialog alert(final String message) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        // Each poll scans every dialog shown so far, and the last match wins. Progress dialogs are
        // skipped because they extend AlertDialog.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                            && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                        found[0] = (AlertDialog) d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Closes that alert with its OK button. */
    static void ok(String message) throws Exception {
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as the activity start that
        // follows the alert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog still on screen, or null. */
    static Dialog shownDialog() {
        // getShownDialogs also keeps dialogs already dismissed, so isShowing picks the one still
        // on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return d;
            }
        }
        return null;
    }
}
