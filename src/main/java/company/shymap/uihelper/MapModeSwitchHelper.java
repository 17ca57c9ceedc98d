package company.shymap.uihelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

import company.shymap.R;

/**
 * A helper class to handle the UI and actions relating to the map mode switch button
 */
public class MapModeSwitchHelper {
	static final int MODE_STREETVIEW = 0;
	static final int MODE_SATELLITE = 1;
	
	static final String PREFERENCES_MAP_MODE = "MapSatelliteViewHelper.mapMode";
	
	Activity activity;
	ImageView buttonMapMode;
	
	GoogleMap map;

	int mapMode;
	
	/**
	 * Constructor, need to provide the host activity and the button image view for map mode switch toggle.
	 * The button can already have its onClickListener set, as this class will override the onClickListener from the provided button.
	 * @param activity the host activity to store in class.
	 * @param buttonMapMode the ImageView UI component representing the map mode switch button. Update the button state and assign onClickListener.
	 */
	public MapModeSwitchHelper(Activity activity, ImageView buttonMapMode){
		this.activity = activity;
		this.buttonMapMode = buttonMapMode;

		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// Read from the app-wide preferences file named after the package. Street view is the
		// default when nothing has been saved.
		mapMode = preferences.getInt(PREFERENCES_MAP_MODE, MODE_STREETVIEW);
		
		updateButton();
		buttonMapMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButton();
			}
		});
		
	}
	
	private void onClickButton() {
		// Clicks before setMap are ignored, so the mode, the icon and the saved preference only
		// change when there is a map to apply them to.
		if( map != null ){
			if( mapMode == MODE_STREETVIEW ){
				mapMode = MODE_SATELLITE;
			} else {
				mapMode = MODE_STREETVIEW;
			}
			
			updateButton();
			applyMapMode();
			
			SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			// commit() writes synchronously, so the choice is on disk before the click handler
			// returns.
			preferences.edit().putInt(PREFERENCES_MAP_MODE, mapMode).commit();
		}
		
	}

	/**
	 * Set the map type to operate on when the map mode switch is triggered or initiated.
	 * This class will apply the user setting map mode when this method is called.
	 * @param newMap the new map
	 */
	public void setMap(GoogleMap newMap) {
		// Applying here gives a map supplied after construction the saved mode at once. Passing
		// null only makes later clicks do nothing.
		map = newMap;
		applyMapMode();
	}

	private void updateButton() {
		if( mapMode == MODE_STREETVIEW ){
			// The icon shows the mode a click will switch to: in street view it shows the
			// satellite icon.
			buttonMapMode.setImageResource(R.drawable.ic_googlemap_satellite);
		} else if( mapMode == MODE_SATELLITE ){
			buttonMapMode.setImageResource(R.drawable.ic_googlemap_street);
		}
	}

	private void applyMapMode() {
		if( map != null ){
			if( mapMode == MODE_STREETVIEW ){
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else if( mapMode == MODE_SATELLITE ){
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}
	}
	
	/**
	 * Removing the key makes the next helper start in street view.
	 */
	public static void clearPreferences(Context context){
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		preferences.edit().remove(PREFERENCES_MAP_MODE).commit();
	}
	
}
