/*
 * Shows the user's message threads in a list, first from the disk cache ("api.thread" plus its
 * total count) and then from the paged server API, which the list helper reaches through
 * onLoadItems. On each resume after the first, it reloads from cache if the "api.thread_changed"
 * flag is set. It then merges any last-message data popped from the host ActivityDashboard and
 * asks the helper to refresh. Loads, hides and merges each write the adapter's full list back to
 * "api.thread", so the cache follows what is on screen. While the fragment is started, a local
 * broadcast receiver refreshes the list on some push notifications; tapping a row opens
 * ActivityChatFriend, and delete hides the thread on the server after confirmation.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterMessageThread;
import company.shymap.model.ModelAccount;
import company.shymap.model.ModelGroup;
import company.shymap.model.ModelMessage;
import company.shymap.model.ModelMessageThread;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.BaseFragment;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

/**
 * Implements the helper's actor interface so PullEndlessListHelper can request pages by offset
 * through onLoadItems.
 */
public class ActivityDashboardTabChat extends BaseFragment implements PullEndlessListHelper.PullEndlessListActor {
	private static final String			TAG	= "ActivityDashboardTabChat";

	private ListView					listView;
	private AdapterMessageThread		adapter;
	private PullEndlessListHelper		listHelper;
	private View						containerNewUser;
	private ViewGroup					containerProgressBar;

	/**
	 * Lets the first onResume skip the cache-changed check, because onCreateView has just filled
	 * the list from cache.
	 */
	private boolean						firstResume					= true;

