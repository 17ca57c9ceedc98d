/*
 * Runs a group chat against the server. Budi posts into a group that Ana belongs to, and Ana opens
 * that thread. The thread's header leads to the group's detail, which lists both members, and
 * leaving through the confirm dialog must shrink the server's member list.
 */
package company.shymap.chat;

import android.widget.ListView;

import org.junit.Test;

import company.shymap.R;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityGroupDetail;


/** Group jobs from the group chat: header opens the detail with its members; leave the group. */
public class GroupTest extends ChatBase {

    @Test
    public void detailFromChatHeaderThenLeave() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        long group = group(budi, "Cyclists", me);
        // Budi's post is what puts the group thread, with its text, into Ana's chat list for
        // openThread to find.
        call(budi[0], "POST", "/v/3/user/message?groupid=" + group + "&type=0&text=ride%20today");
        ActivityChatFriend chat = openThread(start(me), "ride today");
        click(chat, R.id.headerFriendchat);
        final ActivityGroupDetail detail = next(ActivityGroupDetail.class);
        final ListView members = (ListView) detail.findViewById(R.id.listMembersGroup);
        waitFor(() -> shows(members, "Budi") && shows(members, "Ana"));

        click(detail, R.id.leavegroupmembers);
        ActivityCenterIconMessageDialog confirm = next(ActivityCenterIconMessageDialog.class);
        click(confirm, R.id.btnYesCenterIconDialog);
        finishInto(detail, confirm);
        // Read as Budi, the member list must drop to a single entry, Budi himself, once Ana has
        // left.
        waitFor(() -> call(budi[0], "GET", "/v/3/user/group/members?groupid=" + group + "&offset=0&limit=20")
                .getAsJsonObject().getAsJsonArray("data").size() == 1);
    }
}
