/*
 * Shows a user's profile, parsed from JSON in the "user" extra, with name, photo and cover in a
 * list header, and a paged timeline of archived locations below it. Whether the profile is the
 * signed-in user's own, decided by comparing ids, controls whether the cover can be changed and
 * whether tapping the profile opens the friend dialog. History loads only for the user's own
 * profile or a friend's; otherwise a not-friend notice shows and no list helper exists.
 * PullEndlessListHelper drives loading by calling onLoadItems with an offset and a clear flag.
 * onActivityResult swaps an archive edited on a detail screen into the list, or passes a picked
 * image to the cover cropper; both set a flag that stops the next onResume from reloading.
 */
package company.shymap.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.Constants;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListHistory;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelUser;
import company.shymap.model.PagingArrayList;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilView;

import java.io.File;

import retrofit.client.Response;

public class ActivityProfileUser extends BaseActivity implements PullEndlessListHelper.PullEndlessListActor{

	private final String PROFILE_KEY = "REQUEST_PROFILE_USER";
	/**
	 * Matched only through imagePickerHelper.canHandleResult, never compared directly.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LIBRARY = 2;

	public Button btnBack = null;
	public Button btnSubmitFeedback = null;
	public TextView title = null;
	private ImageView imageHeader = null;
	private ListView listView = null;
	/**
	 * Set in onActivityResult and cleared by the next onResume, which then skips exactly one list
	 * refresh.
	 */
	private boolean isOnBackPressed = false;
	public Button buttonCover;

