/*
 * Exercises chat screen actions against the server: sending my location, answering a location
 * request, suggesting a friend and a shop, adding, approving, blocking and unblocking from the
 * header, and live location sharing. Users are string pairs from ChatBase.user, with the token at
 * index 0 and the user id at index 1, as the URLs show. Each flow clicks a button and completes
 * the dialog or picker the chat starts. It then passes the result back with finishInto, runs the
 * started services, and reads the newest message or share status from the server.
 */
package company.shymap.chat;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import company.shymap.R;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityLocationShareDialog;
import company.shymap.ui.ActivityLocationShareOffDialog;
import company.shymap.ui.ActivitySelectFriend;
import company.shymap.ui.ActivitySelectShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat screen jobs J9, J11, J12, J14, J15: location, suggestions, contact and block, live share. */
public class ChatActionsTest extends ChatBase {

    /**
     * Reads the locationshare status that who sees toward peer. The values used below are 3 while
     * a request waits, 1 once accepted, 4 after an ignore and 0 after switching off.
     */
    static int shareStatus(String[] who, String[] peer) throws Exception {
        return call(who[0], "GET", "/v/3/user/getLocationshareStatus/" + peer[1]).getAsJsonObject().get("locationshare").getAsInt();
    }

    @Test
    public void sendsMyLocation() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "where are you");
        // This fix is the position the sent message must carry, checked to within 1e-6.
        fix(-6.1754, 106.8272);
        click(chat, R.id.myLocationChatFriend);
        ActivityCenterIconMessageDialog confirm = next(ActivityCenterIconMessageDialog.class);
        click(confirm, R.id.btnYesCenterIconDialog);
        // The dialog's result reaches the chat through finishInto. runServices then runs the
        // started services, so the message is on the server before newest reads it.
        finishInto(chat, confirm);
        runServices();
        JsonObject location = newest(budi, me).getAsJsonObject("location");
        assertEquals(1, location.get("messagelocations_type").getAsInt());
        assertEquals(-6.1754, location.get("messagelocations_latitude").getAsDouble(), 1e-6);
        assertEquals(106.8272, location.get("messagelocations_longitude").getAsDouble(), 1e-6);
    }

    @Test
    public void answersAskLocationWithYes() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        befriend(me, budi);
        long ask = call(budi[0], "POST", "/v/3/user/message?userid=" + me[1] + "&type=3&locationtype=0").getAsJsonObject().get("id").getAsLong();
        // A text after the request gives openThread a row to find the thread by.
        say(budi, me, "please");
        final ActivityChatFriend chat = openThread(start(me), "please");
        fix(-6.2, 106.8);
        final ListView list = (ListView) chat.findViewById(R.id.list_view);
        // Waits until the yes button has been drawn into the list and is visible.
        waitFor(() -> list.findViewById(R.id.btnYesAskLocation) != null && list.findViewById(R.id.btnYesAskLocation).isShown());
        list.findViewById(R.id.btnYesAskLocation).performClick();
        runServices();
        JsonObject asked = call(budi[0], "GET", "/v/3/user/message/" + ask).getAsJsonObject();
        // Answering yes sets the request's status to 1 and adds a new location message from me,
        // placed at the fix.
        assertEquals(1, asked.getAsJsonObject("location").get("messagelocations_status").getAsInt());
        JsonObject answer = newest(budi, me);
        assertEquals(Long.parseLong(me[1]), answer.get("account_id").getAsLong());
        assertEquals(1, answer.getAsJsonObject("location").get("messagelocations_type").getAsInt());
        assertEquals(-6.2, answer.getAsJsonObject("location").get("messagelocations_latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void suggestsAFriendAndAShop() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        String[] cita = user("Cita");
        // Cita is made my friend so the friend picker can list her; Budi stays a chat partner.
        befriend(me, cita);
        ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "any tips");

        click(chat, R.id.suggestFriendChatFriend);
        ActivitySelectFriend friends = next(ActivitySelectFriend.class);
        pick(friends.findViewById(android.R.id.content), "Cita");
        finishInto(chat, friends);
        yes();
        runServices();
        JsonObject link = newest(budi, me).getAsJsonObject("link");
        assertEquals("users", link.get("messagelinks_reftable").getAsString());
        assertEquals(Long.parseLong(cita[1]), link.get("messagelinks_refid").getAsLong());

        fix(-6.176, 106.824);
        click(chat, R.id.suggestPlaceChatFriend);
        ActivitySelectShop shops = next(ActivitySelectShop.class);
        pick(shops.findViewById(android.R.id.content), "Kopi Monas");
        finishInto(chat, shops);
        yes();
        runServices();
        link = newest(budi, me).getAsJsonObject("link");
        // The shop suggestion is a message of type 2 whose link points at the vendors table. The
        // shop picked by name has id 1.
        assertEquals(2, newest(budi, me).get("messages_type").getAsInt());
        assertEquals("vendors", link.get("messagelinks_reftable").getAsString());
        assertEquals(1, link.get("messagelinks_refid").getAsLong());
    }

    /** Clicks the list row below root that shows text, as a tap on it would. */
    static void pick(View root, final String text) throws Exception {
        // The one-element array lets the lambda store the list it finds.
        final ListView[] list = new ListView[1];
        waitFor(() -> (list[0] = listShowing(root, text)) != null);
        for (int i = 0; i < list[0].getChildCount(); i++) {
            if (shows(list[0].getChildAt(i), text)) {
                // The item position is the first visible position plus the child index, because
                // getChildAt counts only the rows shown. For example, first visible 3 and child 2
                // give item 5.
                list[0].performItemClick(list[0].getChildAt(i), list[0].getFirstVisiblePosition() + i, 0);
                break;
            }
        }
        waitFor(() -> true);
    }

    static ListView listShowing(View root, String text) {
        // Depth-first search: returns root when it is a ListView showing the text, otherwise the
        // first match among its children in order, otherwise null.
        if (root instanceof ListView && shows(root, text)) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                ListView found = listShowing(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addApproveBlockAndUnblockFromHeader() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        String[] cita = user("Cita");
        say(budi, me, "hi from budi");
        final ActivityChatFriend chat = openThread(start(me), "hi from budi");
        final TextView block = (TextView) chat.findViewById(R.id.textBlock);
        click(chat, R.id.buttonBlock);
        // Waits for both the label and the server's block list, so the label change is backed by
        // the server.
        waitFor(() -> "Unblock".equals(block.getText().toString()) && call(me[0], "GET", "/v/3/user/friend/block?offset=0&limit=20").toString().contains("Budi"));
        click(chat, R.id.buttonBlock);
        waitFor(() -> "Block".equals(block.getText().toString()) && !call(me[0], "GET", "/v/3/user/friend/block?offset=0&limit=20").toString().contains("Budi"));
        click(chat, R.id.buttonAddContact);
        answer(YES);
        waitFor(() -> !chat.findViewById(R.id.containerAddContact).isShown());
        // Adding someone who only wrote to me sends a request, and Budi's view of me reports
        // friend_request approve.
        assertEquals("approve", call(budi[0], "GET", "/v/3/user/user/" + me[1]).getAsJsonArray().get(0).getAsJsonObject().get("friend_request").getAsString());

        say(cita, me, "hi from cita");
        // Cita sends me a request first (addmethod 1), so the same add button now accepts it and
        // we become friends.
        call(cita[0], "POST", "/v/3/user/friend/friend?userid_friend=" + me[1] + "&addmethod=1");
        final ActivityChatFriend chat2 = openThread(backToDashboard(chat), "hi from cita");
        click(chat2, R.id.buttonAddContact);
        answer(YES);
        waitFor(() -> !chat2.findViewById(R.id.containerAddContact).isShown());
        assertTrue(call(cita[0], "GET", "/v/3/user/user/" + me[1]).getAsJsonArray().get(0).getAsJsonObject().get("isfriend").getAsBoolean());
    }

    @Test
    public void liveShareOnOffAndAnswers() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = ChatSendTest.friendsChat(me, budi, "share?");
        final TextView info = (TextView) chat.findViewById(R.id.textShareInfo);
        // No share exists yet, so the info text must be the none string.
        waitFor(() -> info.getText().toString().equals(chat.getString(R.string.shymap_location_share_info_none)));

        // on: ask Budi; he accepts; off from the switch
        click(chat, R.id.buttonShareSwitch);
        ActivityLocationShareDialog ask = next(ActivityLocationShareDialog.class);
        click(ask, R.id.buttonAccept);
        done(chat, ask);
        // After my ask is accepted in the dialog, the server shows status 3 until Budi accepts it.
        assertEquals(3, shareStatus(budi, me));
        waitFor(() -> info.getText().toString().equals(chat.getString(R.string.shymap_location_share_info_pending)));
        call(budi[0], "PUT", "/v/3/user/locationshare/share/" + me[1] + "?status=1");
        // The server change is followed by a push with state 1, which the chat uses to learn the
        // share is on.
        pushShare(budi, 1);
        click(chat, R.id.buttonShareSwitch);
        ActivityLocationShareOffDialog off = next(ActivityLocationShareOffDialog.class);
        click(off, R.id.buttonYes);
        done(chat, off);
        assertEquals(0, shareStatus(budi, me));

        // Budi asks: the dialog opens by itself; ignore, then he asks again and it is accepted
        call(budi[0], "POST", "/v/3/user/locationshare/share?userid=" + me[1]);
        // Budi's request followed by a type 3 push with state 3 makes the share dialog open by
        // itself. next picks that dialog up.
        pushShare(budi, 3);
        ActivityLocationShareDialog asked = next(ActivityLocationShareDialog.class);
        click(asked, R.id.buttonIgnore);
        done(chat, asked);
        assertEquals(4, shareStatus(budi, me));
        // Deleting the ignored share lets Budi ask again from a cleared state.
        call(budi[0], "DELETE", "/v/3/user/locationshare/share/" + me[1]);
        call(budi[0], "POST", "/v/3/user/locationshare/share?userid=" + me[1]);
        pushShare(budi, 3);
        asked = next(ActivityLocationShareDialog.class);
        click(asked, R.id.buttonAccept);
        done(chat, asked);
        assertEquals(1, shareStatus(budi, me));
    }

    /** The child finishes once the server answered; its result goes back to the chat. */
    static void done(android.app.Activity parent, android.app.Activity child) throws Exception {
        // Waits for the child to finish first, so its result is set before finishInto passes it
        // on.
        waitFor(child::isFinishing);
        finishInto(parent, child);
    }

    /** The type 3 push the server would send when who changed the share with the app's user. */
    static void pushShare(String[] who, int state) throws Exception {
        // who[1] is the sender's id, and state is the new locationshare value.
        push("{\"type\":3,\"data\":{\"user_id\":" + who[1] + ",\"locationshare\":" + state + "}}");
    }
}
