/*
 * Checks the viewer's news feed: it shows friends' and own posts but not a stranger's, pages in
 * older items when scrolled, adds new items on resume and on a friend-activity push, mirrors the
 * list into the api.news disk cache, and lets only the viewer's own post be deleted. A second test
 * stores a feed in that cache before opening, with one item of a kind the app does not know, and
 * checks that only the known item is displayed.
 */
package company.shymap.social;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.model.ModelActivity;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.ui.ActivitySelectFriend;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityZoomTimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3 of notes C: the friends' feed, deleting one's own news, and the taps on a feed row. */
public class NewsFeedTest extends SocialTest {

    /**
     * Looks up the list again each time from the news tab of the given dashboard.
     */
    private ListView feed(ActivityDashboard dashboard) {
        return (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
    }

    @Test
    public void feedPagesNewItemsOnResumeAndPushAndOwnNewsIsDeleted() throws Exception {
        User me = user("Ani Feed"), friend = user("Budi Feed"), stranger = user("Cici Feed");
        befriend(me, friend);
        // 21 friend posts plus the viewer's own post make 22 visible items; the stranger's post is
        // never one of them.
        for (int i = 0; i < 21; i++) {
            postNews(friend, "Budi post " + i, false, 0);
        }
        postNews(stranger, "Not for Ani", false, 0);
        JsonObject mine = postNews(me, "Ani own post", false, 0);

        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView list = feed(dashboard);
        // The first page holds 20 items: the newest own post, then friend posts 20 down to 2.
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertTrue(shows(row(list, 0), "Ani own post"));
        assertTrue(shows(row(list, 1), "Budi post 20"));
        // Selecting the last loaded row triggers the next page, which adds posts 1 and 0.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 22);
        assertEquals("Budi post 0", ((ModelActivity) list.getAdapter().getItem(21)).news.news_text);

        postNews(friend, "After resume", false, 0);
        // A pause and resume fetches newer items and puts them at the top, giving 23.
        pauseResume();
        waitFor(() -> list.getAdapter().getCount() == 23);
        assertEquals("After resume", ((ModelActivity) list.getAdapter().getItem(0)).news.news_text);

        postNews(friend, "After push", false, 0);
        // A type 10 push naming the friend does the same without a resume, giving 24; the disk
        // cache must then hold all 24.
        push("{\"type\":10,\"data\":{\"user_id\":" + friend.id + "}}");
        waitFor(() -> list.getAdapter().getCount() == 24);
        assertEquals("After push", ((ModelActivity) list.getAdapter().getItem(0)).news.news_text);
        assertEquals(24, DiskCacheManager.getFromJson("api.news", ModelActivity[].class).length);

        // The delete button is hidden on the friend's newest row; the viewer's own post has moved
        // down to index 2 behind the two new items.
        assertFalse(row(list, 0).findViewById(R.id.buttonDelete).isShown());
        View row = row(list, 2);
        assertTrue(shows(row, "Ani own post"));
        row.findViewById(R.id.buttonDelete).performClick();
        // Deleting asks for two confirmations in a row, and both must be answered positively.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 23);
        // The post is gone from the server, and the cache shrinks along with the list.
        assertFalse(call(me.token, "GET", "/v/3/user/activity?offset=0&limit=50").toString().contains("Ani own post"));
        assertEquals(23, DiskCacheManager.getFromJson("api.news", ModelActivity[].class).length);
        assertTrue(mine.has("id"));
    }

    /** A kind of feed item this app doesn't know gets an empty row: the feed kept from last time opens, then refreshes. */
    @Test
    public void unknownKindOfItemGetsAnEmptyRow() throws Exception {
        User me = user("Dedi Feed"), friend = user("Eko Feed");
        befriend(me, friend);
        JsonObject post = postNews(friend, "Eko post", false, 0);
        // The copy receives an id 1000 higher so that it counts as a separate item, and its type
        // is set to poll.
        JsonObject poll = post.deepCopy();
        poll.addProperty("id", post.get("id").getAsLong() + 1000);
        poll.getAsJsonObject("news").addProperty("news_type", "poll");
        poll.getAsJsonObject("news").addProperty("news_text", "Eko poll");
        JsonArray kept = new JsonArray();
        kept.add(poll);
        kept.add(post);
        // The app's own deserializer builds the models, and they are cached before the dashboard
        // opens, so the first display comes from this cache.
        DiskCacheManager.putAsJson("api.news", ShymapClient.getInstance().getGsonDeserializer().fromJson(kept, ModelActivity[].class));

        ListView list = feed(dashboard(me, R.id.tabNews));
        assertTrue(shows(rowShowing(list, "Eko post"), "Eko post"));
        // The poll's row is empty, so its text is never shown, while the known post still
        // displays.
        assertFalse(shows(list, "Eko poll"));
    }
}
