// Stand-in for Google Play services' SupportMapFragment: a support Fragment showing a plain light view; getMapAsync calls back on the main thread with its one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain frame of one colour stands in for the map view that the real fragment draws
        // here.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffeae6df);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final boolean first = map == null;
        if (first) {
            map = new GoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                if (first) {
                    // the map's first drawing reports the starting camera
                    map.notifyCameraChange();
                }
            }
        });
    }
}
