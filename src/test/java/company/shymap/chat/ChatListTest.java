/*
 * Checks the dashboard's chat tab against threads made on the server. It covers the first page,
 * its disk cache and the next page loaded on scrolling, and a push bringing a thread back to the
 * top. It also covers hiding a thread, and the preview and unread count after returning from a
 * chat.
 */
package company.shymap.chat;

import android.widget.ListView;

import org.junit.Test;

import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.model.ModelMessageThread;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertEquals;

/** Chat tab jobs J1-J4: list with paging and cache, open, hide, back from a chat. */
public class ChatListTest extends ChatBase {

    @Test
    public void threadsPagedCachedAndRefreshedOnPush() throws Exception {
        String[] me = user("Ana");
        String[] first = user("Budi");
        // Budi's thread is made first, so after the 20 newer ones it is the oldest and falls on
        // the second page.
        say(first, me, "oldest thread");
        for (int i = 0; i < 20; i++) {
            say(user("Friend " + i), me, "thread " + i);
        }
        ActivityDashboard dash = start(me);
        final ListView list = (ListView) dash.findViewById(R.id.listView);
        // The first page holds 20 threads, and the same 20 are stored under the api.thread cache
        // key.
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals(20, DiskCacheManager.getFromJson("api.thread", ModelMessageThread[].class).length);
        // Selecting the last loaded row, 19, loads the next page, which adds only Budi's thread as
        // row 20.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 21);
        assertEquals("oldest thread", ((ModelMessageThread) list.getAdapter().getItem(20)).lastmessage.messages_text);

        // The push carries a new message from Budi, whose thread sat on the second page; after
        // scrolling back up it must be shown.
        pushMessage(say(first, me, "pushed now"));
        list.setSelection(0);
        waitFor(() -> shows(list, "pushed now"));
    }

    @Test
    public void openHideAndBackUpdatesPreview() throws Exception {
        String[] me = user("Ana");
        String[] budi = user("Budi");
        String[] cita = user("Cita");
        say(budi, me, "from budi");
        say(cita, me, "from cita");
        ActivityDashboard dash = start(me);
        final ListView list = (ListView) dash.findViewById(R.id.listView);
        waitFor(() -> shows(list, "from cita") && shows(list, "from budi"));

        // hide Cita's thread: the row's delete, then Yes
        list.getChildAt(0).findViewById(R.id.back).performClick();
        // Row 0 is Cita's thread, the newest; its back view is the delete.
        answer(YES);
        waitFor(() -> !shows(list, "from cita"));
        // The hide reached the server: only Budi's thread is left.
        assertEquals(1, call(me[0], "GET", "/v/3/user/thread/thread?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data").size());

        // open Budi's thread, read, answer, come back: preview and unread updated
        ModelMessageThread before = (ModelMessageThread) list.getAdapter().getItem(0);
        // Budi's single message is still unread before the thread is opened.
        assertEquals(1, before.unreadcount);
        final ActivityChatFriend chat = openThread(dash, "from budi");
        waitFor(() -> shows(chat.findViewById(R.id.list_view), "from budi"));
        say(budi, me, "second one");
        // Only the third message is pushed, and the open chat must show it.
        pushMessage(say(budi, me, "third one"));
        waitFor(() -> shows(chat.findViewById(R.id.list_view), "third one"));
        backToDashboard(chat);
        waitFor(() -> shows(list, "third one"));
        ModelMessageThread after = (ModelMessageThread) list.getAdapter().getItem(0);
        // Reading the chat cleared the unread count, and the cache's first thread now carries the
        // last message.
        assertEquals(0, after.unreadcount);
        assertEquals("third one", DiskCacheManager.getFromJson("api.thread", ModelMessageThread[].class)[0].lastmessage.messages_text);
    }
}
