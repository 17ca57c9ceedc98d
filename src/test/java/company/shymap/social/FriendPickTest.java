/*
 * Checks where each tap on a feed row leads, how a news item is suggested to a friend through the
 * friend picker and the chat, and how the picker returns a chosen friend as an activity result
 * when the chat opens it. started consumes the next queued activity start and checks its class.
 * Every expected start must therefore be read exactly once and in order, or later checks will see
 * the wrong intent.
 */
package company.shymap.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import company.shymap.PendingMessageNewIntentService;
import company.shymap.PendingMessageProcessIntentService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityFriendDialog;
import company.shymap.ui.ActivityLocationShareDialog;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.ui.ActivitySelectFriend;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityZoomTimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 10 and 11 of notes C: a feed row's taps, suggesting to a friend, and picking a friend for a result. */
public class FriendPickTest extends SocialTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each started call matches exactly
     * one click made before it.
     */
    private static Intent started(Class<?> type) throws Exception {
        // The always-true wait gives the click's queued work a chance to start the activity first.
        waitFor(() -> true);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void feedRowTapsAndSuggestNewsToAFriend() throws Exception {
        User me = user("Oki Pick"), friend = user("Putri Pick");
        befriend(me, friend);
        // The friend's post is made so that its row carries a photo and a check-in, as the taps
        // below require.
        postNews(friend, "At the cafe", true, 1);
        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView feed = (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
        View row = rowShowing(feed, "At the cafe");
        row.findViewById(R.id.usericonnewsarroundme).performClick();
        // The user extra is JSON; it is parsed back into ModelUser so that only the id is
        // compared.
        assertEquals(friend.id, Statics.gson.fromJson(started(ActivityProfileUser.class).getStringExtra("user"), ModelUser.class).id);
        row.findViewById(R.id.chekinPositionTimeline).performClick();
        assertTrue(started(ActivityShopProfile.class).getStringExtra("vendor").contains("Kopi Monas"));
        row.findViewById(R.id.userphototimeline).performClick();
        assertTrue(started(ActivityZoomTimeline.class).getStringExtra("activity").contains("At the cafe"));

        // The send-to icon opens the friend picker; tapping a friend and confirming opens the chat
        // with that friend and closes the picker.
        row.findViewById(R.id.icontimelinesendto).performClick();
        ActivitySelectFriend select = next(ActivitySelectFriend.class);
        ExpandableListView friends = (ExpandableListView) select.findViewById(R.id.expandableListView);
        tapRow(friends, "Putri Pick");
        dialogClick(R.id.btnYesCenterIconDialog);
        assertEquals(friend.id, Statics.gson.fromJson(started(ActivityChatFriend.class).getStringExtra("user"), ModelUser.class).id);
        assertTrue(select.isFinishing());
        // The two pending-message services are run by hand, in this order; only after both have
        // run does the friend's thread list contain the suggested news.
        runService(PendingMessageNewIntentService.class);
        runService(PendingMessageProcessIntentService.class);
        waitFor(() -> call(friend.token, "GET", "/v/3/user/thread/thread").toString().contains("At the cafe"));
    }

    @Test
    public void pickAFriendForTheChatFromTheFriendPopup() throws Exception {
        User me = user("Rudi Pick"), friend = user("Sari Pick"), other = user("Tono Pick");
        befriend(me, friend);
        befriend(me, other);
        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        tapRow((ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView), "Sari Pick");
        next(ActivityFriendDialog.class).findViewById(R.id.btnchatfrienddialog).performClick();
        ActivityChatFriend chat = next(ActivityChatFriend.class);
        chat.findViewById(R.id.suggestFriendChatFriend).performClick();
        ActivitySelectFriend select = next(ActivitySelectFriend.class);
        ExpandableListView friends = (ExpandableListView) select.findViewById(R.id.expandableListView);

        // The share switch on a row opens a location-share request; accepting it and handing its
        // result back to the picker must not close the picker.
        rowShowing(friends, "Tono Pick").findViewById(R.id.buttonShareSwitch).performClick();
        ActivityLocationShareDialog ask = next(ActivityLocationShareDialog.class);
        ask.findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> ask.isFinishing());
        returnResult(select, ask);

        // Because the picker was opened from the chat's suggest button, tapping a friend ends the
        // picker with RESULT_OK and that friend's JSON as the user extra, instead of starting a
        // chat.
        tapRow(friends, "Tono Pick");
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(other.id, Statics.gson.fromJson(shadowOf(select).getResultIntent().getStringExtra("user"), ModelUser.class).id);
    }
}
