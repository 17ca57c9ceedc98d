/*
 * Shows a list of nearby or favorite vendors that loads page by page, in one of four modes read
 * from the fragment arguments: tab, plain select, select with map, and message location.
 * onCreateView builds the views and a PullEndlessListHelper, and that helper calls back into
 * onLoadItems(offset, clear). onLoadItems picks a query center through getLocationQuery, calls the
 * API, and on success fills the adapter, writes the list to the disk cache in tab mode, and
 * mirrors each page onto map markers through MapHandler. GPS broadcasts, received between onStart
 * and onStop, either move the map's load location or trigger the moved-distance check in
 * refreshIfHasMoved. The fields prevLocation, searchText and shopFilter are shared by all of these
 * paths.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;

import company.shymap.Constants;
import company.shymap.DiskCacheManager;
import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterListShop;
import company.shymap.model.ModelVendor;
import company.shymap.model.PagingArrayList;
import company.shymap.model.SendLocationData;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.ui.BaseFragment;
import company.shymap.ui.IBaseActivity;
import company.shymap.utils.PullEndlessListHelper;
import company.shymap.utils.UtilDevice;
import company.shymap.utils.UtilView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

/**
 * The PullEndlessListHelper built in onCreateView drives loading by calling onLoadItems with an
 * offset and a clear flag, and it is told the outcome through onItemsLoadSuccess or
 * onItemsLoadFailed.
 */
public class ActivityDashboardTabShop extends BaseFragment implements PullEndlessListHelper.PullEndlessListActor {
    private static final String TAG = "ActivityDashboardTabShop";

    /**
     * Values for the KEY_MODE argument, with MODE_TAB used when it is missing. MODE_TAB hides the
     * map and filter bar and caches results. MODE_SELECT and MODE_SELECT_MAP return the tapped
     * vendor as the activity result, and the latter adds a map. MODE_MESSAGELOCATION queries
     * around sendLocationData with no search box and no pull refresh.
     */
    public static final int MODE_TAB = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_SELECT_MAP = 2;
    public static final int MODE_MESSAGELOCATION = 3;
    public static final String KEY_MODE = "MODE";
    /**
     * SharedPreferences key holding the JSON LatLng used as center by the last cleared tab-mode
     * load; refreshIfHasMoved compares the current GPS fix against it.
     */
    private static final String PREFERENCES_LAST_SHOP_LOCATION = "last_shop_location";

    /**
     * The filter buttons are only left visible in MODE_SELECT, because every other mode hides
     * containerShopFilter in onCreateView.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_FAVORITE = 1;

    private SupportMapFragment mapFragment;

    private int mode;

    private AdapterListShop adapter;
    private SendLocationData sendLocationData;
    private ListView listView;
    private ViewGroup containerProgressBar;
    private TextView errorText;
    private PullEndlessListHelper listHelper;
    private MapHandler mapHandler;
    /**
     * Center used by the last cleared load. Later pages reuse it so that every page of one listing
     * shares the same center. While it is null, gpsReceiver keeps calling refreshIfHasMoved on
     * each fix.
     */
    private LatLng prevLocation;

    private int shopFilter = FILTER_ALL;
    private View containerShopFilter;
    private View buttonFilterAll;
    private View buttonFilterFavorite;
    private View containerLanding;

    private View btnSearch;
    private View boxSearch;
    private View boxSearch2;
    private EditText textSearch;
    /**
     * The trimmed query last sent to the API. onSearch compares the field text against it, so
     * pressing search with an unchanged query does not reload.
     */
    private String searchText = "";

    /**
     * In map mode the first fix becomes the load location, which also refreshes the list, and
     * every fix moves the self marker. In other modes fixes matter only until a load center exists
     * in prevLocation.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            double latitude = bundle.getDouble("latitude");
            double longitude = bundle.getDouble("longitude");
            if (mode == MODE_SELECT_MAP) {
                if (mapHandler.getLoadLocation() == null) {
                    mapHandler.setLoadLocation(latitude, longitude);
                }
                mapHandler.setSelfLocation(latitude, longitude);
            } else {
                if (prevLocation == null) {
                    refreshIfHasMoved();
                }
            }
        }
    };

    /**
     * Links the map to the list. loadLocation is the query center in map mode. Camera moves update
     * it and schedule a debounced refresh. mapMarker maps each vendor marker back to its vendor
     * for info windows and list scrolling.
     */
    private class MapHandler implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
        private GoogleMap map;
        private Marker selfMarker;
        private LatLng loadLocation;
        private Map<Marker, ModelVendor> mapMarker;

