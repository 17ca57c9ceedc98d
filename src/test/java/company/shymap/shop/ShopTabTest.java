/*
 * Tests of the shop tab's nearby list. Each sets a fix, signs in through start and checks list
 * order, paging, the disk cache and the stored location, then changes the fix or the server
 * address and pauses and resumes the dashboard to see whether the list reloads or keeps its rows.
 * The private shopTab finds the tab's fragment by tag, so error views are read from that tab
 * alone, not from other tabs sharing the same ids.
 */
package company.shymap.shop;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShopTabTest extends ShopJobs {

    /** J1: the tab lists the seed shops nearest first from the fix, a page at a time; back after moving 300+ m it reloads from the new fix. */
    @Test
    public void nearbyShopsFollowTheFix() throws Exception {
        fix(-6.1905, 106.839);
        ActivityController<ActivityDashboard> dash = start("+6281200000001");
        ListView list = shopTab(dash.get(), 20);
        assertEquals("Roti Cikini", name(list, 0));
        assertTrue(shows(list, "Roti Cikini"));
        // Selecting row 19, the last of the first page, makes the list fetch the next; 20 rows
        // plus 5 more gives 25.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 25);
        // Both pages end up in the disk cache under "api.shop".
        assertEquals(25, DiskCacheManager.getFromJson("api.shop", ModelVendor[].class).length);
        // The fix the list was loaded from is saved in prefs, which is what a later resume
        // compares against.
        LatLng stored = Statics.gson.fromJson(prefs().getString("last_shop_location", null), LatLng.class);
        assertEquals(-6.1905, stored.latitude, 1e-6);

        fix(-6.219, 106.803);
        // Pause and resume after the move is what makes the tab load again from the new fix.
        dash.pause().resume();
        waitFor(() -> "Es Teler Senayan".equals(name(list, 0)));
        assertEquals(-6.219, Statics.gson.fromJson(prefs().getString("last_shop_location", null), LatLng.class).latitude, 1e-6);
    }

    /** No fix yet: the GPS error shows; the first fix loads the list; moved while the server is unreachable: the network error, the list stays. */
    @Test
    public void noFixFirstFixServerDown() throws Exception {
        ActivityController<ActivityDashboard> dash = start("+6281200000002");
        dash.get().findViewById(R.id.tabShop).performClick();
        String gpsError = dash.get().getString(R.string.shymap_error_gps);
        // shopTab returns null before the fragment exists, so it is checked first inside the wait.
        waitFor(() -> shopTab(dash.get()) != null && shows(shopTab(dash.get()).findViewById(R.id.errorText), gpsError));
        fix(-6.1625, 106.817);
        // The list is taken from the shop tab's own view, found after the first fix arrives.
        ListView list = (ListView) shopTab(dash.get()).findViewById(R.id.listShopItem);
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals("Bakmi Gajah Mada", name(list, 0));
        assertTrue(!shopTab(dash.get()).findViewById(R.id.errorText).isShown());

        // Points the app at a port where no server answers, so the next load fails.
        prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
        fix(-6.219, 106.803);
        dash.pause().resume();
        String networkError = dash.get().getString(R.string.shymap_error_network);
        waitFor(() -> shows(shopTab(dash.get()).findViewById(R.id.errorText), networkError));
        // The failed load leaves the earlier rows in place.
        assertEquals("Bakmi Gajah Mada", name(list, 0));
    }

    /** Issue 16: the Shop tab's bar shows only my favourites (the one in Bandung too), then all nearby shops again. */
    @Test
    public void barFiltersFavourites() throws Exception {
        fix(-6.1905, 106.839);
        ActivityController<ActivityDashboard> dash = start("+6281200000003");
        // Favourites are added on the server before the tab opens, so the bar's filter has two to
        // show.
        call(token, "POST", "/v/3/vendor/addFavorite?vendorid=3");
        call(token, "POST", "/v/3/vendor/addFavorite?vendorid=6");
        ListView list = shopTab(dash.get(), 20);
        View favourites = dash.get().findViewById(R.id.buttonBarShopFavorite);
        favourites.performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The TreeSet sorts the two names, so the check does not depend on their order in the
        // list.
        assertEquals("Bakmi Gajah Mada Surabi Setiabudhi", String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(name(list, 0), name(list, 1)))));
        assertTrue(favourites.isSelected());
        dash.get().findViewById(R.id.buttonBarShopAll).performClick();
        waitFor(() -> list.getAdapter().getCount() == 20 && "Roti Cikini".equals(name(list, 0)));
        assertTrue(!favourites.isSelected());
    }

    /** The shop tab's own view (other tabs have views with the same ids). */
    private static View shopTab(ActivityDashboard dash) {
        // The shop tab's fragment is registered under the tag "tab4"; null until it has been
        // added.
        Fragment tab = dash.getSupportFragmentManager().findFragmentByTag("tab4");
        return tab == null ? null : tab.getView();
    }
}
