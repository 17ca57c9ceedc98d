/*
 * Covers error paths of the social screens against the server the shared helpers reach. A
 * friendless user's empty feed shows the landing view, and once the server URL points nowhere,
 * both the news and contact tabs show error text. A comment sent on a news that its owner deleted
 * in the meantime ends in a "Post not found" alert and leaves no comment row. A null
 * friend_request deserializes as no request.
 */
package company.shymap.social;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import company.shymap.R;
import company.shymap.model.BaseModelComment;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityNewsComments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules and error paths of the social jobs: empty feed landing, lists when the server is down, a failed comment. */
@Config(qualifiers = "w400dp-h3000dp")
public class SocialRulesTest extends SocialTest {

    @Test
    public void emptyFeedShowsLandingAndListsShowTheErrorWhenTheServerIsDown() throws Exception {
        // A fresh user has no friends and no news, which is what leaves the feed empty and the
        // landing view shown.
        User me = user("Dodi Rules");
        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        View landing = tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.containerLanding);
        waitFor(() -> landing.getVisibility() == View.VISIBLE);

        // Nothing is expected to listen on port 9 of the loopback address, so every later request
        // fails. commit writes the pref synchronously, so the value is in place before pauseResume
        // brings the dashboard back.
        prefs().edit().putString("server_url", "http://127.0.0.1:9").commit();
        pauseResume();
        TextView newsError = (TextView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.errorText);
        waitFor(() -> newsError.getVisibility() == View.VISIBLE && newsError.getText().length() > 0);
        dashboard.findViewById(R.id.tabContact).performClick();
        waitFor(() -> true);
        TextView contactError = (TextView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.errorText);
        waitFor(() -> contactError.getVisibility() == View.VISIBLE && contactError.getText().length() > 0);
    }

    @Test
    public void commentOnANewsDeletedMeanwhileDropsThePendingRowAndShowsTheError() throws Exception {
        User me = user("Eka Rules"), friend = user("Fajar Rules");
        befriend(me, friend);
        // postNews returns the data object, and its news.id is the id that the DELETE below needs.
        long news = postNews(friend, "Soon gone", false, 0).getAsJsonObject("news").get("id").getAsLong();
        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView feed = (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
        row(feed, 0).findViewById(R.id.captionComment).performClick();
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        ListView comments = (ListView) thread.findViewById(R.id.listView);
        // The news is deleted only after the thread screen has opened, so the app still shows it
        // while the server no longer has it.
        call(friend.token, "DELETE", "/v/3/user/news/news/" + news);
        ((EditText) ((android.view.ViewGroup) thread.findViewById(R.id.buttonPost).getParent()).getChildAt(0)).setText("Too late");
        thread.findViewById(R.id.buttonPost).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Post not found", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The news was new and had no comments, so any BaseModelComment left in the adapter could
        // only be the row for "Too late".
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            assertTrue(!(comments.getAdapter().getItem(i) instanceof BaseModelComment));
        }
    }

    /** A user, or a friend status, whose friend_request is there but null reads as no request. */
    @Test
    public void nullFriendRequestReadsAsNone() throws Exception {
        User me = user("Gita Rules");
        // The /me reply is an array with the user's JSON first. friend_request is then set to an
        // explicit JSON null rather than left out.
        JsonObject json = call(me.token, "GET", "/v/3/user/me").getAsJsonArray().get(0).getAsJsonObject();
        json.add("friend_request", JsonNull.INSTANCE);
        Gson gson = ShymapClient.getInstance().getGsonDeserializer();
        assertEquals(ModelUser.FRIEND_REQUEST_NONE, gson.fromJson(json, ModelUser.class).friendRequestStatus);
        // The friend status is compared with the plain number 0, not with a ModelUser constant.
        assertEquals(0, gson.fromJson("{\"isfriend\":false,\"friend_request\":null}", ShymapFriendStatusResponse.class).friendRequestStatus);
    }
}
