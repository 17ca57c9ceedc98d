// Stand-in for Google Play services' maps CameraPosition: where the camera points.
package com.google.android.gms.maps.model;

public class CameraPosition {
    /**
     * Only the target; the library's position also carries zoom, tilt and bearing.
     */
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
