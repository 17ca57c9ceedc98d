/*
 * Exercises the chat's pending-message queue, which is stored as PendingMessage rows, in three
 * cases: no network, a file and a photo sent while offline, and a server that refuses every send.
 * Each test first makes the two users friends with one incoming message, so a thread exists. It
 * then types or attaches through the chat screen and runs services so the queued work is
 * attempted. Results are checked both in the local queue and in Budi's newest message on the
 * server.
 */
package company.shymap.chat;

import android.app.DownloadManager;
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
import company.shymap.ui.ActivityZoomProfpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pending queue's rules: offline it waits, a failing send stops at 3 and offers resend or cancel. */
public class PendingRulesTest extends ChatBase {

    /**
     * Budi writes first so the thread exists in Ana's list; that text is what openThread matches.
     */
    private static ActivityChatFriend chat(String[] me, String[] budi) throws Exception {
        befriend(me, budi);
        say(budi, me, "are you there");
        return openThread(start(me), "are you there");
    }

    private static void type(ActivityChatFriend chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.textMessage)).setText(text);
        click(chat, R.id.btnpostchat);
        // Sending goes through the queue, so services are run straight away to let the send be
        // attempted before any assertion.
        runServices();
    }

    /** The phone loses its network; returns its ConnectivityManager. */
    private static ConnectivityManager offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadowed ConnectivityManager reports no connection. The
        // manager is returned so a test can later hand it a connected network.
        shadowOf(cm).setActiveNetworkInfo(null);
        return cm;
    }

    @Test
    public void offlineQueuesThenSendsWhenOnline() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = chat(me, budi);
        ConnectivityManager cm = offline();
        type(chat, "written offline");
        List<PendingMessage> rows = PendingMessage.listAll(PendingMessage.class);
        assertEquals(1, rows.size());
        // A fail count of zero shows the send was held back rather than tried and failed, and
        // Budi's newest message is still the old one.
        assertEquals(0, rows.get(0).failCount);
        assertEquals("are you there", newest(budi, me).get("messages_text").getAsString());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Setting a connected Wi-Fi network is not enough: the connectivity broadcast must also be
        // delivered for the queue to flush. Afterwards the row is gone and Budi has the text.
        deliver(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("written offline", newest(budi, me).get("messages_text").getAsString());
        assertEquals(0, PendingMessage.count(PendingMessage.class, null, null));
    }

    /** Attachments waiting offline are on this phone: the file's tap downloads nothing, the photo's zoom offers no download. */
    @Test
    public void attachmentsWaitingOfflineOfferNoDownload() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        ActivityChatFriend chat = chat(me, budi);
        offline();
        ChatAttachTest.attach(chat, R.id.btnTakeFile, ChatAttachTest.file("Download/plan.pdf", 1200));
        runServices();
        ChatRowsTest.row(chat, 2).findViewById(R.id.messageImage).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The file row was written on this phone, so tapping it must enqueue no DownloadManager
        // request.
        assertEquals(0, shadowOf(dm).getRequestCount());

        ChatAttachTest.attach(chat, R.id.btnChoosePicture, ChatAttachTest.file("DCIM/beach.jpg", 50000));
        runServices();
        ChatRowsTest.row(chat, 0).findViewById(R.id.messageImage).performClick();
        assertFalse(next(ActivityZoomProfpic.class).findViewById(R.id.buttonDownload).isShown());
        // Still offline, both attachments remain in the queue.
        assertEquals(2, PendingMessage.count(PendingMessage.class, null, null));
    }

    @Test
    public void threeFailuresOfferResendAndCancel() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        final ActivityChatFriend chat = chat(me, budi);
        final ListView list = (ListView) chat.findViewById(R.id.list_view);
        // this phone has queued many messages before: the queue's row ids are past 127
        for (int i = 0; i < 128; i++) {
            PendingMessage earlier = new PendingMessage();
            earlier.sendTime = new java.util.Date();
            earlier.save();
        }
        // Deleting the 128 rows leaves the queue empty, so indices 0 and 1 below are the two typed
        // messages.
        PendingMessage.deleteAll(PendingMessage.class);
        // A loopback URL on port 1 makes every send fail. Each typed message reaches a fail count
        // of 3 within its own runServices and stays there.
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        type(chat, "first try");
        type(chat, "second try");
        assertEquals(3, PendingMessage.listAll(PendingMessage.class).get(0).failCount);
        assertEquals(3, PendingMessage.listAll(PendingMessage.class).get(1).failCount);
        // The real server URL is restored before the dialogs so that the later resend can reach
        // Budi.
        prefs().edit().putString("server_url", baseUrl()).commit();

        // cancel the second while the first waits too: its row and its queue entry go, nothing is sent
        waitFor(() -> shows(list, "first try") && shows(list, "second try"));
        resendOrCancel(chat, list, "second try", R.id.buttonCancel);
        waitFor(() -> !shows(list, "second try"));
        assertEquals(1, PendingMessage.count(PendingMessage.class, null, null));
        assertTrue(PendingMessage.listAll(PendingMessage.class).get(0).messageJson.contains("first try"));
        // Cancelling sends nothing: Budi's newest message is still the original.
        assertEquals("are you there", newest(budi, me).get("messages_text").getAsString());

        // resend the first: it reaches Budi
        resendOrCancel(chat, list, "first try", R.id.buttonResend);
        runServices();
        assertEquals("first try", newest(budi, me).get("messages_text").getAsString());
        // A successful resend also removes the last queue entry.
        assertEquals(0, PendingMessage.count(PendingMessage.class, null, null));
    }

    /**
     * Finds the visible list child that shows the text and checks that its resend icon is shown.
     * It then opens the resend-or-cancel dialog from that icon and presses the given button there.
     */
    private static void resendOrCancel(ActivityChatFriend chat, ListView list, String text, int button) throws Exception {
        android.view.View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (shows(list.getChildAt(i), text)) {
                row = list.getChildAt(i);
            }
        }
        assertTrue(row.findViewById(R.id.buttonPendingResend).isShown());
        row.findViewById(R.id.buttonPendingResend).performClick();
        ActivityMessageResendCancelDialog dialog = next(ActivityMessageResendCancelDialog.class);
        click(dialog, button);
        finishInto(chat, dialog);
    }
}
