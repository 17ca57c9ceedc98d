/*
 * Opens a chat in which the partner has sent two user cards, one for a stranger and one for a user
 * with a pending request to the viewer. The test clicks each card's left and middle buttons and
 * checks both the new labels and the server's block, request and friend lists. The static chat
 * list is set once inside the test, and the labels and click helpers read it, so they only work
 * after that assignment.
 */
package company.shymap.social;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import company.shymap.R;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15 of notes C, suggestion mode: user cards a chat partner sent, with their Block, Unblock, Add and Approve buttons. */
public class FriendCardTest extends SocialTest {

    /**
     * This is null until the test opens the chat; both helpers dereference it.
     */
    private static ListView chat;

    /** Waits until the card of that user shows these left and middle button labels. */
    private static void labels(String name, String left, String mid) throws Exception {
        // The labels are polled because a card's buttons change only after the server call behind
        // a click has finished.
        waitFor(() -> {
            View row = rowShowing(chat, name);
            return left.equals(((TextView) row.findViewById(R.id.textButtonLeft)).getText().toString())
                    && mid.equals(((TextView) row.findViewById(R.id.textButtonMid)).getText().toString());
        });
    }

    private static void click(String name, int button) throws Exception {
        rowShowing(chat, name).findViewById(button).performClick();
        // The always-true wait is there to let work queued by the click run before the caller
        // checks anything.
        waitFor(() -> true);
    }

    @Test
    public void blockUnblockAddAndApproveFromUserCards() throws Exception {
        User me = user("Joko Card"), sender = user("Kiki Card"), stranger = user("Lala Card"), asker = user("Mira Card");
        call(asker.token, "POST", "/v/3/user/friend/friend?addmethod=1&userid_friend=" + me.id);
        // Message type 2 with reftable users and refid makes the message a card for that user.
        call(sender.token, "POST", "/v/3/user/message?userid=" + me.id + "&type=2&reftable=users&refid=" + stranger.id);
        call(sender.token, "POST", "/v/3/user/message?userid=" + me.id + "&type=2&reftable=users&refid=" + asker.id);
        ActivityDashboard dashboard = dashboard(me, R.id.tabChat);
        tapRow((ListView) tabView(dashboard, ActivityDashboard.TAB_CHAT, R.id.listView), "Kiki Card");
        chat = (ListView) next(ActivityChatFriend.class).findViewById(R.id.list_view);
        labels("Lala Card", "Block", "Add to Contact");
        labels("Mira Card", "Block", "Add to Contact");

        // The left button blocks: afterwards it reads Blocked and the middle button offers
        // Unblock.
        click("Lala Card", R.id.btnchatfrienddialog);
        labels("Lala Card", "Blocked", "Unblock");
        assertTrue(call(me.token, "GET", "/v/3/user/friend/block").toString().contains("Lala Card"));
        // After a block, the middle button unblocks, and the card goes back to Block and Add to
        // Contact.
        click("Lala Card", R.id.btntimelinefrienddialog);
        labels("Lala Card", "Block", "Add to Contact");
        assertFalse(call(me.token, "GET", "/v/3/user/friend/block").toString().contains("Lala Card"));
        // The same middle button now sends a friend request. The card switches to Chat and
        // History, and the stranger's request list names the viewer.
        click("Lala Card", R.id.btntimelinefrienddialog);
        labels("Lala Card", "Chat", "History");
        assertTrue(call(stranger.token, "GET", "/v/3/user/friend/request").toString().contains("Joko Card"));

        // On the asker's card the same button approves the pending request, so the two become
        // friends instead of a new request being sent.
        click("Mira Card", R.id.btntimelinefrienddialog);
        labels("Mira Card", "Chat", "History");
        assertTrue(call(me.token, "GET", "/v/3/user/friend/friend").toString().contains("Mira Card"));
    }
}
