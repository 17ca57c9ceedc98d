/*
 * Follows a friend's profile reached from the contacts tab: its day histories, liking and
 * commenting on a day, and the friend dialog opened from the profile header. It then switches to
 * the friend's dashboard to see the resulting notifications, including one added by a later
 * comment and push. A second test checks that profiles opened from a news row, its comments and
 * its likers show the viewer's relation to each user. Likes and comments on a day are checked on
 * the server through a query key built from the user id and the local date.
 */
package company.shymap.social;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import company.shymap.R;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityFriendDialog;
import company.shymap.ui.ActivityListLikes;
import company.shymap.ui.ActivityNewsComments;
import company.shymap.ui.ActivityNotifLikecomment;
import company.shymap.ui.ActivityProfileUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 13, 15 and 8 of notes C: a friend's profile with day histories, their likes and comments, and the owner's notifications. */
@Config(qualifiers = "w400dp-h3000dp")
public class ProfileTest extends SocialTest {

    @Test
    public void friendProfileHistoryLikeCommentAndOwnersNotifications() throws Exception {
        User me = user("Umar Profile"), friend = user("Vina Profile");
        befriend(me, friend);
        // The friend gets one day's history. The key below names that day, both for the like and
        // comment endpoints and for the comment posted later.
        dayHistory(friend, "2026-12-01");
        String key = "user_id=" + friend.id + "&local_date=2026-12-01";

        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        tapRow((ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView), "Vina Profile");
        next(ActivityFriendDialog.class).findViewById(R.id.btntimelinefrienddialog).performClick();
        ActivityProfileUser profile = next(ActivityProfileUser.class);
        assertTrue(shows(profile.getWindow().getDecorView(), "Vina Profile"));
        // For a friend, both the not-friend panel and the cover button stay hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.containerNotFriend).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.buttonCover).getVisibility());
        ListView days = (ListView) profile.findViewById(R.id.listTimelineUser);
        // More than one item means at least one day is listed.
        waitFor(() -> days.getAdapter().getCount() > 1);
        // A day row is located by its Like caption rather than by its position.
        View day = rowShowing(days, "Like");
        day.findViewById(R.id.captionLike).performClick();
        waitFor(() -> call(friend.token, "GET", "/v/3/user/history/like?" + key).toString().contains("Umar Profile"));
        day.findViewById(R.id.captionComment).performClick();
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        ((EditText) ((android.view.ViewGroup) thread.findViewById(R.id.buttonPost).getParent()).getChildAt(0)).setText("Long walk!");
        thread.findViewById(R.id.buttonPost).performClick();
        waitFor(() -> call(friend.token, "GET", "/v/3/user/history/comment?" + key).toString().contains("Long walk!"));
        profile.findViewById(R.id.containerProfile).performClick();
        // Opening the friend dialog from the profile header marks it with fromUserProfile true.
        assertTrue(next(ActivityFriendDialog.class).getIntent().getBooleanExtra("fromUserProfile", false));

        // The view switches to the friend's account, who owns the history and so receives its
        // notifications.
        dashboard = dashboard(friend, R.id.tabSetting);
        tabView(dashboard, ActivityDashboard.TAB_SETTING, R.id.buttonNotif).performClick();
        ActivityNotifLikecomment notifs = next(ActivityNotifLikecomment.class);
        ListView list = (ListView) notifs.findViewById(R.id.listView);
        // Two notifications: the viewer's like and the viewer's comment.
        waitFor(() -> list.getAdapter().getCount() == 2);
        call(me.token, "POST", "/v/3/user/history/comment?" + key + "&text=Again");
        // A type 11 push makes the open list reload and show the comment posted just before, for 3
        // in all.
        push("{\"type\":11,\"data\":{}}");
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(row(list, 0), 0, 0);
        ActivityNewsComments comments = next(ActivityNewsComments.class);
        ListView thread2 = (ListView) comments.findViewById(R.id.listView);
        // The thread for the newest notification holds the two comments plus the extra adapter
        // item, and the new comment shows the commenter's name.
        waitFor(() -> thread2.getAdapter().getCount() == 2 + 1);
        assertTrue(shows(rowShowing(thread2, "Again"), "Umar Profile"));
    }

    /** Issue 18: users handed on from a news row, its comments and its likers carry my relation to them. */
    @Test
    public void profilesFromNewsCommentsAndLikersKnowTheRelation() throws Exception {
        User me = user("Gani Relation"), friend = user("Hana Relation"), stranger = user("Iwan Relation");
        befriend(me, friend);
        befriend(friend, stranger);
        dayHistory(friend, "2026-12-01");
        long news = postNews(friend, "Hana walks", false, 0).getAsJsonObject("news").get("id").getAsLong();
        call(stranger.token, "POST", "/v/3/user/news/comment?newsid=" + news + "&text=Hi Hana");
        call(friend.token, "POST", "/v/3/user/news/like?newsid=" + news);

        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView feed = (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
        row(feed, 0).findViewById(R.id.usericonnewsarroundme).performClick();
        // The news author is a friend, so the profile opened from the author icon lists days.
        assertListsDays(next(ActivityProfileUser.class));
        row(feed, 0).findViewById(R.id.captionComment).performClick();
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        tapRow((ListView) thread.findViewById(R.id.listView), "Hi Hana");
        // The commenter is not the viewer's friend, so the profile opened from the comment row
        // shows the not-friend panel.
        assertEquals(View.VISIBLE, next(ActivityProfileUser.class).findViewById(R.id.containerNotFriend).getVisibility());
        thread.findViewById(R.id.containerLikes).performClick();
        ListView likers = (ListView) next(ActivityListLikes.class).findViewById(R.id.listPage);
        // The only liker is the friend who wrote the news, so this profile must list days as well.
        likers.performItemClick(row(likers, 0), 0, 0);
        assertListsDays(next(ActivityProfileUser.class));
    }

    /**
     * Requires the not-friend panel to be hidden and waits until the profile lists more than one
     * item, meaning at least one day.
     */
    private static void assertListsDays(ActivityProfileUser profile) throws Exception {
        assertEquals(View.GONE, profile.findViewById(R.id.containerNotFriend).getVisibility());
        ListView days = (ListView) profile.findViewById(R.id.listTimelineUser);
        waitFor(() -> days.getAdapter().getCount() > 1);
    }
}
