/*
 * Tests of the shop profile and the screens it opens. Each test signs in a user, sets the fix,
 * opens the nearest shop's card from the shop tab and clicks through, checking both the views and
 * the server state read back with call. profile and promos build that path; timeline keeps the
 * promo list activity so a result can be returned to it later. downloaded reads the newest request
 * on the shadow DownloadManager, and favourites and vendorField read the server, so checks reach
 * past the UI to what the app actually sent.
 */
package company.shymap.shop;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelMessagelink;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityGetDirection;
import company.shymap.ui.ActivityListLikes;
import company.shymap.ui.ActivityNewsComments;
import company.shymap.ui.ActivitySelectFriend;
import company.shymap.ui.ActivityShopCallDialog;
import company.shymap.ui.ActivityShopProfile;
import company.shymap.ui.ActivityShopTimelineList;
import company.shymap.ui.ActivityZoomMenu;
import company.shymap.ui.ActivityZoomPromo;
import company.shymap.ui.ActivityZoomProfpic;
import company.shymap.ui.ActivityZoomTimeline;
import company.shymap.ui.FragmentZoomMenu;
import company.shymap.utils.UtilText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopProfileTest extends ShopJobs {

    /** The profile of the shop in row 0 of the tab (nearest the fix), opened from its card. */
    private ActivityShopProfile profile(String phone, double lat, double lng) throws Exception {
        // The fix must be set before start, since the tab orders shops by it and row 0 is taken as
        // the nearest.
        fix(lat, lng);
        ActivityDashboard dash = start(phone).get();
        // The tab must hold exactly 20 shops before the card is used; any other count makes the
        // wait fail.
        ListView list = shopTab(dash, 20);
        // A card built fresh from the adapter is clicked on its containerDetail; next then returns
        // the profile that click started.
        list.getAdapter().getView(0, null, list).findViewById(R.id.containerDetail).performClick();
        return next(ActivityShopProfile.class);
    }

    private static JsonArray favourites() throws Exception {
        // Only the first page of 20 favourites is read, which covers the counts of 0 and 1 checked
        // below.
        return call(token, "GET", "/v/3/vendor/listFavorite?offset=0&limit=20").getAsJsonObject().getAsJsonArray("data");
    }

    private static String downloaded() {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // getRequestCount() - 1 picks the newest request; with none queued the index is -1 and the
        // lookup fails.
        return shadowOf(shadow.getRequest(shadow.getRequestCount() - 1)).getUri().toString();
    }

    /** J8, J19: the profile shows the server's detail (HTML description, menus, unread promos, a friend's check-in that opens). */
    @Test
    public void profileFromCard() throws Exception {
        // A second user posts to the shop first, so the profile has someone else's check-in to
        // show and open.
        String other = registerUser("+6281200000020", "Eko");
        call(other, "POST", "/v/3/user/news/news?vendorid=2&text=Sate!");
        ActivityShopProfile profile = profile("+6281200000021", -6.1838, 106.826);
        View root = profile.findViewById(android.R.id.content);
        // The description comes from the server after the activity opens, so every assertion below
        // waits on it.
        waitFor(() -> shows(root, "Satay grilled over charcoal, open late."));
        assertTrue(shows(root, "Warung Sate Sabang"));
        assertEquals("2", ((TextView) profile.findViewById(R.id.textPromoUnread)).getText().toString());
        // imageMenu2 shown and imageMenu3 gone pin down exactly where the menu slots stop.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageMenu2).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.imageMenu3).getVisibility());
        // Only the first check-in avatar is shown, matching the single post made above.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageCheckin0).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.imageCheckin1).getVisibility());
        profile.findViewById(R.id.imageCheckin0).performClick();
        // The click starts the zoom directly, so its intent is popped from the profile's own
        // queue.
        Intent zoom = shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivityZoomTimeline.class.getName(), zoom.getComponent().getClassName());
        // The first entry of the other user's activity feed is the check-in; the extra defaults to
        // 0, so a missing extra fails unless that id is 0.
        long checkin = call(other, "GET", "/v/3/user/activity").getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsLong();
        assertEquals(checkin, zoom.getLongExtra("activity_id", 0));
    }

    /** J7: the star on a card and on the profile adds and removes the favourite on the server. */
    @Test
    public void favouriteOnCardAndProfile() throws Exception {
        fix(-6.176, 106.824);
        ActivityDashboard dash = start("+6281200000022").get();
        ListView list = shopTab(dash, 20);
        View card = list.getAdapter().getView(0, null, list);
        card.findViewById(R.id.addFavouriteShopList).performClick();
        // Waits until the server lists exactly one favourite before checking the star.
        waitFor(() -> favourites().size() == 1);
        // getCreatedFromResId tells which drawable resource the star was last set from.
        assertEquals(R.drawable.ic_star_yellow, shadowOf(((ImageView) card.findViewById(R.id.addFavouriteShopList)).getDrawable()).getCreatedFromResId());

        // the profile fetches the shop when it opens; a check-in made now shows when that fetch has landed,
        // so its answer (still a favourite) can't come after the removal and paint the star again
        ModelVendor shop = (ModelVendor) list.getAdapter().getItem(0);
        // The post raises the shop's conversation count by one, which is the signal used below
        // that the profile's fetch has landed.
        call(token, "POST", "/v/3/user/news/news?vendorid=" + shop.id + "&text=Enak");
        card.findViewById(R.id.containerDetail).performClick();
        ActivityShopProfile profile = next(ActivityShopProfile.class);
        TextView conversation = (TextView) profile.findViewById(R.id.textConversation);
        // conversationcount was read from the card's item before the post, so if the card held 4
        // the profile must show the formatted 5.
        waitFor(() -> UtilText.formatThousand(shop.conversationcount + 1).equals(conversation.getText().toString()));
        ImageView star = (ImageView) profile.findViewById(R.id.imageFavorite);
        assertEquals(R.drawable.ic_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
        profile.findViewById(R.id.btnshopprofilefavourite).performClick();
        // Both the server list and the star must change, so the wait holds whichever of the two
        // lands first.
        waitFor(() -> favourites().size() == 0 && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_star_gray);
    }

    /** J9, J10, J11, J18: call a shop's second contact, get directions, zoom and download its photo, suggest the shop to a friend. */
    @Test
    public void callDirectionsSuggest() throws Exception {
        ActivityShopProfile profile = profile("+6281200000023", -6.1838, 106.826);
        profile.findViewById(R.id.callshopprofile).performClick();
        ActivityShopCallDialog call = next(ActivityShopCallDialog.class);
        // The dialog title carries the shop's name.
        assertTrue(shows(call.findViewById(android.R.id.content), "Call Warung Sate Sabang ?"));
        ListView contacts = (ListView) call.findViewById(R.id.listView);
        assertEquals(2, contacts.getAdapter().getCount());
        // Row 1 is the second of the two contacts; its number must be the one dialled.
        tapRow(contacts, 1);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+62215550109", dial.getDataString());

        profile.findViewById(R.id.getdirectionbutton).performClick();
        ActivityGetDirection direction = next(ActivityGetDirection.class);
        // Only checks that the direction screen did not finish itself on opening.
        assertTrue(!direction.isFinishing());

        profile.findViewById(R.id.iconshopprofile).performClick();
        ActivityZoomProfpic photo = next(ActivityZoomProfpic.class);
        assertTrue(shows(photo.findViewById(android.R.id.content), "Warung Sate Sabang"));
        photo.findViewById(R.id.buttonDownload).performClick();
        // The URL is built on baseUrl, so it follows whichever server the tests run against.
        assertEquals(baseUrl() + "/files/seed-shop-2.png", downloaded());

        profile.findViewById(R.id.sendtoshopprofile).performClick();
        Intent suggest = shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivitySelectFriend.class.getName(), suggest.getComponent().getClassName());
        // The extra is JSON decoded with the app's shared Gson; reftable and refid name the record
        // being suggested.
        ModelMessagelink link = Statics.gson.fromJson(suggest.getStringExtra("messagelink"), ModelMessagelink.class);
        assertEquals(ModelMessagelink.TABLE_VENDOR, link.messagelinks_reftable);
        // 2 is the same shop id the first test posts to, opened from the same fix.
        assertEquals(2, link.messagelinks_refid);
    }

    /**
     * Set by promos and read after a result has to be returned to the timeline.
     */
    private ActivityShopTimelineList timeline;

    /** The promo timeline opened from the profile of the shop nearest the fix, its rows shown. */
    private ListView promos(String phone) throws Exception {
        // Always opens the shop nearest this fix, whose timeline holds two promos.
        profile(phone, -6.176, 106.824).findViewById(R.id.timelineshopprofile).performClick();
        timeline = next(ActivityShopTimelineList.class);
        ListView promos = (ListView) timeline.findViewById(R.id.listPage);
        // getChildAt(0) is null until the list has drawn rows, and the tests click into that
        // child, so the wait covers the adapter, both promos and a drawn first row.
        waitFor(() -> promos.getAdapter() != null && promos.getAdapter().getCount() == 2 && promos.getChildAt(0) != null);
        return promos;
    }

    /** J13, J14, J15, J11: the shop's promos newest first; a photo opens full view (seen, downloadable, suggested to a friend); like, comment and likers from a row. */
    @Test
    public void promoTimeline() throws Exception {
        ListView promos = promos("+6281200000024");
        // Row 0 must be the newest promo, whose text is checked next.
        View row = promos.getChildAt(0);
        assertTrue(shows(row, "10% off with a check-in."));

        row.findViewById(R.id.captionLike).performClick();
        // The server's like list for promo 181 must hold exactly the one like just made.
        waitFor(() -> call(token, "GET", "/v/3/vendor/promo/like/181").getAsJsonObject().getAsJsonArray("data").size() == 1);
        row.findViewById(R.id.captionComment).performClick();
        ActivityNewsComments thread = next(ActivityNewsComments.class);
        ((EditText) ((ViewGroup) thread.findViewById(R.id.buttonPost).getParent()).getChildAt(0)).setText("Great deal");
        thread.findViewById(R.id.buttonPost).performClick();
        // Searches the whole JSON text, so it passes wherever in the answer the comment appears.
        waitFor(() -> call(token, "GET", "/v/3/vendor/promo/comment/181").toString().contains("Great deal"));
        thread.findViewById(R.id.containerLikes).performClick();
        ListView likers = (ListView) next(ActivityListLikes.class).findViewById(R.id.listPage);
        // One liker, the user's own like from the row.
        waitFor(() -> likers.getAdapter().getCount() == 1);

        row.findViewById(R.id.shopproducttimeline).performClick();
        ActivityZoomPromo zoom = next(ActivityZoomPromo.class);
        assertTrue(shows(zoom.findViewById(android.R.id.content), "Kopi Monas"));
        // Opening the full view marks the promo seen, so the server's unreadpromocount for shop 1
        // is waited on until it reaches 1.
        waitFor(() -> vendorField(1, "unreadpromocount") == 1);
        zoom.findViewById(R.id.buttonDownload).performClick();
        assertEquals(baseUrl() + "/files/seed-promo-181.png", downloaded());
        // After the download the zoom starts the system downloads viewer.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(zoom).getNextStartedActivity().getAction());
        zoom.findViewById(R.id.btnSendZoomShopTimeline).performClick();
        ModelMessagelink link = Statics.gson.fromJson(next(ActivitySelectFriend.class).getIntent().getStringExtra("messagelink"), ModelMessagelink.class);
        assertEquals(ModelMessagelink.TABLE_PROMO, link.messagelinks_reftable);
        assertEquals(181, link.messagelinks_refid);
    }

    /** An unlike in the promo's full view reaches the timeline row on back (the timeline does not reload then). */
    @Test
    public void promoLikeFromFullViewReachesTimeline() throws Exception {
        ListView promos = promos("+6281200000026");
        promos.getChildAt(0).findViewById(R.id.captionLike).performClick();
        // The adapter item's like count must be 1 before the full view opens, so the unlike there
        // has something to undo.
        waitFor(() -> ((ModelPromo) promos.getAdapter().getItem(0)).like == 1);
        promos.getChildAt(0).findViewById(R.id.shopproducttimeline).performClick();
        ActivityZoomPromo zoom = next(ActivityZoomPromo.class);
        zoom.findViewById(R.id.captionLike).performClick();
        // The server confirms the unlike before back is pressed.
        waitFor(() -> call(token, "GET", "/v/3/vendor/promo/like/181").getAsJsonObject().getAsJsonArray("data").size() == 0);
        zoom.onBackPressed();
        // The timeline does not reload on return, so the zero below can only come from the result
        // handed back here.
        returnResult(zoom, timeline);
        assertEquals(0, ((ModelPromo) promos.getAdapter().getItem(0)).like);
        assertTrue(!((ModelPromo) promos.getAdapter().getItem(0)).islike);
    }

    /** J16, J17, J11: a menu from the profile opens at its page; its download and suggestion carry that menu. */
    @Test
    public void menuZoomFromProfile() throws Exception {
        // This fix makes a different shop nearest, one with menus.
        ActivityShopProfile profile = profile("+6281200000025", -6.1905, 106.839);
        // Menus arrive with the profile's fetch, so the wait ensures the slots are filled before
        // one is clicked.
        waitFor(() -> profile.findViewById(R.id.imageMenu2).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.imageMenu1).performClick();
        ActivityZoomMenu zoom = next(ActivityZoomMenu.class);
        assertTrue(shows(zoom.findViewById(R.id.containerHeader), "Roti Cikini"));
        FragmentZoomMenu page = null;
        // The fragment list can be null before the pager has added any page.
        waitFor(() -> zoom.getSupportFragmentManager().getFragments() != null);
        for (android.support.v4.app.Fragment f : zoom.getSupportFragmentManager().getFragments()) {
            // A pager keeps neighbouring pages resumed too, so the page on screen is the one with
            // a true user-visible hint; if none matches, page stays null and the next line throws.
            if (f instanceof FragmentZoomMenu && f.isResumed() && f.getUserVisibleHint()) {
                page = (FragmentZoomMenu) f;
            }
        }
        page.getView().findViewById(R.id.buttonDownload).performClick();
        assertEquals(baseUrl() + "/files/seed-menu-402.png", downloaded());
        page.getView().findViewById(R.id.btnSendMenuZoom).performClick();
        Intent suggest = null;
        // Drains every intent the zoom started and keeps the last one carrying messagelink, since
        // the download may have started other screens first.
        for (Intent i = shadowOf(zoom).getNextStartedActivity(); i != null; i = shadowOf(zoom).getNextStartedActivity()) {
            suggest = i.hasExtra("messagelink") ? i : suggest;
        }
        ModelMessagelink link = Statics.gson.fromJson(suggest.getStringExtra("messagelink"), ModelMessagelink.class);
        assertEquals(ModelMessagelink.TABLE_VENDORMENU, link.messagelinks_reftable);
        assertEquals(402, link.messagelinks_refid);
    }

    private static int vendorField(long id, String field) throws Exception {
        // Reads one integer field from the first element of the vendor's array; a missing field
        // throws.
        return call(token, "GET", "/v/3/vendor/vendor/" + id).getAsJsonArray().get(0).getAsJsonObject().get(field).getAsInt();
    }

    /** Check-in avatars: seven check-ins fill all seven slots; with an eighth, six avatars and "2" more. */
    @Test
    public void checkinAvatarsUpToSeven() throws Exception {
        // Another user posts seven check-ins at shop 4 before the profile is opened.
        String other = registerUser("+6281200000027", "Eko");
        for (int i = 0; i < 7; i++) {
            call(other, "POST", "/v/3/user/news/news?vendorid=4&text=roti" + i);
        }
        fix(-6.1905, 106.839);
        ActivityDashboard dash = start("+6281200000028").get();
        ListView list = shopTab(dash, 20);
        // The fix above makes shop 4 row 0, so this opens its profile.
        list.getAdapter().getView(0, null, list).findViewById(R.id.containerDetail).performClick();
        ActivityShopProfile seven = next(ActivityShopProfile.class);
        // imageCheckin6 is the seventh slot, so seven check-ins fill every slot.
        waitFor(() -> seven.findViewById(R.id.imageCheckin6).getVisibility() == View.VISIBLE);
        // With exactly seven there is no overflow counter.
        assertEquals(View.GONE, seven.findViewById(R.id.containerCheckinMore).getVisibility());

        call(other, "POST", "/v/3/user/news/news?vendorid=4&text=roti7");
        // A card built fresh from the same adapter opens a new profile, which fetches the eighth
        // check-in.
        list.getAdapter().getView(0, null, list).findViewById(R.id.containerDetail).performClick();
        ActivityShopProfile eight = next(ActivityShopProfile.class);
        waitFor(() -> eight.findViewById(R.id.containerCheckinMore).getVisibility() == View.VISIBLE);
        // Eight check-ins give six avatars plus a counter of 2: the seventh slot gives way to the
        // counter, 6 + 2 = 8.
        assertEquals("2", ((TextView) eight.findViewById(R.id.textCheckinMore)).getText().toString());
        assertEquals(View.VISIBLE, eight.findViewById(R.id.imageCheckin5).getVisibility());
        assertEquals(View.GONE, eight.findViewById(R.id.imageCheckin6).getVisibility());
    }
}
