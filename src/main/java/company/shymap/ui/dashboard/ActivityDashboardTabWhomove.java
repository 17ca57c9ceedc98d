/*
 * Shows friends who share their location with the signed-in user on a Google map, with a
 * horizontal list of friends and a list of the user's places. Each onResume fetches the user's own
 * record, the shared friends and the places through the ShymapClient API. The results are stored
 * in users and userplaces, loaded into the two adapters, and passed to MapHandler, which keeps
 * markers keyed by user id and by place id. The selectedUser field drives the bottom menu, the
 * highlighted list row and the active marker, and is changed only through setSelectedUser. The map
 * arrives asynchronously, so MapHandler does nothing until onMapReady, which then replays the
 * stored data. Local broadcasts, registered in onStart and unregistered in onStop, deliver GPS
 * fixes, push notifications, location-sent events and dashboard selection changes.
 */
package company.shymap.ui.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import company.shymap.GPSService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.adapter.AdapterWhomoveFriends;
import company.shymap.adapter.AdapterWhomovePlaces;
import company.shymap.model.ModelUser;
import company.shymap.model.ModelUserplace;
import company.shymap.model.PushNotifPayload;
import company.shymap.service.ShymapCallback;
import company.shymap.service.ShymapClient;
import company.shymap.service.ShymapError;
import company.shymap.service.response.ShymapLocationshareResponse;
import company.shymap.ui.ActivityChatFriend;
import company.shymap.ui.ActivityDashboard;
import company.shymap.ui.ActivityLocationShareOffDialog;
import company.shymap.ui.ActivityProfileUser;
import company.shymap.ui.ActivityUserPlace;
import company.shymap.ui.BaseFragment;
import company.shymap.ui.IBaseActivity;
import company.shymap.uihelper.MapModeSwitchHelper;
import company.shymap.uihelper.WhomoveInfoWindowAdapter;
import company.shymap.uihelper.WhomoveMarkerBitmapCache;
import company.shymap.utils.UtilActivityDispatcher;
import company.shymap.utils.UtilDialog;
import company.shymap.utils.UtilText;
import company.shymap.utils.UtilView;

import it.sephiroth.android.library.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import map.mapchat.widget.CustomHListView;

import retrofit.client.Response;

/**
 * Expects its host to be an ActivityDashboard, which getActivity() is cast to for the pending
 * selection and tab switching. The host must also be an IBaseActivity, because onMapReady asks it
 * for the GPS service.
 */
public class ActivityDashboardTabWhomove extends BaseFragment {
    /**
     * Passed to startActivityForResult for ActivityLocationShareOffDialog and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_LOCATION_SHARE_OFF = 1;
    private static final String TAG = "ActivityDashboardTabWhomove";

    /**
     * The signed-in user. loadSelfLocation replaces the whole object, and gpsReceiver and
     * onMapReady overwrite its coordinates in place.
     */
    ModelUser selfUser;
    /**
     * Stays null until the first friends load succeeds, and many methods treat null as "not loaded
     * yet". Its order always matches listFriendsAdapter, so a list click position is used directly
     * as an index here.
     */
    List<ModelUser> users;
    List<ModelUserplace> userplaces;
    /**
     * Becomes true once a pending selection from the dashboard has been applied.
     * initRecentUser(true) from onMapReady clears it so the selection is tried again.
     */
    boolean hasInitRecentUser = false;
    /**
     * Ids of users whose markers are hidden. It is loaded in onCreate and saved back through
     * ShymapClient on every toggle.
     */
    private Set<Long> setMapoff;

    private View buttonAddFriend;
    private View buttonAddPlace;
    private View buttonMyLocation;
    private View buttonMessage;
    private View buttonHistory;
    private View buttonMapOn;
    private View buttonShareSwitch;
    private View buttonCall;
    private View buttonUpdate;
    private View containerMap;
    private View containerBottom;
    private View containerLanding;
    private View containerMenu;
    private ImageView imageMapOn;
    private TextView textMapOn;

    private CustomHListView listFriends;
    private AdapterWhomoveFriends listFriendsAdapter;
    private CustomHListView listPlaces;
    private AdapterWhomovePlaces listPlacesAdapter;

    /**
     * Can be selfUser, a friend or null. Any change should go through setSelectedUser so the menu,
     * list rows and marker stay in step.
     */
    private ModelUser selectedUser;
    private ImageView buttonMapMode;
    private View buttonSelfProfile;
    MapModeSwitchHelper mapModeSwitchHelper;

