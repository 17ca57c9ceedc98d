/*
 * Lets the user look up another account by username, shows its name and photo, and offers the one
 * action that matches its friend state. onCreate builds a custom header inside the shared
 * activity_main layout, inflates the add-friend content into containerContent and wires the
 * buttons. A successful search stores the first returned user in searchUser, and the add and
 * approve buttons act on that user's id. Each server reply copies isfriend and friendRequestStatus
 * back into searchUser and calls updateSearchUserStatusView to redraw. A separate box opens
 * ActivityNewGroup.
 */
package company.shymap.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import company.shymap.R;
import company.shymap.model.ModelFriend;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapFriendStatusResponse;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilText;

import retrofit.client.Response;

public class ActivityAddFriends extends BaseActivity {
	
	/**
	 * Wraps the whole result area; inside it, boxFind (the found user) and notFound are swapped
	 * depending on the search outcome.
	 */
	private LinearLayout findFriend;
	private LinearLayout boxFind;
	private TextView notFound;
	private EditText textSearchFriend;
	private TextView textFriendName;
	private ImageView imageFriendPic;
	private TextView textLength;
	private Button buttonAddFriend;
	private TextView textAlreadyFriend;
	private TextView textIsYou;
	private TextView textPendingApproval;
	
	/**
	 * Set by a successful search and set to null on failure; the add and approve handlers read its
	 * id, so they need a search to have succeeded first.
	 */
	private ModelUser searchUser;

    // define custom header
    private TextView title = null;
    private Button btnMenu = null;
    /**
     * Made visible by updateSearchUserStatusView only when the searched user's status is
     * FRIEND_REQUEST_APPROVE.
     */
    private Button buttonApproveFriend = null;
    private Button btnBack = null;
    private ImageView imageHeader = null;

    /**
     * Extra key sent to ActivityNewGroup with the value 1 when the create-group box is tapped.
     */
    private final String        TYPE_KEY                    = "REQUEST_DASHBOARD_SHYMAP";
    private int requestTypeValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		LinearLayout layoutAddFriends 	= (LinearLayout) findViewById(R.id.containerContent);
		// With attachToRoot true the inflated layout is added to containerContent and the
		// container itself is returned, so id lookups on addFriends search the newly added views.
		View addFriends					= getLayoutInflater().inflate(R.layout.activity_add_friend, layoutAddFriends, true);

        // defining header
        LinearLayout layoutHeader   = (LinearLayout) findViewById(R.id.headerPage);
        LinearLayout leftHeader     = (LinearLayout) findViewById(R.id.leftHeader);
        imageHeader                 = (ImageView) findViewById(R.id.imageHeader);
        btnBack                     = (Button) findViewById(R.id.btnBackHeader);

        // The header shows a back button in place of the header image; tapping it runs the normal
        // back handling.
        imageHeader.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams params = null;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout headerSplit    = (LinearLayout) findViewById(R.id.headerSplit);
        headerSplit.setVisibility(View.GONE);

        title       = (TextView) findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        title.setText("Add Friends");
        // setMargins takes raw pixels, so the title's 20 left margin is not scaled by screen
        // density.
        params.setMargins(20, 0, 0, 0);
        title.setLayoutParams(params);

        LinearLayout rigthHeader    = (LinearLayout) findViewById(R.id.rightHeader);
        // INVISIBLE rather than GONE hides the right header but keeps its space in the header row.
        rigthHeader.setVisibility(View.INVISIBLE);
		
