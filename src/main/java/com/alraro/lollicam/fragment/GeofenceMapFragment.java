package com.alraro.lollicam.fragment;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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
 */
public class GeofenceMapFragment extends BaseFragment implements OnMapReadyCallback {

    public static final String TAG = "j";

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    private GeolocationManager locationProvider;
    private LocationService locationService;
    private GeofenceManager geofenceManager;

    private TextView stateText;
    private TextView userStateText;
    private TextView speedText;
    private LinearLayout testingContainer;
    private Button mapToggleButton;

    private View mapView;
    private boolean hasGeofences = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_googlemap, container, false);

        // The map is a child fragment declared in the layout; getMapAsync calls onMapReady once it
        // has loaded.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        speedText = (TextView) view.findViewById(R.id.geo_speed_text);
        stateText = (TextView) view.findViewById(R.id.geo_state_text);
        userStateText = (TextView) view.findViewById(R.id.geo_user_state_text);

        testingContainer = (LinearLayout) view.findViewById(R.id.geo_testing_container);

        mapToggleButton = (Button) view.findViewById(R.id.geo_map_button);
        mapView = view.findViewById(R.id.viewMap);

        mapFragment.getMapAsync(this);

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

        // A SecurityException from this call is printed and ignored, so geofences, camera and
        // long-click handling are still set up.
        try {
            googleMap.a(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Draws geofences as soon as the map exists. If the manager had none yet,
        // onLocationChanged retries.
        showGeofences();

        getFragmentManager().beginTransaction().show(mapFragment).commitAllowingStateLoss();

        // Without a known location the camera starts at a fixed coordinate.
        Location loc = locationProvider.getCurrentLocation();
        if (loc != null) {
            moveCamera(LocationUtils.toLatLng(loc));
        } else {
            moveCamera(new LatLng(37.609811, 126.975451));
        }

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onMapReady: setOnMapLongClickListener");
        }

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // With mock locations enabled, a long press feeds a synthetic fix at the pressed
                // point to the location service. Otherwise it is only logged.
                if (AppPreferences.getInstance(appContext).isMockLocationEnabled()) {
                    // Create mock location.
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: onMapLongClick: setMockLocation=" + latLng);
                    }

                    Location mockLocation = LocationUtils.toLocation("mock_provider", latLng);
                    mockLocation.setAccuracy(0);
                    // setElapsedRealtimeNanos exists only from API 17.
                    if (Build.VERSION.SDK_INT >= 17) {
                        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    mockLocation.setTime(System.currentTimeMillis());

                    // Speed is derived from the provider's last fix to this point.
                    mockLocation.setSpeed(
                            (float) LocationUtils.calculateSpeedKmh(
                                    locationProvider.getCurrentLocation(),
                                    mockLocation
                                   )
                                         );

                    locationService.enableMockLocationOnly(mockLocation);
                } else {
                    if (SLConfig.isDebug()) {
                        SLLog.d(TAG, "geo-mode: onMapLongClick: " + latLng);
                    }
                }
            }
        });
    }


    /**
     * Each call adds the shapes again. hasGeofences stops the retries from onLocationChanged once
     * at least one was drawn. An empty list leaves it false, so retries go on.
     */
    public void showGeofences() {
        if (googleMap == null || geofenceManager == null) return;

        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: showGeofencesToGoogleMap");
        }

        List<GeofenceModel> geofences = geofenceManager.getGeofences();
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: showGeofencesToGoogleMap " + geofences.size());
        }

        for (GeofenceModel geoModel : geofences) {
            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: add geofence to map. id=" + geoModel.getGeoId() + ", title=" + geoModel.getTitle());
            }
            googleMap.a(geoModel.getCircleOptions());
            googleMap.a(geoModel.getMarkerOptions());
        }

        if (!geofences.isEmpty()) {
            hasGeofences = true;
        }
    }

    public void moveCamera(LatLng latLng) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: move camera: " + latLng);
        }

        // Requires googleMap to be set. Zoom level 15.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15.0F);
        googleMap.a(cameraUpdate);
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
            stateText.setText(getString(R.string.geofence_transition_exit, "!"));
        }
    }

    public void onLocationServiceConnected() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onLocationServiceConnectionSuccessful");
        }
        if (stateText != null && userStateText != null) {
            stateText.setText(getString(R.string.connected));
            userStateText.setText(getString(R.string.state_walking));
            // geofenceManager must be set once the views exist. An active geofence replaces the
            // "connected" text.
            if (geofenceManager.hasCurrentGeofence()) {
                stateText.setText(getString(R.string.geofence_transition_enter,
                                            geofenceManager.getCurrentGeofence().getTitle()));
            }
        }
    }

    public void onLocationServiceConnectionFailed() {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "onLocationServiceConnectionFailed");
        }
        if (stateText != null) {
            stateText.setText(getString(R.string.connection_failed));
        }
    }

    public void onLocationChanged(Location location) {
        if (SLConfig.isDebug()) {
            SLLog.d(TAG, "geo-mode: onLocationChanged: " + location);
        }
        if (googleMap != null) {
            if (speedText != null) {
                speedText.setText(getString(R.string.geo_speed,
                                            locationProvider.getInstantaneousSpeed(),
                                            locationProvider.getAverageSpeed()));
            }

            if (SLConfig.isDebug()) {
                SLLog.d(TAG, "geo-mode: onLocationChanged: move camera");
            }

            // Only recenters; newLatLng keeps the current zoom.
            CameraUpdate update = CameraUpdateFactory.newLatLng(LocationUtils.toLatLng(location));
            googleMap.a(update);
        }
        // Also runs before the map is ready, where showGeofences returns at once.
        if (!hasGeofences) {
            showGeofences();
        }
    }
}