    /**
     * Loads the hidden-marker set before any view exists, because the adapter delegate and the
     * first markers query it.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMapoff = ShymapClient.getInstance().getWhomoveMapoff(getActivity());
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_who_move, container, false);

        containerMap = v.findViewById(R.id.containerMap);
        containerBottom = v.findViewById(R.id.containerBottom);
        containerLanding = v.findViewById(R.id.containerLanding);
        containerMenu = v.findViewById(R.id.containerMenu);
        buttonAddPlace = v.findViewById(R.id.buttonAddPlace);
        buttonMyLocation = v.findViewById(R.id.buttonMyLocation);
        buttonMessage = v.findViewById(R.id.buttonMessage);
        buttonHistory = v.findViewById(R.id.buttonHistory);
        buttonMapOn = v.findViewById(R.id.buttonMapOn);
        buttonCall = v.findViewById(R.id.buttonCall);
        buttonUpdate = v.findViewById(R.id.buttonUpdate);
        imageMapOn = (ImageView) v.findViewById(R.id.imageMapOn);
        textMapOn = (TextView) v.findViewById(R.id.textMapOn);
        buttonShareSwitch = v.findViewById(R.id.buttonShareSwitch);
        buttonAddFriend = v.findViewById(R.id.buttonAddFriend);
        buttonMapMode = (ImageView) v.findViewById(R.id.buttonMapMode);
        buttonSelfProfile = v.findViewById(R.id.buttonSelfProfile);

        listFriends = (CustomHListView) v.findViewById(R.id.listFriends);
        listPlaces = (CustomHListView) v.findViewById(R.id.listPlaces);

        // Stay hidden until data arrives. A friends load shows either the bottom container or the
        // landing view, and a selection shows either the menu or the self-profile button.
        containerBottom.setVisibility(View.GONE);
        containerLanding.setVisibility(View.GONE);
        containerMenu.setVisibility(View.GONE);
        buttonSelfProfile.setVisibility(View.GONE);

        mapModeSwitchHelper = new MapModeSwitchHelper(getActivity(), buttonMapMode);


        selfUser = ShymapClient.getUser();


        // The adapter asks this fragment whether a user's marker is hidden and whether the user is
        // selected, so redrawing one row with refreshListFriendsItem is enough to show a change.
        listFriendsAdapter = new AdapterWhomoveFriends(getActivity(), new AdapterWhomoveFriends.Delegate() {
            @Override public boolean isUserMapOff(ModelUser user) {
                return ActivityDashboardTabWhomove.this.isUserMapOff(user);
            }
            @Override public boolean isUserSelected(ModelUser user) {
                // Matches by id, not by reference, so a newly fetched ModelUser for the same
                // person still counts as selected.
                return (selectedUser != null && selectedUser.id == user.id);
            }
        });
        listFriends.setAdapter(listFriendsAdapter);
        listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick");

                // Uses the click position as an index into users, which is safe only while users
                // and the adapter hold the same order.
                ModelUser user = users.get(position);
                setSelectedUser(user);

                // If the user has no location or the map is not ready, the camera stays where it
                // is, but the selection still changes.
                mapHandler.animateCameraToUser(user);
            }
        });

        listPlacesAdapter = new AdapterWhomovePlaces(getActivity());
        listPlaces.setAdapter(listPlacesAdapter);

        // map related
        mapFragment = new SupportMapFragment();
        // The map fragment is added as a child fragment inside containerMap.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.containerMap, mapFragment);
        fragmentTransaction.commit();

        // MapHandler must exist before getMapAsync runs, because it receives onMapReady. Until
        // that callback, its map field is null and its update methods do nothing.
        mapHandler = new MapHandler();
        mapFragment.getMapAsync(mapHandler);

        // button listeners
        buttonAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((ActivityDashboard)getActivity()).customActionbar("tab2");
            }
        });
        buttonAddPlace.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityUserPlace.class);
                getActivity().startActivity(intent);
            }
        });
        buttonMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Moves the camera first and then selects self, which shows the self-profile
                // button instead of the friend menu.
                mapHandler.animateCameraToSelf();
                setSelectedUser(selfUser);
            }
        });
        buttonMessage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityChatFriend.class);
                // The selected user is passed as JSON under the "user" extra. The other screens
                // and the location-share dialog use the same key.
                intent.putExtra("user", Statics.gson.toJson(selectedUser));
                getActivity().startActivity(intent);
            }
        });
        buttonHistory.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityProfileUser.class);
                intent.putExtra("user", Statics.gson.toJson(selectedUser));
                getActivity().startActivity(intent);
            }
        });
        buttonMapOn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles the hidden-marker state of the selected friend. setUserMapOff saves the
                // state and updates the button, the list row and the marker.
                if (selectedUser != null) {
                    if (isUserMapOff(selectedUser)) {
                        setUserMapOff(selectedUser, false);
                    }
                    else {
                        setUserMapOff(selectedUser, true);
                    }
                }
            }
        });
        buttonShareSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectedUser != null) {
                    Intent intent = new Intent(getActivity(), ActivityLocationShareOffDialog.class);
                    intent.putExtra("user", Statics.gson.toJson(selectedUser));
                    // Started from the fragment, not the activity, so the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_LOCATION_SHARE_OFF);
                }
            }
        });
        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectedUser != null) {
                    // A dial is offered only for oauth TYPE_PHONE, and the number is the oauth
                    // username with a "+" prepended. updateButtonCall shows the button under the
                    // same rule.
                    if (selectedUser.users_oauth_type == ModelUser.TYPE_PHONE) {
                        UtilActivityDispatcher.dialNumber(getActivity(), "+"+selectedUser.users_oauth_username);
                    }
                }
            }
        });
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A manual refresh, so it always shows the progress dialog.
                loadFriendsLocation(true);
            }
        });
        buttonSelfProfile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityProfileUser.class);
                // Reads the current user from ShymapClient instead of the selfUser field, which
                // loadSelfLocation may have replaced.
                intent.putExtra("user", Statics.gson.toJson(ShymapClient.getUser()));
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * A null id asks for every friend who shares a location. The progress dialog is shown only
     * when requested, and it is dismissed on both success and failure.
     */
    private void loadFriendsLocation(boolean showProgress) {
        ProgressDialog progress = null;
        if (showProgress) {
            progress = UtilDialog.showProgress(getActivity(), "Loading", "Please wait");
        }

        // A final copy so the anonymous callback can reach the dialog, which may be null.
        final ProgressDialog finalProgress = progress;
        ShymapClient.getApiService().getSharedFriendsLocation(null, new ShymapCallback<ModelUser[]>() {
            @Override public void onSuccess(ModelUser[] array, Response response) {
                if (finalProgress != null) {
                    finalProgress.dismiss();
                }

                // Copies into a mutable ArrayList because later code removes and inserts entries
                // in place.
                users = new ArrayList<>(Arrays.asList(array));

                listFriendsAdapter.clear();
                listFriendsAdapter.addAll(array);
                listFriendsAdapter.notifyDataSetChanged();

                // With friends present, markers are updated and a pending dashboard selection is
                // applied. With none, the landing view is shown and self is selected.
                if (array.length > 0) {
                    containerBottom.setVisibility(View.VISIBLE);
                    containerLanding.setVisibility(View.GONE);

                    mapHandler.setFriendsLocation(users);

                    Log.d(TAG, "loadFriendsLocation -> initRecentUser");
                    initRecentUser();
                }
                else {
                    containerLanding.setVisibility(View.VISIBLE);
                    containerBottom.setVisibility(View.GONE);
                    // Markers of friends who stopped sharing go too.
                    mapHandler.setFriendsLocation(users);
                    setSelectedUser(selfUser);
                }
            }
            @Override public void onFailure(ShymapError error) {
                if (finalProgress != null) {
                    finalProgress.dismiss();
                }
            }
        });
    }