		TextView createNewGroupLabel 	= (TextView) addFriends.findViewById(R.id.createnewgroup);
		RelativeLayout createNewGroup 	= (RelativeLayout) findViewById(R.id.createnewgroupbox);
		createNewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityAddFriends.this, ActivityNewGroup.class);
				intent.putExtra(TYPE_KEY, 1);
				startActivity(intent);
			}
		});
		
		findFriend 			= (LinearLayout) findViewById(R.id.findFriend);
		// The result area stays hidden until the first search returns, whether it succeeds or
		// fails.
		findFriend.setVisibility(View.INVISIBLE);
		
		boxFind 			= (LinearLayout) findViewById(R.id.boxFindFriend);
		notFound 			= (TextView) findViewById(R.id.friendNotFound);
		Button btnSearchFriend 	= (Button) findViewById(R.id.btnSearchFriend);
		textSearchFriend 	= (EditText) findViewById(R.id.textSearchFriend);
		textFriendName	 	= (TextView) findViewById(R.id.friendName);
		imageFriendPic 	 	= (ImageView) findViewById(R.id.friendPicture);
		textAlreadyFriend 	= (TextView) findViewById(R.id.textAlreadyFriend);
		textIsYou 			= (TextView) findViewById(R.id.textIsYou);
		textPendingApproval = (TextView) findViewById(R.id.textPendingApproval);
		buttonApproveFriend = (Button) findViewById(R.id.btnApproveFriend);
		
		textLength = (TextView) findViewById(R.id.lengthSearchFriend);
		// Links the search field to textLength with 20 passed as the limit to the shared counter
		// helper.
		UtilText.setupInputTextCounter(textSearchFriend, textLength, 20);
		textSearchFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if(actionId == EditorInfo.IME_ACTION_SEARCH){
	                // Method to search
	            	onSearchClick();
	            }
	            // Returning true consumes every editor action, but only the search action starts a
	            // lookup.
	            return true;
	        }
	    });
		
		btnSearchFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchClick();
			}
		});

        buttonAddFriend = (Button) findViewById(R.id.btnAddFriend);
        buttonAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a friend request for the shown user's id with the ADDMETHOD_SHYMAP_ID
                // method; the view is redrawn only from the server's reply, not from local
                // assumptions.
                ShymapClient.getApiService().addAsFriend(searchUser.id, ModelFriend.ADDMETHOD_SHYMAP_ID, new ShymapCallback<ShymapFriendStatusResponse>() {

                    @Override
                    public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
                        // Copies the server's state instead of guessing it, so a reply of pending
                        // or already friends shows the matching view after the tap.
                        searchUser.isfriend = obj.isfriend;
                        searchUser.friendRequestStatus = obj.friendRequestStatus;
                        Log.d("ActivityAddFriends", "isfriend " + obj.isfriend + ", friendRequestStatus " + obj.friendRequestStatus);
                        Log.d("ActivityAddFriends", "isfriend " + searchUser.isfriend + ", friendRequestStatus " + searchUser.friendRequestStatus);

                        updateSearchUserStatusView();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        // On error searchUser and the visible buttons stay as they were, so the
                        // same action can be tried again.
                        UtilDialog.showAlert(ActivityAddFriends.this, "Error", error.message);
                    }
                });
            }
        });

        buttonApproveFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent from the approve button, which only appears when friendRequestStatus is
                // FRIEND_REQUEST_APPROVE; the reply is applied the same way as for the add
                // request.
                ShymapClient.getApiService().approveAsFriend(searchUser.id, new ShymapCallback<ShymapFriendStatusResponse>() {

                    @Override
                    public void onSuccess(ShymapFriendStatusResponse obj, Response response) {
                        searchUser.isfriend = obj.isfriend;
                        searchUser.friendRequestStatus = obj.friendRequestStatus;
                        Log.d("ActivityAddFriends", "isfriend " + obj.isfriend + ", friendRequestStatus " + obj.friendRequestStatus);
                        Log.d("ActivityAddFriends", "isfriend " + searchUser.isfriend + ", friendRequestStatus " + searchUser.friendRequestStatus);

                        updateSearchUserStatusView();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        UtilDialog.showAlert(ActivityAddFriends.this, "Error", error.message);
                    }
                });
            }
        });
	}

    /**
     * Hides all five status views, then shows exactly one. The branch order sets priority: self,
     * already friend, FRIEND_REQUEST_PENDING, FRIEND_REQUEST_APPROVE, otherwise the add button.
     */
    private void updateSearchUserStatusView() {
        // Reads searchUser, so it must be non-null; each of its three callers sets or refreshes
        // searchUser just before calling it.
        Log.d("ActivityAddFriends", "isfriend " + searchUser.isfriend + ", friendRequestStatus " + searchUser.friendRequestStatus);
        buttonAddFriend.setVisibility(View.GONE);
        textAlreadyFriend.setVisibility(View.GONE);
        textIsYou.setVisibility(View.GONE);
        textPendingApproval.setVisibility(View.GONE);
        buttonApproveFriend.setVisibility(View.GONE);

        if (searchUser.id == ShymapClient.getUser().id) {
            textIsYou.setVisibility(View.VISIBLE);
        } else if (searchUser.isfriend) {
            textAlreadyFriend.setVisibility(View.VISIBLE);
        } else if (searchUser.friendRequestStatus == ModelUser.FRIEND_REQUEST_PENDING) {
            textPendingApproval.setVisibility(View.VISIBLE);
        } else if (searchUser.friendRequestStatus == ModelUser.FRIEND_REQUEST_APPROVE) {
            buttonApproveFriend.setVisibility(View.VISIBLE);
        } else {
            buttonAddFriend.setVisibility(View.VISIBLE);
        }
    }

	private void onSearchClick() {
		// Empty input sends nothing and leaves the keyboard open; the text is not trimmed, so
		// whitespace-only input is sent as typed.
		if (textSearchFriend.getText().length() > 0) {
			String username = textSearchFriend.getText().toString();
			ShymapClient.getApiService().searchUsername(username, new ShymapCallback<ModelUser[]>() {
				@Override
				public void onSuccess(ModelUser[] users, Response response) {
					// Only the first returned user is used; the code expects the array to hold at
					// least one entry.
					searchUser = users[0];

					textFriendName.setText(searchUser.users_oauth_name);
					imageFriendPic.setImageResource(R.drawable.list_account);
					UtilImage.setImageWithPlaceholder(ActivityAddFriends.this, imageFriendPic, searchUser.users_oauth_photo, R.drawable.placeholder_user);

					// Success shows the user box and hides the not-found text, and failure does
					// the reverse, so after any search exactly one of them is visible.
					findFriend.setVisibility(View.VISIBLE);
					boxFind.setVisibility(View.VISIBLE);
					notFound.setVisibility(View.GONE);

                    updateSearchUserStatusView();
				}

				@Override
				public void onFailure(ShymapError error) {
					// Any error reported to onFailure, not only an unknown username, ends here and
					// shows the not-found text.
					searchUser = null;
					findFriend.setVisibility(View.VISIBLE);
					boxFind.setVisibility(View.GONE);
					notFound.setVisibility(View.VISIBLE);
				}
			});

			// Runs as soon as the request is queued, before its reply arrives.
			hideSoftKeyboard(this);
		}
	}

	/**
	 * Needs a focused view in the activity, since the window token used to close the keyboard
	 * comes from getCurrentFocus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
}
