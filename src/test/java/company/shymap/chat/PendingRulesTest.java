package company.shymap.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import company.shymap.R;
import company.shymap.db.PendingMessage;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityMessageResendCancelDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The pending queue's rules: offline it waits, a failing send stops at 3 and offers resend or cancel. */
public class PendingRulesTest extends ChatBase {

    private static ActivityChatFriend chat(String[] me, String[] budi) throws Exception {
        befriend(me, budi);
        say(budi, me, "are you there");
        return openThread(start(me), "are you there");
    }

    private static void type(ActivityChatFriend chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.textMessage)).setText(text);
        click(chat, R.id.btnpostchat);
        runServices();
    }

    @Test
    public void offlineQueuesThenSendsWhenOnline() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = chat(me, budi);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        type(chat, "written offline");
        List<PendingMessage> rows = PendingMessage.listAll(PendingMessage.class);
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).failCount);
        assertEquals("are you there", newest(budi, me).get("messages_text").getAsString());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        deliver(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("written offline", newest(budi, me).get("messages_text").getAsString());
        assertEquals(0, PendingMessage.count(PendingMessage.class, null, null));
    }

    @Test
    public void threeFailuresOfferResendAndCancel() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        final ActivityChatFriend chat = chat(me, budi);
        final ListView list = (ListView) chat.findViewById(R.id.list_view);
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        type(chat, "first try");
        type(chat, "second try");
        assertEquals(3, PendingMessage.listAll(PendingMessage.class).get(0).failCount);
        assertEquals(3, PendingMessage.listAll(PendingMessage.class).get(1).failCount);
        prefs().edit().putString("server_url", baseUrl()).commit();

        // resend the first: it reaches Budi
        waitFor(() -> rowWith(list, R.id.containerPendingResend, "first try") != null || shows(list, "first try"));
        resendOrCancel(chat, list, "first try", R.id.buttonResend);
        runServices();
        assertEquals("first try", newest(budi, me).get("messages_text").getAsString());

        // cancel the second: its row and its queue entry go, nothing is sent
        resendOrCancel(chat, list, "second try", R.id.buttonCancel);
        waitFor(() -> !shows(list, "second try"));
        assertEquals(0, PendingMessage.count(PendingMessage.class, null, null));
        assertEquals("first try", newest(budi, me).get("messages_text").getAsString());
    }

    private static void resendOrCancel(ActivityChatFriend chat, ListView list, String text, int button) throws Exception {
        android.view.View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (shows(list.getChildAt(i), text)) {
                row = list.getChildAt(i);
            }
        }
        row.findViewById(R.id.buttonPendingResend).performClick();
        ActivityMessageResendCancelDialog dialog = next(ActivityMessageResendCancelDialog.class);
        click(dialog, button);
        finishInto(chat, dialog);
    }
}
