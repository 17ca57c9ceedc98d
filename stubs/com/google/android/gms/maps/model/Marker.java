// Stand-in for Google Play services' maps Marker: a marker kept by its GoogleMap; the map hands this same object to its listeners.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker: markers is the map's list, infoWindows asks the map's current adapter. */
    public Marker(MarkerOptions options, List<Marker> markers, GoogleMap.InfoWindowAdapter infoWindows) {
        this.markers = markers;
        this.infoWindows = infoWindows;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setVisible(boolean visible) {
        // Only stored; no marker is drawn.
        this.visible = visible;
    }

    public void remove() {
        markers.remove(this);
    }

    /** Asks the info window adapter for the window of this marker: getInfoWindow, then getInfoContents if that gave null. */
    public void showInfoWindow() {
        if (markers.contains(this) && infoWindows.getInfoWindow(this) == null) {
            // The returned view is dropped and nothing is shown, unlike the real marker, which
            // draws the window above itself.
            infoWindows.getInfoContents(this);
        }
    }
}
