/*
 * Shows a map with a driving route from the device's location to a target. The target is a
 * vendor's coordinates ("vendor" extra), a given LatLng ("location"), or the last shared position
 * of a followed user ("user_realtime"). Both onMapReady and onGPSServiceConnected call initMap,
 * because it needs both the map and the GPS service and either may arrive first. GPS broadcasts
 * update selfLocation, and responses to getSharedLocation replace targetLocation. Both changes go
 * through updateMap, which moves the markers and requests a new route whose result replaces the
 * drawn polyline. Both broadcast receivers are registered in onStart and unregistered in onStop.
 */
package company.shymap.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelVendor;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapUserSharedLocationResponse;

import retrofit.client.Response;

public class ActivityGetDirection extends BaseFragmentActivity implements RoutingListener, OnMapReadyCallback {


    /**
     * The mode only decides the target marker's icon: MODE_USER gets map_marker_target,
     * MODE_VENDOR keeps the default map pin.
     */
    private static int MODE_VENDOR = 0;
    private static int MODE_USER = 1;


    /**
     * If neither "vendor" nor "location" is in the extras, this keeps the int default 0, which
     * equals MODE_VENDOR.
     */
    private int mode;

    private GoogleMap map;

    private LatLng selfLocation;
    /**
     * Created on the first updateMap with a known position and only moved afterwards.
     */
    private Marker selfMarker;

    private LatLng targetLocation;
    /**
     * Created once like selfMarker; its creation is the only time the camera is centred, at zoom
     * 15.
     */
    private Marker targetMarker;

    /**
     * The route currently drawn, kept so the next routing result can remove it before adding its
     * own.
     */
    private Polyline directionPolyline;

    private TextView errorText;

