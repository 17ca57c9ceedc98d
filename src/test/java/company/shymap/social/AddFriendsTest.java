/*
 * Tests of finding and adding a friend by username: a user reaches the add-friends screen either
 * from the contacts tab's landing row or, once they already have friends, from the Friends tab's
 * bar. search types a username and waits until the result box shows; searchAndAdd then sends the
 * request and waits until the other user's server list holds it. Usernames are set through the
 * server before the dashboard opens, so the search has something to find.
 */
package company.shymap.social;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;

import company.shymap.R;
import company.shymap.ui.ActivityAddFriends;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16 of notes C: adding a friend by username from the contacts tab's landing. */
public class AddFriendsTest extends SocialTest {

    private static void search(ActivityAddFriends add, String username) throws Exception {
        EditText text = (EditText) add.findViewById(R.id.textSearchFriend);
        text.requestFocus();
        // Robolectric does not track focus from requestFocus alone, so the shadow's current focus
        // is set by hand for the search to see the field.
        org.robolectric.Shadows.shadowOf(add).setCurrentFocus(text);
        text.setText(username);
        add.findViewById(R.id.btnSearchFriend).performClick();
        // findFriend turns visible once any search finishes, whatever the outcome, so each caller
        // checks its own result next.
        waitFor(() -> add.findViewById(R.id.findFriend).getVisibility() == View.VISIBLE);
    }

    @Test
    public void landingOpensAddFriendsWhichFindsAndAddsByUsername() throws Exception {
        User me = user("Bayu Add"), other = user("Citra Add");
        // Both usernames are set on the server before the dashboard opens.
        call(me.token, "POST", "/v/3/user/setUsername?username=bayu.add");
        call(other.token, "POST", "/v/3/user/setUsername?username=citra.add");
        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        ExpandableListView list = (ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView);
        // Without friends the contacts tab shows the landing row, whose button opens the
        // add-friends screen.
        rowShowing(list, "Add friends").findViewById(R.id.buttonLandingFriend).performClick();
        ActivityAddFriends add = next(ActivityAddFriends.class);

        search(add, "nobody.here");
        assertEquals(View.VISIBLE, add.findViewById(R.id.friendNotFound).getVisibility());
        search(add, "bayu.add");
        // Searching for one's own username shows textIsYou instead of an add button.
        waitFor(() -> add.findViewById(R.id.textIsYou).getVisibility() == View.VISIBLE);
        searchAndAdd(add, "citra.add", other, me);
        waitFor(() -> add.findViewById(R.id.textPendingApproval).getVisibility() == View.VISIBLE);
        // After the request is sent, the add button gives way to the pending note.
        assertTrue(add.findViewById(R.id.btnAddFriend).getVisibility() != View.VISIBLE);
    }

    /** Finds the other user by username, adds them and waits for the request on the server. */
    private static void searchAndAdd(ActivityAddFriends add, String username, User other, User me) throws Exception {
        search(add, username);
        waitFor(() -> shows(add.findViewById(R.id.boxFindFriend), other.name));
        add.findViewById(R.id.btnAddFriend).performClick();
        // Waits until the other user's pending requests name the sender.
        waitFor(() -> call(other.token, "GET", "/v/3/user/friend/request").toString().contains(me.name));
    }

    /** Issue 16: a user with friends has no landing; the Friends tab's own bar opens add friends, only on that tab. */
    @Test
    public void friendsTabBarOpensAddFriends() throws Exception {
        User me = user("Dewi Bar"), friend = user("Eka Bar"), other = user("Fajar Bar");
        befriend(me, friend);
        call(other.token, "POST", "/v/3/user/setUsername?username=fajar.bar");
        ActivityDashboard dashboard = dashboard(me, R.id.tabContact);
        ExpandableListView list = (ExpandableListView) tabView(dashboard, ActivityDashboard.TAB_CONTACT, R.id.expandableListView);
        // rowShowing finds the friend's row, so the list has loaded before the landing row is
        // checked absent.
        rowShowing(list, "Eka Bar");
        assertFalse(shows(list, "Add friends"));
        dashboard.findViewById(R.id.buttonBarAddFriends).performClick();
        searchAndAdd(next(ActivityAddFriends.class), "fajar.bar", other, me);
        dashboard.findViewById(R.id.tabChat).performClick();
        // isShown is false once another tab is selected, so the button belongs to the Friends tab
        // alone.
        assertFalse(dashboard.findViewById(R.id.buttonBarAddFriends).isShown());
    }
}
