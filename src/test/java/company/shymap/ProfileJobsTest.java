/*
 * Drives the settings tab's screens through their views against the test server. Most tests sign
 * in a fresh user through fromSettings, which opens the dashboard from the launcher, switches to
 * the settings tab, taps an entry and returns the activity it opened. The test then types into
 * fields and clicks buttons, calling SignInJobsTest's ok with each message it expects in turn.
 * Results are checked three ways: on screen, in the server's own records read with the user's
 * token or by reflection, and in ShymapClient's user after createInstance reloads it. Tests begin
 * from SignInJobsTest.resetProcessState, because the process state is shared between test classes.
 */
package company.shymap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityEditName;
import company.shymap.ui.ActivityEditUsername;
import company.shymap.ui.ActivityFeedback;
import company.shymap.ui.ActivityIntro;
import company.shymap.ui.ActivityListBlock;
import company.shymap.ui.ActivityProfileAdjustCover;
import company.shymap.ui.ActivityProfileEdit;
import company.shymap.ui.ActivityProfileUser;

import static company.shymap.SignInJobsTest.alert;
import static company.shymap.SignInJobsTest.launchMain;
import static company.shymap.SignInJobsTest.ok;
import static company.shymap.SignInJobsTest.nextIntent;
import static company.shymap.SignInJobsTest.pickFromGallery;
import static company.shymap.SignInJobsTest.serverDown;
import static company.shymap.SignInJobsTest.token;
import static company.shymap.SignInJobsTest.typeTooLong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings tab, feedback, profile edit (photo, name, username, cover), block list and logout, from
 * the dashboard the app opens for a signed-in user, against the server replacement.
 */
public class ProfileJobsTest extends AppTest {

    @Before
    public void freshProcessState() {
        SignInJobsTest.resetProcessState();
    }

