/*
 * Lets the user save a named place by positioning a map, whose camera centre is the coordinate
 * that gets posted. Moving the camera reverse-geocodes its target into the address field;
 * searching an address forward-geocodes it and moves the camera there; the my-location button and
 * the GPS connection hook centre the map on the GPS fix. MapHandler owns the GoogleMap, which
 * arrives asynchronously after the fragment is added, so its map field is null until onMapReady.
 * Saving checks name and address, posts them with the camera target, and closes the screen once
 * the success alert is dismissed.
 */
package company.shymap.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import company.shymap.FetchAddressIntentService;
import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.model.ModelUserplace;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.utils.UtilDialog;

import retrofit.client.Response;

public class ActivityAddPlace extends BaseFragmentActivity {

	private View buttonBack;
	private View buttonCancel;
	private View buttonSave;
	private View buttonSearch;
	private View buttonMyLocation;
	private EditText editName;
	private EditText editAddress;
	private TextView textShort;
	private SupportMapFragment mapFragment;
	private MapHandler mapHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_place);
		buttonBack = findViewById(R.id.btnBackHeader);
		buttonSearch = findViewById(R.id.buttonSearch);
		buttonCancel = findViewById(R.id.buttonCancel);
		buttonSave = findViewById(R.id.buttonSave);
		buttonMyLocation = findViewById(R.id.buttonMyLocation);
		editName = (EditText) findViewById(R.id.editName);
		editAddress = (EditText) findViewById(R.id.editAddress);
		textShort = (TextView) findViewById(R.id.textShort);
		
		// Cleared here because the watcher fires only on edits, so no shortened name shows until
		// the first keystroke.
		textShort.setText("");
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textShort.setText(ModelUserplace.shortenName(s.toString()));
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSearch();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});
		
		buttonMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapHandler.moveSelfLocation();
			}
		});
		
		// The map fragment is added in code; mapHandler is created before getMapAsync because it
		// serves both as the ready callback and as the holder of the delivered map.
		mapFragment = new SupportMapFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.containerMap, mapFragment);
        fragmentTransaction.commit();
        mapHandler = new MapHandler();
        mapFragment.getMapAsync(mapHandler);
	}
	
	/**
	 * Base-class hook; if it runs before onMapReady, moveSelfLocation only stores the fix and the
	 * camera is not moved, and onMapReady does not move it later either.
	 */
	@Override
	public void onGPSServiceConnected() {
		mapHandler.moveSelfLocation();
	}
	
	private void onClickSearch() {
		String address = editAddress.getText().toString().trim();
		if (address.length() > 0) {
			// Disabled while the lookup runs so repeated taps do not start overlapping searches;
			// the callback turns it back on after both success and failure.
			buttonSearch.setEnabled(false);
			
			FetchAddressIntentService.getAddressCoordinate(this, address, new FetchAddressIntentService.AddressCoordinateCallback() {
				@Override
				public void OnReceiveLocationAddress(boolean status, Double latitude, Double longitude, String message) {
					if (status) {
						// Moves without changing the zoom; the resulting camera change starts
						// reverse geocoding, which can replace the typed address with the
						// looked-up one.
						mapHandler.moveCamera(new LatLng(latitude, longitude));
					} else {
						UtilDialog.showAlert(ActivityAddPlace.this, "Error", message);
					}
					buttonSearch.setEnabled(true);
				}
			});
		}
	}
	
	private void onClickSave() {
		String name = editName.getText().toString().trim();
		String address = editAddress.getText().toString().trim();
		
		// Checks run in order, so with both fields empty only the name error is shown.
		if (name.length() == 0) {
			UtilDialog.showAlert(this, "Error", "Name must not be empty");
		} else if (address.length() == 0) {
			UtilDialog.showAlert(this, "Error", "Address must not be empty");
		} else {
			// The saved coordinate is the map centre, not the searched address; reading it needs
			// onMapReady to have delivered the map.
			LatLng location = mapHandler.getCameraCoordinate();
			// The progress dialog is dismissed in both callbacks before any alert appears.
			final ProgressDialog progress = UtilDialog.showProgress(this, "", "Please wait");
			ShymapClient.getApiService().postUserPlace(name, address, location.latitude, location.longitude, new ShymapCallback<Object>() {
				@Override
				public void onSuccess(Object obj, Response response) {
					progress.dismiss();
					AlertDialog alert = UtilDialog.showAlert(ActivityAddPlace.this, "Success", "Place has been saved");
					// finish waits for the user to dismiss the success alert, so the confirmation
					// is seen before the screen closes.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				}

				@Override
				public void onFailure(ShymapError error) {
					progress.dismiss();
					UtilDialog.showAlert(ActivityAddPlace.this, "Error", error.message);
				}
			});
		}
	}
	
	private class MapHandler implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener {

		GoogleMap map;
		/**
		 * Last GPS fix as LatLng; it is kept when the service has no new fix, so the camera can
		 * still fall back to it.
		 */
		LatLng selfLocation;

		@Override
		public void onMapReady(GoogleMap googleMap) {
			this.map = googleMap;
			if (this.map != null) {
				this.map.setOnCameraChangeListener(this);
			}
		}

		public void moveSelfLocation() {
			GPSService gpsService = getServiceBinder().getGPSService();
			// With no current fix and no earlier one, selfLocation stays null and the camera does
			// not move.
			if (gpsService.hasLocation()) {
				Location location = gpsService.getLocation();
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				this.selfLocation = new LatLng(lat, lng);
			}
			
			if (this.map != null && this.selfLocation != null) {
				// Zoom 13 is applied only on this path; moveCamera for search results keeps the
				// current zoom.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.selfLocation, 13));
			}
		}
		
		public void moveCamera(LatLng location) {
			this.map.moveCamera(CameraUpdateFactory.newLatLng(location));
		}
		
		public LatLng getCameraCoordinate() {
			// Returns the point at the centre of the current camera view.
			return this.map.getCameraPosition().target;
		}
		
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Every camera change, including those from moveCamera and moveSelfLocation, starts a
			// reverse lookup; only a successful lookup overwrites the address field, and a failed
			// one leaves the text as it was.
			LatLng position = cameraPosition.target;
			FetchAddressIntentService.getLocationAddress(ActivityAddPlace.this, position.latitude, position.longitude, new FetchAddressIntentService.LocationAddressCallback() {
				@Override
				public void OnReceiveLocationAddress(boolean status, String message) {
					if (status) {
						editAddress.setText(message);
					}
				}
			});
		}
	}
}
