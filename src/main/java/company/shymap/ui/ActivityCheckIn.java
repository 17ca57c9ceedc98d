/*
 * Lets the signed-in user post a check-in made of an optional message, an optional photo and an
 * optional shop, and requires at least one of the three. The shop arrives as JSON, either in the
 * launching intent or from the shop picker screen, and updateShopView switches between the shop
 * card and the pick-shop button to match. Photos come back through onActivityResult via
 * ImagePickerHelper and are held in photoFile until submit. onClickCheckin validates the input,
 * adds GPS coordinates only when no shop is chosen, and passes everything to the upload service
 * behind a progress dialog, closing the screen once the success alert is dismissed.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;

import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelVendor;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.ShymapUploadService;
import company.shymap.uihelper.ImagePickerHelper;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;

import java.io.File;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ActivityCheckIn extends BaseActivity {
		
	/**
	 * Request codes must stay distinct: the camera and library codes go to ImagePickerHelper, and
	 * onActivityResult uses the shop code to tell the picker screen's result apart from a photo
	 * result.
	 */
	private static int REQUEST_CODE_CAMERA = 1;
	private static int REQUEST_CODE_LIBRARY = 2;
	private static int REQUEST_CODE_SELECT_SHOP = 3;

	private View containerShop;
	private ImageView imageShop;
	private Button buttonShop;
	private EditText textMessage;
	private ImageButton buttonImage;
	public Button btnCheckIn;
	private ImagePickerHelper imagePickerHelper;
	public TextView title;
	public TextView textShopName;
	public TextView textShopDescription;
	private ImageView imageHeader = null;
	public Button btnBack = null; 
	/**
	 * Chosen shop, or null when none; updateShopView reads it for display, and onClickCheckin
	 * reads it for the vendor id and to decide whether GPS is needed.
	 */
	private ModelVendor vendor;
	/**
	 * Photo to upload, set only when the picker returns a file; a later pick replaces it.
	 */
	private TypedFile photoFile;

	private final String TYPE_KEY = "REQUEST_DASHBOARD_SHYMAP";
	private int requestTypeValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Read vendor from bundle
		Bundle extras = getIntent().getExtras();
		// A caller may open this screen with a shop already chosen by passing its JSON under the
		// key vendor; without it the screen starts with the pick-shop button.
		if (extras != null && extras.containsKey("vendor")) {
			String vendorJson = extras.getString("vendor");
			vendor = Statics.gson.fromJson(vendorJson, ModelVendor.class);
		}

		//Create instance of image picker helper
		imagePickerHelper = new ImagePickerHelper(this, REQUEST_CODE_CAMERA, REQUEST_CODE_LIBRARY);

		//Prepare views
		setContentView(R.layout.activity_main);
		LinearLayout layoutCheckIn = (LinearLayout)findViewById(R.id.containerContent);
		// The check-in form is inflated into the shared main layout's content container, so the
		// header views looked up below come from activity_main.
		getLayoutInflater().inflate(R.layout.activity_check_in, layoutCheckIn, true);
		View v = findViewById(R.id.mainPage);
		v.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_gray_light));
		findViewById(R.id.headerPage);
		imageHeader = (ImageView)findViewById(R.id.imageHeader);
		btnBack = (Button)findViewById(R.id.btnBackHeader);

		imageHeader.setVisibility(View.GONE);
		btnBack.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {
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
		title.setText("Check In");
		// Margins in LayoutParams are in pixels, so the title is inset 20 pixels from the left and
		// its width matches the parent.
		llp.setMargins(20, 0, 0, 0);
		title.setLayoutParams(llp);

		LinearLayout rightHeader = (LinearLayout)findViewById(R.id.rightHeader);
		rightHeader.setVisibility(View.INVISIBLE);

		ImageView imageUser = (ImageView)findViewById(R.id.user);
		containerShop = findViewById(R.id.containerShop);
		buttonShop = (Button)findViewById(R.id.buttonShop);
		imageShop = (ImageView)findViewById(R.id.shopicon);
		textShopName = (TextView)findViewById(R.id.shopname);
		textShopDescription = (TextView)findViewById(R.id.shopdesc);
		textMessage = (EditText)findViewById(R.id.newsmessage);
		buttonImage = (ImageButton) findViewById(R.id.imagenews);
		btnCheckIn = (Button)findViewById(R.id.btncheckin);

		//Update user interfaces
		UtilImage.setImageWithPlaceholder(this, imageUser, ShymapClient.getUser().users_oauth_photo, R.drawable.placeholder_user);
		// Runs only after all the shop views are looked up, since updateShopView sets all of them.
		updateShopView();

		//Setup handlers
		buttonShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShop();				
			}
		});
		containerShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShop();				
			}
		});
		buttonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickerHelper.showDialog();
			}
		});
		btnCheckIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onClickCheckin();

			}
		});
	}

	/**
	 * Shows exactly one of the shop card and the pick-shop button: the card, with name,
	 * HTML-rendered description and photo, when a shop is set, and otherwise the button; a null
	 * description shows as empty text.
	 */
	private void updateShopView() {
		if (vendor != null) {
			//Update main view
			containerShop.setVisibility(View.VISIBLE);
			buttonShop.setVisibility(View.GONE);
			textShopName.setText(vendor.vendors_name);
			if (vendor.vendors_description != null) {
				textShopDescription.setText(Html.fromHtml(vendor.vendors_description));
			} else {
				textShopDescription.setText("");
			}

			//Load image
			UtilImage.setImageWithPlaceholder(this, imageShop, vendor.vendors_photo, R.drawable.placeholder_shop);
		}else {
			//Update main view
			buttonShop.setVisibility(View.VISIBLE);
			containerShop.setVisibility(View.GONE);
		}	
	}
	private void onClickShop() {
		//Switch to select shop screen
		Intent intent = new Intent(this, ActivitySelectShop.class);
		intent.putExtra(ActivitySelectShop.KEY_MODE, ActivitySelectShop.MODE_MAP);
		startActivityForResult(intent, REQUEST_CODE_SELECT_SHOP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The picker helper is asked first, so its results are handled whatever the result code; a
		// null file leaves any earlier photo and preview unchanged.
		if (imagePickerHelper.canHandleResult(requestCode)) {
			//Load image
			File imageFile = imagePickerHelper.getImageFile(requestCode, resultCode, data);
			if (imageFile != null) {
				//Store and load file
				photoFile = new TypedFile("image/jpeg",imageFile);
				// NO_CACHE and NO_STORE make Picasso neither read nor write its memory cache for
				// this file, so the preview is decoded from the file each time.
				Statics.picasso.load(imageFile).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(buttonImage);
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_SHOP) {
				String vendorJson = data.getStringExtra("vendor");				
				vendor = Statics.gson.fromJson(vendorJson, ModelVendor.class);
				
				//Update user interfaces
				updateShopView();
			}
		}
	}

	private String getInputMessage() {
		// Trimmed so that a message of only spaces counts as empty in the check below.
		return textMessage.getText().toString().trim();		
	}

	private void onClickCheckin() {
		//Get message
		String message = getInputMessage();
		// At least one of message, shop or photo is required; for example, a photo with no text
		// and no shop passes this check and goes on to the GPS step.
		if (message.length() == 0 && vendor == null && photoFile == null)
		{			
			//Show alarm
			UtilDialog.showAlert(this, "", "Please enter text, photo, or choose shop");			
		}
		else
		{
			//Get vendor id
			Long vendorId = vendor == null ? null : vendor.id;

			//Get GPS location
			Double lat = null, lng = null;
			// A shop supplies the place, so coordinates are sent only when there is no shop, and
			// with a shop lat and lng stay null; with no shop and no GPS fix, the post is
			// abandoned with an error.
			if (vendor == null) {
				//Get GPS
				GPSService gpsService = getServiceBinder().getGPSService();
				if (gpsService.hasLocation() == false) {
					UtilDialog.showAlert(this, "Error", getResources().getString(R.string.shymap_error_gps));
					return;
				}

				//Fetch location
				Location location = gpsService.getLocation();
				lat = location.getLatitude();
				lng = location.getLongitude();
			}

			//Prepare callback handler
			final UploadProgressDialog.Wrapper progressWrapper = new UploadProgressDialog.Wrapper(this);
			ShymapUploadService.ShymapUploadCallback<Object> callback = new ShymapUploadService.ShymapUploadCallback<Object>() {
				@Override
				public void onSuccess(Object arg0, Response arg1) {
					progressWrapper.dismiss();

					//Show success
					AlertDialog alert = UtilDialog.showAlert(ActivityCheckIn.this, "Success", "You have checked in successfully");
					// The screen closes only after the user dismisses the success alert.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							finish();
						}
					});
				}

				@Override
				public void onFailure(ShymapError error) {
					progressWrapper.dismiss();

					//Show error
					UtilDialog.showAlert(ActivityCheckIn.this, "Error", error.message);
				}

				@Override
				public void onCancelled() {
				}
			};

			//Post news
			ShymapUploadService.getInstance().postNews(lat, lng, message, photoFile, vendorId, callback, progressWrapper.getProgressProxy());

			//Show progress
			progressWrapper.show();
		}
	}
}