	private boolean						isOnBackPressed				= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_chat_list, container, false);

		listView = (ListView) v.findViewById(R.id.listView);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

		containerProgressBar = (ViewGroup) v.findViewById(R.id.containerProgressBar);
		containerNewUser = v.findViewById(R.id.containerNewUser);
		containerNewUser.setVisibility(View.GONE);

		TextView errorText = (TextView) v.findViewById(R.id.errorText);
		// NORMAL endless scrolling means pages are requested with growing offsets, which
		// onLoadItems forwards to the API with Constants.PAGING_LIMIT.
		listHelper = new PullEndlessListHelper(this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);

		// do not mark as onCreate, since onResume will also be called upon
		// startup, and it will refreshItems alongside
		listHelper.setShowRefreshing(false);

		adapter = new AdapterMessageThread(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickItem(position);
			}
		});

		adapter.setListener(new AdapterMessageThread.Listener() {
			@Override
			public void OnClickDelete(int position) {
				onClickDelete(position);
			}
		});

		// Fills the list from cache at once, so rows can appear before the refresh started in
		// onResume returns.
		firstLoadItems();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		if (firstResume) {
			Log.d(TAG, "firstResume");
			firstResume = false;
		} else {
			// this flag indicates that the thread list cache has been changed
			Boolean isCacheChanged = DiskCacheManager.getFromJson("api.thread_changed", Boolean.class);
			if (isCacheChanged != null && isCacheChanged) {
				Log.d(TAG, "cache has been changed");
				// The flag is removed before reloading, so one cache change causes one reload, not
				// one on every later resume.
				DiskCacheManager.remove("api.thread_changed");
				firstLoadItems();
			}
		}

		// Merges the pending last message before the refresh, so the updated thread shows at the
		// top while the request is in flight.
		checkLastmessageParam();

		listHelper.refreshItems();

	}

	/**
	 * Replaces the adapter contents with the cached threads and passes the cached total to the
	 * helper; with no cache it changes nothing and leaves the progress bar visible until the
	 * network load.
	 */
	private void firstLoadItems() {
		Log.d(TAG, "firstLoadItems");
		ModelMessageThread[] array = DiskCacheManager.getFromJson("api.thread", ModelMessageThread[].class);
		if (array != null) {
			adapter.clear();
			adapter.addAll(array);
			Integer totalCount = DiskCacheManager.getFromJson("api.thread_totalcount", Integer.class);
			if (totalCount != null) {
				listHelper.setPagingTotal(totalCount);
			}
			containerProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_CODE_DETECT_BACK_BUTTON must match the request code used in onClickItem.
		if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == Activity.RESULT_CANCELED) {
			isOnBackPressed = true;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("company.shymap.GcmIntentService::onPushNotification");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotifReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotifReceiver);
	}

	@Override
	public void onLoadItems(final int offset, final boolean clear) {
		Log.d(TAG, "onLoadItems");
		ShymapClient.getApiService().getMessageThreads(offset, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelMessageThread>>() {
			@Override
			public void onSuccess(PagingArrayList<ModelMessageThread> array, Response response) {

				listHelper.onItemsLoadSuccess(array.getPaging().getTotal());

				if (clear) {
					adapter.clear();
				}
				adapter.addAll(array);
				DiskCacheManager.putAsJson("api.thread", adapter.getAllItems());
				DiskCacheManager.putAsJson("api.thread_totalcount", array.getPaging().getTotal());
				adapter.notifyDataSetChanged();

				// if there is no message thread yet, display some guide
				if (offset == 0 && array.size() == 0) {
					containerNewUser.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(ShymapError error) {
				listHelper.onItemsLoadFailed();
			}
		});
	}

	/**
	 * Shows a progress dialog while the server hides the thread; on failure the dialog closes, the
	 * server message is shown and the list is untouched.
	 */
	private void doHideThread(final ModelMessageThread thread) {
		final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
		ShymapClient.getApiService().postHideThread(thread.id, new ShymapCallback<Object>() {

			@Override
			public void onSuccess(Object obj, Response response) {
				progress.dismiss();

				adapter.remove(thread);
				DiskCacheManager.putAsJson("api.thread", adapter.getAllItems());

				// Drops the cached conversation for this thread under the same key
				// ActivityChatFriend uses, so reopening it does not show the hidden messages.
				String cacheKey = ActivityChatFriend.getDiskCacheKey(thread.getOtherUser(), thread.group);
				DiskCacheManager.remove(cacheKey);

				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(ShymapError error) {
				progress.dismiss();
				UtilDialog.showAlert(getActivity(), "Error", error.message);
			}
		});
	}

	/**
	 * Sends the other user for a one-to-one thread, or the group for a group thread, as a Gson
	 * JSON extra.
	 */
	private void onClickItem(int position) {
		ModelMessageThread thread = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), ActivityChatFriend.class);

		if (!thread.isgroup) {
			intent.putExtra("user", Statics.gson.toJson(thread.getOtherUser()));
		} else {
			intent.putExtra("group", Statics.gson.toJson(thread.group));
		}

		startActivityForResult(intent, Constants.REQUEST_CODE_DETECT_BACK_BUTTON);
	}

	private void onClickDelete(int position) {
		// The thread object is captured now, not the position, so the confirmed delete hides the
		// thread that was tapped even if rows shift while the dialog is open.
		final ModelMessageThread thread = adapter.getItem(position);
		UtilDialog.showAlertYesNo(getActivity(), "Confirmation", "Are you sure you want to delete this chat?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					doHideThread(thread);
				}
			}
		});
	}

	/**
	 * Registered in onStart and unregistered in onStop, so notifications arrive only while the
	 * fragment is started; the "payload" extra is a JSON string parsed with Gson.
	 */
	private BroadcastReceiver	pushNotifReceiver	= new BroadcastReceiver() {
														@Override
														public void onReceive(Context context, Intent intent) {
															String payload = intent.getExtras().getString("payload");
															PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);

															// TYPE_MESSAGE and TYPE_THREADREAD always refresh.
															// TYPE_LOCATIONSHARE is cast to LocationshareNotif and
															// refreshes only when its locationshare is
															// LOCATION_SHARE_REQUESTED.
															if (notif.type == PushNotifPayload.TYPE_MESSAGE || notif.type == PushNotifPayload.TYPE_THREADREAD) {
																listHelper.refreshItems();
															} else if (notif.type == PushNotifPayload.TYPE_LOCATIONSHARE) {
																PushNotifPayload.LocationshareNotif sharenotif = (PushNotifPayload.LocationshareNotif) notif;
																if (sharenotif.data.locationshare == ModelUser.LOCATION_SHARE_REQUESTED) {
																	listHelper.refreshItems();
																}
															}
														}
													};

	/**
	 * Carries a message from ActivityDashboard together with either the other user of a one-to-one
	 * chat or the group of a group chat.
	 */
	public static class LastmessageData {
		public ModelMessage	message;
		public ModelUser	user;
		public ModelGroup	group;
	}

	/**
	 * Takes pending last-message data from the dashboard and either updates the matching thread or
	 * creates a new one, then reinserts it by lastmessage_id.
	 */
	private void checkLastmessageParam() {

		LastmessageData lastmessageParam = ((ActivityDashboard) getActivity()).popLastmessageParam();

		if (lastmessageParam != null) {

			Log.d(TAG, "update lastmessage");

			ModelMessage message = lastmessageParam.message;
			ModelUser user = lastmessageParam.user;
			ModelGroup group = lastmessageParam.group;

			ModelMessageThread thread = null;

			// find the thread in the list, reset its unreadcount, update its
			// lastmessage and reinsert it
			int pos;
			// One-to-one threads match on the other user's id and group threads on the group id;
			// the first match ends the search.
			for (pos = 0; pos < adapter.getCount(); pos++) {
				ModelMessageThread item = adapter.getItem(pos);
				if (!item.isgroup && user != null && item.getOtherUser() != null && item.getOtherUser().id == user.id) {
					thread = item;
					break;
				} else if (item.isgroup && group != null && item.group.id == group.id) {
					thread = item;
					break;
				}
			}

			if (thread != null) {
				Log.d(TAG, "thread not null");
				int prevUnreadCount = thread.unreadcount;
				thread.unreadcount = 0;
				// A message with a lower id than the stored one leaves the preview as it is,
				// though the unread count is still cleared.
				if (message.id >= thread.lastmessage_id) { // do not put old
															// message as
															// lastmessage
					thread.lastmessage_id = message.id;
					thread.lastmessage = message;
					if (!thread.isgroup) {
						// Fills the message's otheraccount from the user, as a TYPE_USER account
						// with the user's account id.
						thread.lastmessage.otheraccount = new ModelAccount();
						thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
						thread.lastmessage.otheraccount.id = user.account.id;
						thread.lastmessage.otheraccount.user = user;
					}
				}
				// The thread is removed here and reinserted below at its sorted position; the
				// dashboard's chat unread total drops by the count this thread had before it was
				// cleared.
				adapter.remove(thread);
				((ActivityDashboard) getActivity()).decreaseChatUnreadCount(prevUnreadCount);
			} else {

				Log.d(TAG, "thread is null");
				// if thread is not found on the list, then add a new one

				Log.d(TAG, "message text " + message.getPlaceholderText());

				// A new thread starts with zero unread, so the dashboard counter is left alone; it
				// counts as a group thread exactly when group is non-null.
				thread = new ModelMessageThread();
				thread.unreadcount = 0;
				thread.lastmessage_id = message.id;
				thread.lastmessage = message;
				thread.isgroup = group != null;
				if (!thread.isgroup) {
					thread.lastmessage.otheraccount = new ModelAccount();
					thread.lastmessage.otheraccount.type = ModelAccount.TYPE_USER;
					thread.lastmessage.otheraccount.id = user.account.id;
					thread.lastmessage.otheraccount.user = user;
				} else {
					thread.group = group;
				}

			}

			// reinsert in a sorted way (by lastmessage id)
			for (pos = 0; pos < adapter.getCount(); pos++) {
				ModelMessageThread item = adapter.getItem(pos);
				if (item.lastmessage_id <= thread.lastmessage_id) {
					break;
				}
			}
			adapter.insert(thread, pos);

			adapter.notifyDataSetChanged();

			// Rewrites the cache so the merged thread survives a restart.
			DiskCacheManager.putAsJson("api.thread", adapter.getAllItems());

		}
	}

}
