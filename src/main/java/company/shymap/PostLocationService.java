/*
 * Takes one location sample per run and reschedules itself through AlarmManager. onCreate binds
 * GPSService when the user is logged in. Once connected, tryPostLocation may wait 15 seconds in
 * the background for a position. postLocation then either saves the position as a PendingLocation
 * and starts SendLocationIntentService, or pings the server when the app is in the foreground
 * without one. The branches end in finishService, which sets an alarm 60 seconds ahead and stops
 * the service, so the alarm starts it again later.
 */
package company.shymap;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import company.shymap.db.PendingLocation;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.request.ShymapUserLocationData;
import company.shymap.utils.UtilDate;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import retrofit.client.Response;

public class PostLocationService extends Service {
	private static final String TAG = "PostLocationService";
	/**
	 * Seconds added to the current time in finishService; both are 60, so the next run comes about
	 * a minute later whether or not the app is in front.
	 */
	private final int INTERVAL_FOREGROUND = 60, INTERVAL_BACKGROUND = 60;
	/**
	 * A fixed request code lets FLAG_CANCEL_CURRENT replace this service's earlier alarm intent
	 * instead of adding a second one.
	 */
	private static final int ALARM_REQUEST_CODE = 9259931;
	/**
	 * Returned from onBind so that bound clients can reach this service instance directly.
	 */
	public class PostLocationBinder extends Binder {
		public PostLocationService getService() {
			return PostLocationService.this;
		}
	}
	
	public static void startPostLocation(Context ctx) {
		Intent intent = new Intent(ctx, PostLocationService.class);
		ctx.startService(intent);
	}

	// Binder given to clients
	private final PostLocationBinder binder = new PostLocationBinder();
	private GPSService gpsService;
	private Timer timer;
	public static String PREFERENCES_SCHEDULE_TIME = "PostLocationService.scheduleTime";
	private ServiceConnection gpsServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Posting starts only once the GPS binding exists, because tryPostLocation and
			// postLocation both read gpsService.
			gpsService = ((GPSService.GPSBinder) service).getService();
			tryPostLocation();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			gpsService = null;
		}
	};

	public PostLocationService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		if (ShymapClient.isLoggedIn()) {
			bindService(new Intent(this, GPSService.class),
					gpsServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			Log.d(TAG, "Shymap not logged in");
			// Without a login no location is taken, but the alarm is still set, so the service
			// checks again a minute later.
			finishService();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Without a position, the foreground goes straight to postLocation, which then pings the
	 * server. The background waits once, for 15 seconds, and postLocation checks the GPS again
	 * after that wait.
	 */
	private void tryPostLocation() {
		if (gpsService.hasLocation()) {
			postLocation();
		} else {
			if (ShymapApplication.isForeground()) {
				postLocation();
			} else {
				Log.d(TAG, "GPS seems not ready, retrying in 15 seconds");
				retryHandler = new Handler();
				retryHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						postLocation();
					}
				}, 1000 * 15);
			}
		}
	}

	Handler retryHandler;

	private void finishService() {
		Log.d(TAG, "Scheduling, isForeground: " + ShymapApplication.isForeground());
		Intent intent = new Intent(getApplicationContext(), PostLocationService.class);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar now = Calendar.getInstance();
		if (ShymapApplication.isForeground()) {
			now.add(Calendar.SECOND, INTERVAL_FOREGROUND);
		} else {
			now.add(Calendar.SECOND, INTERVAL_BACKGROUND);
		}
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);
		stopSelf();
	}
	
	/**
	 * Makes postLocation run at most once per service instance, even if it is reached more than
	 * once.
	 */
	boolean hasCalledPostLocation = false;

	private void postLocation() {
		if (!hasCalledPostLocation) {
			hasCalledPostLocation = true;
			if (gpsService.hasLocation()) {
				Location location = gpsService.getLocation();
				Double latitude = location.getLatitude();
				Double longitude = location.getLongitude();
				PendingLocation pendingLocation = new PendingLocation();
				pendingLocation.latitude = latitude;
				pendingLocation.longitude = longitude;
				Date now = new Date();
				// localDate keeps only the day, while time is the epoch in whole seconds: 12345678
				// ms becomes 12345.
				pendingLocation.localDate = UtilDate.formatDateOnly(now);
				pendingLocation.time = now.getTime() / 1000;
				pendingLocation.save();
				Log.d(TAG, "date " + pendingLocation.localDate + " time "+ pendingLocation.time + " latitude " + latitude
						+ " longitude " + longitude);
				// The position is stored first, and sending it is left to
				// SendLocationIntentService.
				Intent intent = new Intent(this, SendLocationIntentService.class);
				startService(intent);
				finishService();
			} else {
				Log.d(TAG, "GPS location unknown");
				if (ShymapApplication.isForeground()) {
					Log.d(TAG, "App in foreground, only ping server");
					ShymapUserLocationData requestData = new ShymapUserLocationData();
					requestData.ping = 1;
					// Both callbacks call finishService, so the alarm is set whether the ping
					// succeeds or fails.
					ShymapClient.getApiService().postUserLocation(requestData,
							new ShymapCallback<Object>() {

								@Override
								public void onSuccess(Object data, Response response) {
									Log.d(TAG, "Ping server success");
									finishService();
								}

								@Override
								public void onFailure(ShymapError error) {
									Log.e(TAG, "Ping server error: " + error.message);
									finishService();
								}
							});
				} else {
					finishService();
				}
			}
			// The GPS binding is released right after the first attempt; in the ping case this
			// happens before the server replies, which finishService does not need.
			unbindService(gpsServiceConnection);
		}


	}

}
