/*
 * Checks a 1:1 chat with a friend. The header shows name, online status and the distance between
 * the two users' uploaded locations. The first page of messages loads, then older ones on
 * scrolling up, then a text is sent until the server confirms it.
 */
package company.shymap.chat;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;

import company.shymap.R;
import company.shymap.adapter.AdapterMessage;
import company.shymap.model.ModelMessage;
import company.shymap.ui.ActivityChatFriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Chat screen jobs J5, J7: a 1:1 chat read with its header and older pages, then a text sent. */
public class ChatSendTest extends ChatBase {

    /** The user's last location as the app's location upload leaves it on the server. */
    static void at(String[] who, double lat, double lng) throws Exception {
        // The body is one location fix stamped with the current time in seconds; the reply is only
        // closed.
        String json = "{\"locations\":[{\"time\":" + System.currentTimeMillis() / 1000 + ",\"latitude\":" + lat + ",\"longitude\":" + lng + "}]}";
        new OkHttpClient().newCall(new Request.Builder().url(baseUrl() + "/v/3/user/location").header("Authorization", "Bearer " + who[0])
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().body().close();
    }

    /**
     * Makes the two friends, has budi send last, and opens that thread from a fresh dashboard.
     */
    static ActivityChatFriend friendsChat(String[] me, String[] budi, String last) throws Exception {
        befriend(me, budi);
        say(budi, me, last);
        return openThread(start(me), last);
    }

    /**
     * Returns the first adapter message whose text equals text exactly, or null if none does.
     */
    static ModelMessage row(ActivityChatFriend chat, String text) {
        AdapterMessage adapter = (AdapterMessage) ((ListView) chat.findViewById(R.id.list_view)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i).messages_text)) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void readsHeaderAndOlderPagesThenSendsText() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        // The two points differ by 0.01 degree of latitude at the same longitude, about 1.11 km,
        // which the header shows as 1.1 km.
        at(me, -6.2000, 106.8166);
        at(budi, -6.2100, 106.8166);
        befriend(me, budi);
        // 25 messages: more than the first page of 20 the chat loads.
        for (int i = 0; i < 25; i++) {
            say(budi, me, "line " + i);
        }
        final ActivityChatFriend chat = openThread(start(me), "line 24");
        final ListView list = (ListView) chat.findViewById(R.id.list_view);
        assertEquals("Budi", ((TextView) chat.findViewById(R.id.userchattitle)).getText().toString());
        assertEquals("Online", ((TextView) chat.findViewById(R.id.statususeronline)).getText().toString());
        assertEquals("1.1 km", ((TextView) chat.findViewById(R.id.getuserdistance)).getText().toString());
        waitFor(() -> list.getAdapter().getCount() == 20 && shows(list, "line 24"));

        list.setSelection(0);
        // Scrolling to the top loads the 5 older messages, and the oldest becomes item 0.
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("line 0", ((ModelMessage) list.getAdapter().getItem(0)).messages_text);

        ((EditText) chat.findViewById(R.id.textMessage)).setText("hello budi");
        click(chat, R.id.btnpostchat);
        runServices();
        assertEquals("hello budi", newest(budi, me).get("messages_text").getAsString());
        // The row must exist and no longer be pending. An id above 0 shows it took the server's
        // id, and a count of 26 shows the message was not added twice.
        waitFor(() -> row(chat, "hello budi") != null && !row(chat, "hello budi").isPending());
        assertTrue(row(chat, "hello budi").id > 0);
        assertEquals(26, list.getAdapter().getCount());
    }
}
