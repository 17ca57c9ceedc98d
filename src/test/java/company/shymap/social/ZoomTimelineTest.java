/*
 * Drives the zoom screen from the news feed. Tapping the photo of the user's own check-in, which
 * sits among 44 check-ins by a friend, opens a pager centred on it. Stepping to either end of the
 * pager loads more pages. The user's own check-in is deleted through a confirm screen and an
 * alert. A photo news without a shop then opens as a single page that closes once deleted, and
 * each deletion is checked against the server's activity list.
 */
package company.shymap.social;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import company.shymap.R;
import company.shymap.ui.ActivityCenterIconMessageDialog;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityZoomTimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17 of notes C: zooming one news item, and the check-in pager with older and newer pages; deleting one's own news there. */
public class ZoomTimelineTest extends SocialTest {

    /** The shown page of the zoom screen. */
    private static View page(ActivityZoomTimeline zoom) throws Exception {
        // Each poll lays the window out at 480 by 800. With a pager it takes the current item's
        // fragment from the adapter, and without one it takes the first fragment. An empty pager
        // yields null, so the wait goes on.
        final View[] shown = new View[1];
        waitFor(() -> {
            View root = zoom.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            ViewPager pager = (ViewPager) zoom.findViewById(R.id.viewPager);
            shown[0] = pager == null ? zoom.getSupportFragmentManager().getFragments().get(0).getView()
                    : pager.getAdapter().getCount() == 0 ? null
                    : ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            return shown[0] != null;
        });
        return shown[0];
    }

    private static void deleteShownPage(ActivityZoomTimeline zoom) throws Exception {
        // Only the user's own item shows the delete button. The yes from the confirm screen is
        // handed back to the zoom screen, whose alert is then answered positive.
        View delete = page(zoom).findViewById(R.id.buttonDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ActivityCenterIconMessageDialog confirm = next(ActivityCenterIconMessageDialog.class);
        confirm.findViewById(R.id.btnYesCenterIconDialog).performClick();
        returnResult(zoom, confirm);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void zoomOneNewsAndCheckinPagerWithOlderAndNewerPages() throws Exception {
        User me = user("Wawan Zoom"), friend = user("Yuli Zoom");
        befriend(me, friend);
        // 25 older and 19 newer friend check-ins surround the user's own check-in at a shop. The
        // photo news without a shop comes last and becomes feed row 0, which puts the check-in at
        // row 20.
        for (int i = 0; i < 25; i++) {
            postNews(friend, "Early " + i, true, 2);
        }
        postNews(me, "Wawan at satay", true, 2);
        for (int i = 0; i < 19; i++) {
            postNews(friend, "Late " + i, true, 2);
        }
        postNews(me, "Wawan photo", true, 0);

        ActivityDashboard dashboard = dashboard(me, R.id.tabNews);
        ListView feed = (ListView) tabView(dashboard, ActivityDashboard.TAB_NEWS, R.id.listView);
        // Row 19 is shown before the wait for more than 20 rows; the feed is expected to grow once
        // its end is in view.
        row(feed, 19);
        waitFor(() -> feed.getAdapter().getCount() > 20);
        assertTrue(shows(row(feed, 20), "Wawan at satay"));
        row(feed, 20).findViewById(R.id.userphototimeline).performClick();
        ActivityZoomTimeline zoom = next(ActivityZoomTimeline.class);
        ViewPager pager = (ViewPager) zoom.findViewById(R.id.viewPager);
        // The pager opens with 20 pages. The tapped check-in is at index 10, after its 10 nearest
        // newer neighbours (Late 9 down to Late 0, newest first) and before 9 older ones.
        waitFor(() -> pager.getAdapter().getCount() == 20);
        assertEquals(10, pager.getCurrentItem());
        assertTrue(shows(page(zoom), "Wawan at satay"));
        while (pager.getCurrentItem() > 0) {
            zoom.findViewById(R.id.buttonPrev).performClick();
        }
        // Prev moves toward newer items. At index 0 the 9 newer ones left (Late 10 to 18) go in
        // front, so the count is 29 and Late 9 moves to index 9.
        waitFor(() -> pager.getAdapter().getCount() == 29);
        assertEquals(9, pager.getCurrentItem());
        assertTrue(shows(page(zoom), "Late 9"));
        assertEquals(View.GONE, page(zoom).findViewById(R.id.buttonDelete).getVisibility());
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            zoom.findViewById(R.id.buttonNext).performClick();
        }
        // At the last page the 16 older check-ins left are added behind: 29 + 16 = 45, all the
        // check-ins.
        waitFor(() -> pager.getAdapter().getCount() == 45);
        while (!shows(page(zoom), "Wawan at satay")) {
            zoom.findViewById(R.id.buttonPrev).performClick();
        }
        deleteShownPage(zoom);
        // The deleted page leaves the pager: 45 - 1 = 44.
        waitFor(() -> pager.getAdapter().getCount() == 44);
        assertFalse(call(me.token, "GET", "/v/3/user/activity").toString().contains("Wawan at satay"));

        row(feed, 0).findViewById(R.id.userphototimeline).performClick();
        ActivityZoomTimeline single = next(ActivityZoomTimeline.class);
        assertTrue(shows(page(single), "Wawan photo"));
        deleteShownPage(single);
        // With its one item gone, the single zoom is finishing.
        assertTrue(single.isFinishing());
        assertFalse(call(me.token, "GET", "/v/3/user/activity").toString().contains("Wawan photo"));
    }
}
