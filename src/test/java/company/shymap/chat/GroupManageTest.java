/*
 * Tests the group screens end to end against the server: creating a group with a photo and an
 * invited friend, the name length rule, inviting more friends, renaming with a new photo, kicking
 * a member, what a plain member sees, and joining or rejecting invitations. Groups and friendships
 * are mostly set up through the API. ActivityGroupDetail is then reached as users reach it,
 * through the group chat's header. Each step checks both the screen and what another user now gets
 * from the server, including that an uploaded photo comes back byte for byte.
 */
package company.shymap.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import company.shymap.R;
import company.shymap.adapter.AdapterMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.ui.ActivityAddFriends;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityGroupDetail;
import company.shymap.ui.ActivityJoinGroupDialog;
import company.shymap.ui.ActivityNewGroup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs: create (from the contacts landing), invite more, edit, kick, join or reject an invitation. */
public class GroupManageTest extends ChatBase {

    @Test
    public void createGroupWithPhotoAndInvitedFriend() throws Exception {
        String[] me = user("Ana"), budi = user("Budi"), cici = user("Cici");
        final ActivityDashboard dash = start(me);
        click(dash, R.id.tabContact);
        waitFor(() -> dash.findViewById(R.id.buttonLandingFriend) != null);
        // Friendships are made after the dashboard starts but before the new group screen opens,
        // so the friend list there is loaded with Budi and Cici.
        befriend(me, budi);
        befriend(me, cici);
        click(dash, R.id.buttonLandingFriend);
        ActivityAddFriends add = next(ActivityAddFriends.class);
        click(add, R.id.createnewgroupbox);
        ActivityNewGroup create = next(ActivityNewGroup.class);
        final ListView friends = (ListView) create.findViewById(R.id.listMembers);
        waitFor(() -> shows(friends, "Budi") && shows(friends, "Cici"));
        // Only Budi is checked, so only Budi must get an invitation.
        row(friends, "Budi").findViewById(R.id.btninvitenewgroup).performClick();
        byte[] photo = pickPhoto(create);
        ((EditText) create.findViewById(R.id.displaynamegroupprofile)).setText("Cyclists");
        click(create, R.id.btnGroupCreate);
        // The creation alert must show and be answered before the detail screen is taken.
        ok("Group Cyclists has been created");

        final ActivityGroupDetail detail = next(ActivityGroupDetail.class);
        final ListView members = (ListView) detail.findViewById(R.id.listMembersGroup);
        waitFor(() -> shows(detail.findViewById(R.id.headerPageDetailGroup), "Cyclists") && shows(members, "Ana"));
        // Budi's invitation carries the group's name and the exact photo bytes picked. Cici, left
        // unchecked, has none.
        JsonArray invited = invitations(budi);
        assertEquals(1, invited.size());
        assertEquals("Cyclists", invited.get(0).getAsJsonObject().get("name").getAsString());
        assertArrayEquals(photo, download(invited.get(0).getAsJsonObject().get("groups_photo").getAsString()));
        assertEquals(0, invitations(cici).size());

        // the new group's first message: back on the dashboard its thread, not yet in the list, leads it as a group's
        dashboard.pause().stop();
        // The dashboard was stopped just above because the detail and chat cover it, and
        // backToDashboard restarts it.
        click(detail, R.id.chatgroupmembers);
        final ActivityChatFriend chat = next(ActivityChatFriend.class);
        ((EditText) chat.findViewById(R.id.textMessage)).setText("welcome all");
        click(chat, R.id.btnpostchat);
        runServices();
        // getNewestNormal turns non-null once the sent message is in the chat's list; only then
        // does the test go back.
        waitFor(() -> ((AdapterMessage) ((ListView) chat.findViewById(R.id.list_view)).getAdapter()).getNewestNormal() != null);
        final ListView threads = (ListView) backToDashboard(chat).findViewById(R.id.listView);
        waitFor(() -> shows(threads, "welcome all"));
        // The thread was not in the dashboard's list before; it now leads the list and is marked
        // as a group's.
        assertTrue(((ModelMessageThread) threads.getAdapter().getItem(0)).isgroup);
    }

