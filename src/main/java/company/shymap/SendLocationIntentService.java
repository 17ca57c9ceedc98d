/*
 * Uploads queued location fixes from the local database in batches of up to 50, oldest first,
 * while the network is up. Fixes older than a day are deleted instead of sent. After a successful
 * upload, the sent rows are deleted and the service starts itself again if rows remain. When
 * nothing is left, it broadcasts that all data is sent and turns ConnectivityBroadcastReceiver
 * off. With no network, it turns that receiver on instead.
 */
package company.shymap;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import company.shymap.db.PendingLocation;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.request.ShymapUserLocationData;
import company.shymap.utils.UtilNetwork;

import java.util.Date;
import java.util.List;

import retrofit.client.Response;

public class SendLocationIntentService extends IntentService {

    /**
     * Set to true by the starter when the intent came from the wakeful connectivity receiver, so
     * that onHandleIntent calls completeWakefulIntent for it.
     */
    public static final String KEY_WAKEFUL = "KEY_WAKEFUL";

    public static final String EVENT_ALL_SENT = "company.shymap.SendLocationIntentService::onAllSent";

    private static final String TAG = "SendLocationIntentService";

    public SendLocationIntentService() {
        super("SendLocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        doProcess();
        Bundle extras = intent.getExtras();
        // Checked after doProcess, so the wakeful work is marked complete only once processing has
        // been started.
        if (extras != null && extras.getBoolean(KEY_WAKEFUL, false)) {
            ConnectivityBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void broadcastEventAllSent() {
        Intent intent = new Intent(EVENT_ALL_SENT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void doProcess() {
        boolean isConnected = UtilNetwork.isNetworkConnected(this);

        if (isConnected) {
            // Cutoff in seconds, 24 hours back. At a current time of 1,000,000 s, rows with time
            // below 913,600 are deleted.
            long expireTimestamp = (new Date().getTime()) / 1000 - (24 * 3600);
            PendingLocation.deleteAll(PendingLocation.class, "time < ?", Long.toString(expireTimestamp));
            final List<PendingLocation> pendingLocations = PendingLocation.find(PendingLocation.class, null, null, null, "time ASC", "50");
            if (pendingLocations.size() > 0) {

                ShymapUserLocationData requestData = new ShymapUserLocationData();
                // Tells the server whether an activity is visible: 1 when ShymapApplication counts
                // at least one, else 0.
                requestData.ping = (ShymapApplication.isForeground() ? 1 : 0);
                requestData.locations = pendingLocations;

                Log.d(TAG, "Sending user locations: " + pendingLocations.size() + " items");

                ShymapClient.getApiService().postUserLocation(requestData, new ShymapCallback<Object>() {
                    @Override
                    public void onSuccess(Object o, Response response) {
                        Log.d(TAG, "Send user location success");

                        // Only the rows in this batch are deleted, so rows queued during the
                        // upload stay and are caught by the count below. On failure nothing is
                        // deleted, and the batch is sent again on a later run.
                        for (PendingLocation pl : pendingLocations) {
                            pl.delete();
                        }

                        if (PendingLocation.count(PendingLocation.class, null, null) > 0) {
                            Log.d(TAG, "There is remaining data, send again");
                            Intent intent = new Intent(getApplicationContext(), SendLocationIntentService.class);
                            startService(intent);
                        } else {
                            broadcastEventAllSent();
                            ConnectivityBroadcastReceiver.setEnabled(SendLocationIntentService.this, false);
                        }
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        Log.e(TAG, "Send user location error: " + error.message);
                    }
                });
            }
        } else {
            Log.d(TAG, "No network connection");
            // Turning the receiver on lets a later connectivity change start this service again.
            ConnectivityBroadcastReceiver.setEnabled(this, true);
            return;
        }
    }
}
