/*
 * Final registration step, collecting a display name and an optional profile photo. The register
 * click validates the name and sends changeProfile. On success it updates and stores the cached
 * user, and if a photo was picked it uploads it through ShymapUploadService while showing an
 * upload progress dialog. Every outcome after changeProfile succeeds ends in gotoDashboard, which
 * replaces the task. Photos come from ImagePickerHelper through onActivityResult, which sets
 * photoFile and previews it on the button.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;

import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapUploadService;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilText;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ActivityIntroSetRegistration extends BaseActivity {
	/**
	 * These codes are handed to ImagePickerHelper, and canHandleResult later recognises its own
	 * results by them.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_LIBRARY = 2;
    
	private final String TYPE_KEY = "REQUEST_INTRO_SHYMAP";
	
	private int requestTypeValue = 0;
	
	
	private Button btnBack = null;
	private ImagePickerHelper imagePickerHelper;
	private Button btnregister;
	private ImageButton buttonProfpic;
	private EditText textName;
	/**
	 * Stays null until a picture is picked. It decides whether registration ends after
	 * changeProfile or continues with an upload.
	 */
	private TypedFile photoFile;
	public TextView title;
	public TextView textNameLength = null;
	private ImageView imageHeader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		LinearLayout containerContent = (LinearLayout) findViewById(R.id.containerContent);
		getLayoutInflater().inflate(R.layout.activity_intro_set_registration, containerContent, true);
		
		// Get request type from the launching intent
		Bundle extras =getIntent().getExtras();
		requestTypeValue= extras.getInt(TYPE_KEY,0);
		
		imagePickerHelper = new ImagePickerHelper(this,
				REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);

		// image header
		findViewById(R.id.headerPage);
		
		imageHeader = (ImageView)findViewById(R.id.imageHeader);
		btnBack = (Button) findViewById(R.id.btnBackHeader);
		imageHeader.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		LinearLayout headerSplit = (LinearLayout)findViewById(R.id.headerSplit);
		headerSplit.setVisibility(View.GONE);
		
		title = (TextView)findViewById(R.id.titleHeader);
		title.setVisibility(View.VISIBLE);
		title.setText("Registration");
		
		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);
		
		textName = (EditText)findViewById(R.id.textuserregistration);
		textNameLength = (TextView)findViewById(R.id.lengthusername);
		// 20 is the upper bound quoted in the name error. The click handler itself only checks the
		// minimum length of 4.
		UtilText.setupInputTextCounter(textName, textNameLength, 20);
		
		buttonProfpic = (ImageButton)findViewById(R.id.iconuserregistration);
		buttonProfpic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickProfilePicture();
			}
		});
		
		btnregister =(Button)findViewById(R.id.btnactionintosetregistration);
		btnregister.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String nameInput = getNameInput();
				
				// Length is measured after trimming, so "abc" (3) is rejected and "abcd" (4) is
				// accepted.
				if(nameInput.length() < 4) {
					UtilDialog.showAlert(
							ActivityIntroSetRegistration.this,
							"Error",
							"Name must be between 4 and 20 characters");
					return;
				}
				
				// One progress dialog stays up across changeProfile and any photo upload. Each end
				// path dismisses it.
				final ProgressDialog progressDialog = UtilDialog.showProgress(
						ActivityIntroSetRegistration.this, "", "Please wait");
				
				ShymapClient.getApiService().changeProfile(
					nameInput,
					new ShymapCallback<Object>() {

						@Override
						public void onSuccess(Object obj, Response response) {
							// The cached user is changed only after the server accepts the name,
							// and storeUser then persists it.
							ShymapClient.getUser().users_oauth_name = nameInput;
							ShymapClient.getInstance().storeUser(ActivityIntroSetRegistration.this);
							
							if(photoFile == null) {
								progressDialog.dismiss();
								gotoDashboard();
								return;
							}
							
							// we have picture also to be uploaded
							
							UploadProgressDialog.Wrapper progressWrapper =
									new UploadProgressDialog.Wrapper(ActivityIntroSetRegistration.this);
							
							// The progress proxy lets the upload service drive progressWrapper.
							// The wrapper is shown right after the upload is started.
							ShymapUploadService.getInstance().uploadProfpic(
									photoFile,
									new ShymapUploadService.ShymapUploadCallback<ModelUser>() {
										
										@Override
										public void onSuccess(ModelUser obj, Response response) {
											// Only the photo field is copied from the returned
											// user into the cached one before storing.
											ShymapClient.getUser().users_oauth_photo = obj.users_oauth_photo;
											ShymapClient.getInstance().storeUser(ActivityIntroSetRegistration.this);
											progressWrapper.dismiss();
											progressDialog.dismiss();
											gotoDashboard();
										}
										
										@Override
										public void onFailure(ShymapError error) {
											progressWrapper.dismiss();
											progressDialog.dismiss();
											// Upload failure or cancellation still reaches the
											// dashboard once the alert is dismissed, because the
											// name is already saved.
											showFailMessageAndGo(error.message);
										}

										@Override
										public void onCancelled() {
											progressWrapper.dismiss();
											progressDialog.dismiss();
											showFailMessageAndGo("Upload cancelled");
										}
										
									},
									progressWrapper.getProgressProxy()
							);
							progressWrapper.show();
						}

						@Override
						public void onFailure(ShymapError error) {
							// When changeProfile fails, the user stays on this screen and can
							// press register again.
							progressDialog.dismiss();
							UtilDialog.showAlert(
									ActivityIntroSetRegistration.this,
									"Error",
									error.message);
						}
					});
			}
		});
	}
	
	private String getNameInput() {
		return textName.getText().toString().trim();
	}
	
	/**
	 * Shows an error alert and moves to the dashboard only when the alert is dismissed.
	 */
	private void showFailMessageAndGo(String message) {
		AlertDialog alert = UtilDialog.showAlert(
				ActivityIntroSetRegistration.this, "Error", message);
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				gotoDashboard();
			}
		});
	}
	
	private void gotoDashboard() {
		Intent intent = new Intent(ActivityIntroSetRegistration.this, ActivityDashboard.class);
		// The new task flags clear everything beneath the dashboard, so Back cannot return to the
		// intro screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void pickProfilePicture() {
        imagePickerHelper.showDialog();
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying the picker's request codes are handled. A null file keeps any
        // earlier choice.
        if (imagePickerHelper.canHandleResult(requestCode)) {
            File imageFile = imagePickerHelper.getImageFile(requestCode, resultCode, data);
            if (imageFile != null) {
                // The upload is labelled image/jpeg whatever file the picker returned.
                photoFile = new TypedFile("image/jpeg", imageFile);
                // The memory policies make Picasso skip its memory cache both on read and on
                // store, so the preview is decoded from the file each time.
                Statics.picasso
                	.load(imageFile)
                	.fit()
                	.centerCrop()
                	.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                	.into(buttonProfpic);
            }
        }
    }
}
