/*
 * Works one friend's news item through its feed row: liking, unliking and liking again, opening
 * the comment thread with paging, posting a comment, reacting to a push, opening the likers list,
 * and on return checking the updated comment count. The friend writes 22 comments so that the
 * thread's first load leaves exactly two for the more-comments control. Each thread count includes
 * one adapter item besides the comments, which is why the totals are written as N + 1.
 */
package company.shymap.social;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

import company.shymap.R;
import company.shymap.model.ModelActivity;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityListLikes;
import company.shymap.ui.ActivityNewsComments;
import company.shymap.ui.ActivityProfileUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-7 of notes C: like and unlike, the comment thread and the likers list, from a feed row. */
@Config(qualifiers = "w400dp-h3000dp")
public class LikeCommentTest extends SocialTest {

    @Test
    public void likeUnlikeCommentThreadAndLikersFromTheFeed() throws Exception {
        User me = user("Dewi Like"), friend = user("Eko Like");
        befriend(me, friend);
        long news = postNews(friend, "Eko asks", false, 0).getAsJsonObject("news").get("id").getAsLong();
        // 22 comments are two more than the 20 the thread loads first, so the more-comments count
        // below reads 2.
        for (int i = 0; i < 22; i++) {
            call(friend.token, "POST", "/v/3/user/news/comment?newsid=" + news + "&text=c" + i);
        }
        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView feed = (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
        // Exactly one item is expected: the friend's news is the only thing in the viewer's feed.
        waitFor(() -> feed.getAdapter().getCount() == 1);
        View row = row(feed, 0);
        row.findViewById(R.id.captionLike).performClick();
        TextView likes = (TextView) row.findViewById(R.id.textLikeCount);
        // This is checked before any server wait, because the row updates its like count as soon
        // as it is tapped.
        assertEquals("1", likes.getText().toString());
        waitFor(() -> likesOf(friend, news).contains("Dewi Like"));
        row.findViewById(R.id.captionLike).performClick();
        waitFor(() -> !likesOf(friend, news).contains("Dewi Like"));
        assertEquals("0", likes.getText().toString());
        // The third tap leaves the news liked, so the likers list later has exactly one entry.
        row.findViewById(R.id.captionLike).performClick();
        waitFor(() -> likesOf(friend, news).contains("Dewi Like"));

        row.findViewById(R.id.captionComment).performClick();
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        ListView comments = (ListView) thread.findViewById(R.id.listView);
        waitFor(() -> comments.getAdapter().getCount() == 20 + 1);
        // 22 written minus 20 loaded leaves 2 not yet shown.
        assertEquals("2", ((TextView) thread.findViewById(R.id.textMoreCommentCount)).getText().toString());
        thread.findViewById(R.id.containerMoreComments).performClick();
        waitFor(() -> comments.getAdapter().getCount() == 22 + 1);
        assertEquals(View.GONE, thread.findViewById(R.id.containerMoreComments).getVisibility());

        ((EditText) ((android.view.ViewGroup) thread.findViewById(R.id.buttonPost).getParent()).getChildAt(0)).setText("Nice one");
        thread.findViewById(R.id.buttonPost).performClick();
        waitFor(() -> call(friend.token, "GET", "/v/3/user/news/comment/" + news).toString().contains("Nice one"));
        // The posted comment first appears as a pending item. Requiring none pending means the
        // server's copy has replaced it, so the total is one higher and not two.
        waitFor(() -> comments.getAdapter().getCount() == 23 + 1 && !hasPending(comments));
        call(friend.token, "POST", "/v/3/user/news/comment?newsid=" + news + "&text=Thanks");
        // A type 7 push carrying this news id makes the open thread reload and pick up the
        // friend's reply: 24 comments plus 1.
        push("{\"type\":7,\"data\":{\"news_id\":" + news + "}}");
        waitFor(() -> comments.getAdapter().getCount() == 24 + 1);
        assertTrue(shows(thread.getWindow().getDecorView(), "1"));

        thread.findViewById(R.id.containerLikes).performClick();
        ActivityListLikes likers = next(ActivityListLikes.class);
        ListView likersList = (ListView) likers.findViewById(R.id.listPage);
        waitFor(() -> likersList.getAdapter().getCount() == 1);
        assertTrue(shows(row(likersList, 0), "Dewi Like"));
        likersList.performItemClick(row(likersList, 0), 0, 0);
        assertEquals(ActivityProfileUser.class.getName(), shadowOf(likers).getNextStartedActivity().getComponent().getClassName());

        thread.onBackPressed();
        // The thread's result is delivered to the dashboard by hand, which is what brings the feed
        // item up to date.
        shadowOf(dashboard).receiveResult(thread.getIntent(), shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        waitFor(() -> true);
        ModelActivity back = (ModelActivity) feed.getAdapter().getItem(0);
        // 22 seeded comments, plus the viewer's comment, plus the reply, make 24.
        assertEquals(24, back.news.commentcount);
        assertTrue(shows(row(feed, 0), "24"));
    }

    /**
     * Reads the likes with the given user's token and returns the raw JSON text, so callers can
     * check for a name by substring.
     */
    private static String likesOf(User viewer, long news) throws Exception {
        return call(viewer.token, "GET", "/v/3/user/news/like/" + news).toString();
    }

    /**
     * Scans every adapter item. Items that are not comments, such as the extra row, are skipped by
     * the type check, and the first pending comment returns true.
     */
    private static boolean hasPending(ListView comments) {
        for (int i = 0; i < comments.getAdapter().getCount(); i++) {
            Object item = comments.getAdapter().getItem(i);
            if (item instanceof company.shymap.model.BaseModelComment && ((company.shymap.model.BaseModelComment) item).isPending) {
                return true;
            }
        }
        return false;
    }
}
