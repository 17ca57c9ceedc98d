/*
 * Shows the user's recent location history in a list, seeded from the "api.history" disk cache
 * only when its first entry is dated today, and otherwise fetched from the server. The list helper
 * uses EndlessScrollType.NONE, and onLoadItems always fetches the whole recent list, replacing
 * both the adapter and the cache. Each resume asks for a refresh. When a started activity returns
 * RESULT_CANCELED with an "archive" extra, the matching row is replaced in place.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListHistory;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.BaseFragment;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilView;

import java.util.Date;

import retrofit.client.Response;

public class ActivityDashboardTabHistory extends BaseFragment implements
        PullEndlessListHelper.PullEndlessListActor {
    private static final String TAG = "ActivityDashboardTabHistory";
    AdapterListHistory adapter;
    private View containerLanding;
    ListView listView;
    private ViewGroup containerProgressBar;
    PullEndlessListHelper listHelper;
    boolean firstResume = true;
    private boolean isOnBackPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_history_list, container,
                false);

        // Hidden at the start of every load and shown again only when the server returns an empty
        // list.
        containerLanding = v.findViewById(R.id.containerLanding);
        TextView view = (TextView) v.findViewById(R.id.textLandingMoment);


        LinearLayout mainListPage = (LinearLayout) v
                .findViewById(R.id.mainListOnly);

        listView = (ListView) v.findViewById(R.id.listView);

        adapter = new AdapterListHistory(getActivity());
        listView.setAdapter(adapter);

        final int colorList = getResources().getColor(
                R.color.shymapcolor_bg_shop_list);
        mainListPage.setBackgroundColor(colorList);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.swiperefresh);
        containerProgressBar = (ViewGroup) v
                .findViewById(R.id.containerProgressBar);

        TextView errorText = (TextView) v.findViewById(R.id.errorText);
        // NONE disables endless scrolling, matching onLoadItems, which ignores offset and fetches
        // everything in one request.
        listHelper = new PullEndlessListHelper(this, listView,
                containerProgressBar, PullEndlessListHelper.EndlessScrollType.NONE,
                swipeRefreshLayout, errorText);

        // Shows today's cached history at once, before the refresh from onResume completes.
        firstLoadItems();

        return v;
    }

    /**
     * Only the first cached item's local_date is compared with today's date from formatDateOnly;
     * cache from an earlier day is deleted and the progress bar stays visible until the server
     * answers.
     */
    private void firstLoadItems() {
        ModelArchivedlocation[] array = DiskCacheManager.getFromJson(
                "api.history", ModelArchivedlocation[].class);
        if (array != null && array.length > 0) {

            if (array[0].local_date.equals(UtilDate.formatDateOnly(new Date()))) {
                Log.d(TAG, "Cache is still valid");

                adapter.addAll(array);

                containerProgressBar.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "Cache is expired");
                DiskCacheManager.remove("api.history");
            }

        }
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "onResume");

        if (firstResume) {

            firstResume = false;
        }

        // Refreshes on every resume, including the first, so the server is asked even when today's
        // cache was shown.
        listHelper.refreshItems();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON
                && resultCode == Activity.RESULT_CANCELED) {
            isOnBackPressed = true;

            // The returned archive replaces the row with the same getUniqueId at the same index,
            // so order is kept and only that row is redrawn; if no row matches, the list is
            // unchanged.
            if (data != null && data.hasExtra("archive")) {
                // this archive object may have been updated, so we must notify
                // listview
                ModelArchivedlocation archive = Statics.gson.fromJson(
                        data.getStringExtra("archive"),
                        ModelArchivedlocation.class);
                for (int i = 0; i < adapter.getCount(); i++) {
                    ModelArchivedlocation item = adapter.getItem(i);
                    if (item.getUniqueId().equals(archive.getUniqueId())) {
                        adapter.remove(item);
                        adapter.insert(archive, i);
                        UtilView.refreshListViewItem(i, listView);
                        break;
                    }
                }
                return;
            }

        }

    }

    @Override
    public void onLoadItems(int offset, boolean clear) {

        containerLanding.setVisibility(View.GONE);

        UtilDate.formatDateOnly(new Date());

        ShymapClient.getApiService().getUserHistoryRecent(
                new ShymapCallback<ModelArchivedlocation[]>() {
                    @Override
                    public void onSuccess(ModelArchivedlocation[] array,
                                          Response response) {

                        // array.length is used as the total item count
                        listHelper.onItemsLoadSuccess(array.length);

                        Log.d(TAG, "Success get history, count: " + array.length);

                        // Clears first because each response is the full list, so appending would
                        // duplicate rows.
                        adapter.clear();
                        adapter.addAll(array);
                        adapter.notifyDataSetChanged();

                        // Caches the raw server array; on the next firstLoadItems its first
                        // element's date decides whether the cache is used.
                        DiskCacheManager.putAsJson("api.history", array);

                        if (array.length == 0) {

                            containerLanding.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        listHelper.onItemsLoadFailed();
                        Log.e(TAG, "Error get history: " + error.message);
                    }
                });

    }

}
