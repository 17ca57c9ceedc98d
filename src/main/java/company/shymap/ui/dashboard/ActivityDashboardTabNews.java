/*
 * Shows a paged timeline of friend activities, backed by a disk cache so the list appears before
 * the network replies. onCreateView builds the adapter and a PullEndlessListHelper, then fills the
 * list from the cache. The helper calls back into onLoadItems for full refreshes and further
 * pages, while loadNewItems puts only items newer than the top one at the head of the list, on
 * resume or on an activity push broadcast. The flags isRefreshingItems and isLoadingNewItems keep
 * these two fetches from overlapping. Every successful change rewrites the "api.news" cache from
 * the adapter's contents.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import company.shymap.adapter.AdapterListTimeline;
import company.shymap.model.ModelActivity;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.BaseFragment;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilView;

import retrofit.client.Response;

public class ActivityDashboardTabNews extends BaseFragment implements PullEndlessListHelper.PullEndlessListActor {

	private static final String TAG = "ActivityDashboardTabNews";

	AdapterListTimeline adapter;
	ListView listView;

	PullEndlessListHelper listHelper;
	/**
	 * The first onResume does a full refresh through the helper; every later one only asks for
	 * items newer than the top row.
	 */
	boolean firstResume = true;

	private View containerLanding;
	private ViewGroup containerProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_news_list, container, false);
		containerLanding = v.findViewById(R.id.containerLanding);
		TextView textLandingMoment = (TextView) v.findViewById(R.id.textLandingMoment);
		textLandingMoment.setText(R.string.shymap_landing_news);

		LinearLayout mainListPage = (LinearLayout) v.findViewById(R.id.mainListOnly);

		listView = (ListView) v.findViewById(R.id.listView);
		adapter = new AdapterListTimeline(getActivity());
		adapter.setListener(new AdapterListTimeline.Listener() {
			@Override
			public void onClickDelete(final int position) {
				// The item is captured before the dialog opens, so the delete request and the
				// later removal act on this object even if row positions change meanwhile.
				final ModelActivity activity = adapter.getItem(position);
				UtilDialog.showAlertYesNo(getActivity(), "", "Are you sure you want to delete this news?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
							ShymapClient.getApiService().deleteNews(activity.news.id, new ShymapCallback<Object>() {
								@Override
								public void onSuccess(Object obj, Response response) {
									progress.dismiss();
									AlertDialog alert = UtilDialog.showAlert(getActivity(), "Success", "News has been deleted");
									// The row leaves the list only when the success alert is
									// dismissed. The cache is then rewritten so a later cached
									// start does not show the deleted item.
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											adapter.remove(activity);
											DiskCacheManager.putAsJson("api.news", adapter.getAllItems());
											adapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onFailure(ShymapError error) {
									progress.dismiss();
									UtilDialog.showAlert(getActivity(), "Error", error.message);
								}
							});
						}
					}
				});
			}
		});
		listView.setAdapter(adapter);
		mainListPage.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_shop_list));

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

		containerProgressBar = (ViewGroup) v.findViewById(R.id.containerProgressBar);
		TextView errorText = (TextView) v.findViewById(R.id.errorText);
		// The helper must exist before firstLoadItems, because that method may hand it the cached
		// total count.
		listHelper = new PullEndlessListHelper(this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);

		firstLoadItems();

		return v;
	}

	/**
	 * Set in onActivityResult when a detail screen returns by back; the next onResume consumes it
	 * and skips fetching.
	 */
	private boolean isOnBackPressed = false;
	/**
	 * True while a clearing load is in flight; loadNewItems does nothing during that time.
	 */
	private boolean isRefreshingItems = false;
	/**
	 * Keeps a second newer-items request from starting while one is pending.
	 */
	private boolean isLoadingNewItems = false;

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (isOnBackPressed) {
			isOnBackPressed = false;
		} else {
			if (firstResume) {
				firstResume = false;
				listHelper.refreshItems();
			} else {
				Log.d(TAG, "refreshItems");
				loadNewItems();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is only registered between onStart and onStop, so push broadcasts trigger
		// loads only while the fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotifReceiver,
		        new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotifReceiver);
	}

	private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Extract data included in the Intent
			String payload = intent.getExtras().getString("payload");
			// The payload extra is JSON; only activity-type notifications lead to a fetch of newer
			// items.
			PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);
			if (notif.type == PushNotifPayload.TYPE_ACTIVITY) {
				loadNewItems();
			}
		}
	};

	/**
	 * With a cache, the list shows at once and the spinner is hidden. Without one, the list stays
	 * empty until the first onResume refresh. The cached total tells the helper how far paging can
	 * go.
	 */
	private void firstLoadItems() {
		// load from disk cache
		ModelActivity[] array = DiskCacheManager.getFromJson("api.news", ModelActivity[].class);
		if (array != null) {
			adapter.addAll(array);
			containerProgressBar.setVisibility(View.GONE);
			Integer totalCount = DiskCacheManager.getFromJson("api.news_totalcount", Integer.class);
			if (totalCount != null) {
				listHelper.setPagingTotal(totalCount);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The returned data may carry the edited activity as JSON. It replaces the row with the
		// same id at the same index, and only that row is redrawn; if no id matches, nothing
		// changes.
		if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == Activity.RESULT_CANCELED) {
			isOnBackPressed = true;
			if ((data != null) && (data.hasExtra("activity"))) {
				ModelActivity activity = Statics.gson.fromJson(data.getStringExtra("activity"), ModelActivity.class);
				for (int i = 0; i < adapter.getCount(); i++) {
					ModelActivity item = adapter.getItem(i);
					if (item.id == activity.id) {
						adapter.remove(item);
						adapter.insert(activity, i);
						UtilView.refreshListViewItem(i, listView);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onLoadItems(int offset, final boolean clear) {
		// The landing view is hidden at every load and shown again only when the first page comes
		// back empty.
		containerLanding.setVisibility(View.GONE);

		if (clear) {
			isRefreshingItems = true;
		}
		ShymapClient.getApiService().getAllFriendActivities(offset, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelActivity>>() {
			@Override
			public void onSuccess(PagingArrayList<ModelActivity> array, Response response) {
				listHelper.onItemsLoadSuccess(array.getPaging().getTotal());
				if (clear) {
					// The list is cleared only on success, so a failed refresh keeps the old rows
					// visible.
					adapter.clear();
					if (getActivity() instanceof ActivityDashboard) {
						((ActivityDashboard) getActivity()).hideNewsUnreadIcon();
					}
				}

				// Rows are kept in descending id order, so leading items of the page whose id is
				// not below the last shown id are dropped. Example: the list ends at id 50 and the
				// page holds 52, 50, 48; 52 and 50 are removed, and 48 stops the loop and is
				// appended.
				if (adapter.getCount() > 0) {
					long lastId = adapter.getItem(adapter.getCount() - 1).id;
					while (array.size() > 0) {
						ModelActivity item = array.get(0);
						if (item.id < lastId) {
							break;
						} else {
							array.remove(0);
						}
					}
				}
				adapter.addAll(array);
				DiskCacheManager.putAsJson("api.news", adapter.getAllItems());
				// The total is stored so the next cold start can restore paging from the cache.
				DiskCacheManager.putAsJson("api.news_totalcount", array.getPaging().getTotal());
				adapter.notifyDataSetChanged();
				if (clear) {
					isRefreshingItems = false;
				}
				if (offset == 0 && array.size() == 0) {
					containerLanding.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(ShymapError error) {
				// On failure the adapter is left untouched; only the helper and the refresh flag
				// are updated.
				listHelper.onItemsLoadFailed();
				if (clear) {
					isRefreshingItems = false;
				}
			}
		});
	}

	/**
	 * Loads the items newer than the first item in the list and puts them at the top.
	 */
	private void loadNewItems() {
		// An empty list has no top id to compare against, so a full refresh is done instead.
		if (adapter.getCount() == 0) {
			listHelper.refreshItems();
		} else if (!isLoadingNewItems && !isRefreshingItems) {
			isLoadingNewItems = true;
			// The first row holds the newest id; the request asks for at most PAGING_LIMIT items
			// after it.
			long afterActivityId = adapter.getItem(0).id;
			ShymapClient.getApiService().getNewAllFriendActivities(afterActivityId, 0, Constants.PAGING_LIMIT,
			        new ShymapCallback<PagingArrayList<ModelActivity>>() {
				        @Override
				        public void onSuccess(PagingArrayList<ModelActivity> array, Response response) {
					        isLoadingNewItems = false;
					        if (getActivity() instanceof ActivityDashboard) {
						        ((ActivityDashboard) getActivity()).hideNewsUnreadIcon();
					        }
					        // Items are inserted at index 0 in reverse so the response order is
					        // kept: a response of 9, 8 inserts 8 and then 9, so the list starts 9,
					        // 8.
					        for (int i = array.size() - 1; i >= 0; i--) {
						        adapter.insert(array.get(i), 0);
					        }
					        DiskCacheManager.putAsJson("api.news", adapter.getAllItems());
					        DiskCacheManager.putAsJson("api.news_totalcount", array.getPaging().getTotal());
					        adapter.notifyDataSetChanged();
				        }

				        @Override
				        public void onFailure(ShymapError error) {
					        // Only the flag is cleared, so the next resume or push can try again.
					        isLoadingNewItems = false;
				        }
			        });
		}
	}

}
