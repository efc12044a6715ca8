/*
 * Shows geofences on a map and reports the location service's state as text: speed, connection
 * status and geofence enter, dwell and exit. Events from the bound LocationService reach the on*
 * methods through three listener objects, which are registered on connect and removed in onDestroy
 * before unbinding. googleMap is set only between onMapReady and onDestroyView; showGeofences and
 * onLocationChanged check it, while moveCamera expects it to be set. When the app preferences
 * enable mock location, a long press on the map feeds a synthetic location to the service.
 */
package com.alraro.lollicam.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.location.GeolocationManager;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.LocationUtils;

import java.util.List;

/**
 * Map of geofence circles and markers. The provider, service and manager setters must run before
 * the map is ready, since onMapReady and the long-click handler use them unchecked.
 * newInstance sets the provider and manager; the fragment binds LocationService itself, hands it to
 * setLocationService and forwards the service's location, geofence and connection events to the
 * on* methods below (on the UI thread).
 * The map is a MapView in the layout, with this fragment's lifecycle forwarded to it: the served
 * maps library's SupportMapFragment is an androidx fragment, which this support-library fragment
 * cannot host as a child.
 */
public class GeofenceMapFragment extends BaseFragment implements OnMapReadyCallback {

    public static final String TAG = "j";

    /**
     * Receives onCreate in onCreateView and onDestroy in onDestroyView, so it matches the view's
     * lifetime rather than the fragment's.
     */
    private MapView googleMapView;
    /**
     * Null until onMapReady and again after onDestroyView.
     */
    private GoogleMap googleMap;

    private GeolocationManager locationProvider;
    private LocationService locationService;
    private GeofenceManager geofenceManager;

    private TextView stateText;
    private TextView userStateText;
    private TextView speedText;
    private LinearLayout testingContainer;
    private Button mapToggleButton;

    /**
     * A separate view from googleMapView; the toggle button switches only this one.
     */
    private View mapView;
    /**
     * Set once any geofence has been drawn and never reset in this class, so a later empty list
     * does not restart the retries.
     */
    private boolean hasGeofences = false;

    /**
     * True when bindService reported success; onDestroy unbinds only in that case and then clears
     * it.
     */
    private boolean serviceBound = false;

    /**
     * Both managers are fetched with the application context.
     */
    public static GeofenceMapFragment newInstance(Context context) {
        GeofenceMapFragment fragment = new GeofenceMapFragment();
        fragment.setLocationProvider(GeolocationManager.getInstance(context.getApplicationContext()));
        fragment.setGeofenceManager(GeofenceManager.getInstance(context.getApplicationContext()));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fallbacks for a fragment recreated by the system, which is built without newInstance and
        // so has no managers set.
        if (locationProvider == null) {
            setLocationProvider(GeolocationManager.getInstance(appContext.getApplicationContext()));
        }
        if (geofenceManager == null) {
            setGeofenceManager(GeofenceManager.getInstance(appContext.getApplicationContext()));
        }
        if (locationService == null) {
            // BIND_AUTO_CREATE starts the service if needed; setLocationService runs later, in
            // onServiceConnected, not here.
            serviceBound = appContext.bindService(new Intent(appContext, LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before unbinding, so the service keeps no reference to them
        // afterwards.
        if (locationService != null) {
            locationService.removeLocationCallback(locationCallback);
            locationService.removeGeofenceListener(geofenceListener);
            locationService.removeConnectionCallback(connectionCallback);
        }
        if (serviceBound) {
            appContext.unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocationService's own LocationBinder; the connection callback
            // is registered first, then the geofence and location ones.
            LocationService service = ((LocationService.LocationBinder) binder).getService();
            setLocationService(service);
            service.addConnectionCallback(connectionCallback);
            service.addGeofenceListener(geofenceListener);
            service.addLocationCallback(locationCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the three listeners stay on the old service instance,
            // and onDestroy skips removing them while this is null.
            locationService = null;
        }
    };

    private final LocationService.LocationCallback locationCallback = new LocationService.LocationCallback() {
        @Override
        public void onLocationUpdate(final Location location) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onLocationChanged(location);
                }
            });
        }
    };

