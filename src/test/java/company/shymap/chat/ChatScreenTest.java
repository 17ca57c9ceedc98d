/*
 * Checks a group chat opened from the chat tab: its title is the group's name. Asking for location
 * goes through the member picker, whose choice is handed back to the chat and confirmed with Yes.
 * The server must then hold a location request addressed to that member.
 */
package company.shymap.chat;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;


import company.shymap.R;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityChatSelectGroupMember;

import static org.junit.Assert.assertEquals;

/** Chat screen jobs: a group chat opened from the chat tab, a member picked and asked for their location. */
public class ChatScreenTest extends ChatBase {

    @Test
    public void groupChatAsksAMember() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        // Budi owns the group and Ana joins it as a member.
        long group = group(budi, "Hikers", me);
        call(budi[0], "POST", "/v/3/user/message?groupid=" + group + "&type=0&text=welcome");
        final ActivityChatFriend chat = openThread(start(me), "welcome");
        assertEquals("Hikers", ((TextView) chat.findViewById(R.id.userchattitle)).getText().toString());
        waitFor(() -> shows(chat.findViewById(R.id.list_view), "welcome"));

        click(chat, R.id.askLocationChatFriend);
        final ActivityChatSelectGroupMember pick = next(ActivityChatSelectGroupMember.class);
        final ListView members = (ListView) pick.findViewById(R.id.listView);
        waitFor(() -> shows(members, "Budi"));
        // The check on the first row picks Budi; the receiver assertion below fails if that row is
        // anyone else.
        members.getChildAt(0).findViewById(R.id.buttonCheck).performClick();
        click(pick, R.id.buttonAsk);
        // The picker's result must reach the chat before the app's Yes dialog is pressed.
        finishInto(chat, pick);
        yes();
        runServices();
        JsonObject ask = call(budi[0], "GET", "/v/3/user/thread/message?group_id=" + group + "&offset=0&limit=5")
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        // Budi reads the newest group message: it must be a location message of type 0 addressed
        // to him.
        assertEquals(0, ask.getAsJsonObject("location").get("messagelocations_type").getAsInt());
        assertEquals(Long.parseLong(budi[1]), ask.get("account_id_receiver").getAsLong());
    }
}
