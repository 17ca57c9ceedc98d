/*
 * Shows one user's recorded locations for a single day on a Google map, one marker per record,
 * with arrows to step to neighbouring days and a seek bar to scrub through the day. onCreate reads
 * the user JSON and a local date from the intent extras and wires the controls. onStart builds a
 * fresh map fragment and MapHandler and calls loadArchive, which fetches the day from the API.
 * Whichever of the fetch or the map callback finishes second runs MapHandler.setupArchive, because
 * each side checks for the other's result first. The seek bar's progress is an index into
 * archive.records, and the server's prevDate/nextDate decide which arrows work.
 */
package company.shymap.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelRecordedlocation;
import company.shymap.model.ModelUser;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapHistoryUserDateResponse;
import company.shymap.uihelper.HistoryPointHelper;
import company.shymap.uihelper.MapModeSwitchHelper;
import company.shymap.uihelper.WhomoveInfoWindowAdapter;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;
import company.shymap.utils.UtilText;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import retrofit.client.Response;

public class ActivityHistoryMap extends BaseFragmentActivity {

    private static final String TAG = "ActivityHistoryMap";

    MapModeSwitchHelper mapModeSwitchHelper;
    /**
     * Holds the last successfully loaded day; its last record is treated as the newest by
     * setupArchive and by the seek bar's starting position.
     */
    ModelArchivedlocation archive;

    ModelUser user;
    TextView textDate;
    ImageView buttonDateLeft;
    ImageView buttonDateRight;
    SeekBar seekBar;
    ImageView buttonMapMode;
    /**
     * A null prevDate or nextDate means no neighbouring day; both are set only from a server
     * response, so they are null until the first load succeeds.
     */
    String prevDate;
    String nextDate;
    String currentDate;

    MapHandler mapHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the "user" extra as ModelUser JSON and "localDate" as the day string sent to
        // the API.
        Bundle savedData = getIntent().getExtras();

        String json_user = savedData.getString("user");
        user = Statics.gson.fromJson(json_user, ModelUser.class);
        currentDate = savedData.getString("localDate");


        setContentView(R.layout.activity_history_map);

