/*
 * Drives the dashboard's contacts tab against the server. Direct API calls seed one friend, one
 * pending friend request and two group invitations. After that the test acts only through the UI
 * and checks each result by querying the server again. The steps must run in this order, because
 * each one changes the rows the next step looks for: the request is approved first, then the
 * invitations are answered, then one invitation is sent again, and the search narrows the list
 * before the block. tapOver sends raw touch events, so a tap reaches whichever button is on top at
 * that spot instead of calling a click listener directly.
 */
package company.shymap.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import company.shymap.R;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityFriendDialog;
import company.shymap.ui.ActivityJoinGroupDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 of notes C, the contacts tab: requests, group invitations, friends, search and block. */
public class ContactsTabTest extends SocialTest {

    @Test
    public void approveRequestAnswerInvitationsSearchAndBlock() throws Exception {
        // Four accounts: the viewer, an existing friend, a user who asks to be the viewer's
        // friend, and a group owner who is befriended before sending invitations.
        User me = user("Fani Contact"), friend = user("Gita Contact"), asker = user("Hadi Contact"), owner = user("Indra Contact");
        befriend(me, friend);
        befriend(owner, me);
        // The request from the asker is left unanswered, so the tab shows it as a request row.
        call(asker.token, "POST", "/v/3/user/friend/friend?addmethod=1&userid_friend=" + me.id);
        // Each group id is read from the create response; the ids are needed both for the
        // invitations and for the second Books invitation later.
        long hiking = call(owner.token, "POST", "/v/3/user/group/group?name=Hiking").getAsJsonObject().get("id").getAsLong();
        long books = call(owner.token, "POST", "/v/3/user/group/group?name=Books").getAsJsonObject().get("id").getAsLong();
        call(owner.token, "POST", "/v/3/user/group/inviteUsers?groupid=" + hiking + "&arr_userid[]=" + me.id);
        call(owner.token, "POST", "/v/3/user/group/inviteUsers?groupid=" + books + "&arr_userid[]=" + me.id);

        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        // This list instance is kept for the whole test, so every later wait reads the same
        // adapter and relies on the tab refreshing it in place.
        ExpandableListView list = (ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView);
        // a request row offers only Approve: a tap where Ignore lies approves
        tapOver(rowShowing(list, "Hadi Contact"), R.id.btnignore);
        // Approving takes two confirmations in this order: the centred icon dialog first, then a
        // platform alert answered with its positive button.
        dialogClick(R.id.btnYesCenterIconDialog);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The server is polled because the approval is sent asynchronously.
        waitFor(() -> call(me.token, "GET", "/v/3/user/friend/friend").toString().contains("Hadi Contact"));

        tapOver(rowShowing(list, "Hiking"), R.id.btnapprove);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> call(me.token, "GET", "/v/3/user/group/group").toString().contains("Hiking"));
        tapOver(rowShowing(list, "Books"), R.id.btnignore);
        answer(DialogInterface.BUTTON_POSITIVE);
        // An empty invitation list means both invitations are gone: Hiking was joined and Books
        // was declined.
        waitFor(() -> call(me.token, "GET", "/v/3/user/group/invitation").getAsJsonObject().getAsJsonArray("data").size() == 0);
        // This confirms that ignoring an invitation removes it without joining the group.
        assertFalse(call(me.token, "GET", "/v/3/user/group/group").toString().contains("Books"));
        call(owner.token, "POST", "/v/3/user/group/inviteUsers?groupid=" + books + "&arr_userid[]=" + me.id);
        // The type 9 push makes the tab show the new Books invitation without a pause and resume;
        // tapping the row body then starts the join dialog instead of the row's buttons.
        push("{\"type\":9,\"data\":{}}");
        tapRow(list, "Books");
        assertEquals(ActivityJoinGroupDialog.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        tapRow(list, "Gita Contact");
        assertTrue(shows(next(ActivityFriendDialog.class).getWindow().getDecorView(), "Gita Contact"));

        // The search runs on the IME search action, not on each typed character, so the text is
        // set first and the action fired after it.
        EditText search = (EditText) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.textsearch);
        search.setText("Hadi");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The existing friend's row disappearing is the sign that the filter has been applied.
        waitFor(() -> !shows(list, "Gita Contact"));
        rowShowing(list, "Hadi Contact").findViewById(R.id.buttonBlock).performClick();
        // The block button starts a confirmation activity, and its OK result has to be handed back
        // to the dashboard before any block happens.
        ActivityCenterIconMessageDialog confirm = next(ActivityCenterIconMessageDialog.class);
        confirm.findViewById(R.id.btnYesCenterIconDialog).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        returnResult(dashboard, confirm);
        waitFor(() -> call(me.token, "GET", "/v/3/user/friend/block").toString().contains("Hadi Contact"));
        waitFor(() -> !shows(list, "Hadi Contact"));
        // The cached signed-in user's block count must show the single block.
        assertEquals(1, company.shymap.service.ShymapClient.getUser().blockcount);
    }

    /** A finger's tap on the row's buttons where the button with this id lies: the button on top there takes it. */
    private static void tapOver(View row, int id) throws Exception {
        // The button container is taken as the parent of the approve button; the target id must
        // lie inside that container, or the offset loop below never reaches it.
        ViewGroup buttons = (ViewGroup) row.findViewById(R.id.buttonApproveFriend).getParent();
        View target = row.findViewById(id);
        // Start at the target's centre and add each ancestor's offset up to the container.
        // Example: a target 80 by 40 at left 120, top 10, in a child at 0,0 gives the point
        // 160,30.
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        for (View v = target; v != buttons; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long t = SystemClock.uptimeMillis();
        // The events are dispatched to the container, so the platform picks the child drawn on top
        // at that point. UP follows DOWN by 50 ms, which makes it a plain tap.
        buttons.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }
}