        /**
         * A single inflated popup view is reused for every marker. vendorId remembers which vendor
         * it last showed, so that photos are only reloaded when the vendor changes.
         */
        private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
            private View v;
            private ImageView imagePhoto;
            private TextView textName;
            private long vendorId = 0;

            @Override
            public View getInfoWindow(final Marker marker) {
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.location_popup, null);
                    imagePhoto = (ImageView) v.findViewById(R.id.imagePhoto);
                    textName = (TextView) v.findViewById(R.id.textName);
                }

                // After a Picasso load finishes, showInfoWindow makes the map call getInfoWindow
                // again for the same vendor. That call takes the same-vendor branch, so the
                // refresh does not start a second load.
                long prevVendorId = vendorId;
                final ModelVendor vendor = mapMarker.get(marker);
                vendorId = vendor.id;

                textName.setText(vendor.vendors_name);

                if (vendorId != prevVendorId) {
                    if (!vendor.hasPhoto()) {
                        imagePhoto.setImageResource(R.drawable.placeholder_shop);
                    } else {
                        final long loadingVendorId = vendorId;
                        // call refresh when image is done loading
                        Statics.picasso.load(vendor.vendors_photo)
                                .placeholder(R.drawable.placeholder_shop)
                                .fit()
                                .centerCrop()
                                .into(imagePhoto, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d(TAG, "Info Window image loaded");
                                        // If another marker was opened while this photo was
                                        // loading, vendorId no longer matches loadingVendorId and
                                        // the stale popup is not re-shown.
                                        if (vendorId == loadingVendorId) {
                                            Log.d(TAG, "Info Window refresh");
                                            marker.showInfoWindow();
                                        }
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }
                } else {
                    Log.d(TAG, "Info Window same vendor");
                }

                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The map uses getInfoWindow's non-null view for the whole window, so this
                // method's result is not consulted.
                return null;
            }
        };

        /**
         * Seeds loadLocation from the GPS service's current fix, if it has one. It must be
         * constructed while the fragment is attached, because it calls getActivity().
         */
        public MapHandler() {
            GPSService gpsService = ((IBaseActivity)getActivity()).getServiceBinder().getGPSService();
            if (gpsService.hasLocation()) {
                Location location = gpsService.getLocation();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                loadLocation = new LatLng(latitude, longitude);
            }

            mapMarker = new HashMap<>();
        }

        /**
         * Null whenever no refresh is pending. It is created on the first camera change that
         * schedules a refresh and reset to null by refreshTask once that refresh runs.
         */
        Handler refreshHandler;
        final static int REFRESH_DELAY_MS = 500;

        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                Log.d("MapHandler", "Refresh items");
                listHelper.refreshItems();
                refreshHandler = null;
            }
        };

        /**
         * The first camera callback after the map starts neither moves loadLocation nor schedules
         * a refresh.
         */
        boolean firstCameraChange = true; // ignore camera change on map startup

        /**
         * Unlike a camera move, this reloads the list at once, without the debounce delay.
         */
        public void setLoadLocation(double latitude, double longitude) {
            loadLocation = new LatLng(latitude, longitude);
            listHelper.refreshItems();
        }

        /**
         * Before the map is ready, the position is only stored as loadLocation, and onMapReady
         * replays it. The first call after that adds the self marker and zooms the camera to level
         * 13 on it. Later calls only move the marker.
         */
        public void setSelfLocation(double latitude, double longitude) {
            LatLng newLoc = new LatLng(latitude, longitude);
            if (newLoc != null) {
                if (map == null) {
                    loadLocation = new LatLng(latitude, longitude);
                } else {
                    if (selfMarker == null) {
                        selfMarker = map.addMarker(new MarkerOptions().position(newLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_source)));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(newLoc, 13));
                    } else {
                        selfMarker.setPosition(newLoc);
                    }
                }
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            Log.d("MapHandler", "onMapReady");
            this.map = googleMap;
            if (map != null) {
                map.setInfoWindowAdapter(infoWindowAdapter);
                map.setOnCameraChangeListener(this);
                map.setOnMarkerClickListener(this);

                for (int i = 0; i < adapter.getCount(); ++i) {
                    ModelVendor vendor = adapter.getItem(i);
                    addVendorMarker(vendor);
                }

                if (loadLocation != null) {
                    setSelfLocation(loadLocation.latitude, loadLocation.longitude);
                }
            }
        }

        public LatLng getLoadLocation() {
            return loadLocation;
        }

        /**
         * mapMarker only gains entries while the map exists, so it stays empty until onMapReady
         * and clearVendorMarkers has nothing to miss when map is null.
         */
        private void addVendorMarker(ModelVendor vendor) {
            if (map != null) {
                LatLng latLng = new LatLng(vendor.vendors_latitude, vendor.vendors_longitude);
                Marker marker = map.addMarker(new MarkerOptions().position(latLng));
                mapMarker.put(marker, vendor);
            }
        }

        public void addVendorMarkers(List<ModelVendor> list) {
            if (map != null) {
                for (ModelVendor vendor : list) {
                    addVendorMarker(vendor);
                }
            }
        }

        public void clearVendorMarkers() {
            if (map != null) {
                for (Marker marker : mapMarker.keySet()) {
                    marker.remove();
                }
                mapMarker.clear();
            }
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (firstCameraChange) {
                firstCameraChange = false;
            } else {
                loadLocation = cameraPosition.target;

                if (refreshHandler != null) {
                    refreshHandler.removeCallbacks(refreshTask);
                } else {
                    refreshHandler = new Handler();
                }

                refreshHandler.postDelayed(refreshTask, REFRESH_DELAY_MS);
            }
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            if (mapMarker.containsKey(marker)) {
                ModelVendor vendor = mapMarker.get(marker);
                scrollToVendor(vendor);
                marker.showInfoWindow();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = MODE_TAB;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(KEY_MODE)) {
                mode = args.getInt(KEY_MODE);
            }

            // MODE_MESSAGELOCATION needs this JSON argument, because onLoadItems reads its
            // latitude and longitude directly.
            if (args.containsKey("sendLocationData")) {
                String json = args.getString("sendLocationData");
                sendLocationData = Statics.gson.fromJson(json, SendLocationData.class);
            }
        }

        View v = inflater.inflate(R.layout.activity_shop_list, container, false);

        boxSearch = v.findViewById(R.id.boxsearch);
        boxSearch2 = v.findViewById(R.id.boxsearch2);

        containerLanding = v.findViewById(R.id.containerLanding);

        TextView textSignup = (TextView)v.findViewById(R.id.textSignup);
        textSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = "http://www.signup-site.example";
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                getActivity().startActivity(viewIntent);
            }
        });

        View containerMap = v.findViewById(R.id.containerMap);

        listView = (ListView) v.findViewById(R.id.listShopItem);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        containerProgressBar = (ViewGroup) v.findViewById(R.id.containerProgressBar);
        errorText = (TextView) v.findViewById(R.id.errorText);

        // Message-location mode turns off pull-to-refresh and endless scrolling, so it shows one
        // fixed page.
        if (mode == MODE_MESSAGELOCATION) {
            swipeRefreshLayout.setEnabled(false);
            listHelper = new PullEndlessListHelper(this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NONE, null, errorText);
        } else {
            listHelper = new PullEndlessListHelper(this, listView, containerProgressBar, PullEndlessListHelper.EndlessScrollType.NORMAL, swipeRefreshLayout, errorText);
        }
        adapter = new AdapterListShop(getActivity());
        listView.setAdapter(adapter);

        v.setBackgroundColor(getResources().getColor(R.color.shymapcolor_bg_shop_list));

        containerShopFilter = v.findViewById(R.id.containerShopFilter);

        buttonFilterAll = v.findViewById(R.id.buttonFilterAll);
        buttonFilterFavorite = v.findViewById(R.id.buttonFilterFavorite);
        buttonFilterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopFilter != FILTER_ALL) {
                    setShopFilter(FILTER_ALL);
                }
            }
        });
        buttonFilterFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopFilter != FILTER_FAVORITE) {
                    setShopFilter(FILTER_FAVORITE);
                }
            }
        });

        textSignup.setVisibility(View.GONE);

        // Tab mode uses the overlay search box. The list is padded 40 dp at the top with
        // clipToPadding off, so rows start below the box but can still scroll under it.
        if (mode == MODE_TAB) {
            boxSearch2.setVisibility(View.VISIBLE);
            boxSearch.setVisibility(View.GONE);
            listView.setPadding(0, UtilView.dp2px(40), 0, 0);
            listView.setClipToPadding(false);
        } else {
            boxSearch2.setVisibility(View.GONE);
            if (mode == MODE_MESSAGELOCATION) {
                boxSearch.setVisibility(View.GONE);
            } else {
                boxSearch.setVisibility(View.VISIBLE);
            }
        }

        // The search field and button come from whichever box is visible. In message-location mode
        // both boxes are gone, so the hidden boxSearch2 copies are used.
        if (boxSearch.getVisibility() == View.VISIBLE) {
            textSearch = (EditText) boxSearch.findViewById(R.id.textsearch);
        } else {
            textSearch = (EditText) boxSearch2.findViewById(R.id.textsearch);
        }

        textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch();

                    UtilDevice.closeSoftKeyboard(getActivity(), textSearch);

                    ret = true;
                }
                return ret;
            }
        });

        textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field while a query is active reloads the unfiltered list. For
                // example, with searchText "cafe", deleting all the text makes onSearch store ""
                // and refresh.
                if (s.length() == 0 && searchText.trim().length() > 0) {
                    onSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (boxSearch.getVisibility() == View.VISIBLE) {
            btnSearch = boxSearch.findViewById(R.id.btnSearch);
        } else {
            btnSearch = boxSearch2.findViewById(R.id.btnSearch);
        }

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch();

                UtilDevice.closeSoftKeyboard(getActivity(), textSearch);
            }
        });

        if (mode == MODE_TAB || mode == MODE_MESSAGELOCATION) {
            containerMap.setVisibility(View.GONE);
            containerShopFilter.setVisibility(View.GONE);
        } else if (mode == MODE_SELECT || mode == MODE_SELECT_MAP) {
            // In both select modes, tapping a row puts the vendor as JSON under "vendor" on the
            // activity's own intent, sets RESULT_OK and finishes the activity.
            adapter.setButtonsVisible(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ModelVendor vendor = (ModelVendor) parent.getItemAtPosition(position);

                    Intent intent = getActivity().getIntent();
                    intent.putExtra("vendor", Statics.gson.toJson(vendor));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });

            if (mode == MODE_SELECT) {
                containerMap.setVisibility(View.GONE);
            } else if (mode == MODE_SELECT_MAP) {
                containerShopFilter.setVisibility(View.GONE);

                // The map fragment is added to containerMap through the activity's fragment
                // manager. MapHandler is created before getMapAsync so that the ready callback has
                // a target.
                mapFragment = new SupportMapFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.containerMap, mapFragment);
                transaction.commit();

                mapHandler = new MapHandler();
                mapFragment.getMapAsync(mapHandler);
            }
        }

        // Only tab mode does anything here: it shows cached rows before the first network load.
        firstLoadItems();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so GPS fixes that arrive while it is
        // stopped are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gpsReceiver,
                new IntentFilter("company.shymap.GPSService::onLocationChange"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gpsReceiver);
    }

    /**
     * Only tab mode reads the disk cache, using the keys that onLoadItems writes. Cached rows are
     * shown at once and the spinner is hidden. The stored total restores the paging limit, but
     * only for the all-vendors list, because favorites save no total.
     */
    private void loadItemsFromCache() {
        if (mode == MODE_TAB) {
            if (shopFilter == FILTER_ALL) {
                ModelVendor[] cached = DiskCacheManager.getFromJson("api.shop", ModelVendor[].class);
                if (cached != null) {
                    adapter.addAll(cached);
                    containerProgressBar.setVisibility(View.GONE);

                    Integer totalCount = DiskCacheManager.getFromJson("api.shop_totalcount", Integer.class);
                    if (totalCount != null) {
                        listHelper.setPagingTotal(totalCount);
                    }
                }
            } else if (shopFilter == FILTER_FAVORITE) {
                ModelVendor[] cached = DiskCacheManager.getFromJson("api.shop_favorite", ModelVendor[].class);
                if (cached != null) {
                    adapter.addAll(cached);
                    containerProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set when an activity started with REQUEST_CODE_DETECT_BACK_BUTTON comes back cancelled, and
     * cleared by the next onResume.
     */
    private boolean isOnBackPressed = false;

    @Override
    public void onResume() {
        super.onResume();
        // Coming back cancelled from REQUEST_CODE_DETECT_BACK_BUTTON skips one refresh.
        if (isOnBackPressed) {
            isOnBackPressed = false;
        } else {
            ((IBaseActivity)getActivity()).getServiceBinder().getGPSService();
            refreshIfHasMoved();
        }
    }

    /**
     * Only a tab-mode, all-vendors list that already has rows can skip reloading. With a stored
     * center and a GPS fix, it reloads only if the fix is more than 300 m away. For example, 450 m
     * reloads, while 120 m keeps the rows and reuses the stored center as prevLocation so that
     * later pages match it.
     */
    private void refreshIfHasMoved() {
        if (mode == MODE_TAB && shopFilter == FILTER_ALL && adapter.getCount() > 0) {
            SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            LatLng lastShopLocation = null;
            {
                String json = sp.getString(PREFERENCES_LAST_SHOP_LOCATION, null);
                if (json != null) {
                    lastShopLocation = Statics.gson.fromJson(json, LatLng.class);
                }
            }
            // No saved center yet, so there is nothing to compare against and the list always
            // reloads.
            if (lastShopLocation == null) {
                listHelper.refreshItems();
            } else {
                GPSService gpsService = ((IBaseActivity)getActivity()).getServiceBinder().getGPSService();
                if (gpsService != null && gpsService.hasLocation()) {
                    Location location = gpsService.getLocation();
                    Location storedLocation = new Location("gps");
                    storedLocation.setLatitude(lastShopLocation.latitude);
                    storedLocation.setLongitude(lastShopLocation.longitude);
                    if (location.distanceTo(storedLocation) > 300) {
                        listHelper.refreshItems();
                    } else {
                        prevLocation = lastShopLocation;
                        Log.d(TAG, "has not moved " + prevLocation.toString());
                    }
                } else {
                    prevLocation = lastShopLocation;
                    Log.d(TAG, "no gps location " + prevLocation.toString());
                }
            }
        } else {
            listHelper.refreshItems();
        }
    }

    /**
     * Resets the search and the filter to all vendors before reading the cache, so the cached
     * all-vendors list matches the state shown.
     */
    private void firstLoadItems() {
        if (mode == MODE_TAB) {
            searchText = "";
            textSearch.setText("");

            shopFilter = FILTER_ALL;
            loadItemsFromCache();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_CODE_DETECT_BACK_BUTTON && resultCode == Activity.RESULT_CANCELED) {
            isOnBackPressed = true;
        }
    }

    /**
     * Trims before comparing, so adding only spaces to the same query does not reload.
     */
    private void onSearch() {
        String newSearchText = textSearch.getText().toString().trim();
        if (!newSearchText.equals(searchText)) {
            searchText = newSearchText;
            listHelper.refreshItems();
        }
    }

    /**
     * Scroll state per filter: [0] is the first visible position and [1] is its row's top minus
     * the list's top padding. Both start at 0,0, so the first switch to a filter opens at the top.
     */
    private int[] prevOffsetAll = new int[2];
    private int[] prevOffsetFavorite = new int[2];

    public void setShopFilter(int shopFilter) {
        // A non-empty list has a child at index 0, the first visible row, whose offset is saved
        // under the filter being left.
        if (listView.getCount() > 0) {
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);

            int top = v.getTop() - listView.getPaddingTop();

            if (this.shopFilter == FILTER_ALL) {
                prevOffsetAll[0] = index;
                prevOffsetAll[1] = top;
            } else if (this.shopFilter == FILTER_FAVORITE) {
                prevOffsetFavorite[0] = index;
                prevOffsetFavorite[1] = top;
            }
        }

        this.shopFilter = shopFilter;
        if (this.shopFilter == FILTER_ALL) {
            buttonFilterAll.setBackgroundResource(R.drawable.ic_button_selected);
            buttonFilterFavorite.setBackgroundColor(getResources().getColor(R.color.font_gray));
        } else if (this.shopFilter == FILTER_FAVORITE) {
            buttonFilterFavorite.setBackgroundResource(R.drawable.ic_button_selected);
            buttonFilterAll.setBackgroundColor(getResources().getColor(R.color.font_gray));
        }

        textSearch.setText("");
        searchText = "";

        // The new filter's cached rows are shown and its saved scroll is restored first. The
        // network refresh is posted so that it runs after this call returns.
        adapter.clear();
        loadItemsFromCache();
        adapter.notifyDataSetChanged();

        if (this.shopFilter == FILTER_ALL) {
            listView.setSelectionFromTop(prevOffsetAll[0], prevOffsetAll[1]);
        } else if (this.shopFilter == FILTER_FAVORITE) {
            listView.setSelectionFromTop(prevOffsetFavorite[0], prevOffsetFavorite[1]);
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listHelper.refreshItems();
            }
        });
    }

    /**
     * Linear search by vendor id. If no row matches, pos ends equal to the count and the list does
     * not scroll.
     */
    private void scrollToVendor(ModelVendor vendor) {
        int pos;

        for(pos = 0; pos < adapter.getCount(); ++pos) {
            ModelVendor iterateVendor = adapter.getItem(pos);
            if (iterateVendor.id == vendor.id) {
                break;
            }
        }
        if (pos < adapter.getCount()) {
            listView.smoothScrollToPositionFromTop(pos, 0);
        }
    }

    /**
     * With clear set, a fresh center is chosen and stored in prevLocation: the GPS fix, or the
     * map's loadLocation in map mode. If there is no fix, the previous center is kept. Without
     * clear, the stored center is reused so all pages share it. The result is null when no center
     * was ever known.
     */
    private LatLng getLocationQuery(boolean clear) {
        LatLng loc = null;

        if (mode != MODE_SELECT_MAP) {
            if (clear) { // need to get location
                GPSService gpsService = ((IBaseActivity)getActivity()).getServiceBinder().getGPSService();
                if (gpsService != null && gpsService.hasLocation()) {
                    Location location = gpsService.getLocation();
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    prevLocation = new LatLng(latitude, longitude);
                    loc = prevLocation;
                } else {
                    loc = prevLocation;
                }
            } else {
                loc = prevLocation;
            }
        } else {
            if (clear) {
                loc = mapHandler.getLoadLocation();
                prevLocation = loc;
            } else {
                loc = prevLocation;
            }
        }

        return loc;
    }

    @Override
    public void onLoadItems(final int offset, final boolean clear) {
        Log.d(TAG, "onLoadItems: "+offset + " "+clear);

        containerLanding.setVisibility(View.GONE);

        int numItemsToLoad;

        if (shopFilter == FILTER_ALL) {
            Double longitude = null, latitude = null;

            numItemsToLoad = Constants.PAGING_LIMIT;

            // Message-location queries always use the shared location, ask for 8 vendors, and pass
            // lookaround type 1 instead of 0.
            if (mode == MODE_MESSAGELOCATION) {
                longitude = sendLocationData.longitude;
                latitude = sendLocationData.latitude;

                numItemsToLoad = 8;
            } else {
                LatLng locationQuery = getLocationQuery(clear);
                if (locationQuery == null) {
                    listHelper.onItemsLoadFailed(R.string.shymap_error_gps);
                } else {
                    longitude = locationQuery.longitude;
                    latitude = locationQuery.latitude;
                }

                // A cleared reload asks for whole pages covering everything already scrolled past.
                // With a paging limit of 20 and last visible position 45, 45/20 = 2, so (2+1)*20 =
                // 60 vendors load. An empty list gives -1/20 = 0, so one page.
                if (clear) { // refresh, new position, retrieve entire page
                    int lastFirstVisibleItem = listView.getLastVisiblePosition();
                    int numPageLoaded = lastFirstVisibleItem / Constants.PAGING_LIMIT;
                    numItemsToLoad = (numPageLoaded + 1) * Constants.PAGING_LIMIT;

                    Log.d(TAG, "Load "+offset+" "+numItemsToLoad);
                }
            }

            if (longitude == null || latitude == null) {
                listHelper.onItemsLoadFailed(R.string.shymap_error_gps);
            } else {
                errorText.setVisibility(View.GONE);

                int lookaroundType = (mode == MODE_MESSAGELOCATION) ? 1 : 0;
                // Final copies let the callback save the exact center this request used.
                final Double finalLatitude = latitude;
                final Double finalLongitude = longitude;
                ShymapClient.getApiService().getVendorsLookaround(searchText, lookaroundType, longitude, latitude, offset, numItemsToLoad, new ShymapCallback<PagingArrayList<ModelVendor>>() {
                    @Override
                    public void onSuccess(PagingArrayList<ModelVendor> list, Response response) {
                        Log.d(TAG, "Success load "+list.getPaging().getOffset()+" "+list.getPaging().getLimit());
                        listHelper.onItemsLoadSuccess(list.getPaging().getTotal());
                        // A cleared load replaces the rows and markers. In tab mode it also
                        // records this request's center, which refreshIfHasMoved later measures
                        // against.
                        if (clear) {
                            adapter.clear();

                            if (mapHandler != null) {
                                mapHandler.clearVendorMarkers();
                            }

                            if (mode == MODE_TAB) {
                                SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                                sp.edit().putString(PREFERENCES_LAST_SHOP_LOCATION, Statics.gson.toJson(new LatLng(finalLatitude, finalLongitude))).commit();
                            }
                        }
                        adapter.addAll(list);

                        if (mode == MODE_TAB) {
                            // The whole adapter, with all pages so far, is cached along with the
                            // server total, so that loadItemsFromCache can restore both.
                            DiskCacheManager.putAsJson("api.shop", adapter.getAllItems());
                            DiskCacheManager.putAsJson("api.shop_totalcount", list.getPaging().getTotal());
                        }

                        // Markers follow the list page by page. This is a no-op until the map is
                        // ready, and onMapReady then adds markers for all rows.
                        if (mapHandler != null) {
                            mapHandler.addVendorMarkers(list);
                        }

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(ShymapError error) {
                        listHelper.onItemsLoadFailed();
                    }
                });
            }
        } else if (shopFilter == FILTER_FAVORITE) {
            errorText.setVisibility(View.GONE);

            numItemsToLoad = Constants.PAGING_LIMIT;

            // Favorites need no location, so this branch neither calls getLocationQuery nor
            // touches prevLocation.
            ShymapClient.getApiService().getVendorsFavorite(searchText, offset, numItemsToLoad, new ShymapCallback<PagingArrayList<ModelVendor>>() {
                @Override
                public void onSuccess(PagingArrayList<ModelVendor> list, Response response) {
                    listHelper.onItemsLoadSuccess(list.getPaging().getTotal());

                    if (clear) {
                        adapter.clear();

                        if (mapHandler != null) {
                            mapHandler.clearVendorMarkers();
                        }
                    }
                    adapter.addAll(list);

                    if (mode == MODE_TAB) {
                        DiskCacheManager.putAsJson("api.shop_favorite", adapter.getAllItems());
                    }

                    if (mapHandler != null) {
                        mapHandler.addVendorMarkers(list);
                    }

                    adapter.notifyDataSetChanged();

                    // The landing view appears only when the first page of an unsearched favorites
                    // list is empty. For example, a search for "cafe" that returns nothing leaves
                    // it hidden.
                    if (searchText.trim().length() == 0 && offset == 0 && list.size() == 0) {
                        containerLanding.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(ShymapError error) {
                    listHelper.onItemsLoadFailed();
                }
            });
        }
    }
}
