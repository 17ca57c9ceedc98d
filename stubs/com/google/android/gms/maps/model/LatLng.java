// Stand-in for Google Play services' maps LatLng: a point; Gson reads and writes the fields latitude/longitude.
package com.google.android.gms.maps.model;

public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given; the library clamps latitude to -90..90 and wraps longitude into
        // -180..180.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