    private void initRecentUser() {
        initRecentUser(false);
    }
    /**
     * Takes the pending user id from the dashboard, first getWhomoveSelectUserId, then the id of
     * getWhomoveUser. It applies the selection only if the camera move succeeds, which needs a
     * ready map and a user with a location. On failure the flag stays false, so a later call
     * retries. Callers include GPS fixes, the self and friends loads, onMapReady and the dashboard
     * change broadcast.
     */
    private void initRecentUser(boolean force) {
        if (force) {
            hasInitRecentUser = false;
        }

        if (!hasInitRecentUser && users != null) {
            Long recentUserId = ((ActivityDashboard) getActivity()).getWhomoveSelectUserId();
            if (recentUserId == null) {
                ModelUser recentUser = ((ActivityDashboard) getActivity()).getWhomoveUser();
                if (recentUser != null) {
                    recentUserId = recentUser.id;
                }
            }

            if (recentUserId != null) {
                Log.d(TAG, "initRecentUser");

                boolean success = false;
                // The signed-in user is not in users, so that id is handled by the self branch
                // below.
                if (recentUserId != selfUser.id) {
                    for (int i=0; i<users.size(); i++) {
                        ModelUser u = users.get(i);
                        if (u.id == recentUserId) {
                            // Passing true jumps the camera without animation, because this
                            // restores a selection and is not a user gesture.
                            success = mapHandler.animateCameraToUser(u, true);

                            if (success) {
                                setSelectedUser(u);
                            }

                            // Stops at the first match even if the move failed. The pending id
                            // stays set, so a later call tries again.
                            break;
                        }
                    }
                }
                else {
                    success = mapHandler.animateCameraToSelf(true);

                    if (success) {
                        setSelectedUser(selfUser);
                    }
                }

                if (success) {
                    hasInitRecentUser = true;
                    ((ActivityDashboard) getActivity()).removeWhomoveSelectUserId();
                    Log.d(TAG, "initRecentUser success");
                }
            }
        }
    }

