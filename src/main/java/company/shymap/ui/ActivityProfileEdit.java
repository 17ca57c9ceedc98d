/*
 * Shows the signed-in user's profile for editing inside the shared main layout, links each row to
 * its own editor screen, and lets the user replace the profile picture. onCreate takes the user
 * object held by ShymapClient, inflates the edit layout into the shared container, hides the parts
 * of the shared header it does not use and fills the texts. onResume reads name, username and
 * block count from that same object again, so changes made to it while another screen was open
 * appear on return. A picture change goes from a tap, to a yes/no dialog, to the image picker,
 * then to onActivityResult, which previews the file and calls uploadProfpic; on success
 * uploadProfpic copies the new photo into the stored user and persists it.
 */
package company.shymap.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapUploadService;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ActivityProfileEdit extends BaseActivity {

	private final String PROFILE_KEY = "REQUEST_PROFILE_USER";
	/**
	 * These request codes are handed to ImagePickerHelper, and onActivityResult later asks the
	 * helper whether a returned code belongs to it.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LIBRARY = 2;

	public Button btnBack = null;
	private ImageView imageHeader = null;
	public TextView title;

	private ImageButton userPicture;
	/**
	 * This is the object returned by ShymapClient.getUser(), not a copy fetched again, so onResume
	 * and the home button see any changes made to it elsewhere.
	 */
	private ModelUser user;
	public TextView captionPhone, textPhone, textName, textUsername, textBlockCount;
	/**
	 * Set in onActivityResult just before uploadProfpic runs, which sends it.
	 */
	private TypedFile photoFile;

	private ImagePickerHelper imagePickerHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		imagePickerHelper = new ImagePickerHelper(this, REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);
		// The shared main layout supplies the header views and containerContent; the profile
		// layout is inflated into that container below, so later findViewById calls find views
		// from both.
		setContentView(R.layout.activity_main);
		LinearLayout layoutProfileUser = (LinearLayout)findViewById(R.id.containerContent);


		user = ShymapClient.getUser();
		getLayoutInflater().inflate(R.layout.activity_profile_edit, layoutProfileUser, true);

		View header = findViewById(R.id.headerPage);
		imageHeader = (ImageView)findViewById(R.id.imageHeader);
		btnBack = (Button)findViewById(R.id.btnBackHeader);
		
		imageHeader.setVisibility(View.GONE);
		
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});		
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout headerSplit = (LinearLayout)findViewById(R.id.headerSplit);
		headerSplit.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.titleHeader);
		title.setVisibility(View.VISIBLE);
		title.setText("Profile");
		// setMargins takes pixels, so the title gets a fixed 20 px left inset whatever the screen
		// density.
		llp.setMargins(20, 0 ,0 ,0);
		title.setLayoutParams(llp);
		
		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);

		
		userPicture = (ImageButton) findViewById(R.id.iconuserprofile);

		//caption phone
		captionPhone = (TextView)findViewById(R.id.displayphoneprofile);
		textPhone = (TextView)findViewById(R.id.phoneprofile);

		textName = (TextView)findViewById(R.id.nameprofile);
		textName.setText(user.users_oauth_name);
		textUsername = (TextView)findViewById(R.id.usernameprofile);
		//depends on oauth_type
		if (user.users_oauth_type == ModelUser.TYPE_PHONE) {
			captionPhone.setText("Phone Number:");
			// The stored username is shown with a "+" prefix, so a stored 15551234567 displays as
			// +15551234567.
			textPhone.setText("+" + user.users_oauth_username);
		}
		else if (user.users_oauth_type == ModelUser.TYPE_FACEBOOK) {
			captionPhone.setText("Facebook ID:");
			textPhone.setText(user.users_oauth_username);
		}
		// A null username shows "Not Set", while an empty string is shown as it is.
		textUsername.setText((user.shymap_username == null) ? "Not Set" : user.shymap_username);

		UtilImage.setImageWithPlaceholder(this, userPicture, user.users_oauth_photo, R.drawable.placeholder_user);
		userPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				UtilDialog.showAlertYesNo(ActivityProfileEdit.this, "", "Do you want to change your profile picture?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picker opens only on the positive button; any other choice just
						// closes the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							imagePickerHelper.showDialog();
						}
					}
				});
			}
		});


		View containerName = (View)findViewById(R.id.containername);
		containerName.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivityProfileEdit.this, ActivityEditName.class);
				startActivity(intent);
				
			}
		});
		
		View containerUsername = (View)findViewById(R.id.containerusername);
		containerUsername.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityProfileEdit.this, ActivityEditUsername.class);
				startActivity(intent);
			}
		});
		
		View buttonHome = (View)findViewById(R.id.btnhome);
		buttonHome.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityProfileEdit.this, ActivityProfileUser.class);
				// The user goes as JSON under the "user" extra, which ActivityProfileUser parses;
				// because its id matches the signed-in user, that screen opens in own-profile
				// mode.
				intent.putExtra("user", Statics.gson.toJson(user));
				startActivity(intent);
			}
		});
		
		View buttonDeleteAccount = (View)findViewById(R.id.btndeleteaccount);
		buttonDeleteAccount.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilDialog.showAlertYesNo(ActivityProfileEdit.this, "", "Are you sure you want to delete your data on this device? You can still login again later", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Logout runs only after the positive button.
							UtilActivityDispatcher.doLogout(ActivityProfileEdit.this);
						}
					}
				});
			}
		});

		View containerBlock = (View)findViewById(R.id.containerBlock);
		textBlockCount = (TextView)findViewById(R.id.textBlockCount);
		textBlockCount.setText(Integer.toString(user.blockcount));
		containerBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityProfileEdit.this, ActivityListBlock.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first start these values are set twice
		// with the same data.
		textName.setText(user.users_oauth_name);
		textUsername.setText((user.shymap_username == null) ? "Not Set" : user.shymap_username);
		textBlockCount.setText(Integer.toString(user.blockcount));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request codes the helper does not own are ignored here.
		if (imagePickerHelper.canHandleResult(requestCode)) {
			File imageFile = imagePickerHelper.getImageFile(requestCode, resultCode, data);
			// When the helper returns no file, nothing is previewed or uploaded.
			if (imageFile != null) {
				// The content type is always sent as image/jpeg, whatever the file holds.
				photoFile = new TypedFile("image/jpeg", imageFile);
				// NO_CACHE and NO_STORE stop Picasso from reading or writing its memory cache, so
				// a new image at a reused path is not replaced by an old cached bitmap.
				Statics.picasso.load(imageFile).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(userPicture);
				uploadProfpic();
			}
		}
	}

	private void uploadProfpic() {
		// The wrapper's progress proxy is passed to the upload so the dialog can track it; the
		// dialog is shown only after the upload call returns.
		UploadProgressDialog.Wrapper progressWrapper = new UploadProgressDialog.Wrapper(this);
		ShymapUploadService.getInstance().uploadProfpic(photoFile, new ShymapUploadService.ShymapUploadCallback<ModelUser>() {
			@Override
			public void onSuccess(ModelUser obj, Response response) {
				progressWrapper.dismiss();
				// Only the photo field is taken from the response; the shared user is updated
				// first and then written to storage.
				ShymapClient.getUser().users_oauth_photo = obj.users_oauth_photo;
				ShymapClient.getInstance().storeUser(ActivityProfileEdit.this);
				UtilDialog.showAlert(ActivityProfileEdit.this, "Success", "Profile picture has been changed");
			}

			@Override
			public void onFailure(ShymapError error) {
				progressWrapper.dismiss();
				UtilDialog.showAlert(ActivityProfileEdit.this, "Error", "Cannot upload profile picture: " + error.message);
			}

			@Override
			public void onCancelled() {

			}
		}, progressWrapper.getProgressProxy());
		progressWrapper.show();
	}

}
