/*
 * Shows one user's profile header and, when the viewer is that user or a friend, a paged timeline
 * of that user's activities. onCreate reads the user from the "user" JSON extra, fills the header
 * and creates a PullEndlessListHelper, which calls back into onLoadItems for whole pages.
 * loadNewItems puts items newer than the top one at the head of the list. It runs from onResume
 * and from local push broadcasts received between onStart and onStop. isRefreshingItems and
 * isLoadingNewItems keep those two loads from overlapping, and isOnBackPressed, set in
 * onActivityResult, makes the next onResume skip its reload. On the own profile the cover button
 * opens an image picker whose file goes to ActivityProfileAdjustCover.
 */
package company.shymap.ui;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListTimeline;
import company.shymap.model.ModelActivity;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilView;

import java.io.File;

import retrofit.client.Response;

public class ActivityProfileUser_Timeline extends BaseActivity implements
		PullEndlessListHelper.PullEndlessListActor {
	private static final String TAG = "ActivityProfileUser";
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LIBRARY = 2;
	private final String PROFILE_KEY = "REQUEST_PROFILE_USER";

	public Button btnBack = null, btnSubmitFeedback = null;
	private ImageView imageHeader = null;
	private ListView listView = null;
	public TextView title = null;
	/**
	 * Profile owner parsed from the intent; on the own profile onResume replaces it with
	 * ShymapClient.getUser(), so the current cover is shown on every return.
	 */
	private ModelUser user;
	private AdapterListTimeline adapter;
	private PullEndlessListHelper listHelper;
	/**
	 * True when the profile id equals the signed-in user's id; it enables the cover button, picks
	 * the landing text and disables the friend dialog.
	 */
	private boolean isSelfUserProfile;
	private View containerNotFriend;
	/**
	 * Empty-state view: hidden at the start of every page load and shown again only when the first
	 * page (offset 0) comes back empty.
	 */
	View containerLanding;
	private ImagePickerHelper imagePickerHelper;
	private ImageView imageCover;
	public Button buttonCover; 
	private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle gcmMessage = intent.getExtras();
			// Expects the push data as a JSON string under the "payload" extra.
			String payloadJsonString = gcmMessage.getString("payload");

			PushNotifPayload payloadModel = Statics.gson.fromJson(payloadJsonString,
					PushNotifPayload.class);
			// TYPE_ACTIVITY: activity notification
			if(payloadModel.type == PushNotifPayload.TYPE_ACTIVITY){
				// The cast assumes the deserialized object is an ActivityNotif whenever its type
				// is TYPE_ACTIVITY.
				PushNotifPayload.ActivityNotif activityPayloadModel = (PushNotifPayload.ActivityNotif) payloadModel;
				// A non-friend's profile has no list to load into.
				if(activityPayloadModel.data.user_id == user.id && listHelper != null){
					loadNewItems();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_user);

		// The caller must pass the user as a JSON string under the "user" extra.
		String userJson = (String) this.getIntent().getExtras().get("user");
		
		user = Statics.gson.fromJson(userJson,
				ModelUser.class);
		isSelfUserProfile = user.id == ShymapClient.getUser().id;
		imagePickerHelper = new ImagePickerHelper(this, REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);
		
		listView = (ListView) findViewById(R.id.listTimelineUser);
		
		// Added as a list header so the profile block scrolls together with the timeline rows.
		View hv = getLayoutInflater().inflate(R.layout.activity_profile_user_header, null);
		listView.addHeaderView(hv);
		
		containerNotFriend = findViewById(R.id.containerNotFriend);
		
		containerLanding = findViewById(R.id.containerLanding);
		TextView textLanding = (TextView)containerLanding.findViewById(R.id.textLandingMoment);
		if(isSelfUserProfile){
			textLanding.setText(R.string.shymap_landing_profile_self);
		}else{
			textLanding.setText(R.string.shymap_landing_profile_friend);
		}
		
		TextView textName = (TextView)findViewById(R.id.textName);
		textName.setText(user.users_oauth_name);
		
		ImageView userPicture = (ImageView) findViewById(R.id.iconuserprofile);
		imageCover = (ImageView)findViewById(R.id.imageCover);
		buttonCover = (Button)findViewById(R.id.buttonCover);
		
		UtilImage.setImageWithPlaceholder(getActivity(), userPicture, user.users_oauth_photo, R.drawable.placeholder_user);
		UtilImage.setImageWithPlaceholder(getActivity(), imageCover, user.users_cover, R.drawable.placeholder_user_cover);
		
		userPicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UtilActivityDispatcher.zoomProfpicUser(ActivityProfileUser_Timeline.this, user);
			}
		});

		View containerProfile = findViewById(R.id.containerProfile);
		// Tapping the profile area opens the friend dialog only for other users; on the own
		// profile it does nothing.
		containerProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isSelfUserProfile) {
					UtilActivityDispatcher.showFriendDialog(ActivityProfileUser_Timeline.this, user, true);
				}
			}
		});

		if(isSelfUserProfile) {
			buttonCover.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onClickCover();
					}
				});
		}
		else {
			buttonCover.setVisibility(View.GONE);
		}
		
		adapter = new AdapterListTimeline(this);
		
		adapter.setListener(new AdapterListTimeline.Listener() {
			
			@Override
			public void onClickDelete(int position) {
				// The item is captured before the async calls, and later removal goes by object,
				// so a list shift meanwhile does not change which row is removed.
				final ModelActivity activity = adapter.getItem(position);
				
				UtilDialog.showAlertYesNo(getActivity(), "", "Are you sure you want to delete this news?", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							final ProgressDialog progress = UtilDialog.showProgress(getActivity(), "", "Please wait");
							// Deletes by the activity's news id, not by the activity id.
							ShymapClient.getApiService().deleteNews(activity.news.id , new ShymapCallback<Object>(){
								@Override
								public void onSuccess(Object obj, Response response) {
									progress.dismiss();
									AlertDialog alert = UtilDialog.showAlert(getActivity(), "Success", "News has been deleted");
									// The row leaves the list only after the success alert is
									// dismissed, so it stays visible while the alert is shown.
									alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
										
										@Override
										public void onDismiss(DialogInterface dialog) {
											adapter.remove(activity);
											// Rewrites the "api.news" disk cache from the
											// remaining items so the cached copy no longer holds
											// the deleted one.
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

		RelativeLayout containerProgressBar = (RelativeLayout) findViewById(R.id.containerProgressBar);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		TextView errorText = (TextView) findViewById(R.id.errorText);

		// Same self test as isSelfUserProfile, or the friend flag; only then is listHelper
		// created, so it stays null for non-friends and every reload trigger checks it.
		if (user.id == ShymapClient.getUser().id || user.isfriend) {
			containerNotFriend.setVisibility(View.GONE);
			listHelper = new PullEndlessListHelper(this, listView,
					containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
		} else {
			containerNotFriend.setVisibility(View.VISIBLE);
			// Nothing will load for a non-friend, so the spinner is hidden at once.
			containerProgressBar.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Gives the anonymous listeners a handle on this activity, where a plain this would be the
	 * listener itself.
	 */
	public Activity getActivity() {
		return ActivityProfileUser_Timeline.this;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(isSelfUserProfile) {
			user = ShymapClient.getUser();
			UtilImage.setImageWithPlaceholder(getActivity(), imageCover, user.users_cover, R.drawable.placeholder_user_cover);
		}
		
		// onActivityResult runs before onResume and sets this flag, so returning from the picker
		// or from request REQUEST_CODE_DETECT_BACK_BUTTON skips one reload.
		if(isOnBackPressed) {
			isOnBackPressed = false;
		}
		else if(listHelper != null) {
			loadNewItems();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				pushNotifReceiver,
				new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(pushNotifReceiver);
	}

	/**
	 * Called by PullEndlessListHelper to fetch one page at the given offset; when clear is true
	 * the results replace the list.
	 */
	@Override
	public void onLoadItems(final int offset, final boolean clear) {

		containerLanding.setVisibility(View.GONE);
		
		if (clear) {
			// Marks a full refresh in flight so loadNewItems stays idle until it ends, whether it
			// succeeds or fails.
			isRefreshingItems = true;
		}

		ShymapClient.getApiService().getUserActivities(user.id, offset,
				Constants.PAGING_LIMIT,
				new ShymapCallback<PagingArrayList<ModelActivity>>() {
					@Override
					public void onSuccess(PagingArrayList<ModelActivity> array,
							Response response) {
						// Passes the server's total count to the helper before the list is
						// touched.
						listHelper.onItemsLoadSuccess(array.getPaging()
								.getTotal());

						if (clear) {
							adapter.clear();
						}
						
						// Drops leading items whose id is not below the last shown id, since items
						// put at the head since paging began shift the offset onto rows already
						// shown. Example: last shown id 40, page ids 42, 41, 40, 39: 42, 41 and 40
						// are removed and 39 onward is added.
						if (adapter.getCount() > 0) {
							long lastId = adapter.getItem(adapter.getCount() - 1).id;

							while (array.size() > 0) {
								ModelActivity a = array.get(0);

								if (a.id < lastId) {
									break;
								} else {
									array.remove(0);
								}
							}
						}

						adapter.addAll(array);

						adapter.notifyDataSetChanged();

						if (clear) {
							isRefreshingItems = false;
						}
						
						// Only an empty first page shows the landing view; an empty later page
						// leaves it hidden.
						if(offset == 0 && array.size() == 0) {
							containerLanding.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(ShymapError error) {
						listHelper.onItemsLoadFailed();

						if (clear) {
							isRefreshingItems = false;
						}

					}
				});

	}

	private boolean isRefreshingItems = false;
	private boolean isLoadingNewItems = false;
	/**
	 * Set by onActivityResult and cleared by the next onResume, which then skips its reload.
	 */
	private boolean isOnBackPressed = false;
	/**
	 * With an empty list this runs a full refresh; otherwise, if neither a refresh nor a fetch of
	 * newer items is running, it asks for up to PAGING_LIMIT activities after the top item's id
	 * and puts them at the head.
	 */
	private void loadNewItems() {
		if(adapter.getCount() ==0) {
			listHelper.refreshItems();
		}
		else if(isLoadingNewItems || isRefreshingItems) {
			//Do nothing
		}
		else {
			isLoadingNewItems = true;
			
			// The top row holds the newest id because the list is kept newest first.
			long afterActivityId = adapter.getItem(0).id;
			ShymapClient.getApiService().getNewUserActivities(user.id, afterActivityId, 0, Constants.PAGING_LIMIT, new ShymapCallback<PagingArrayList<ModelActivity>>(){
				@Override
				public void onSuccess(PagingArrayList<ModelActivity> array, Response response) {
					isLoadingNewItems = false;
					
					// Inserting at 0 from the last element backward keeps the response's order:
					// for [45, 44, 43] it inserts 43, then 44, then 45, leaving 45, 44, 43 above
					// the old top.
					for(int i=array.size() -1; i >= 0; i--) {
						adapter.insert(array.get(i), 0);
					}
					
					adapter.notifyDataSetChanged();
				}
				@Override
				public void onFailure(ShymapError error) {
					// Only the flag is reset on failure, so a later trigger can try again.
					isLoadingNewItems = false;
				}
			});
		}
	}
	
	private void onClickCover() {
		imagePickerHelper.showDialog();
	}
	
	/**
	 * Runs before onResume on return, and each branch that sets isOnBackPressed makes that resume
	 * keep the current list instead of reloading.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == RESULT_CANCELED) {
			isOnBackPressed = true;
			
			// A screen closed with back may return an edited activity as JSON under "activity";
			// the row with the same id is swapped in place and only that row's view is redrawn.
			if(data != null && data.hasExtra("activity")) {
				ModelActivity activity = Statics.gson.fromJson(data.getStringExtra("activity"), ModelActivity.class);
				for(int i=0; i < adapter.getCount(); i++) {
					ModelActivity a = adapter.getItem(i);
					
					if(a.id == activity.id) {
						adapter.remove(a);
						// Remove then insert at i keeps the row at position i.
						adapter.insert(activity, i);
						UtilView.refreshListViewItem(i, listView);
						break;
					}
				}
			}
		}
		
		// Results for the picker's camera or library codes become an image file; when no file
		// comes back, nothing opens.
		if(imagePickerHelper.canHandleResult(requestCode)) {
			isOnBackPressed = true;
			
			File imageFile = imagePickerHelper.getImageFile(requestCode, resultCode, data);
			
			if(imageFile != null) {
				// Passes the absolute path under "file" to ActivityProfileAdjustCover for
				// cropping.
				Intent intent = new Intent(this, ActivityProfileAdjustCover.class);
				Log.d(TAG, "Open cropper with file: " + imageFile.getAbsolutePath());
				intent.putExtra("file", imageFile.getAbsolutePath());
				startActivity(intent);
			}
		}
	}
}
