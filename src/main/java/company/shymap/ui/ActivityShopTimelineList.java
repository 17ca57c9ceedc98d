/*
 * Lists one vendor's promos in pages, using the vendor JSON from the "vendor" intent extra.
 * PullEndlessListHelper drives loading: it calls onLoadItems with an offset and a clear flag, and
 * this class reports the total back through onItemsLoadSuccess or reports a failure. onResume
 * reloads from the start each time unless onActivityResult has just handled a cancelled return
 * from a child screen, in which case only the changed promo row is replaced. The adapter and the
 * isOnBackPressed flag are the state shared by these methods.
 */
package company.shymap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterShopTimeline;
import company.shymap.model.ModelPromo;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilView;

import retrofit.client.Response;

public class ActivityShopTimelineList extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor {

    private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
    private AdapterShopTimeline adapter;
    private ModelVendor vendor;
    private View containerLanding;
    private PullEndlessListHelper listHelper;
    private int requestTypeValue = 0;
    public Button btnBack = null;
    public Button btnSubmitFeedback = null;
    public TextView title = null;
    private ImageView imageHeader = null;
    ListView listView;
    /**
     * Set by onActivityResult and cleared by the next onResume; Android delivers the activity
     * result before onResume, so the flag skips exactly one refresh.
     */
    private boolean isOnBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String vendorData = (String) extras.get("vendor");
        vendor = Statics.gson.fromJson(vendorData, ModelVendor.class);

        setContentView(R.layout.activity_promo_list);

        LinearLayout mainListPage = (LinearLayout) findViewById(R.id.mainListPage);
        containerLanding = findViewById(R.id.containerLanding);
        listView = (ListView) findViewById(R.id.listPage);
        adapter = new AdapterShopTimeline(this);
        listView.setAdapter(adapter);
        mainListPage.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_shop_list));

        LinearLayout headerPage = (LinearLayout) findViewById(R.id.headerPageList);
        headerPage = (LinearLayout) headerPage.findViewById(R.id.leftHeader);
        imageHeader = (ImageView) findViewById(R.id.imageHeader);
        btnBack = (Button) findViewById(R.id.btnBackHeader);
        imageHeader.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout headerSplit = (LinearLayout) findViewById(R.id.headerSplit);
        headerSplit.setVisibility(View.GONE);
        title = (TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        title.setText("Shop Timeline");
        llp.setMargins(20, 0, 0, 0);
        title.setLayoutParams(llp);

        LinearLayout rightHeader = (LinearLayout) findViewById(R.id.rightHeader);
        rightHeader.setVisibility(View.INVISIBLE);
        RelativeLayout containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
        // The helper gets the list, progress bar, swipe-to-refresh layout and error text, and uses
        // them to call onLoadItems for pull-to-refresh and for scrolling to the end.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        TextView errorText = (TextView) findViewById(R.id.errorText);
        listHelper = new PullEndlessListHelper(this, listView, containerProgressBar,
                PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipping the refresh here keeps the scroll position and loaded pages after returning
        // from a promo; any other resume reloads the list.
        if (isOnBackPressed) {
            isOnBackPressed = false;
        } else {
            listHelper.refreshItems();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is set on every cancelled return with this request code, even when no updated
        // promo is attached.
        if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == RESULT_CANCELED) {
            // update promo
            isOnBackPressed = true;
            if (data != null && data.hasExtra("promo")) {
                ModelPromo updated = Statics.gson.fromJson(data.getStringExtra("promo"), ModelPromo.class);
                // Matching is by id; for example a returned promo with id 7 at index 3 is removed
                // and the updated copy inserted at index 3, and only that row is redrawn. If no
                // row matches, the list is left unchanged.
                for (int i = 0; i < adapter.getCount(); i++) {
                    ModelPromo p = adapter.getItem(i);
                    if (p.id == updated.id) {
                        adapter.remove(p);
                        adapter.insert(updated, i);
                        UtilView.refreshListViewItem(i, listView);
                        break;
                    }
                }
            }

        }
    }

    @Override
    public void onLoadItems(final int offset, final boolean clear) {
        // The empty-state view is hidden before each load and shown again only when the first page
        // comes back empty.
        containerLanding.setVisibility(View.GONE);
        // Each request asks for Constants.PAGING_LIMIT promos starting at the helper's offset.
        ShymapClient.getApiService().getVendorPromos(vendor.id, offset, Constants.PAGING_LIMIT,
                new ShymapCallback<PagingArrayList<ModelPromo>>() {
                    @Override
                    public void onSuccess(PagingArrayList<ModelPromo> modelPromoPagingArrayList, Response response) {
                        // The server's total lets the helper decide whether more pages remain.
                        listHelper.onItemsLoadSuccess(modelPromoPagingArrayList.getPaging().getTotal());
                        // The adapter is cleared only when the helper asked for a fresh load, and
                        // only after the new page arrives, so the old rows stay visible during a
                        // refresh.
                        if (clear) adapter.clear();
                        adapter.addAll(modelPromoPagingArrayList);
                        adapter.notifyDataSetChanged();
                        // An empty later page is not treated as empty, so existing rows keep the
                        // landing view hidden.
                        if (offset == 0 && modelPromoPagingArrayList.size() == 0) {
                            containerLanding.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(ShymapError shymapError) {
                        Log.e("ActivityShopTimeline", shymapError.message);
                        // The helper is told of the failure so it can end its loading state.
                        listHelper.onItemsLoadFailed();
                    }
                });
    }


}