    @Test
    public void groupNameMustHave4To20Characters() throws Exception {
        String[] me = user("Ana");
        signIn(me[0]);
        // The screen is opened directly with the REQUEST_DASHBOARD_SHYMAP extra set to 1, not
        // reached through contacts.
        ActivityNewGroup create = launch(ActivityNewGroup.class, new Intent().putExtra("REQUEST_DASHBOARD_SHYMAP", 1));
        EditText name = (EditText) create.findViewById(R.id.displaynamegroupprofile);
        // " abc " is 5 characters but only 3 without its spaces, so its rejection shows spaces are
        // not counted. The second name is 21 letters, one over the limit. Each try must raise the
        // alert.
        for (String wrong : new String[] {" abc ", "abcdefghijklmnopqrstu"}) {
            name.setText(wrong);
            click(create, R.id.btnGroupCreate);
            ok("Group name must be between 4 and 20 characters");
        }
        // Neither try created a group on the server.
        assertEquals(0, call(me[0], "GET", "/v/3/user/group/group?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data").size());
    }

    @Test
    public void inviteMoreFriendsFromDetail() throws Exception {
        String[] me = user("Ana"), budi = user("Budi"), cici = user("Cici"), dodi = user("Dodi");
        // Budi is already a member, so the invite list must leave him out.
        long group = group(me, "Cyclists", budi);
        befriend(me, cici);
        befriend(me, dodi);
        ActivityGroupDetail detail = detail(me, group);
        click(detail, R.id.inviteNewMembers);
        ActivityNewGroup invite = next(ActivityNewGroup.class);
        final ListView friends = (ListView) invite.findViewById(R.id.listMembers);
        waitFor(() -> shows(friends, "Cici") && shows(friends, "Dodi"));
        assertFalse(shows(friends, "Budi"));
        row(friends, "Cici").findViewById(R.id.btninvitenewgroup).performClick();
        click(invite, R.id.btnGroupCreate);
        // After the alert, the invite screen finishes itself.
        ok("Your friends have been invited to Group Cyclists");
        assertTrue(invite.isFinishing());
        // Cici's invitation is to this group; Dodi, left unchecked, gets none.
        assertEquals(group, invitations(cici).get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals(0, invitations(dodi).size());
    }

    @Test
    public void ownerRenamesGroupWithNewPhoto() throws Exception {
        String[] me = user("Ana"), budi = user("Budi");
        long group = group(me, "Cyclists", budi);
        final ActivityGroupDetail detail = detail(me, group);
        click(detail, R.id.settinggroupmembers);
        ActivityNewGroup edit = next(ActivityNewGroup.class);
        EditText name = (EditText) edit.findViewById(R.id.displaynamegroupprofile);
        // The edit screen opens filled with the current name.
        assertEquals("Cyclists", name.getText().toString());
        name.setText("Hikers");
        byte[] photo = pickPhoto(edit);
        click(edit, R.id.btnGroupCreate);
        ok("Group name has been changed to Hikers");
        // The edit screen's result goes back to the detail, which then shows the new name.
        finishInto(detail, edit);
        assertTrue(shows(detail.findViewById(R.id.headerPageDetailGroup), "Hikers"));
        // Budi, a member, gets the new name and photo from the server.
        JsonObject seen = call(budi[0], "GET", "/v/3/user/group/group?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Hikers", seen.get("name").getAsString());
        assertArrayEquals(photo, download(seen.get("groups_photo").getAsString()));
    }

    @Test
    public void ownerKicksMember() throws Exception {
        String[] me = user("Ana"), budi = user("Budi"), cici = user("Cici");
        final long group = group(me, "Cyclists", budi, cici);
        final ActivityGroupDetail detail = detail(me, group);
        final ListView members = (ListView) detail.findViewById(R.id.listMembersGroup);
        waitFor(() -> shows(members, "Ana") && shows(members, "Budi") && shows(members, "Cici"));
        // On Ana's own row, the owner's, the status view is hidden.
        assertFalse(row(members, "Ana").findViewById(R.id.statusMemberUserGroup).isShown());
        row(members, "Budi").findViewById(R.id.btnkickfromgroup).performClick();
        // The kick asks for confirmation in its own activity, whose result the detail must receive
        // before it acts.
        ActivityCenterIconMessageDialog confirm = next(ActivityCenterIconMessageDialog.class);
        click(confirm, R.id.btnYesCenterIconDialog);
        finishInto(detail, confirm);
        ok("Budi has been deleted from group");
        waitFor(() -> !shows(members, "Budi") && shows(members, "Cici"));
        // Cici now sees two members: Ana and herself.
        assertEquals(2, call(cici[0], "GET", "/v/3/user/group/members?groupid=" + group + "&offset=0&limit=20").getAsJsonObject().getAsJsonArray("data").size());
    }

    @Test
    public void memberSeesNoKickOrSettings() throws Exception {
        String[] me = user("Ana"), budi = user("Budi");
        long group = group(budi, "Cyclists", me);
        final ActivityGroupDetail detail = detail(me, group);
        final ListView members = (ListView) detail.findViewById(R.id.listMembersGroup);
        waitFor(() -> shows(members, "Ana") && shows(members, "Budi"));
        // As a plain member, Ana sees no status view on Budi's row and no settings button.
        assertFalse(row(members, "Budi").findViewById(R.id.statusMemberUserGroup).isShown());
        assertFalse(detail.findViewById(R.id.settinggroupmembers).isShown());
    }

    @Test
    public void joinOneInvitationRejectAnother() throws Exception {
        String[] me = user("Ana"), budi = user("Budi");
        // These groups have no members. Ana is only invited to each, never approved, so both show
        // as invitations.
        long hikers = group(budi, "Hikers");
        long runners = group(budi, "Runners");
        for (long g : new long[] {hikers, runners}) {
            call(budi[0], "POST", "/v/3/user/group/inviteUsers?groupid=" + g + "&arr_userid[]=" + me[1]);
        }
        ActivityDashboard dash = start(me);
        click(dash, R.id.tabContact);
        final ListView list = (ListView) dash.findViewById(R.id.expandableListView);
        waitFor(() -> shows(list, "Hikers") && shows(list, "Runners"));

        // Each invitation is clicked through the list's item click, at the row's adapter position.
        list.performItemClick(row(list, "Hikers"), list.getPositionForView(row(list, "Hikers")), 0);
        ActivityJoinGroupDialog join = next(ActivityJoinGroupDialog.class);
        click(join, R.id.buttonJoin);
        ok("You have joined group Hikers");
        assertTrue(join.isFinishing());
        list.performItemClick(row(list, "Runners"), list.getPositionForView(row(list, "Runners")), 0);
        ActivityJoinGroupDialog reject = next(ActivityJoinGroupDialog.class);
        click(reject, R.id.buttonReject);
        ok("You have rejected invitation to group Runners");
        assertTrue(reject.isFinishing());

        // After pause and resume, the list must no longer show either invitation.
        dashboard.pause().resume();
        waitFor(() -> !shows(list, "Hikers") && !shows(list, "Runners"));
        assertEquals(0, invitations(me).size());
        // The join made Ana a member of Hikers only; the rejected Runners is not among her groups.
        JsonArray mine = call(me[0], "GET", "/v/3/user/group/group?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data");
        assertEquals(1, mine.size());
        assertEquals(hikers, mine.get(0).getAsJsonObject().get("id").getAsLong());
    }

    /** The group's detail as the app reaches it: the group chat's header. */
    private static ActivityGroupDetail detail(String[] me, long group) throws Exception {
        // A message is posted so the group's thread appears in the chat tab for openThread to
        // find; start replaces the stored dashboard.
        call(me[0], "POST", "/v/3/user/message?groupid=" + group + "&type=0&text=hello%20all");
        click(openThread(start(me), "hello all"), R.id.headerFriendchat);
        return next(ActivityGroupDetail.class);
    }

    private static JsonArray invitations(String[] who) throws Exception {
        // Only the first 20 invitations are read.
        return call(who[0], "GET", "/v/3/user/group/invitation?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data");
    }

    /** The shown row of the list whose subtree shows text. */
    private static View row(AbsListView list, String text) {
        // Only visible children are searched, so the row must be on screen. Unlike openThread,
        // this throws when nothing matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the photo, chooses the gallery and returns a picture from it; gives its bytes. */
    private static byte[] pickPhoto(Activity screen) throws Exception {
        click(screen, R.id.icongroupprofile);
        // Item 1 of the photo source dialog is pressed, and the activity the app then starts for a
        // result is captured.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 16 by 16 bitmap, compressed to JPEG at quality 90, is the photo picked.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // System.nanoTime keeps each picked URI distinct, so a later pick in a run does not reuse
        // a registered stream.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // The result comes back as OK with the URI as data. The same JPEG bytes are returned for
        // comparison with what the server stores.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return jpeg.toByteArray();
    }

    /** Waits for the app's alert with this message and presses OK. */
    private static void ok(final String message) throws Exception {
        waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // The latest alert must be showing and carry exactly this message. String.valueOf
            // turns a missing message into "null", which never matches the texts used here.
            return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        // OK on the app's alerts is the positive button.
        answer(YES);
    }

    private static byte[] download(String url) throws Exception {
        // The photo URL is fetched with no Authorization header, so it must be readable without a
        // token.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}
