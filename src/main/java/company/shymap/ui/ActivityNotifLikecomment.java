/*
 * Shows a paged list of like and comment activities tied to archived locations and keeps it
 * current. PullEndlessListHelper drives full and paged loads through onLoadItems, which fills the
 * adapter. loadNewItems adds only entries newer than the top row, and it runs from onResume and
 * from the local push broadcast. Two flags shared by these paths stop that fetch from starting
 * while another one or a clearing reload is in flight. Tapping a row opens ActivityNewsComments,
 * and a cancelled return from it skips the next fetch.
 */
package company.shymap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterNotiflikecomment;
import company.shymap.model.ModelActivity;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.PullEndlessListHelper;

import retrofit.client.Response;

/**
 * Lists like and comment activities for archived locations, paged through PullEndlessListHelper.
 * Newer items are added at the top on resume and when a TYPE_ACTIVITYLIKECOMMENT push arrives.
 */
public class ActivityNotifLikecomment extends BaseActivity implements
		PullEndlessListHelper.PullEndlessListActor {
	private static final String TAG = "ActivityNotifLikecomment";

	private PullEndlessListHelper listHelper;
	private ListView listView;
	private AdapterNotiflikecomment adapter;
	private View containerLanding;
	/**
	 * Set by onActivityResult when ActivityNewsComments returns RESULT_CANCELED. Android delivers
	 * that result before onResume, so onResume sees the flag, clears it and skips one fetch.
	 */
	private boolean isOnBackPressed;

    /**
     * Registered in onStart and removed in onStop, so pushes that arrive while the activity is
     * stopped are not seen here; the fetch in onResume covers that gap.
     */
    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload extra holds JSON, which the shared Gson instance parses into a
            // PushNotifPayload.
            String payload = intent.getExtras().getString("payload");
            PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);
            // Only TYPE_ACTIVITYLIKECOMMENT payloads trigger a fetch. Any other type is ignored.
            if(notif.type == PushNotifPayload.TYPE_ACTIVITYLIKECOMMENT){
                loadNewItems();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notif_likecomment);
		initHeader();

		containerLanding = findViewById(R.id.containerLanding);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new AdapterNotiflikecomment(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ModelActivity activity = adapter
						.getItem(position);
				Intent intent = new Intent(ActivityNotifLikecomment.this,
						ActivityNewsComments.class);
				// Only the row's archivedlocation is serialized to JSON and passed, under the key
				// archive.
				intent.putExtra("archive", Statics.gson.toJson(activity.archivedlocation));
				// The request code REQUEST_CODE_DETECT_BACK_BUTTON must match the one checked in onActivityResult.
				startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
			}
		});

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		ViewGroup containerProgressBar = (ViewGroup) findViewById(R.id.containerProgressBar);
		TextView errorText = (TextView) findViewById(R.id.errorText);
		// This activity is passed as the PullEndlessListActor, and its onLoadItems makes the
		// actual page requests.
		listHelper = new PullEndlessListHelper(this, listView,
				containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL,
				swipeRefreshLayout, errorText);
	}

	private void initHeader() {
		View btnBack = findViewById(R.id.btnBackHeader);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityNotifLikecomment.this.onBackPressed();
			}
		});
		TextView tvHeaderTitle = (TextView) findViewById(R.id.tvHeaderTitle);
		tvHeaderTitle.setText("Notification");
	}

    @Override
    public void onResume() {
        super.onResume();

		// A return from a cancelled comments screen skips the fetch once. Every other resume,
		// including the first one after onCreate, fetches newer items.
		if (isOnBackPressed) {
			isOnBackPressed = false;
		} else {
			loadNewItems();
		}
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotifReceiver,
                new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotifReceiver);
    }

	/**
	 * True only while a load with clear set is in flight. loadNewItems checks it so that it does
	 * not add rows to a list that the pending reload is about to clear.
	 */
	private boolean isRefreshingItems = false;

	@Override
	public void onLoadItems(int offset, final boolean clear) {
		// The empty-state view is hidden at the start of every load. It is shown again only if the
		// page at offset 0 comes back empty.
		containerLanding.setVisibility(View.GONE);

		if (clear)
			isRefreshingItems = true;

		ShymapClient
				.getApiService()
				.getArchivedlocationlikecommentActivities(
						offset,
						Constants.PAGING_LIMIT,
						new ShymapCallback<PagingArrayList<ModelActivity>>() {
							@Override
							public void onSuccess(
									PagingArrayList<ModelActivity> array,
									Response response) {
								// The total from the response's paging data is reported to the
								// helper before the adapter changes.
								listHelper.onItemsLoadSuccess(array.getPaging()
										.getTotal());

								// A clearing load replaces the list. Otherwise the page is
								// appended after the rows already shown.
								if (clear)
									adapter.clear();
								adapter.addAll(array);
								adapter.notifyDataSetChanged();

								if (clear)
									isRefreshingItems = false;

								// landing
								if (offset == 0 && array.size() == 0)
									containerLanding.setVisibility(View.VISIBLE);
							}

							@Override
							public void onFailure(ShymapError error) {
								// On failure the adapter is left untouched; only the helper is
								// told, and the refresh flag is released.
								listHelper.onItemsLoadFailed();

								if (clear)
									isRefreshingItems = false;
							}
						});
	}

	/**
	 * Guards against overlapping fetches of newer items. It is set before the request and reset in
	 * both callbacks.
	 */
	private boolean isLoadingNewItems = false;

	private void loadNewItems() {
		// With nothing shown there is no id to fetch after, so an empty list falls back to a full
		// refresh through the helper.
		if (adapter.getCount() == 0) {
			listHelper.refreshItems();
		} else {
			if (isLoadingNewItems || isRefreshingItems)
				return;

			isLoadingNewItems = true;
			// Position 0 is the top row, so its id is the cursor. The request asks for activities
			// after it, starting at offset 0, up to PAGING_LIMIT of them.
			ModelActivity lastItem = adapter.getItem(0);
			long afterActivityId = lastItem.id;

			ShymapClient
					.getApiService()
					.getNewArchivedlocationlikecommentActivities(afterActivityId,
							0,
							Constants.PAGING_LIMIT,
							new ShymapCallback<PagingArrayList<ModelActivity>>() {
								@Override
								public void onSuccess(
										PagingArrayList<ModelActivity> array,
										Response response) {

									// Inserting from the last element to the first, each at index
									// 0, keeps the response's order. For [A, B, C], C goes in
									// first, then B above it, then A, which gives A, B, C above
									// the old rows.
									for (int i = array.size() - 1; i >= 0; i--) {
										adapter.insert(array.get(i), 0);
									}

									adapter.notifyDataSetChanged();
									isLoadingNewItems = false;
								}

								@Override
								public void onFailure(ShymapError error) {
									// A failed fetch is silent. Only the guard is released, so the
									// next resume or push can retry.
									isLoadingNewItems = false;
								}
							});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a cancelled result for this request code marks the next resume to skip its fetch;
		// other results leave the flag unchanged.
		if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == RESULT_CANCELED) {
			isOnBackPressed = true;
		}
	}
}