    private void loadSelfLocation() {
        // Asks the shared-location endpoint for the signed-in user's own id and takes the first
        // element of the response as the fresh record.
        ShymapClient.getApiService().getSharedFriendsLocation(selfUser.id, new ShymapCallback<ModelUser[]>() {
            @Override public void onSuccess(ModelUser[] array, Response response) {
                // Does nothing until the friends list has loaded, so the self marker is not placed
                // before the friends load.
                if (users != null) {
                    ModelUser newUser = array[0];

                    // Keeps the device's own GPS position over the position the server returns,
                    // whenever one is already known.
                    if (selfUser.hasLocation()) {
                        newUser.users_latitude = selfUser.users_latitude;
                        newUser.users_longitude = selfUser.users_longitude;
                    }

                    selfUser = newUser;

                    // The new record may give self a location, so a pending selection of self can
                    // now succeed.
                    initRecentUser();

                    mapHandler.updateUserMarker(selfUser);
                }
            }

            @Override
            public void onFailure(ShymapError error) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSelfLocation();
        // Shows the progress dialog only on the first load, when users is still null. Later
        // resumes refresh silently.
        loadFriendsLocation(users == null);

        ShymapClient.getApiService().getUserPlaces(new ShymapCallback<ModelUserplace[]>() {
            @Override public void onSuccess(ModelUserplace[] array, Response response) {
                userplaces = new ArrayList<>(Arrays.asList(array));

                listPlacesAdapter.clear();
                // Shows at most four places, then one Long entry with the number left over. For
                // example, 7 places give four place rows plus the value 3.
                for (int i=0; i<Math.min(array.length, 4); i++) {
                    listPlacesAdapter.add(array[i]);
                }

                if (array.length > 4) {
                    long morePlace = array.length - 4;
                    listPlacesAdapter.add(morePlace);
                }

                listPlacesAdapter.notifyDataSetChanged();

                // The map receives every place, not only the four shown in the list.
                mapHandler.setUserplaces(userplaces);
            }
            @Override public void onFailure(ShymapError error) {
                Log.e(TAG, "userplace error: " + error.message);
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        // The action strings must match the ones the senders broadcast. onStop unregisters the
        // same four receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gpsReceiver, new IntentFilter("company.shymap.GPSService::onLocationChange"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotifReceiver, new IntentFilter("company.shymap.GcmIntentService::onPushNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selfLocationSentReceiver, new IntentFilter("company.shymap.SendLocationIntentService::onAllSent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(whomoveChangeReceiver, new IntentFilter("company.shymap.ActivityDashboard::onWhomoveChange"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gpsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotifReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selfLocationSentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(whomoveChangeReceiver);
    }


    /**
     * Writes the new fix into selfUser in place. Bundle.getDouble returns 0.0 for a missing key,
     * so an intent without coordinates would move self to 0,0.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            double lat = extras.getDouble("latitude");
            double lng = extras.getDouble("longitude");
            selfUser.users_latitude = lat;
            selfUser.users_longitude = lng;

            // A pending selection of self may now succeed, because self has coordinates.
            initRecentUser();

            mapHandler.updateUserMarker(selfUser);
        }
    };

    private BroadcastReceiver pushNotifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String payload = extras.getString("payload");
            final PushNotifPayload notif = Statics.gson.fromJson(payload, PushNotifPayload.class);
            // TYPE_LOCATION refreshes one friend in place. TYPE_LOCATIONSHARE with locationshare
            // LOCATION_SHARE_NONE or LOCATION_SHARE_APPROVED reloads the whole list without a
            // progress dialog.
            if (notif.type == PushNotifPayload.TYPE_LOCATION) {
                PushNotifPayload.LocationNotif locationNotif = (PushNotifPayload.LocationNotif) notif;

                // Fetches only the friend named in the notification, not the whole list.
                long userId = locationNotif.data.user_id;
                ShymapClient.getApiService().getSharedFriendsLocation(userId, new ShymapCallback<ModelUser[]>() {
                    @Override
                    public void onSuccess(ModelUser[] array, Response response) {
                        // A friend who is not already in users is ignored here. Only a full reload
                        // adds new friends.
                        if (users != null) {
                            ModelUser newUser = array[0];

                            for (int i=0; i<users.size(); i++) {
                                ModelUser user = users.get(i);
                                if (user.id == newUser.id) {
                                    // Replaces the entry at the same index so that users and the
                                    // adapter keep the same order.
                                    users.remove(i);
                                    users.add(i, newUser);

                                    // Moves the existing marker to the new position and links it
                                    // to the new ModelUser object.
                                    mapHandler.updateUserMarker(newUser);

                                    listFriendsAdapter.clear();
                                    listFriendsAdapter.addAll(users);
                                    listFriendsAdapter.notifyDataSetChanged();

                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(ShymapError error) {

                    }
                });
            }
            else if (notif.type == PushNotifPayload.TYPE_LOCATIONSHARE) {
                PushNotifPayload.LocationshareNotif locationshareNotif = (PushNotifPayload.LocationshareNotif) notif;

                // Other locationshare values in this notification change nothing on this screen.
                if (locationshareNotif.data.locationshare == ModelUser.LOCATION_SHARE_APPROVED || locationshareNotif.data.locationshare == ModelUser.LOCATION_SHARE_NONE) {
                    loadFriendsLocation(false);
                }
            }
        }
    };

    /**
     * Fires when all queued self locations have been sent, so the server copy of self is fetched
     * again.
     */
    private BroadcastReceiver selfLocationSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSelfLocation();
        }
    };


    /**
     * Owns the GoogleMap and keeps two pairs of maps, marker to model and id to marker, for users
     * and for places. Each pair is updated together on every add and remove, so lookups in either
     * direction agree.
     */
    private class MapHandler implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
        private GoogleMap map;
        private WhomoveInfoWindowAdapter infoWindowAdapter = new WhomoveInfoWindowAdapter(getActivity()) {
            @Override protected ContentData getContentData(Marker marker) {
                ContentData contentData = new ContentData();

                // Only user markers get an info window. Place markers are not in mapMarkerUser and
                // get shouldShowWindow false.
                contentData.shouldShowWindow = mapMarkerUser.containsKey(marker);
                if (contentData.shouldShowWindow) {

                    ModelUser user = mapMarkerUser.get(marker);

                    contentData.identifier = user.id;
                    contentData.userName = user.users_oauth_name;

                    if (user.movement != null) {
                        contentData.timeRange = user.movement.newest_record.getTimeRange();
                        contentData.localDate = user.movement.newest_record.local_date;
                    }
                    else {
                        contentData.timeRange = null;
                        contentData.localDate = null;
                    }

                    if (user.userplace != null) {
                        contentData.placeName = user.userplace.name;
                        // Marks the place as owned when it belongs to the signed-in user rather
                        // than to the friend.
                        contentData.placeOwned = user.userplace.user_id == selfUser.id;
                    }
                    else {
                        contentData.placeName = null;
                    }

                    // Self shows an empty distance. Friends show user.distance formatted by
                    // UtilText.
                    if (user.id == selfUser.id) {
                        contentData.distance = "";
                    }
                    else {
                        contentData.distance = UtilText.formatDistance(user.distance);
                    }
                }

                return contentData;
            }
        };

        /**
         * Keeps strong references to pending Picasso targets, and each target removes itself when
         * it finishes or fails.
         */
        List<Target> targetStore = new ArrayList<>();
        /**
         * Concurrent maps, because the callbacks read them while other code may be changing them.
         */
        private Map<Marker, ModelUser> mapMarkerUser = new ConcurrentHashMap<>();
        private Map<Long, Marker> mapUserId = new ConcurrentHashMap<>();
        private Map<Marker, ModelUserplace> mapMarkerUserplace = new ConcurrentHashMap<>();
        private Map<Long, Marker> mapUserplaceId = new ConcurrentHashMap<>();
        private WhomoveMarkerBitmapCache bitmapCache = new WhomoveMarkerBitmapCache(getActivity());
        /**
         * The single marker drawn in its active style. setUserMarkerBitmap(marker, true) first
         * resets the previous one.
         */
        private Marker activeMarker;

        /**
         * Replays what arrived before the map existed: self position, friends and places. It then
         * retries the pending selection, since camera moves can now succeed.
         */
        @Override public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            if (map != null) {
                mapModeSwitchHelper.setMap(map);

                // Sets the starting zoom. Later moves use newLatLng, which keeps the current zoom.
                map.moveCamera(CameraUpdateFactory.zoomTo(16f));

                map.setInfoWindowAdapter(infoWindowAdapter);
                map.setOnMarkerClickListener(this);

                if (selfUser != null) {
                    // Prefers the GPS service's last fix for self's position when the service has
                    // one.
                    GPSService gpsService = ((IBaseActivity)getActivity()).getServiceBinder().getGPSService();
                    if (gpsService != null && gpsService.hasLocation()) {
                        Location location = gpsService.getLocation();

                        double lat = location.getLatitude();
                        double lng = location.getLongitude();
                        selfUser.users_latitude = lat;
                        selfUser.users_longitude = lng;
                    }
                    updateUserMarker(selfUser);
                }

                if (users != null) {
                    setFriendsLocation(users);
                }

                if (userplaces != null) {
                    setUserplaces(userplaces);
                }

                Log.d(TAG, "onMapReady -> initRecentUser");
                initRecentUser(true);
            }
        }

        /**
         * For user markers this returns true, which stops the map's default click handling.
         * setActiveUserMarker then opens the info window itself. For place markers it returns
         * false, so the map's default handling runs.
         */
        @Override public boolean onMarkerClick(Marker marker) {
            boolean success = false;
            if (mapMarkerUser.containsKey(marker)) {
                ModelUser user = mapMarkerUser.get(marker);
                setSelectedUser(user);
                animateCameraToUser(user);
                success = true;
            }
            return success;
        }

        /**
         * Works out whether the marker should look active by comparing its user with selectedUser
         * by id.
         */
        private void setUserMarkerBitmap(Marker marker) {
            ModelUser user = mapMarkerUser.get(marker);
            if (user != null && selectedUser != null && user.id == selectedUser.id) {
                setUserMarkerBitmap(marker, true);
            }
            else {
                setUserMarkerBitmap(marker, false);
            }
        }
        /**
         * The icon comes from bitmapCache for the user and the active state. Anchor y 1 puts the
         * bottom edge of the icon on the point. When the user is at a place, y 0.66 puts a point
         * two-thirds of the way down on it.
         */
        private void setUserMarkerBitmap(Marker marker, boolean active) {
            ModelUser user = mapMarkerUser.get(marker);
            Log.d(TAG, "setUserMarkerBitmap "+user.id+" " + active);

            if (active) {
                if (activeMarker != null && activeMarker != marker) {
                    setUserMarkerBitmap(activeMarker, false);
                }
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapCache.getMarkerBitmap(user, active)));
            if (user.userplace == null) {
                marker.setAnchor(.5f, 1f);
            }
            else {
                marker.setAnchor(.5f,.66f);
            }

            if (active) {
                activeMarker = marker;
            }
        }
        /**
         * A null user only resets the active marker. A user with no marker yet changes nothing
         * here, and updateUserMarker activates that marker once it is created.
         */
        public void setActiveUserMarker(ModelUser user) {
            Log.d(TAG, "setActiveUserMarker " + (user==null?"null":user.id));
            if (user != null) {
                if (mapUserId.containsKey(user.id)) {
                    Log.d(TAG, "marker exist");
                    Marker marker = mapUserId.get(user.id);
                    setUserMarkerBitmap(marker, true);
                    marker.showInfoWindow();
                }
                else {
                    Log.d(TAG, "marker not exist");
                }
            }
            else {
                if (activeMarker != null) {
                    setUserMarkerBitmap(activeMarker, false);
                    activeMarker = null;
                }
            }
        }

        private void initUserMarkerBitmap(ModelUser user, Bitmap userBitmap) {
            bitmapCache.setUserBitmap(user, userBitmap);
        }
        /**
         * A user with a photo gets it asynchronously, fetched by Picasso and cropped to 80 by 80.
         * Until it arrives, the marker keeps the icon addMarker gave it. A user without a photo
         * gets the placeholder drawable at once.
         */
        private void initUserMarkerImage(final Marker marker, final ModelUser user) {
            if (user.hasPhoto()) {
                final Target target = new Target() {
                    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        initUserMarkerBitmap(user, bitmap);
                        // The marker may have been removed while the photo loaded.
                        if (mapMarkerUser.containsKey(marker)) {
                            setUserMarkerBitmap(marker);
                        }

                        targetStore.remove(this);
                    }

                    @Override public void onBitmapFailed(Drawable errorDrawable) {
                        Log.e(TAG, "marker onBitmapFailed");
                        targetStore.remove(this);
                    }

                    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };
                // hold a strong reference so Picasso's weakly referenced target is not collected
                targetStore.add(target);
                Statics.picasso.load(user.users_oauth_photo).resize(80,80).centerCrop().into(target);
            }
            else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_user);
                initUserMarkerBitmap(user, bitmap);
                setUserMarkerBitmap(marker);
            }
        }
        /**
         * Does nothing before the map is ready or for a user without a location. A user at a place
         * is drawn at the place's coordinates instead of their own.
         */
        public void updateUserMarker(ModelUser user) {
            if (map != null && user.hasLocation()) {
                LatLng latLng;
                if (user.userplace == null) {
                    latLng = new LatLng(user.users_latitude, user.users_longitude);
                }
                else {
                    latLng = new LatLng(user.userplace.userplaces_latitude, user.userplace.userplaces_longitude);
                }

                // A new marker starts hidden if the user is in the hidden set, and it is
                // registered in both maps before its image starts loading.
                if (!mapUserId.containsKey(user.id)) {
                    Marker marker = map.addMarker(new MarkerOptions().position(latLng));
                    if (isUserMapOff(user)) {
                        marker.setVisible(false);
                    }

                    mapUserId.put(user.id, marker);
                    mapMarkerUser.put(marker, user);

                    initUserMarkerImage(marker, user);

                    // Activates a selected user whose marker could not exist when they were
                    // selected.
                    if (selectedUser != null && user.id == selectedUser.id) {
                        setActiveUserMarker(user);
                    }
                }
                else {
                    Marker marker = mapUserId.get(user.id);
                    marker.setPosition(latLng);
                    // Links the marker to the new ModelUser so the info window shows fresh data.
                    mapMarkerUser.put(marker, user);
                }
            }
        }
        /**
         * Removes the marker from the map and from both maps, and clears activeMarker if it was
         * this marker.
         */
        public void removeFriendMarker(Long userId) {
            Log.d(TAG, "removeFriendMarker " + userId);
            if (mapUserId.containsKey(userId)) {
                Marker marker = mapUserId.get(userId);
                marker.remove();
                mapMarkerUser.remove(marker);
                mapUserId.remove(userId);

                if (activeMarker == marker) {
                    activeMarker = null;
                }
            }
        }
        /**
         * Compares the friend markers with the new list. It starts from every marker id except
         * self, removes each id seen in the list and deletes what is left. For example, markers
         * {self, 5, 7} and list [5, 9] update 5, add 9 and remove 7.
         */
        public void setFriendsLocation(List<ModelUser> users) {
            if (this.map != null) {
                Set<Long> setUserId = new HashSet<>();
                setUserId.addAll(mapUserId.keySet());
                setUserId.remove(selfUser.id);

                for (ModelUser user : users) {
                    updateUserMarker(user);

                    if (setUserId.contains(user.id)) {
                        setUserId.remove(user.id);
                    }
                }

                for (Long userId : setUserId) {
                    removeFriendMarker(userId);

                    // A selected friend who is no longer sharing is deselected along with their
                    // marker.
                    if (selectedUser != null && selectedUser.id == userId) {
                        setSelectedUser(null);
                    }
                }
            }
        }

        /**
         * Place markers get a view-drawn icon from the cache, with no user and in the inactive
         * state.
         */
        private void setMarkerUserplaceImage(Marker marker, ModelUserplace userplace) {
             marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapCache.createViewBitmap(null, userplace, false)));
        }
        public void updateUserplaceMarker(ModelUserplace userplace) {
            if (map != null) {
                LatLng latLng = new LatLng(userplace.userplaces_latitude, userplace.userplaces_longitude);

                if (!mapUserplaceId.containsKey(userplace.id)) {
                    // Place markers are anchored at their center, unlike the bottom-anchored user
                    // markers.
                    Marker marker = map.addMarker(new MarkerOptions().position(latLng).anchor(.5f,.5f));
                    mapUserplaceId.put(userplace.id, marker);
                    mapMarkerUserplace.put(marker, userplace);

                    setMarkerUserplaceImage(marker, userplace);
                }
                else {
                    Marker marker = mapUserplaceId.get(userplace.id);
                    marker.setPosition(latLng);
                    mapMarkerUserplace.put(marker, userplace);
                }
            }
        }
        public void removeUserplaceMarker(Long userplaceId) {
            if (mapUserplaceId.containsKey(userplaceId)) {
                Marker marker = mapUserplaceId.get(userplaceId);
                marker.remove();
                mapMarkerUserplace.remove(marker);
                mapUserplaceId.remove(userplaceId);
            }
        }
        /**
         * Works the same way as setFriendsLocation: each place in the list is added or moved, and
         * any place marker missing from the list is removed.
         */
        public void setUserplaces(List<ModelUserplace> userplaces) {
            if (map != null) {
                Set<Long> setUserplaceId = new HashSet<>();
                setUserplaceId.addAll(mapUserplaceId.keySet());

                for (ModelUserplace userplace : userplaces) {
                    updateUserplaceMarker(userplace);

                    if (setUserplaceId.contains(userplace.id)) {
                        setUserplaceId.remove(userplace.id);
                    }
                }

                for (Long userplaceId : setUserplaceId) {
                    removeUserplaceMarker(userplaceId);
                }
            }
        }

        public boolean animateCameraToSelf() {
            return animateCameraToSelf(false);
        }
        public boolean animateCameraToSelf(boolean directMove) {
            return animateCameraToUser(selfUser, directMove);
        }
        public boolean animateCameraToUser(ModelUser user) {
            return animateCameraToUser(user, false);
        }
        /**
         * Returns true only when the map is ready and the user has a location. It always centers
         * on the user's own coordinates, even when their marker sits on a place's coordinates.
         */
        public boolean animateCameraToUser(ModelUser user, boolean directMove) {
            boolean success = false;
            if (map != null) {
                if (user.hasLocation()) {
                    LatLng location = new LatLng(user.users_latitude, user.users_longitude);
                    if (directMove) {
                        map.moveCamera(CameraUpdateFactory.newLatLng(location));
                    }
                    else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(location));
                    }
                    success = true;
                }
            }

            return success;
        }
        /**
         * Does nothing for a user without a marker. Such a marker is created hidden later by
         * updateUserMarker.
         */
        public void setUserMarkerVisibility(ModelUser user, boolean visible) {
            if (mapUserId.containsKey(user.id)) {
                Marker marker = mapUserId.get(user.id);
                marker.setVisible(visible);
            }
        }
    }

    // map related
    MapHandler mapHandler;
    SupportMapFragment mapFragment;


    /**
     * Keeps the previous user so both list rows are redrawn and the highlight moves. A friend gets
     * the menu with the map-off and call buttons updated, self gets the profile button, and null
     * shows neither.
     */
    private void setSelectedUser(ModelUser user) {
        ModelUser prevUser = selectedUser;
        selectedUser = user;

        containerMenu.setVisibility(View.GONE);
        buttonSelfProfile.setVisibility(View.GONE);

        if (selectedUser != null) {
            if (selectedUser.id != selfUser.id) {
                updateButtonMapoff(isUserMapOff(user));
                updateButtonCall(user);

                containerMenu.setVisibility(View.VISIBLE);
            }
            else {
                buttonSelfProfile.setVisibility(View.VISIBLE);
            }
        }

        if (prevUser != null) {
            refreshListFriendsItem(prevUser);
        }
        if (selectedUser != null) {
            refreshListFriendsItem(selectedUser);
        }

        // Updated last, so the active marker follows the fields already set above.
        mapHandler.setActiveUserMarker(selectedUser);
    }
    private boolean isUserMapOff(ModelUser user) {
        return setMapoff.contains(user.id);
    }
    /**
     * Saves the whole set after each change and then updates the button, the list row and the
     * marker visibility.
     */
    private void setUserMapOff(ModelUser user, boolean mapoff) {
        if (mapoff) {
            setMapoff.add(user.id);
        }
        else {
            setMapoff.remove(user.id);
        }
        ShymapClient.getInstance().saveWhomoveMapoff(getActivity(), setMapoff);
        updateUserMapDisplay(user);
    }
    /**
     * Redraws only the row whose user id matches, found by its index in users.
     */
    private void refreshListFriendsItem(ModelUser user) {
        if (users != null) {
            for (int i=0; i<users.size(); i++) {
                if (users.get(i).id == user.id) {
                    UtilView.refreshListViewItem(i, listFriends);
                    break;
                }
            }
        }
    }
    /**
     * The map-off button is updated only when this user is the one selected, because it shows the
     * selected user's state.
     */
    private void updateUserMapDisplay(ModelUser user) {
        boolean isMapoff = isUserMapOff(user);

        if (selectedUser.id == user.id) {
            updateButtonMapoff(isMapoff);
        }

        refreshListFriendsItem(user);
        mapHandler.setUserMarkerVisibility(user, !isMapoff);
    }
    private void updateButtonMapoff(boolean isMapoff) {
        if (isMapoff) {
            imageMapOn.setImageResource(R.drawable.ic_whomove_mapoff);
            textMapOn.setText("map off");
        }
        else {
            imageMapOn.setImageResource(R.drawable.ic_whomove_mapon);
            textMapOn.setText("map on");
        }
    }
    private void updateButtonCall(ModelUser user) {
        // Uses the same rule as the call button's click handler, so the button shows only when a
        // number can be dialed.
        if (user.users_oauth_type == ModelUser.TYPE_PHONE) {
            buttonCall.setVisibility(View.VISIBLE);
        }
        else {
            buttonCall.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled dialog changes nothing. The only request code handled is the location-share
        // one.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOCATION_SHARE_OFF: {
                    // The dialog returns the user it acted on and the server response, both as
                    // JSON extras.
                    Bundle extras = data.getExtras();
                    ModelUser user = Statics.gson.fromJson(extras.getString("user"), ModelUser.class);
                    ShymapLocationshareResponse response = Statics.gson.fromJson(extras.getString("response"), ShymapLocationshareResponse.class);

                    // A locationshare other than LOCATION_SHARE_APPROVED drops the user from users
                    // and from the map.
                    if (response.locationshare != ModelUser.LOCATION_SHARE_APPROVED) {
                        int pos;
                        // After the loop, pos equal to users.size() means the user was not found
                        // and nothing is removed.
                        for (pos=0; pos<users.size(); pos++) {
                            if (users.get(pos).id == user.id) {
                                break;
                            }
                        }
                        if (pos < users.size()) {
                            users.remove(pos);
                            listFriendsAdapter.clear();
                            listFriendsAdapter.addAll(users);
                            listFriendsAdapter.notifyDataSetChanged();
                            // Updating the map from the shortened list removes the user's marker
                            // and clears the selection if that user was selected.
                            mapHandler.setFriendsLocation(users);
                        }
                    }

                    break;
                }
            }
        }
    }



    /**
     * Fires when the dashboard picks a user. It first tries the pending selection, then moves the
     * user named in the "user" extra to the front of the list. For example, [A, B, C] with C
     * becomes [C, A, B].
     */
    private BroadcastReceiver whomoveChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (users != null) {
                initRecentUser();

                ModelUser recentUser = Statics.gson.fromJson(intent.getStringExtra("user"), ModelUser.class);
                for (int i=0; i<users.size(); i++) {
                    ModelUser user = users.get(i);
                    if (user.id == recentUser.id) {
                        users.remove(i);
                        users.add(0, user);

                        listFriendsAdapter.clear();
                        listFriendsAdapter.addAll(users);
                        listFriendsAdapter.notifyDataSetChanged();

                        break;
                    }
                }
            }
        }
    };
}
