// Stand-in for Google Play services' maps Polyline: a line kept by its GoogleMap until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> polylines;
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline: polylines is the map's list. */
    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.options = options;
        this.polylines = polylines;
        polylines.add(this);
    }

    public void remove() {
        polylines.remove(this);
    }
}
