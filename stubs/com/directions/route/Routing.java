// Stand-in for the directions library's Routing (it asked a directions server): the route is the straight line between the two points, in a few steps; listeners are called on the main thread.
package com.directions.route;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class Routing extends AsyncTask<LatLng, Void, Route> {
    public enum TravelMode {
        DRIVING
    }

    private static final int STEPS = 8;

    private final List<RoutingListener> listeners = new ArrayList<>();

    /**
     * travelMode is ignored here, and the line is the same for every mode; the library passes the
     * mode to its directions request.
     */
    public Routing(TravelMode travelMode) {
    }

    public void registerListener(RoutingListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onPreExecute() {
        for (RoutingListener listener : listeners) {
            listener.onRoutingStart();
        }
    }

    @Override
    protected Route doInBackground(LatLng... points) {
        if (points.length < 2 || points[0] == null || points[1] == null) {
            return null;
        }
        LatLng from = points[0];
        LatLng to = points[1];
        List<LatLng> line = new ArrayList<>();
        for (int i = 0; i <= STEPS; i++) {
            double f = (double) i / STEPS;
            line.add(new LatLng(from.latitude + f * (to.latitude - from.latitude),
                    from.longitude + f * (to.longitude - from.longitude)));
        }
        return new Route(new PolylineOptions().addAll(line));
    }

    @Override
    protected void onPostExecute(Route route) {
        for (RoutingListener listener : listeners) {
            if (route == null) {
                listener.onRoutingFailure();
            } else {
                listener.onRoutingSuccess(route.polylineOptions, route);
            }
        }
    }
}
