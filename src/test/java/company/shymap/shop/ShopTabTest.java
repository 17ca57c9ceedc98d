package company.shymap.shop;

import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import company.shymap.DiskCacheManager;
import company.shymap.Statics;
import company.shymap.model.ModelVendor;
import company.shymap.ui.ActivityDashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShopTabTest extends ShopJobs {

    /** J1: the tab lists the seed shops nearest first from the fix; back after moving 300+ m it reloads from the new fix. */
    @Test
    public void nearbyShopsFollowTheFix() throws Exception {
        fix(-6.1905, 106.839);
        ActivityController<ActivityDashboard> dash = start("+6281200000001");
        ListView list = shopTab(dash.get(), 5);
        assertEquals("Roti Cikini", name(list, 0));
        assertTrue(shows(list, "Roti Cikini"));
        assertEquals(5, DiskCacheManager.getFromJson("api.shop", ModelVendor[].class).length);
        LatLng stored = Statics.gson.fromJson(prefs().getString("last_shop_location", null), LatLng.class);
        assertEquals(-6.1905, stored.latitude, 1e-6);

        fix(-6.219, 106.803);
        dash.pause().resume();
        waitFor(() -> "Es Teler Senayan".equals(name(list, 0)));
        assertEquals(-6.219, Statics.gson.fromJson(prefs().getString("last_shop_location", null), LatLng.class).latitude, 1e-6);
    }
}