    @Test
    public void settingsFeedbackNeedsEmailSubjectAndContent() throws Exception {
        ActivityFeedback feedback = fromSettings("81240000001", "Lina Marlina", R.id.buttonContactUs, ActivityFeedback.class);
        // The feedback screen is filled in with the signed-in user's display name.
        assertEquals("Lina Marlina", ((TextView) feedback.findViewById(R.id.textName)).getText().toString());
        feedback.findViewById(R.id.submitfeedback).performClick();
        ok("Please enter your email");
        type(feedback, R.id.emailfeedback, "lina@mail.example");
        feedback.findViewById(R.id.submitfeedback).performClick();
        ok("Please write a subject");
        type(feedback, R.id.subjectfeedback, "Map");
        feedback.findViewById(R.id.submitfeedback).performClick();
        ok("Please write your issues or problem");
        type(feedback, R.id.feedbackmessage, "The map is slow");
        feedback.findViewById(R.id.submitfeedback).performClick();
        waitFor(() -> feedback.findViewById(R.id.containerDone).isShown());
        assertFalse(feedback.findViewById(R.id.containerForm).isShown());
        // Reads the server's feedback list by reflection and takes its last entry, which is the
        // one this submission added.
        List<JsonObject> sent = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "feedback");
        assertEquals("The map is slow", sent.get(sent.size() - 1).get("content").getAsString());
    }

    @Test
    public void profileEditPhotoNameAndUsername() throws Exception {
        ActivityProfileEdit profile = fromSettings("81240000002", "Putri Ayu", R.id.buttonProfile, ActivityProfileEdit.class);
        assertEquals("Phone Number:", text(profile, R.id.displayphoneprofile));
        assertEquals("+6281240000002", text(profile, R.id.phoneprofile));
        // "Not Set" is shown while the user has no username.
        assertEquals("Not Set", text(profile, R.id.usernameprofile));

        profile.findViewById(R.id.iconuserprofile).performClick();
        ok("Do you want to change your profile picture?");
        pickFromGallery(profile);
        ok("Profile picture has been changed");

        profile.findViewById(R.id.containername).performClick();
        ActivityEditName name = next(ActivityEditName.class);
        // The name is typed with leading and trailing spaces. The server ends up holding "Putri
        // Ayu Lestari", so the text is trimmed before it is sent.
        type(name, R.id.textName, "  Putri Ayu Lestari ");
        name.findViewById(R.id.btnSave).performClick();
        ok("Display name has been changed");
        // After a successful save the name editor finishes itself.
        assertTrue(name.isFinishing());

        profile.findViewById(R.id.containerusername).performClick();
        ActivityEditUsername username = next(ActivityEditUsername.class);
        type(username, R.id.textUsername, "putri.ayu");
        username.findViewById(R.id.btnSave).performClick();
        ok("User ID has been changed");

        JsonObject me = me();
        assertEquals("Putri Ayu Lestari", me.get("users_oauth_name").getAsString());
        assertEquals("putri.ayu", me.get("shymap_username").getAsString());
        // Rebuilds the client from the application, so the next assertions see what survived being
        // stored rather than a copy in memory.
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals("Putri Ayu Lestari", ShymapClient.getUser().users_oauth_name);
        assertEquals("putri.ayu", ShymapClient.getUser().shymap_username);
        // The client keeps the same photo URL the server recorded for the upload.
        assertEquals(me.get("users_oauth_photo").getAsString(), ShymapClient.getUser().users_oauth_photo);
    }

    @Test
    public void shortNamesTakenUsernameAndServerDownAreRefused() throws Exception {
        // Another user takes "bambang" first. The later attempt with "Bambang" is refused, and the
        // message keeps the typed capitals, so the clash ignores letter case.
        call(registerUser("81240000003", "Bambang Pamungkas"), "POST", "/v/3/user/setUsername?username=bambang");
        ActivityProfileEdit profile = fromSettings("81240000004", "Rudi Hartono", R.id.buttonProfile, ActivityProfileEdit.class);
        profile.findViewById(R.id.containerusername).performClick();
        ActivityEditUsername username = next(ActivityEditUsername.class);
        typeTooLong(username, R.id.textUsername, R.id.textUsernameLength);
        // "abc" is 3 characters, one under the 4-character minimum the message states.
        type(username, R.id.textUsername, "abc");
        username.findViewById(R.id.btnSave).performClick();
        ok("Username must be between 4 and 20 characters");
        type(username, R.id.textUsername, "Bambang");
        username.findViewById(R.id.btnSave).performClick();
        ok("Username Bambang is already taken");
        assertFalse(username.isFinishing());
        // After both refusals the stored user still has no username.
        assertNull(ShymapClient.getUser().shymap_username);

        profile.findViewById(R.id.containername).performClick();
        ActivityEditName name = next(ActivityEditName.class);
        typeTooLong(name, R.id.textName, R.id.textNameLength);
        // " Rud " is 5 characters with its spaces but 3 once trimmed, and it is refused. The
        // length rule therefore counts the trimmed text.
        type(name, R.id.textName, " Rud ");
        name.findViewById(R.id.btnSave).performClick();
        ok("Name must be between 4 and 20 characters");
        serverDown();
        // "Rudi H" is 6 characters and passes the length check. The network error is the only
        // refusal left, and the stored name stays "Rudi Hartono".
        type(name, R.id.textName, "Rudi H");
        name.findViewById(R.id.btnSave).performClick();
        ok(name.getString(Constants.TEXT_ERROR_NETWORK));
        assertEquals("Rudi Hartono", ShymapClient.getUser().users_oauth_name);
    }

    @Test
    public void coverCropAndUpload() throws Exception {
        ActivityProfileEdit profile = fromSettings("81240000005", "Sinta Dewi", R.id.buttonProfile, ActivityProfileEdit.class);
        profile.findViewById(R.id.btnhome).performClick();
        ActivityProfileUser user = next(ActivityProfileUser.class);
        user.findViewById(R.id.buttonCover).performClick();
        pickFromGallery(user);
        ActivityProfileAdjustCover cover = next(ActivityProfileAdjustCover.class);
        cover.findViewById(R.id.buttonUpload).performClick();
        ok("Cover picture has been changed");
        assertTrue(cover.isFinishing());
        String url = me().get("users_cover").getAsString();
        // Uploaded files are served under the test server's /files/ path.
        assertTrue(url, url.startsWith(baseUrl() + "/files/"));
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals(url, ShymapClient.getUser().users_cover);
    }

    @Test
    public void blockListSearchBlockAndUnblock() throws Exception {
        String token = registerUser("81240000006", "Hendra Setiawan");
        for (String phone : new String[]{"81240000007", "81240000008"}) {
            // The phone ending in 7 becomes "Agus Salim"; the other becomes "Tommy Sugiarto".
            long other = call(registerUser(phone, phone.endsWith("7") ? "Agus Salim" : "Tommy Sugiarto"), "GET", "/v/3/user/me")
                    .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
            call(token, "POST", "/v/3/user/friend/block?userid_block=" + other);
        }
        signIn(token);
        // A null phone skips registering and opens settings for the user signed in just above.
        ActivityProfileEdit profile = fromSettings(null, null, R.id.buttonProfile, ActivityProfileEdit.class);
        assertEquals("2", text(profile, R.id.textBlockCount));
        profile.findViewById(R.id.containerBlock).performClick();
        ActivityListBlock blocks = next(ActivityListBlock.class);
        ListView list = (ListView) blocks.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        EditText search = (EditText) blocks.findViewById(R.id.textsearch);
        search.setText("agus");
        // The search runs on the keyboard's search action, not while typing. Lower-case "agus"
        // still finds "Agus Salim".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Agus Salim", text(row, R.id.textName));
        Button button = (Button) row.findViewById(R.id.buttonBlock);
        assertEquals("Unblock", button.getText().toString());
        assertEquals(2, ShymapClient.getUser().blockcount);

        // Unblocking drops the client's count from 2 to 1 and flips the label to "Block". The
        // server's paging total shows one block left.
        button.performClick();
        waitFor(() -> ShymapClient.getUser().blockcount == 1);
        assertEquals("Block", button.getText().toString());
        assertEquals(1, call(token, "GET", "/v/3/user/friend/block").getAsJsonObject().getAsJsonObject("paging").get("total").getAsInt());
        button.performClick();
        waitFor(() -> ShymapClient.getUser().blockcount == 2);
        assertEquals("Unblock", button.getText().toString());
        // After a reload the re-blocked count of 2 is still there, so the toggle is stored as well
        // as shown.
        ShymapClient.createInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, ShymapClient.getUser().blockcount);

        serverDown();
        // With the server down, the label flips at once when tapped and flips back once the
        // request fails, so a failed call leaves the row as it was.
        button.performClick();
        assertEquals("Block", button.getText().toString());
        waitFor(() -> button.getText().toString().equals("Unblock"));

        // a block that fails flips back too
        prefs().edit().putString("server_url", baseUrl()).commit();
        button.performClick();
        waitFor(() -> ShymapClient.getUser().blockcount == 1);
        serverDown();
        // The same undo holds in the other direction: a failed block flips "Unblock" back to
        // "Block".
        button.performClick();
        assertEquals("Unblock", button.getText().toString());
        waitFor(() -> button.getText().toString().equals("Block"));
    }

    @Test
    public void blockListShowsLoadError() throws Exception {
        ActivityProfileEdit profile = fromSettings("81240000009", "Yayuk Basuki", R.id.buttonProfile, ActivityProfileEdit.class);
        serverDown();
        profile.findViewById(R.id.containerBlock).performClick();
        ActivityListBlock blocks = next(ActivityListBlock.class);
        waitFor(() -> blocks.findViewById(R.id.errorText).isShown());
        // Any non-empty error text passes; the wording is not checked.
        assertFalse(((TextView) blocks.findViewById(R.id.errorText)).getText().toString().isEmpty());
    }

    @Test
    public void logoutReturnsToIntroAndForgetsSignIn() throws Exception {
        ActivityProfileEdit profile = fromSettings("81240000010", "Susi Susanti", R.id.buttonProfile, ActivityProfileEdit.class);
        String token = token();
        // Waits until the dashboard has cached the user counter, so its absence afterwards shows
        // that logout removed it.
        waitFor(() -> DiskCacheManager.get("api.usercounter") != null);
        profile.findViewById(R.id.btndeleteaccount).performClick();
        ok("Are you sure you want to delete your data on this device? You can still login again later");
        Intent intro = nextIntent();
        assertEquals(ActivityIntro.class.getName(), intro.getComponent().getClassName());
        // CLEAR_TASK means the intro replaces the whole task, so Back cannot return to signed-in
        // screens.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        waitFor(() -> !ShymapClient.hasLoginToken());
        assertNull(token());
        assertNull(DiskCacheManager.get("api.usercounter"));
        // A refused call surfaces as an AssertionError and is swallowed. A success reaches the
        // IllegalStateException, which the catch does not take, so the test fails.
        try {
            call(token, "GET", "/v/3/user/me");
            throw new IllegalStateException("old token still accepted");
        } catch (AssertionError refused) {
            // the server forgot the session
        }
        launchMain(new Intent());
        next(ActivityIntro.class);
    }

    // ---- steps

    /** Signs in a new user (or the one signed in when phone is null), starts the app and opens a settings entry. */
    private static <T extends Activity> T fromSettings(String phone, String name, int entry, Class<T> type) throws Exception {
        if (phone != null) {
            signIn(registerUser(phone, name));
        }
        launchMain(new Intent());
        ActivityDashboard dashboard = next(ActivityDashboard.class);
        dashboard.findViewById(R.id.tabSetting).performClick();
        // The entry is looked up again until it exists and is shown, because the settings content
        // is not there straight after the tab click.
        waitFor(() -> dashboard.findViewById(entry) != null && dashboard.findViewById(entry).isShown());
        dashboard.findViewById(entry).performClick();
        return next(type);
    }

    private static JsonObject me() throws Exception {
        // The /me data is an array whose first element is the signed-in user.
        return call(token(), "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
