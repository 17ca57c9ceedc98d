/*
 * Shows a vendor's menus as swipeable pages, with a vendor header, a page indicator and
 * previous/next buttons. The screen starts either from a full vendor plus a page position, or from
 * a single menu whose vendor detail is then fetched so the full menu list can replace it. Swipes
 * and button taps both change the pager, and its page-change listener keeps the indicator and the
 * button visibility in step. initMenus does the same once for the first page. Tapping the header
 * closes the screen when it was opened from the shop profile, and otherwise opens the shop
 * profile.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterMenuIndicator;
import company.shymap.adapter.AdapterPagerMenu;
import company.shymap.model.ModelVendor;
import company.shymap.model.ModelVendormenu;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import map.mapchat.widget.CustomHListView;
import map.mapchat.widget.CustomViewPager;
import map.mapchat.widget.HorizontalListView;

import retrofit.client.Response;

public class ActivityZoomMenu extends BaseFragmentActivity {
    /**
     * Intent extra key. When the extra is true, a header tap finishes this screen and returns to
     * the profile beneath it instead of starting another profile.
     */
    public static String KEY_FROMSHOPDETAIL = "FROM_SHOP_DETAIL";

    private CustomViewPager pager;
    private View buttonPrev, buttonNext;
    private AdapterPagerMenu adapter;
    private HorizontalListView pageIndicator;
    private AdapterMenuIndicator adapterIndicator;
    private ModelVendor vendor;
    /**
     * Index of the first page to show. It comes from the "position" extra, or it is found by
     * matching the passed menu's id in the loaded vendor; otherwise it stays 0.
     */
    private int position;
    private boolean fromShopDetail;
    private ModelVendormenu menuParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getIntent().getExtras();
        boolean mustLoad = false;

        // "vendor" is checked first, so it wins when both extras are present.
        if (arg.containsKey("vendor")){
            vendor = Statics.gson.fromJson(arg.getString("vendor"), ModelVendor.class);
            position = arg.getInt("position");

        } else if (arg.containsKey("menu")) {
            // only a single menu was passed; the full vendor menu list is loaded later
            menuParam = Statics.gson.fromJson(arg.getString("menu"), ModelVendormenu.class);
            vendor = menuParam.vendor;
            mustLoad = true;
        }

        // Defaults to false when the extra is absent.
        fromShopDetail = arg.getBoolean(KEY_FROMSHOPDETAIL, false);

        setContentView(R.layout.activity_zoom_menu);

        View containerHeader = findViewById(R.id.containerHeader);
        ImageView imageShop = (ImageView) findViewById(R.id.zoomShopIcon);
        TextView textName = (TextView) findViewById(R.id.zoomShopName);
        TextView textAddress = (TextView) findViewById(R.id.zoomShopLocation);

        containerHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromShopDetail){
                    finish();
                } else {
                    Intent intent = new Intent(ActivityZoomMenu.this, ActivityShopProfile.class);
                    intent.putExtra("vendor", Statics.gson.toJson(vendor));
                    startActivity(intent);
                }
            }
        });

        UtilImage.setImageWithPlaceholder(this, imageShop, vendor.vendors_photo, R.drawable.placeholder_shop);
        textName.setText(vendor.vendors_name);
        textAddress.setText(vendor.vendors_address);

        adapter = new AdapterPagerMenu(getSupportFragmentManager(), vendor);
        pager = (CustomViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Swipes and button taps both end up here, so this is the one place that resyncs
                // the buttons and indicator after a page change.
                updateButtonPrevNext();
                adapterIndicator.setItemSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        CustomHListView pageIndicator = (CustomHListView) findViewById(R.id.viewPagerIndicator);
        // The indicator cannot be scrolled by hand; it only follows the pager.
        pageIndicator.setScrollable(false);
        adapterIndicator = new AdapterMenuIndicator(this, pageIndicator);
        pageIndicator.setAdapter(adapterIndicator);

        buttonPrev = findViewById(R.id.buttonPrev);
        buttonNext = findViewById(R.id.buttonNext);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds checks keep the pager index within 0 to count-1.
                if (pager.getCurrentItem() > 0)
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < adapter.getCount()-1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        // Both buttons start hidden. updateButtonPrevNext shows them once menus are set, which in
        // the loading case happens only after the response arrives.
        buttonPrev.setVisibility(View.GONE);
        buttonNext.setVisibility(View.GONE);

        if (!mustLoad){
            initMenus();
        } else {
            // The passed menu is shown as a single page while the full list loads, so the pager
            // has content meanwhile.
            adapter.setMenus(new ModelVendormenu[]{menuParam});

            final ProgressDialog progress = UtilDialog.showProgress(this, "", "Loading menus");
            ShymapClient.getApiService().getVendorDetail(vendor.id, new ShymapCallback<ModelVendor[]>() {
                @Override
                public void onSuccess(ModelVendor[] vendors, Response response) {
                    progress.dismiss();

                    // Only the first vendor in the response is used. Example: passed menu id 7 and
                    // menu ids [3, 7, 9] give position 1. With no match, position stays 0.
                    vendor = vendors[0];
                    for (int i = 0; i < vendor.menu.length; i++) {
                        if (menuParam.id == vendor.menu[i].id){
                            position = i;
                            break;
                        }
                    }
                    ActivityZoomMenu.this.initMenus();
                }

                @Override
                public void onFailure(ShymapError error) {
                    // On failure the single passed menu stays on screen, and the buttons stay
                    // hidden.
                    progress.dismiss();
                    UtilDialog.showAlert(ActivityZoomMenu.this, "Error", error.message);
                }
            });
        }
    }

    /**
     * Call only once vendor holds the full menu list. setCurrentItem does not report a page change
     * when the target equals the current item (for example 0 on first load), so the indicator and
     * buttons are set here directly.
     */
    private void initMenus() {
        adapter.setMenus(vendor.menu);
        adapterIndicator.setCount(vendor.menu.length);
        pager.setCurrentItem(position, false);
        adapterIndicator.setItemSelected(position);
        updateButtonPrevNext();
    }



    /**
     * The local position shadows the field and reads the pager, not the field. Example: with 3
     * pages, item 0 hides prev and shows next, and item 2 shows prev and hides next; with one page
     * both buttons are hidden.
     */
    private void updateButtonPrevNext() {
        int position = pager.getCurrentItem();
        if (position == 0)
            buttonPrev.setVisibility(View.GONE);
        else
            buttonPrev.setVisibility(View.VISIBLE);
        if (position==adapter.getCount() - 1)
            buttonNext.setVisibility(View.GONE);
        else
            buttonNext.setVisibility(View.VISIBLE);
    }
}
