/*
 * Registers the device for push messages and caches the registration id in the app's private
 * preferences, together with the app version it was obtained under. A caller checks Play services
 * first, then calls register. register either reports a cached id at once or runs a blocking
 * registration on a background task that reports through the Listener on the main thread. The gcm,
 * regid and listener fields are shared between register and that task.
 */
package company.shymap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import company.shymap.R;

import java.io.IOException;

/**
 * Google Cloud Messaging helper for push notification
 */
public class GCMHelper {
    /** Property key to store registration id */
    public static final String PROPERTY_REG_ID = "gcm_registration_id";

    /**
     * Request code handed to the Play services error dialog, so any result of its resolution
     * reaches the activity's onActivityResult under this number.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private GoogleCloudMessaging gcm;
    
    private Listener listener;

    private String regid;

    /**
     * Returns true only when Play services are available. Otherwise the user sees either the
     * system repair dialog or an alert that push will not arrive, and false is returned in both
     * cases.
     */
    public boolean checkPlayServices(Activity activity) {		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        else {
	        	UtilDialog.showAlert(activity, "", "Google Cloud Messaging is not supported by this device. You will not receive push notification");
	            Log.i("GCMHelper", "GCM is not supported by this device.");
	        }
	        
	        return false;
	    }
	    return true;
    }

    public void register(Context context, Listener l) {
        listener = l;
        gcm = GoogleCloudMessaging.getInstance(context);
        regid = getRegistrationId(context);

        // A cached id is reported synchronously, before register returns, while a fresh
        // registration is reported later from the task, so callers must handle either timing.
        if (regid.isEmpty()) {
            registerInBackground(context);
        } else {
        	if (listener != null) {
        		listener.OnSuccessRegistrationId(regid);
        	}
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("GCMHelper", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A stored id saved without a version reads back as Integer.MIN_VALUE, so unless the
        // current version equals that sentinel, such an id is dropped as stale.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("GCMHelper", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
    	return UtilApplication.getAppVersion(context);
    }

    private static class TaskResult {
    	boolean success;
    	String message;
    }
    
    /**
     * doInBackground runs off the main thread because gcm.register blocks on the network;
     * onPostExecute then runs on the main thread, where the listener callbacks are delivered.
     */
    private void registerInBackground(final Context context) {
       	new AsyncTask<Void, Void, TaskResult>() {
    		@Override
    		protected TaskResult doInBackground(Void... params) {
    			TaskResult result = new TaskResult();
    			
	            try {
	                // register normally sets gcm first, but this guard lets the task obtain its
	                // own instance if it is still null.
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }
	                
	                String senderId = context.getString(R.string.gcm_sender_id);

	                Log.i("GCMHelper", "Registering GCM with SENDER ID: " + senderId);
	                
	                // regid is written here on the worker thread and read back in onPostExecute;
	                // it is also saved before onPostExecute runs.
	                regid = gcm.register(senderId);
	                result.success = true;
	                result.message = "Device registered, registration ID=" + regid;

	                // Persist the regID - no need to register again.
	                storeRegistrationId(context, regid);
	            } catch (IOException ex) {
	                // The exception message becomes the text passed to OnFailRegistrationId, and
	                // nothing is stored, so the next register call tries to register again.
	                result.success = false;
	                result.message = ex.getMessage();
	            }
	            
	            return result;
            }

    		@Override
    		protected void onPostExecute(TaskResult result) {
                // The listener field is read only when the task finishes, so if register was
                // called again in the meantime, the newer listener receives this result.
                if (result.success) {
                	if (listener != null) {
                		listener.OnSuccessRegistrationId(regid);
                	}
                } else {
                	if (listener != null) {
                		listener.OnFailRegistrationId(result.message);
                	}
                }
    		}
        }.execute(null, null, null);
    }

    /**
     * Id and version are written together so getRegistrationId can compare the version later;
     * commit writes synchronously, which happens here on the background task.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCMHelper", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    
    /**
     * At most one of these is called per register call, with the id on success or the exception
     * message on failure, and neither is called when the listener is null.
     */
    public interface Listener {
    	public void OnSuccessRegistrationId(String s);
    	public void OnFailRegistrationId(String error);
    }
}
