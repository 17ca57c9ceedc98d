/*
 * Keeps one best-known location for bound clients, fed by the GPS and network providers. onCreate
 * seeds it from each provider's last known fix and registers one listener on both. Every later fix
 * passes through isBetter against the stored one, and only accepted fixes replace it and go out as
 * broadcasts. Clients reach the service through GPSBinder.getService(), and updates stop in
 * onDestroy.
 */
package company.shymap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Bound service keeping the latest fix from the GPS and network providers. Each accepted fix is
 * sent as the local broadcast ACTION_LOCATION_CHANGE with double extras latitude and longitude.
 */
public class GPSService extends Service {
    private static final String TAG = "GPSService";
    public static final String ACTION_LOCATION_CHANGE = "company.shymap.GPSService::onLocationChange";
    /**
     * Each provider reports at most every 10 s and only after 10 m of movement.
     */
    private static final long MIN_TIME_MS = 10 * 1000;
    private static final float MIN_DISTANCE_M = 10;
    private static final long STALE_MS = 2 * 60 * 1000;

    public class GPSBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }

    private final GPSBinder binder = new GPSBinder();
    private LocationManager locationManager;
    /**
     * Null until a fix is remembered or delivered; hasLocation tells callers whether getLocation
     * returns anything.
     */
    private Location location;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            if (isBetter(newLocation)) {
                location = newLocation;
                Intent intent = new Intent(ACTION_LOCATION_CHANGE);
                intent.putExtra("latitude", newLocation.getLatitude());
                intent.putExtra("longitude", newLocation.getLongitude());
                LocalBroadcastManager.getInstance(GPSService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                // Seeded fixes go through the same test as live ones, so the network fix can lose
                // to the GPS one; no seeded fix is ever broadcast.
                if (last != null && isBetter(last)) {
                    location = last;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing permission or an unknown provider drops just that provider, and the
                // loop goes on with the other.
                Log.w(TAG, "provider " + provider + " unavailable: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * A fix replaces the current one unless the current one is a recent fix of another provider
     * that is more accurate.
     */
    private boolean isBetter(Location newLocation) {
        // A fix from the stored fix's own provider always wins, even when it is less accurate.
        if (location == null || newLocation.getProvider().equals(location.getProvider())) {
            return true;
        }
        // Example: the stored GPS fix is from time 0 with 5 m accuracy. A network fix with 50 m at
        // 60 s passes neither this test nor the next and is dropped, while the same fix at 130 s
        // is taken. A new fix that is older than the stored one gives a negative difference and is
        // judged on accuracy alone.
        if (newLocation.getTime() - location.getTime() > STALE_MS) {
            return true;
        }
        return newLocation.getAccuracy() <= location.getAccuracy();
    }
}
