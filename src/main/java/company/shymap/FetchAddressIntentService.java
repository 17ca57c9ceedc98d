package company.shymap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIntentService";

    /**
     * The receiver where results are forwarded from this service.
     */
    protected ResultReceiver mReceiver;

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Called with the joined address lines on success, or an error message on failure.
     */
    public interface LocationAddressCallback {
        void OnReceiveLocationAddress(boolean success, String address);
    }

    /**
     * On success lat and lng hold the first match and errorMsg is null. On failure the coordinates
     * read as 0.0 because the bundle omits them.
     */
    public interface AddressCoordinateCallback {
        void OnReceiveLocationAddress(boolean success, Double lat, Double lng, String errorMsg);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private static class AddressResultReceiver extends ResultReceiver {
        private LocationAddressCallback callback;
        private String cacheKey;

        /**
         * Handler() binds to the creating thread's Looper, so the callback runs on that thread.
         * Construction fails on a thread without one.
         */
        public AddressResultReceiver(LocationAddressCallback callback, String cacheKey) {
            super(new Handler());
            this.callback = callback;
            this.cacheKey = cacheKey;
        }

        /**
         * Receives data sent from FetchAddressIntentService, caches a found address and
         * passes the result to the callback.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {


            // The address string
            // or an error message sent from the intent service.
            boolean success = (resultCode == Constants.SUCCESS_RESULT);

            String addressOutput = resultData.getString(Constants.RESULT_DATA_KEY);

            // Only successful lookups are cached; failures are looked up again on the next
            // request.
            if (success) {
                DiskCacheManager.put(cacheKey, addressOutput);
            }

            // Runs on the Handler's thread, not the service worker thread.
            callback.OnReceiveLocationAddress(success, addressOutput);
        }
    }

    private static class CoordinateResultReceiver extends ResultReceiver {
        private String cacheKey;
        private AddressCoordinateCallback callback;

        public CoordinateResultReceiver(AddressCoordinateCallback callback) {
            super(new Handler());
            this.callback = callback;
        }

        /**
         * Receives data sent from FetchAddressIntentService and passes the result to the callback.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            boolean success = (resultCode == Constants.SUCCESS_RESULT);
            // Bundle.getDouble returns 0.0 for an absent key, which is what a failure delivers.
            Double laitude = resultData.getDouble(Constants.LATITUDE_DATA_EXTRA);
            Double longitude = resultData.getDouble(Constants.LONGITUDE_DATA_EXTRA);
            String message = resultData.getString(Constants.RESULT_DATA_KEY);
            callback.OnReceiveLocationAddress(success, laitude, longitude, message);
        }
    }

    /**
     * Inside this file this shadows company.shymap.Constants. The extra keys only need to match
     * between this class's senders and readers.
     */
    public final class Constants {
        public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";

        /**
         * Result codes passed to ResultReceiver.send.
         */
        public static final int SUCCESS_RESULT = 0;

        public static final int FAILURE_RESULT = 1;

        public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

        public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

        public static final String LATITUDE_DATA_EXTRA = PACKAGE_NAME + ".LATITUDE_DATA_EXTRA";
        public static final String LONGITUDE_DATA_EXTRA = PACKAGE_NAME + ".LONGITUDE_DATA_EXTRA";

        public static final String ADDRESS_DATA_EXTRA = PACKAGE_NAME + ".ADDRESS_DATA_EXTRA";


        public static final String ACTION_EXTRA = PACKAGE_NAME + ".ACTION_EXTRA";
        /**
         * Values for ACTION_EXTRA that select the lookup in onHandleIntent.
         */
        public static final String ACTION_GET_ADDRESS = "ACTION_GET_ADDRESS";
        public static final String ACTION_GET_LOCATION = "ACTION_GET_LOCATION";
    }


    private Geocoder geocoder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance with the locale current at that moment.
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());


    }

    /**
     * Dispatches the request to either address lookup or coordinate lookup. Results are sent
     * to the {@link android.os.ResultReceiver} passed in the intent.
     * <p/>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        // Every intent must carry ACTION_EXTRA; an intent with any other action gets no reply.
        String action = intent.getStringExtra(Constants.ACTION_EXTRA);
        if (action.equals(Constants.ACTION_GET_ADDRESS)) {
            handleGetAddress(intent);
        } else if (action.equals(Constants.ACTION_GET_LOCATION)) {
            handleGetLocation(intent);
        }
    }

    private void handleGetAddress(Intent intent) {
        String errorMessage = "";

        // Get the location passed to this service through an extra.
        double latitude = intent.getDoubleExtra(
                Constants.LATITUDE_DATA_EXTRA, 0.0);
        // Missing coordinate extras default to 0.0.
        double longitude = intent.getDoubleExtra(
                Constants.LONGITUDE_DATA_EXTRA, 0.0);

        // Overwritten per intent. IntentService handles intents one at a time, so each reply goes
        // to the receiver from its own request.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Check if no geocoder available
        if (!Geocoder.isPresent()) {
            deliverAddressToReceiver(Constants.FAILURE_RESULT, "No geocoder available");
            return;
        }


        List<Address> addresses = null;

        try {
            // At most one result is requested.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "No geocoder available";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Invalid latitude or longitude used";
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + latitude + ", Longitude = " +
                    longitude, illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // A message set in a catch block above takes precedence over the generic text.
            if (errorMessage.isEmpty()) {
                errorMessage = "Sorry, no address found";
                Log.e(TAG, errorMessage);
            }
            deliverAddressToReceiver(Constants.FAILURE_RESULT, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the thread.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                // getMaxAddressLineIndex is the last index, hence the inclusive bound. Indices
                // 0..2 give three lines, and -1 gives an empty string.
                addressFragments.add(address.getAddressLine(i));
            }
            Log.i(TAG, "Address found");
            // Lines are joined with the platform line separator.
            deliverAddressToReceiver(Constants.SUCCESS_RESULT,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments));
        }
    }

    private void handleGetLocation(Intent intent) {
        String errorMessage = "";

        // Get the address passed to this service through an extra.
        String locationName = intent.getStringExtra(Constants.ADDRESS_DATA_EXTRA);

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        // Check if no geocoder available
        if (!Geocoder.isPresent()) {
            deliverLocationToReceiver(Constants.FAILURE_RESULT, null, null, "No geocoder available");
            return;
        }


        List<Address> addresses = null;

        try {
            // Forward lookup by free-text address; its result is not cached, unlike the reverse
            // lookup.
            addresses = geocoder.getFromLocationName(locationName, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "No geocoder available";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch an invalid address.
            errorMessage = "Invalid address";
            Log.e(TAG, errorMessage + ". " +
                    "Address = " + locationName, illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "Address not found";
                Log.e(TAG, errorMessage);
            }
            // Null coordinates make deliverLocationToReceiver leave them out of the bundle.
            deliverLocationToReceiver(Constants.FAILURE_RESULT, null, null, errorMessage);
        } else {
            Address address = addresses.get(0);

            Log.i(TAG, "Address found");
            deliverLocationToReceiver(Constants.SUCCESS_RESULT,
                    address.getLatitude(), address.getLongitude(), null);
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverAddressToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.RESULT_DATA_KEY, message);
        mReceiver.send(resultCode, bundle);
    }

    /**
     * Sends a resultCode, coordinates and message to the receiver.
     */
    private void deliverLocationToReceiver(int resultCode, Double latitude, Double longitude, String errorMessage) {
        Bundle bundle = new Bundle();

        // Coordinates are added only as a pair; the receiver reads absent ones as 0.0.
        if (latitude != null && longitude != null) {
            bundle.putDouble(Constants.LATITUDE_DATA_EXTRA, latitude);
            bundle.putDouble(Constants.LONGITUDE_DATA_EXTRA, longitude);
        }

        // On success no message is added, so the receiver's message is null.
        if (errorMessage != null) {
            bundle.putString(Constants.RESULT_DATA_KEY, errorMessage);
        }
        mReceiver.send(resultCode, bundle);
    }


    /**
     * A cache hit calls back synchronously before this method returns. A miss calls back later
     * through the receiver's Handler.
     */
    public static void getLocationAddress(Context ctx, double lat, double lng, LocationAddressCallback callback) {
        String cacheKey = DiskCacheKeys.getGeolocationDiskCacheKey(lat, lng);
        String requestResult = DiskCacheManager.get(cacheKey);
        if (requestResult != null) {
            callback.OnReceiveLocationAddress(true, requestResult);
        } else {
            Intent intent = new Intent(ctx, FetchAddressIntentService.class);
            intent.putExtra(Constants.ACTION_EXTRA, FetchAddressIntentService.Constants.ACTION_GET_ADDRESS);
            intent.putExtra(Constants.LATITUDE_DATA_EXTRA, lat);
            intent.putExtra(Constants.LONGITUDE_DATA_EXTRA, lng);
            intent.putExtra(Constants.RECEIVER, new AddressResultReceiver(callback, cacheKey));
            ctx.startService(intent);
        }
    }


    /**
     * Cache-only read: never starts a lookup and returns null on a miss.
     */
    public static String getCachedLocationAddress(double lat, double lng) {
        String cacheKey = DiskCacheKeys.getGeolocationDiskCacheKey(lat, lng);
        return DiskCacheManager.get(cacheKey);
    }

    /**
     * Always starts a lookup; coordinate results are not cached.
     */
    public static void getAddressCoordinate(Context ctx, String address, AddressCoordinateCallback callback) {
        Intent intent = new Intent(ctx, FetchAddressIntentService.class);
        intent.putExtra(Constants.ACTION_EXTRA, FetchAddressIntentService.Constants.ACTION_GET_LOCATION);
        intent.putExtra(Constants.ADDRESS_DATA_EXTRA, address);

        intent.putExtra(Constants.RECEIVER, new CoordinateResultReceiver(callback));
        ctx.startService(intent);
    }
}