	private ModelUser user;
	/**
	 * Stays null when the profile is neither the user's own nor a friend's, so every use must
	 * check it.
	 */
	private PullEndlessListHelper listHelper;
	private AdapterListHistory adapter;
	View containerLanding;
	private ImagePickerHelper imagePickerHelper;
	private boolean isSelfUserProfile;
	private ImageView imageCover;
	private static final String TAG = "ActivityProfileUser";
	private View containerNotFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_user);

		
		// The intent must carry the "user" extra as a JSON string; if the intent has no extras,
		// getExtras() returns null and this line throws.
		String userJson = (String)getIntent().getExtras().get("user");
		user = Statics.gson.fromJson(userJson, ModelUser.class);
		isSelfUserProfile = user.id == ShymapClient.getUser().id;

		imagePickerHelper = new ImagePickerHelper(this, REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);

		listView = (ListView)findViewById(R.id.listTimelineUser);

		View hv = getLayoutInflater().inflate(R.layout.activity_profile_user_header, null);
		// The header is added before setAdapter below, which older Android versions require for
		// header views.
		listView.addHeaderView(hv);

		containerNotFriend = findViewById(R.id.containerNotFriend);
		containerLanding = findViewById(R.id.containerLanding);


		//get components from xml
		TextView view = (TextView)containerLanding.findViewById(R.id.textLandingMoment);
		
		TextView textName = (TextView)findViewById(R.id.textName);
		textName.setText(user.users_oauth_name);

		ImageView userPicture = (ImageView) findViewById(R.id.iconuserprofile);
		imageCover = (ImageView)findViewById(R.id.imageCover);
		buttonCover = (Button)findViewById(R.id.buttonCover);

		UtilImage.setImageWithPlaceholder(this, userPicture, user.users_oauth_photo, R.drawable.placeholder_user);
		
		UtilImage.setImageWithPlaceholder(this, imageCover, user.users_cover, R.drawable.placeholder_user_cover);

		userPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilActivityDispatcher.zoomProfpicUser(ActivityProfileUser.this, user);
			}
		});

		View containerProfile = findViewById(R.id.containerProfile);
		containerProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping one's own profile does nothing.
				if (!isSelfUserProfile) {
					UtilActivityDispatcher.showFriendDialog(ActivityProfileUser.this, user, true);
				}
			}
		});
		
		// Only the owner gets a working cover button; for anyone else it is removed from the
		// layout.
		if (isSelfUserProfile) {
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



		adapter = new AdapterListHistory(ActivityProfileUser.this);
		listView.setAdapter(adapter);

		RelativeLayout containerProgressBar = (RelativeLayout)findViewById(R.id.containerProgressBar);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
		TextView errorText = (TextView)findViewById(R.id.errorText);

		// Same id check as isSelfUserProfile, widened to friends; only this branch creates
		// listHelper, so for strangers nothing is ever loaded.
		if (user.id == ShymapClient.getUser().id || user.isfriend) {
			containerNotFriend.setVisibility(View.GONE);
			listHelper = new PullEndlessListHelper(ActivityProfileUser.this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
		}
		else {
			containerNotFriend.setVisibility(View.VISIBLE);
			containerProgressBar.setVisibility(View.GONE);
		}
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (isSelfUserProfile) {
			// Re-reads the signed-in user so a cover stored on it since the last visit is shown;
			// the id stays the same, so loading is unaffected.
			user = ShymapClient.getUser();
			UtilImage.setImageWithPlaceholder(this, imageCover, user.users_cover, R.drawable.placeholder_user_cover);
		}
		
		if (isOnBackPressed) {
			isOnBackPressed = false;
		}
		else {
			// Guards the not-friend case, where no helper exists.
			if (listHelper != null) {
				listHelper.refreshItems();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onLoadItems(int offset, final boolean clear) {
		// The empty-state view is hidden on every load attempt and shown again only when a load
		// fails.
		containerLanding.setVisibility(View.GONE);

		// Page size is fixed at five, so offset 10 asks for the next five items after the first
		// ten.
		int paging = 5;

		ShymapClient.getApiService().getUserHistoryByUser(user.id, offset, paging, new ShymapCallback<PagingArrayList<ModelArchivedlocation>>() {
			@Override
			public void onSuccess(PagingArrayList<ModelArchivedlocation> array, Response arg1) {

				listHelper.onItemsLoadSuccess(array.getPaging().getTotal());
				// clear comes from the helper: when true, the old items are dropped before this
				// page is added; otherwise the page is appended.
				if (clear) {
					adapter.clear();
				}
				adapter.addAll(array);
				adapter.notifyDataSetChanged();
				if (offset == 0 && array.size() == 0) {
				}
			}

			@Override
			public void onFailure(ShymapError error) {
				listHelper.onItemsLoadFailed();
				containerLanding.setVisibility(View.VISIBLE);
			}
		});

	}
	
	private void onClickCover() {
		imagePickerHelper.showDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result from a screen started with the back-detect request code means the
		// user backed out, so the next onResume will not reload.
		if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == Activity.RESULT_CANCELED) {
			isOnBackPressed = true;
			if (data != null && data.hasExtra("archive")) {
				ModelArchivedlocation archive = Statics.gson.fromJson(data.getStringExtra("archive"), ModelArchivedlocation.class);

				// Linear search by unique id; the first match is replaced at the same index by
				// removing and then inserting, and only that row is redrawn; with no match the
				// list stays unchanged.
				for (int i = 0 ; i < adapter.getCount(); i++) {
					ModelArchivedlocation a = adapter.getItem(i);
					if (a.getUniqueId().equals(archive.getUniqueId())) {
						adapter.remove(a);
						adapter.insert(archive, i);
						UtilView.refreshListViewItem(i, listView);
						break;
					}
				}
			}
		}
		
		if (imagePickerHelper.canHandleResult(requestCode)) {
			// Set even when no file comes back, so returning from the picker never triggers a
			// reload.
			isOnBackPressed = true;
			File imageFile = imagePickerHelper.getImageFile(requestCode, resultCode, data);
			if (imageFile != null) {
				// The cover is not uploaded here; the file's absolute path goes to
				// ActivityProfileAdjustCover under the "file" extra.
				Intent intent = new Intent(this, ActivityProfileAdjustCover.class);
				Log.d(TAG, "Open cropper with file: " + imageFile.getAbsolutePath());
				intent.putExtra("file", imageFile.getAbsolutePath());
				startActivity(intent);
			}
		}

	}

}
