/*
 * Builds Google Static Maps image URLs and measures distances between LatLng points with Android's
 * Location.distanceBetween.
 */
package company.shymap.utils;

import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class UtilMap {

    private static final int STATIC_MAP_MAX_SIZE = 640;

    /**
     * Google Static Maps image URL centred on latitude/longitude at the given zoom, sized to
     * width x height pixels (scaled down to the service's 640 limit), with markers such as
     * "lat,lng" (empty for none).
     */
    public static String getGoogleStaticMapsUrl(double latitude, double longitude, int zoom, int width, int height,
                                                String markers, boolean sensor) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        if (width > STATIC_MAP_MAX_SIZE || height > STATIC_MAP_MAX_SIZE) {
            // Scaling by the longer side keeps the aspect ratio: 1280x720 gives a scale of 0.5 and
            // a size of 640x360.
            float scale = (float) STATIC_MAP_MAX_SIZE / Math.max(width, height);
            // Rounding can reach 0 for a very thin image, so each side is clamped back to 1. For
            // example, 2000x1 scales by 0.32 and its height rounds to 0.
            width = Math.max(Math.round(width * scale), 1);
            height = Math.max(Math.round(height * scale), 1);
        }
        // Locale.US keeps a dot as the decimal separator in the center value whatever the device
        // locale, and the builder percent-encodes each value.
        Uri.Builder builder = Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
                .appendQueryParameter("center", String.format(Locale.US, "%f,%f", latitude, longitude))
                .appendQueryParameter("zoom", Integer.toString(zoom))
                .appendQueryParameter("size", width + "x" + height);
        if (markers != null && !markers.isEmpty()) {
            builder.appendQueryParameter("markers", markers);
        }
        builder.appendQueryParameter("sensor", Boolean.toString(sensor));
        return builder.build().toString();
    }

    /**
     * Distance in metres.
     */
    public static float distanceBetween(LatLng from, LatLng to) {
        float[] results = new float[1];
        // distanceBetween writes the distance into results[0]; a one-element array is enough
        // because bearings are written only into longer arrays.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
