/*
 * Launches screens directly with the extras they read, instead of reaching them through the app: a
 * user timeline, the older like-and-comment notification list, and three text dialogs. Each one is
 * checked for showing its data or closing from its yes button. The second test opens a
 * non-friend's timeline and checks that a friend-activity push for that user still shows no posts.
 */
package company.shymap.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.ui.ActivityDialogIconCenterText;
import company.shymap.ui.ActivityDialogIconLeftText;
import company.shymap.ui.ActivityDialogText;
import company.shymap.ui.ActivityNewsComments;
import company.shymap.ui.ActivityNotifLikecomment_old;
import company.shymap.ui.ActivityProfileUser_Timeline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14 and 19 of notes C: screens nothing starts, opened with the extras they read. */
public class OrphanScreensTest extends SocialTest {

    @Test
    public void timelineProfileNewsNotificationsAndTextDialogsOpenAndWork() throws Exception {
        User me = user("Zaki Orphan"), friend = user("Ayu Orphan");
        befriend(me, friend);
        long news = postNews(me, "Zaki timeline post", false, 0).getAsJsonObject("news").get("id").getAsLong();
        call(friend.token, "POST", "/v/3/user/news/comment?newsid=" + news + "&text=Hi%20Zaki");
        // signIn returns the signed-in user; its JSON is passed as the timeline's user extra.
        ModelUser self = signIn(me.token);

        ActivityProfileUser_Timeline timeline = launch(ActivityProfileUser_Timeline.class, new Intent().putExtra("user", Statics.gson.toJson(self)));
        ListView posts = (ListView) timeline.findViewById(R.id.listTimelineUser);
        // rowShowing serves as the assertion here: the viewer's own post must appear in the
        // timeline.
        rowShowing(posts, "Zaki timeline post");

        ActivityNotifLikecomment_old notifs = launch(ActivityNotifLikecomment_old.class, new Intent());
        ListView list = (ListView) notifs.findViewById(R.id.listView);
        // The single notification is the friend's comment on the viewer's post.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        rowShowing((ListView) thread.findViewById(R.id.listView), "Hi Zaki");

        for (Class<? extends Activity> type : java.util.Arrays.asList(ActivityDialogText.class, ActivityDialogIconCenterText.class, ActivityDialogIconLeftText.class)) {
            // getActivityInfo throws if the activity is not declared, so this line checks each
            // dialog is registered before it is launched.
            RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0);
            Activity dialog = launch(type, new Intent());
            // Each dialog class has its own yes button id, chosen here by type.
            dialog.findViewById(type == ActivityDialogText.class ? R.id.btnYesSuggestDialog
                    : type == ActivityDialogIconCenterText.class ? R.id.btnYesCenterIconDialog : R.id.btnYesLeftIconDialog).performClick();
            assertTrue(dialog.isFinishing());
        }
    }

    /** A non-friend's timeline shows no posts, and a push about their activity leaves it so. */
    @Test
    public void nonFriendsTimelineTakesTheirActivityPush() throws Exception {
        User me = user("Rudi Orphan"), stranger = user("Sari Orphan");
        postNews(stranger, "Sari timeline post", false, 0);
        signIn(me.token);
        // The user is fetched with the viewer's token, and the first element of the returned array
        // is parsed with the app's deserializer, so the model carries the viewer's relation to
        // that user.
        ModelUser sari = ShymapClient.getInstance().getGsonDeserializer().fromJson(
                call(me.token, "GET", "/v/3/user/user/" + stranger.id).getAsJsonArray().get(0), ModelUser.class);
        ActivityProfileUser_Timeline timeline = launch(ActivityProfileUser_Timeline.class, new Intent().putExtra("user", Statics.gson.toJson(sari)));
        assertTrue(timeline.findViewById(R.id.containerNotFriend).isShown());
        // The push names the stranger, but the timeline must still show the not-friend panel and
        // none of the stranger's posts.
        push("{\"type\":10,\"data\":{\"user_id\":" + stranger.id + "}}");
        assertTrue(timeline.findViewById(R.id.containerNotFriend).isShown());
        assertFalse(shows(timeline.getWindow().getDecorView(), "Sari timeline post"));
    }
}