    private final LocationService.GeofenceListener geofenceListener = new LocationService.GeofenceListener() {
        @Override
        public void onGeofenceSetup() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showGeofences();
                }
            });
        }

        @Override
        public void onGeofenceEnter(final String geofenceId) {
            // The id is resolved inside the posted runnable; onGeofenceEntered ignores a null
            // result.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onGeofenceEntered(geofenceManager.findGeofence(geofenceId));
                }
            });
        }

        @Override
        public void onGeofenceDwell(final String geofenceId) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onGeofenceDwelling(geofenceManager.findGeofence(geofenceId));
                }
            });
        }

        @Override
        public void onGeofenceExit(String geofenceId) {
            // The exit id is not used; the text shows a generic exit message.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onGeofenceExited();
                }
            });
        }
    };

    private final LocationService.ConnectionCallback connectionCallback = new LocationService.ConnectionCallback() {
        @Override
        public void onApiConnected() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onLocationServiceConnected();
                }
            });
        }

        // Status resolutions are ignored; only connection failures reach the UI.
        @Override
        public void onStatusResolution(Status status) {
        }

        @Override
        public void onConnectionResolution(ConnectionResult connectionResult) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onLocationServiceConnectionFailed();
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_googlemap, container, false);

        // The map is a MapView declared in the layout; getMapAsync calls onMapReady once it has
        // loaded.
        googleMapView = (MapView) view.findViewById(R.id.map);
        // MapView needs onCreate with the saved state before getMapAsync and before its other
        // lifecycle calls.
        googleMapView.onCreate(savedInstanceState);

        speedText = (TextView) view.findViewById(R.id.geo_speed_text);
        stateText = (TextView) view.findViewById(R.id.geo_state_text);
        userStateText = (TextView) view.findViewById(R.id.geo_user_state_text);

        testingContainer = (LinearLayout) view.findViewById(R.id.geo_testing_container);

        mapToggleButton = (Button) view.findViewById(R.id.geo_map_button);
        mapView = view.findViewById(R.id.viewMap);

        googleMapView.getMapAsync(this);

        // INVISIBLE keeps mapView's layout space, so the surrounding views do not move when it is
        // hidden.
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapView.getVisibility() == View.VISIBLE) {
                    mapView.setVisibility(View.INVISIBLE);
                } else {
                    mapView.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and resume reach the map after the fragment's own call, while pause and stop reach
        // it before, mirroring setup and teardown order.
        googleMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        googleMapView.onResume();
    }

    @Override
    public void onPause() {
        googleMapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        googleMapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // googleMap is cleared along with the view, so callbacks posted after this skip map work.
        googleMapView.onDestroy();
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (googleMapView != null) {
            googleMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (googleMapView != null) {
            googleMapView.onSaveInstanceState(outState);
        }
    }

    public void setLocationProvider(GeolocationManager location) {
        this.locationProvider = location;
    }

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    public void setGeofenceManager(GeofenceManager geofenceManager) {
        this.geofenceManager = geofenceManager;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        try {
            // Throws SecurityException without location permission; catching it lets the geofence
            // and camera setup below still run.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        showGeofences();

        googleMapView.setVisibility(View.VISIBLE);

        // Falls back to fixed coordinates when the provider has no location yet.
        Location loc = locationProvider.getCurrentLocation();
        if (loc != null) {
            moveCamera(LocationUtils.toLatLng(loc));
        } else {
            moveCamera(new LatLng(37.609811, 126.975451));
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: onMapReady: setOnMapLongClickListener");
        }

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if (AppPreferences.getInstance(appContext).isGeoModeMockLocation()) {
                    // Create mock location.
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "geo-mode: onMapLongClick: setMockLocation=" + latLng);
                    }

                    // The point gets accuracy 0 plus the current wall-clock and elapsed-realtime
                    // stamps; setElapsedRealtimeNanos exists only from API 17.
                    Location mockLocation = LocationUtils.toLocation("mock_provider", latLng);
                    mockLocation.setAccuracy(0);
                    if (Build.VERSION.SDK_INT >= 17) {
                        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    mockLocation.setTime(System.currentTimeMillis());

                    // calculateSpeedKmh gives km/h from the last known location to the tapped
                    // point, and dividing by 3.6 gives the metres per second that
                    // Location.setSpeed takes, e.g. 18 km/h becomes 5 m/s.
                    mockLocation.setSpeed(
                            (float) (LocationUtils.calculateSpeedKmh(
                                    locationProvider.getCurrentLocation(),
                                    mockLocation
                                   ) / 3.6)
                                         );

                    locationService.enableMockLocationOnly(mockLocation);
                } else {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "geo-mode: onMapLongClick: " + latLng);
                    }
                }
            }
        });
    }


    /**
     * Each call clears the map and adds the shapes again. hasGeofences stops the retries from onLocationChanged once
     * at least one was drawn. An empty list leaves it false, so retries go on.
     */
    public void showGeofences() {
        // Returns early until the map has loaded; the retry in onLocationChanged or the
        // onGeofenceSetup event draws the geofences later.
        if (googleMap == null || geofenceManager == null) return;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: showGeofencesToGoogleMap");
        }

        List<GeofenceModel> geofences = geofenceManager.getGeofences();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: showGeofencesToGoogleMap " + geofences.size());
        }

        // Clearing first makes repeated calls replace the circles and markers rather than stack
        // them.
        googleMap.clear();
        for (GeofenceModel geoModel : geofences) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "geo-mode: add geofence to map. id=" + geoModel.getGeoId() + ", title=" + geoModel.getTitle());
            }
            googleMap.addCircle(geoModel.toCircleOptions(appContext));
            googleMap.addMarker(geoModel.toMarkerOptions());
        }

        if (!geofences.isEmpty()) {
            hasGeofences = true;
        }
    }

    public void moveCamera(LatLng latLng) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: move camera: " + latLng);
        }

        // Zoom 15 is applied on every call, while onLocationChanged keeps the zoom already in
        // place.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15.0F);
        googleMap.moveCamera(cameraUpdate);
    }

    public void onGeofenceEntered(GeofenceModel geofenceModel) {
        if (geofenceModel != null && stateText != null) {
            stateText.setText(getString(R.string.geofence_transition_enter, geofenceModel.getTitle()));
        }
    }

    public void onGeofenceDwelling(GeofenceModel geofenceModel) {
        if (geofenceModel != null && stateText != null) {
            stateText.setText(getString(R.string.geofence_transition_dwell, geofenceModel.getTitle()));
        }
    }

    public void onGeofenceExited() {
        if (stateText != null) {
            // Passes "!" as the format argument in place of a geofence title.
            stateText.setText(getString(R.string.geofence_transition_exit, "!"));
        }
    }

    public void onLocationServiceConnected() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onLocationServiceConnectionSuccessful");
        }
        if (stateText != null && userStateText != null) {
            // The connected text is overwritten with the enter text when the manager already has a
            // current geofence; the user state starts as walking.
            stateText.setText(getString(R.string.connected));
            userStateText.setText(getString(R.string.state_walking));
            if (geofenceManager.hasCurrentGeofence()) {
                stateText.setText(getString(R.string.geofence_transition_enter,
                                            geofenceManager.getCurrentGeofence().getTitle()));
            }
        }
    }

    public void onLocationServiceConnectionFailed() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onLocationServiceConnectionFailed");
        }
        if (stateText != null) {
            stateText.setText(getString(R.string.connection_failed));
        }
    }

    public void onLocationChanged(Location location) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: onLocationChanged: " + location);
        }
        // Without the map, neither the speed nor the camera is updated; the geofence retry below
        // still runs, but showGeofences returns while googleMap is null.
        if (googleMap != null) {
            if (speedText != null) {
                speedText.setText(getString(R.string.geo_speed,
                                            locationProvider.getInstantaneousSpeed(),
                                            locationProvider.getAverageSpeed()));
            }

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "geo-mode: onLocationChanged: move camera");
            }

            // newLatLng keeps the zoom set earlier by moveCamera or by the user.
            CameraUpdate update = CameraUpdateFactory.newLatLng(LocationUtils.toLatLng(location));
            googleMap.moveCamera(update);
        }
        // Drawing is retried on each update until a non-empty geofence list has been drawn.
        if (!hasGeofences) {
            showGeofences();
        }
    }
}