        View btnBack = findViewById(R.id.btnBackHeader);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView)findViewById(R.id.tvHeaderTitle);
        title.setText(user.users_oauth_name);


        ImageView imageHeaderUser = (ImageView) findViewById(R.id.imageHeaderUser);
        UtilImage.setImageWithPlaceholder(this, imageHeaderUser, user.users_oauth_photo, R.drawable.placeholder_user);

        textDate = (TextView) findViewById(R.id.textDate);
        buttonDateLeft = (ImageView) findViewById(R.id.buttonDateLeft);
        buttonDateRight = (ImageView) findViewById(R.id.buttonDateRight);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        buttonMapMode = (ImageView) findViewById(R.id.buttonMapMode);

        // No load has finished yet, so prevDate and nextDate are null and both arrows start
        // disabled.
        textDate.setText(UtilDate.formatDateHistory(currentDate));
        updateButtonsDate();

        // Kept disabled until a load succeeds, because its listener indexes archive.records and
        // would fail while archive is null.
        seekBar.setEnabled(false);

        mapModeSwitchHelper = new MapModeSwitchHelper(this, buttonMapMode);


        buttonDateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevDate != null) {
                    loadArchive(prevDate);
                }
            }
        });

        buttonDateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextDate != null) {
                    loadArchive(nextDate);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user hide and show markers; the setProgress call in
                // loadArchive reports fromUser false, so a fresh day keeps every marker visible.
                if (fromUser) {
                    mapHandler.focusCurrentRecord();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The info window opens once the drag ends rather than on every progress step.
                mapHandler.showInfoCurrentRecord();
            }
        });

    }


    /**
     * Every start puts a new map fragment in place of the last one and makes a new MapHandler, so
     * the marker maps and bitmap cache start empty, and the current day is fetched again.
     */
    public void onStart() {
        super.onStart();
        SupportMapFragment mapFragment = new SupportMapFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction();

        // replace drops the fragment from the previous start, so markers are never shared with an
        // older map.
        fragmentTransaction.replace(R.id.containerMap, mapFragment);
        fragmentTransaction.commit();

        mapHandler = new MapHandler();
        mapFragment.getMapAsync(mapHandler);

        loadArchive(currentDate);

    }



    /**
     * Switches the screen to newDate only on success; on failure currentDate, the arrows and the
     * old markers stay as they were, but the seek bar remains disabled.
     */
    private void loadArchive(final String newDate) {
        seekBar.setEnabled(false);

        final ProgressDialog progress = UtilDialog.showProgress(this, "Loading", "Please wait");
        ShymapClient.getApiService().getUserHistoryByUserAndDate(user.id, newDate, new ShymapCallback<ShymapHistoryUserDateResponse>() {
            @Override
            public void onSuccess(ShymapHistoryUserDateResponse obj, Response response) {
                progress.dismiss();
                archive = obj.archive;
                currentDate = newDate;
                prevDate = obj.prevDate;
                nextDate = obj.nextDate;
                textDate.setText(UtilDate.formatDateHistory(newDate));

                // With 10 records the max is 9 and progress starts at 9, the newest record.
                seekBar.setMax(archive.records.length - 1);
                seekBar.setProgress(seekBar.getMax());
                // Markers are rebuilt before the seek bar is re-enabled, so no drag can reach a
                // record that has no marker yet.
                mapHandler.setupArchive();

                seekBar.setEnabled(true);
                updateButtonsDate();
            }

            @Override
            public void onFailure(ShymapError error) {
                progress.dismiss();
                UtilDialog.showAlert(ActivityHistoryMap.this, "Error", error.message);
            }
        });

    }

    /**
     * Enables each arrow and picks its active or inactive icon from whether the adjacent date is
     * null.
     */
    private void updateButtonsDate() {
        if (prevDate == null) {
            buttonDateLeft.setEnabled(false);
            buttonDateLeft.setImageResource(R.drawable.ic_history_date_left_inactive);
        } else {
            buttonDateLeft.setEnabled(true);
            buttonDateLeft.setImageResource(R.drawable.ic_history_date_left_active);
        }
        if (nextDate == null) {
            buttonDateRight.setEnabled(false);
            buttonDateRight.setImageResource(R.drawable.ic_history_date_right_inactive);
        } else {
            buttonDateRight.setEnabled(true);
            buttonDateRight.setImageResource(R.drawable.ic_history_date_right_active);
        }

    }

    /**
     * Receives the map and owns every marker placed on it; one instance lives per onStart and sees
     * archive and seekBar through the outer activity.
     */
    private class MapHandler implements OnMapReadyCallback {


        GoogleMap map;
        /**
         * Builds info window content only for markers found in mapMarkerRecord; any other marker
         * gets shouldShowWindow false.
         */
        private WhomoveInfoWindowAdapter infoWindowAdapter = new WhomoveInfoWindowAdapter(ActivityHistoryMap.this) {
            @Override
            protected ContentData getContentData(Marker marker) {

                WhomoveInfoWindowAdapter.ContentData contentData = new WhomoveInfoWindowAdapter.ContentData();

                contentData.shouldShowWindow = mapMarkerRecord.containsKey(marker);
                if (contentData.shouldShowWindow) {
                    ModelRecordedlocation record = mapMarkerRecord.get(marker);

                    contentData.identifier = record.id;
                    contentData.userName = archive.user.users_oauth_name;
                    contentData.timeRange = record.getTimeRange();
                    contentData.localDate = record.local_date;
                    if (record.userplace != null) {
                        contentData.placeName = record.userplace.name;

                        // placeOwned is true when the place belongs to the signed-in user,
                        // compared by id.
                        contentData.placeOwned = record.userplace.user_id == ShymapClient.getUser().id;
                    } else {
                        contentData.placeName = null;
                    }


                    // No distance is shown on the signed-in user's own history; for anyone else it
                    // is the distance from the device's GPS fix to the marker, or empty when there
                    // is no service or fix.
                    if (archive.user.id == ShymapClient.getUser().id) {
                        contentData.distance = "";
                    } else {

                        GPSService gpsService = getServiceBinder().getGPSService();
                        if (gpsService != null && gpsService.hasLocation()) {
                            Location location = gpsService.getLocation();
                            double lat = location.getLatitude();
                            double lng = location.getLongitude();
                            LatLng selfLocation = new LatLng(lat, lng);
                            LatLng markerPosition = marker.getPosition();
                            float distance = UtilMap.distanceBetween(markerPosition, selfLocation);
                            contentData.distance = UtilText.formatDistance((double) distance);
                        } else {
                            contentData.distance = "";
                        }

                    }
                }


                return contentData;
            }
        };

        /**
         * Becomes true the first time a day is placed on a ready map and never resets; onMapReady
         * uses it to avoid a second setup and focusCurrentRecord uses it to wait for markers.
         */
        boolean hasSetupArchive = false;

        /**
         * Two inverse lookups: marker to record for info windows, record id to marker for the seek
         * bar; clearMarkers empties both together.
         */
        Map<Marker, ModelRecordedlocation> mapMarkerRecord = new HashMap<>();
        Map<Long, Marker> mapRecordId = new HashMap<>();

        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.map = googleMap;

            if (map != null) {

                mapModeSwitchHelper.setMap(map);

                map.setInfoWindowAdapter(infoWindowAdapter);

                // Covers the case where the archive arrived before the map; if the map came first,
                // loadArchive's success calls setupArchive itself.
                if (!hasSetupArchive && archive != null) {
                    setupArchive();
                }
            }
        }


        public MapHandler() {

        }

        /**
         * Removes from the map only the markers tracked in mapMarkerRecord before forgetting them.
         */
        public void clearMarkers() {
            for (Marker marker : mapMarkerRecord.keySet()) {
                marker.remove();
            }
            mapMarkerRecord.clear();
            mapRecordId.clear();
        }

        public void setupArchive() {
            // Without a map this does nothing and leaves hasSetupArchive false, so onMapReady
            // repeats the setup later.
            if (map != null) {
                hasSetupArchive = true;

                // The camera jumps, without animation, to the last record at zoom 13.
                ModelRecordedlocation newestRecord = archive.records[archive.records.length - 1];
                LatLng newestPosition = newestRecord.getPosition();
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(newestPosition,
                        13.0f));



                // Clearing first keeps the previous day's markers from staying on the map after a
                // date change.
                clearMarkers();
                for (ModelRecordedlocation record : archive.records) {
                    createMarker(record);
                }

                // Progress was just set to the max, so this opens the newest record's window.
                showInfoCurrentRecord();
            }
        }

        private void createMarker(ModelRecordedlocation record) {
            LatLng position = record.getPosition();

            Bitmap bitmap = getMarkerBitmap(record);

            MarkerOptions markerOptions = new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            Marker marker = map.addMarker(markerOptions);

            mapMarkerRecord.put(marker, record);
            // If two records shared an id, the later marker would replace the earlier one here
            // while both stay in mapMarkerRecord.
            mapRecordId.put(record.id, marker);
        }

        // type 0 is a move point, type 1 a stay point; other types have no key
        private String getBitmapCacheKey(ModelRecordedlocation record) {
            return
                    record.type == 0 ?
                            (record.isNewest ? "move_new" : "move") :
                            (
                                    record.type == 1 ?
                                            (
                                                    record.userplace != null ? "userplace_" + record.number :
                                                            (record.isNewest ? "stay_new_" + record.number : "stay_" + record.number)
                                            )
                                            :
                                            null
                            )
                    ;
        }


        /**
         * Looks the bitmap up by getBitmapCacheKey and draws it only on a miss: type 0 from a
         * drawable resource, type 1 by inflating the history_point layout, filling it through
         * HistoryPointHelper and drawing it into an ARGB_8888 bitmap. Records with the same key
         * share one bitmap, so every non-newest move point reuses "move". Any other type leaves
         * bitmap null and the assertion throws.
         */
        private Bitmap getMarkerBitmap(ModelRecordedlocation record) {
            String cacheKey = getBitmapCacheKey(record);
            if (!bitmapCache.containsKey(cacheKey)) {
                Bitmap bitmap = null;
                Log.d(TAG, " Record type " + record.type);
                if (record.type == 0) {
                    Drawable drawable = null;
                    int resourceId;
                    if (record.isNewest) {
                        resourceId = R.drawable.shape_circle_history_move_new;
                    } else {
                        resourceId = R.drawable.shape_circle_history_move;
                    }
                    drawable = getResources().getDrawable(resourceId);
                    bitmap = UtilImage.drawableToBitmap(drawable);
                } else if (record.type == 1) {
                    View vi = getLayoutInflater().inflate(R.layout.history_point, null);
                    ImageView imagePoint = (ImageView) vi.findViewById(R.id.imagePoint);
                    TextView textNumber = (TextView) vi.findViewById(R.id.textNumber);

                    HistoryPointHelper.setHistoryPoint(imagePoint, textNumber, record);

                    // A freshly inflated view without a parent has no size yet, so it is measured
                    // with UNSPECIFIED to get its natural width and height before the bitmap is
                    // sized.
                    if (vi.getMeasuredHeight() <= 0) {
                        int specWidth = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
                        vi.measure(specWidth, specWidth);
                    }
                    Log.d(TAG, "view size: " + vi.getMeasuredWidth()+ " " + vi.getMeasuredHeight());
                    Bitmap bmp = Bitmap.createBitmap(vi.getMeasuredWidth(), vi.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    // Laying out at the measured size places the child views before drawing;
                    // without it they would draw at zero size.
                    vi.layout(0, 0, vi.getMeasuredWidth(), vi.getMeasuredHeight());
                    vi.draw(canvas);

                    bitmap = bmp;
                }

                Assert.assertNotNull(bitmap);

                bitmapCache.put(cacheKey, bitmap);
            }
            return bitmapCache.get(cacheKey);
        }

        /**
         * Kept across day changes within one start, so a key such as "stay_3" drawn for one day is
         * reused for the next.
         */
        private Map<String, Bitmap> bitmapCache = new HashMap<>();

        /**
         * Pans to the record's marker without changing zoom; the record must already have a
         * marker, which focusCurrentRecord ensures by waiting for setup.
         */
        public void moveToRecord(ModelRecordedlocation record) {
            Marker marker = mapRecordId.get(record.id);
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }

        /**
         * Uses the seek bar position as the record index, e.g. progress 9 opens records[9]; a
         * record with no marker is skipped silently.
         */
        public void showInfoCurrentRecord()  {
            ModelRecordedlocation record = archive.records[seekBar.getProgress()];

            if (mapRecordId.containsKey(record.id)) {
                Marker marker = mapRecordId.get(record.id);
                marker.showInfoWindow();
            }

        }

        /**
         * Shows markers up to the current index and hides later ones. With 10 records at progress
         * 4, records 0 to 4 are visible. Until setupArchive has made the markers, there is nothing
         * to show; the map then opens on the newest record.
         */
        public void focusCurrentRecord() {
            if (!hasSetupArchive) {
                return;
            }
            int current = seekBar.getProgress();
            for (int i = 0; i < archive.records.length; i++) {
                Marker marker = mapRecordId.get(archive.records[i].id);
                if (i <= current) {
                    marker.setVisible(true);
                } else {
                    marker.setVisible(false);
                }
            }

            // After the visibility pass the camera follows the chosen record, which is always
            // visible since i equals current.
            moveToRecord(archive.records[current]);
        }
    }


}
