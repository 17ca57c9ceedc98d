// Stand-in for Google Play services' maps OnMapReadyCallback: gets the GoogleMap of a SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
