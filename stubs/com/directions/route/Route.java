// Stand-in for the directions library's Route: a route found by Routing.
package com.directions.route;

import com.google.android.gms.maps.model.PolylineOptions;

public class Route {
    final PolylineOptions polylineOptions;

    Route(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }
}