    /**
     * Non-null only when the "user_realtime" extra was given; it turns on the refetch in onResume
     * and on matching push notifications.
     */
    private ModelUser userRealtime;





    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Bundle.getDouble returns 0.0 for a missing key, so a broadcast without coordinates
            // would place the device at 0,0.
            double lat = extras.getDouble("latitude");
            double lng = extras.getDouble("longitude");
            onLocationChanged(lat, lng);
        }
    };

    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String payload = intent.getExtras().getString("payload");
            PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);
            // Only TYPE_LOCATION notifications about the followed user trigger a refetch. All others are
            // ignored, as is everything when no user is followed.
            if (notif.type == PushNotifPayload.TYPE_LOCATION) {
                PushNotifPayload.LocationNotif locationNotif = (PushNotifPayload.LocationNotif)notif;
                if (userRealtime != null) {
                    if (locationNotif.data.user_id == userRealtime.id) {
                        getSharedLocation();
                    }
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String textTitle = "";

        Bundle extras = getIntent().getExtras();
        // "vendor" wins when both keys exist, and a "title" extra overrides the vendor name. With
        // neither key, targetLocation stays null until a shared location arrives, so only the self
        // marker is drawn and no route is requested.
        if (extras.containsKey("vendor")) {
            mode = MODE_VENDOR;
            String vendorJson = (String)extras.get("vendor");
            ModelVendor vendor = Statics.gson.fromJson(vendorJson, ModelVendor.class);
            targetLocation = new LatLng(vendor.vendors_latitude, vendor.vendors_longitude);
            textTitle = vendor.vendors_name;
        }
        else if (extras.containsKey("location")) {
            mode = MODE_USER;
            String locationJson = (String)extras.get("location");
            // Gson maps the JSON onto LatLng's latitude and longitude fields.
            targetLocation = Statics.gson.fromJson(locationJson, LatLng.class);
        }

        if (extras.containsKey("title")) {
            textTitle = extras.getString("title");
        }

        if (extras.containsKey("user_realtime")) {
            String userJson = extras.getString("user_realtime");
            userRealtime = Statics.gson.fromJson(userJson, ModelUser.class);
        }



        // The shared shell is set first, and the direction layout is inflated into its
        // containerContent; errorText is looked up on that inflated view.
        setContentView(R.layout.activity_main);

        LinearLayout containerContent = (LinearLayout) findViewById(R.id.containerContent);
        View view = getLayoutInflater().inflate(R.layout.activity_get_direction, containerContent, true);
        errorText = (TextView)view.findViewById(R.id.errorText);



        View header = findViewById(R.id.headerPage);

        ImageView imageHeader = (ImageView)findViewById(R.id.imageHeader);
        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        imageHeader.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout headerSplit = (LinearLayout)findViewById(R.id.headerSplit);
        headerSplit.setVisibility(View.GONE);

        TextView title = (TextView)findViewById(R.id.titleHeader);
        title.setVisibility(View.VISIBLE);
        title.setText(textTitle);
        llp.setMargins(20, 0, 0, 0);
        title.setLayoutParams(llp);
        // TextView.setTextSize(float) takes scaled pixels, so this is 18sp.
        title.setTextSize(18);


        LinearLayout rightView = (LinearLayout)findViewById(R.id.rightHeader);
        rightView.setVisibility(View.INVISIBLE);
    }








    @Override
    protected void onStart() {
        super.onStart();

        // Registered on every start and removed in onStop, so location and push updates are
        // handled only while the screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, new IntentFilter("company.shymap.GPSService::onLocationChange"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushNotifReceiver, new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady; this runs on every onStart, and the hasInit
        // flag in initMap keeps repeated deliveries from redoing the first-fix work.
        mapFragment.getMapAsync(this);

    }
    @Override
    public void onGPSServiceConnected() {
        // Called when the GPS service is bound, which can happen before or after the map is ready.
        initMap();
    }



    @Override
    public void onResume() {
        super.onResume();
        if (userRealtime != null) {
            // Refreshes the followed user's position each time the screen comes back to the
            // foreground.
            getSharedLocation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotifReceiver);

    }






    private boolean hasInit = false;
    public void initMap() {
        //hasInit check exists so initMap() can be called more than once w/o creating dupes
        if (hasInit == false) {
            // If the map or the service is still missing, hasInit stays false and the next of the
            // two triggers retries.
            GPSService gpsService = getServiceBinder().getGPSService();
            if (map != null && gpsService != null) {
                hasInit = true;

                // With no fix yet the error text stays visible until the first GPS broadcast
                // reaches onLocationChanged, which hides it.
                if (gpsService.hasLocation() == false) {
                    errorText.setText(R.string.shymap_error_gps);
                }
                else {
                    Location location = gpsService.getLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    onLocationChanged(lat, lng);
                }
            }
        }
    }
    /**
     * Entry point for each new device position, from the GPS broadcast or the first fix in
     * initMap; every call re-runs updateMap.
     */
    public void onLocationChanged(double latitude, double longitude) {
        errorText.setVisibility(View.GONE);
        selfLocation = new LatLng(latitude, longitude);
        updateMap();
    }
    /**
     * Does nothing until the map exists; the positions are still stored, so initMap's later call
     * draws them. Each call with both positions known sends a fresh driving route request.
     */
    private void updateMap() {
        if (map != null) {
            if (selfLocation != null) {
                if (selfMarker == null) {
                    selfMarker = map.addMarker(new MarkerOptions()
                            .position(selfLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_source)));
                }
                else {
                    selfMarker.setPosition(selfLocation);
                }
            }

            if (targetLocation != null) {
                if (targetMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions().position(targetLocation);
                    if (mode == MODE_USER) {
                        markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_target));
                    }
                    targetMarker = map.addMarker(markerOptions);

                    // The camera moves only here, so later changes to the target move its marker
                    // without recentring the view.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation , 15.0f));
                }
                else {
                    targetMarker.setPosition(targetLocation);
                }
            }


            if (selfLocation != null && targetLocation != null) {
                // A new Routing is created per update, so several requests may be in flight; each
                // success replaces the polyline.
                Routing routing = new Routing(Routing.TravelMode.DRIVING);
                routing.registerListener(this);
                routing.execute(selfLocation, targetLocation);
            }

        }
    }


    /**
     * On failure the previous polyline, if any, stays on the map.
     */
    @Override
    public void onRoutingFailure() {

    }
    @Override
    public void onRoutingStart() {

    }
    @Override
    public void onRoutingSuccess(PolylineOptions mPolyOptions, Route route) {
        if (directionPolyline != null) {
            directionPolyline.remove();
        }


        // Only the points of the returned route are copied into a blue line with a width of 10
        // pixels.
        PolylineOptions polyoptions = new PolylineOptions();
        polyoptions.color(Color.BLUE);
        polyoptions.width(10);
        polyoptions.addAll(mPolyOptions.getPoints());
        directionPolyline = map.addPolyline(polyoptions);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map before initMap, whose checks need map to be non-null.
        this.map = map;
        initMap();
    }




    /**
     * Asks the server to stop location-share notifications for the followed user. It reads
     * userRealtime.id, so userRealtime must be set; both the result and any error are ignored.
     */
    public void stopSubscribeLocation() {
        ShymapClient.getApiService().stopLocationShareNotif(userRealtime.id, new ShymapCallback<Object>() {
            @Override
            public void onSuccess(Object obj, Response response) {

            }
            @Override
            public void onFailure(ShymapError error) {

            }
        });
    }


    /**
     * Fetches the followed user's last shared coordinates and makes them the new target. updateMap
     * then moves or creates the target marker and re-routes; on failure the old target is kept. It
     * reads userRealtime.id, so every caller first checks that userRealtime is set.
     */
    public void getSharedLocation() {
        ShymapClient.getApiService().getUserSharedLocation(userRealtime.id, new ShymapCallback<ShymapUserSharedLocationResponse>() {

            @Override
            public void onSuccess(ShymapUserSharedLocationResponse obj, Response response) {
                targetLocation = new LatLng(obj.users_latitude, obj.users_longitude);
                updateMap();
            }
            @Override
            public void onFailure(ShymapError error) {

            }
        });

    }

}
