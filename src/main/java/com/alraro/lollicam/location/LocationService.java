/*
 * Runs an Android service that takes location fixes from Google Play services fused location and
 * falls back to the platform LocationManager when the client connection fails or is suspended.
 * Every fix goes through onLocationChanged, which updates the shared helper, informs bound
 * callbacks, refreshes the geofence list held by GeofenceManager and registers it with Play
 * services. Transitions come in two ways: as intents handled by handleCommand, or from local
 * checks while no geofence registration has succeeded. Either way they become check-ins,
 * notifications and listener calls. Setup runs in this order: onCreate, then a background task
 * that builds and connects the client, then onConnected, which starts updates and geofences.
 */
package com.alraro.lollicam.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.SLTask;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.data.DisplayTime;
import com.alraro.lollicam.database.tables.GeoCheckInTable;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.notification.NotificationHelper;
import com.alraro.lollicam.location.orientation.OrientationHolder;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.LocationUtils;
import com.alraro.lollicam.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementing the fused-location LocationListener lets requestGoogleLocationUpdate and
 * removeGoogleLocationUpdate pass this service itself as the receiver. Settings-check results
 * arrive in onResult through ResultCallback<LocationSettingsResult>.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, com.google.android.gms.location.LocationListener,
        GeolocationManager.GeolocationListener {
    /**
     * One binder serves every client. Its getService hands out this instance so bound components
     * can register callbacks and call the public request methods.
     */
    private final IBinder binder = new LocationBinder();

    /**
     * Both managers are assigned only inside setupGoogleApi's background task. onLocationChanged,
     * requestGeofencesSetup and updateAndRequestGeofenceSetup dereference them without null
     * checks, so they expect that task to have run.
     */
    private GeolocationManager locationHelper;
    private GeofenceManager geofenceManager;

    private GoogleApiClient apiClient;
    private LocationSettingsRequest settingsRequest;

    /**
     * Holds the last failure that offered a resolution, so addConnectionCallback can replay it to
     * late subscribers. setupGoogleLocationAndGeofence sets it back to null once updates are
     * requested.
     */
    private ConnectionResult connectionResult;
    /**
     * Set on the first failure that carries a non-null getResolution(). The shown code never clears it, so
     * every later failure goes straight to the Android fallback.
     */
    private boolean connectionFailureHandled = false;
    /**
     * Never reset in the shown code, so only the first suspension in the service's lifetime gets a
     * reconnect attempt.
     */
    private boolean reconnectAttempted = false;

    /**
     * Lists: add() accepts duplicates, so a callback registered twice is notified twice, and
     * remove() drops one occurrence. Callbacks are notified in registration order.
     */
    private List<LocationCallback> locationCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Unlike the other two lists this is a plain ArrayList. A ConnectionCallback therefore must
     * not add or remove connection callbacks from inside a notification, or the for-each loop's
     * fail-fast iterator throws ConcurrentModificationException.
     */
    private List<ConnectionCallback> connectionCallbacks = new ArrayList<>();
    /**
     * geofenceManager itself is added here by setupGoogleApi, so it receives the same enter,
     * dwell, exit and setup notifications as bound clients.
     */
    private List<GeofenceListener> geofenceListeners = new CopyOnWriteArrayList<>();

    /**
     * Raised for the duration of setupGoogleLocationAndGeofence and lowered at its end on every
     * path, including when the call found it already raised.
     */
    private boolean apiRequesting = false;
    /**
     * Becomes true only when a geofence add reports success, and no shown path sets it back. While
     * false, onLocationChanged checks transitions locally instead.
     */
    private boolean geofenceConnected = false;
    /**
     * Raised just before addGeofences and lowered by its result callback or by a
     * SecurityException. While it is true, further setup calls only log "already requested".
     */
    private boolean geofenceRequesting = false;

    /**
     * Set by enableMockLocationOnly and never cleared here. While true, local transition checks
     * run even after geofences are registered.
     */
    private boolean mockLocationOnly = false;

    /**
     * Both are assigned only by requestAndroidLocationUpdate, so removeAndroidLocationUpdate has
     * nothing to undo until the fallback has been used.
     */
    private LocationManager locationManager;
    private LocationListener androidLocationListener;

    @Override
    public void onCreate() {
        // StrictMode is enabled only when logging and analytics are both enabled. The VM policy's
        // penaltyDeath means a leaked SQLite cursor or closeable then kills the process rather
        // than only logging.
        if (SLConfig.isLoggingEnabled() && SLConfig.isAnalyticsEnabled()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()       // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        super.onCreate();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onCreate");
        }
        // setupGoogleApi only queues work, so onCreate returns before the client, the managers or
        // the settings request exist.
        setupGoogleApi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onStartCommand: intent=" + intent);
        }
        handleCommand(intent);
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending, so no null-intent restart is expected.
        return Service.START_NOT_STICKY;
    }

    private void setupGoogleApi() {
        // The null checks make repeated calls reuse the existing helper, manager, client and
        // settings request. Only connect() is repeated each time.
        ThreadUtils.execute2(new SLTask() {
            @Override
            public void doWork() {
                if (locationHelper == null) {
                    locationHelper = GeolocationManager.getInstance(getApplicationContext());
                    // Registering as a GeolocationManager listener ties this service to the shared
                    // helper instance that also stores the current location used across this
                    // class.
                    locationHelper.addListener(LocationService.this);
                }

                if (geofenceManager == null) {
                    geofenceManager = GeofenceManager.getInstance(getApplicationContext());
                    addGeofenceListener(geofenceManager);
                }

                // GoogleApiClient
                if (apiClient == null) {
                    // This service fills both callback roles, so the onConnected, onConnectionSuspended
                    // and onConnectionFailed overrides below receive the client's events.
                    apiClient = new GoogleApiClient.Builder(LocationService.this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(LocationService.this)
                            .addOnConnectionFailedListener(LocationService.this)
                            .build();
                }

                // setup settings request and connect
                if (settingsRequest == null) {
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                    // The settings check is built from the same createLocationRequest that
                    // requestGoogleLocationUpdate later uses, so the check covers the request that
                    // will actually be made.
                    builder.addLocationRequest(locationHelper.createLocationRequest());
                    settingsRequest = builder.build();
                }

                // Outcomes arrive asynchronously in onConnected or onConnectionFailed. Calling
                // connect() on a client that is already connected or connecting is expected to
                // have no effect.
                apiClient.connect();
            }
        });
    }

    private void handleCommand(final Intent intent) {
        // Intent handling runs off the calling thread, so onStartCommand returns immediately. Only
        // the geofence transition action is acted on, and a null intent or action ends the task
        // silently.
        ThreadUtils.execute2(new SLTask() {
            @Override
            public void doWork() {
                if (intent != null) {
                    String action = intent.getAction();
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("LocationService", "geo-mode: handleCommand: action=" + action);
                    }

                    if (action == null) {
                        return;
                    }

                    if (action.equals("com.alraro.lollicam.ACTION_GEOFENCE_TRANSITION")) {
                        // The intent was fired by the PendingIntent from
                        // createGeofencePendingIntent, and fromIntent reads the transition and the
                        // triggering geofences out of its extras.
                        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

                        // Events whose hasError() is true are dropped without notifying anyone.
                        // Transition codes other than 1, 2 and 4 fall through the switch silently.
                        if (event.hasError()) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logErrorMessage("LocationService", "geo-mode: handleCommand: Received geofence event with error.");
                            }
                            return;
                        }

                        // 1: enter, 4: dwell, 2: exit
                        switch (event.getGeofenceTransition()) {
                            case 1: {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("LocationService", "geo-mode: handleCommand: geofence transition [ENTER]");
                                }
                                // Each triggering geofence is handled separately, in the order the
                                // event lists them. Its request ID is used as the geofence id that
                                // notifyOnEnterGeofence looks up in GeofenceTable.
                                for (Geofence fence : event.getTriggeringGeofences()) {
                                    notifyOnEnterGeofence(fence.getRequestId());
                                }
                            }
                            break;

                            case 4: {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("LocationService", "geo-mode: handleCommand: geofence transition [DWELL]");
                                }
                                for (Geofence fence : event.getTriggeringGeofences()) {
                                    notifyOnDwellGeofence(fence.getRequestId());
                                }
                            }
                            break;

                            case 2: {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("LocationService", "geo-mode: handleCommand: geofence transition [EXIT]");
                                }
                                for (Geofence fence : event.getTriggeringGeofences()) {
                                    notifyOnExitGeofence(fence.getRequestId());
                                }
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onBind");
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onUnbind");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onDestroy");
        }

        // Both sources are stopped. Each removal does nothing when its source was not started.
        removeGoogleLocationUpdate();
        removeAndroidLocationUpdate();

        // Geofences are unregistered only if a registration once succeeded. The removal call uses
        // a PendingIntent built the same way as the one used to add them.
        if (geofenceConnected) {
            removeGeofencesSetup();
        }

        // Kept last, because the client removals above run only while isGoogleApiConnected() is true.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onConnected");
        }

        // The settings check is not awaited. Its verdict reaches onResult later, while location
        // and geofence setup proceed at once on the line below.
        if (settingsRequest != null) {
            LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest).setResultCallback(this);
        }
        // Runs after every successful connect, including the reconnect that follows a first
        // suspension, so updates and geofences are requested again on each connection.
        setupGoogleLocationAndGeofence();
    }

    @Override
    public void onConnectionSuspended(int flag) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onConnectionSuspended. flag=" + flag);
        }
        // The first suspension calls connect() once more. Any later one switches to the Android
        // LocationManager.
        if (!reconnectAttempted) {
            apiClient.connect();
            reconnectAttempted = true;
        } else {
            requestAndroidLocationUpdate();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: onConnectionFailed. msg=" + connectionResult.getResolution());
        }

        // A failure carrying getResolution() is stored and offered once to the connection callbacks for
        // resolution. Callbacks added later receive it too, until a successful setup clears it. A
        // second failure, or one without getResolution(), drops to Android updates.
        if (!connectionFailureHandled && (connectionResult.getResolution() != null)) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: onConnectionFailed: try to resolve an error and try to reconnect.");
            }
            this.connectionResult = connectionResult;
            notifyConnectionResolution(this.connectionResult);
            connectionFailureHandled = true;
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: onConnectionFailed: failed twice. using android location instead google api.1");
            }
            // requestAndroidLocationUpdate first removes any earlier platform registration, so
            // repeated failures replace the listener instead of stacking several.
            requestAndroidLocationUpdate();
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // Only the three codes named in the log messages are handled. Of them, only the
        // "Resolution Required" case reaches callbacks, through onStatusResolution, so a UI can
        // start the resolution. Any other code is ignored.
        switch (status.getStatusCode()) {
            case 0: {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onResult: Success");
                }
                break;
            }

            case 6: {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onResult: Resolution Required");
                }
                notifyStatusResolution(status);
                break;
            }

            case 8502: {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onResult: Settings Change Unavailable");
                }
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The body runs as a background task, so fused updates, the platform listener, seeding
        // from getLastLocation and enableMockLocationOnly can all call this from any thread.
        ThreadUtils.execute2(new SLTask() {
            @Override
            public void doWork() {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onLocationChanged");
                }
                // A fix is dropped only when all three tests hold. For example, with
                // mockLocationOnly true, the mock preference on and a real fix, it is dropped.
                // With the preference off, the same fix is processed.
                if (mockLocationOnly && AppPreferences.getInstance(getApplicationContext()).isGeoModeMockLocation() && (!LocationUtils.isMockLocation(location))) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("LocationService", "geo-mode: onLocationChanged: ignore real location (mock location only mode)");
                    }
                    return;
                }

                // updateCurrentLocation decides whether the fix is accepted. When it returns
                // false, no callback, geofence refresh or transition check follows.
                if (locationHelper.updateCurrentLocation(location, mockLocationOnly)) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("LocationService", "geo-mode: onLocationChanged: update location");
                    }
                    // Callbacks receive the helper's stored location, while the geofence steps
                    // below use the raw fix passed in.
                    Location currentLocation = locationHelper.getCurrentLocation();

                    notifyLocationCallbacks(currentLocation);

                    Location lastLocation = geofenceManager.getLastLocation();
                    boolean inBackground = DensityUtils.isInBackground(getApplicationContext());
                    // The list is refreshed when geofenceManager has no previous location yet, or
                    // when the new fix is farther from it than the threshold returned by getScaleY
                    // for the current background state.
                    if (lastLocation == null || LocationUtils.isFartherThan(location, lastLocation, locationHelper.getConfig().getScaleY(inBackground))) {
                        if (geofenceManager.updateGeofenceList(location)) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("LocationService", "geo-mode: onLocationChanged: update geofences");
                            }
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("LocationService", "geo-mode: onLocationChanged: request geofence setup.");
                            }
                            // Setup listeners are told even when requestGeofencesSetup skipped the
                            // request because the client was not connected or a request was still
                            // pending.
                            requestGeofencesSetup();
                            notifyGeofenceSetupRequired();
                        }
                    }

                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("LocationService", "geo-mode: onLocationChanged: geofenceConnected " + geofenceConnected);
                    }

                    // Local checks stand in for Play services transitions until a registration
                    // succeeds. Mock-only mode keeps them running, because only local checks are
                    // fed by the mock fixes passed in here.
                    if (!geofenceConnected || mockLocationOnly) {
                        // If this returns true, an enter is reported for the current geofence. If
                        // it returns false, an exit is reported only when a previous geofence
                        // exists and there is no current one. With previous A and current B,
                        // nothing is reported.
                        if (geofenceManager.checkGeofenceTransition(location)) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("LocationService", "geo-mode: geofence transition [enter]");
                            }
                            GeofenceModel geofence = geofenceManager.getCurrentGeofence();
                            notifyOnEnterGeofence(geofence.getGeoId());
                        } else {
                            GeofenceModel curr = geofenceManager.getCurrentGeofence();
                            GeofenceModel prev = geofenceManager.getPreviousGeofence();
                            if (prev != null && curr == null) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("LocationService", "geo-mode: geofence transition [exit]");
                                }
                                notifyOnExitGeofence(prev.getGeoId());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Called from onConnected and publicly. Updates are requested first. Geofences are registered,
     * the stored failure is cleared and onApiConnected is sent only if that request succeeded.
     */
    public void setupGoogleLocationAndGeofence() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: setupGoogleLocationAndGeofenceService: apiRequesting=" + apiRequesting);
        }
        if (!apiRequesting) {
            apiRequesting = true;
            if (requestGoogleLocationUpdate()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: setupGoogleLocationAndGeofenceService: request geofence setup.");
                }
                requestGeofencesSetup();
                // Clearing the stored failure makes addConnectionCallback give later subscribers
                // onApiConnected instead of the old resolution.
                connectionResult = null;
                notifyConnectionCallbacksRequest();
            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("LocationService", "geo-mode: setupGoogleLocationAndGeofenceService: google location update failed. ");
                }
            }
        }
        apiRequesting = false;
    }

    /**
     * This isConnected() check gates every client call below. When it returns false, those calls become
     * logged no-ops.
     */
    public boolean isGoogleApiConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Does nothing before setupGoogleApi has built the client, or while isConnecting() or isConnected() is true.
     */
    public void connectGoogleApi() {
        if (apiClient != null && !(apiClient.isConnecting()) && !(apiClient.isConnected())) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: connectGoogleApi");
            }
            apiClient.connect();
        }
    }

    /**
     * State is replayed before the callback is stored. A stored failure takes priority over a live
     * connection, and with neither the callback waits for the next notification. ArrayList.add
     * returns true, so the result is always true.
     */
    public boolean addConnectionCallback(ConnectionCallback callback) {
        if (connectionResult != null) {
            callback.onConnectionResolution(connectionResult);
        } else if (isGoogleApiConnected()) {
            callback.onApiConnected();
        }
        return connectionCallbacks.add(callback);
    }

    public boolean removeConnectionCallback(ConnectionCallback callback) {
        return connectionCallbacks.remove(callback);
    }

    private void notifyConnectionCallbacksRequest() {
        for (ConnectionCallback connectionCallback : connectionCallbacks) {
            connectionCallback.onApiConnected();
        }
    }

    private void notifyStatusResolution(Status status) {
        for (ConnectionCallback connectionCallback : connectionCallbacks) {
            connectionCallback.onStatusResolution(status);
        }
    }

    private void notifyConnectionResolution(ConnectionResult connectionResult) {
        for (ConnectionCallback connectionCallback : connectionCallbacks) {
            connectionCallback.onConnectionResolution(connectionResult);
        }
    }

    /**
     * A current location, if the helper has one, is delivered synchronously on the caller's thread
     * before registration. Later updates come from the background task in onLocationChanged.
     */
    public boolean addLocationCallback(LocationCallback callback) {
        if (locationHelper != null) {
            Location current = locationHelper.getCurrentLocation();
            if (current != null) {
                callback.onLocationUpdate(current);
            }
        }
        return locationCallbacks.add(callback);
    }

    public boolean removeLocationCallback(LocationCallback callback) {
        return locationCallbacks.remove(callback);
    }

    private void notifyLocationCallbacks(Location location) {
        for (LocationCallback callback : locationCallbacks) {
            callback.onLocationUpdate(location);
        }
    }

    /**
     * Unlike the other two add methods, nothing is replayed here, and a listener hears only
     * transitions that happen after it is added.
     */
    public boolean addGeofenceListener(GeofenceListener listener) {
        return geofenceListeners.add(listener);
    }

    public boolean removeGeofenceListener(GeofenceListener listener) {
        return geofenceListeners.remove(listener);
    }

    /**
     * Enter handling runs in this order: schedule filter, check-in record, optional user
     * notification, listener calls, analytics. A geofence dropped by the filter gets none of the
     * later steps.
     */
    private void notifyOnEnterGeofence(String geofenceId) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: id=" + geofenceId);
        }

        GeofenceModel geofence = GeofenceTable.getGeofence(getApplicationContext(), geofenceId);
        // The lookup result is used without a null check, so every id reaching this method must
        // exist in GeofenceTable.
        DisplayTime displayTime = geofence.getDisplayTime();

        // The schedule filter applies only when the policy preference is on and the geofence has a
        // DisplayTime. With the policy on and a display time outside its schedule, the enter is
        // ignored. With the policy off, the schedule is never consulted.
        if ((AppPreferences.getInstance(getApplicationContext()).isGeoModePolicy()) && (displayTime != null && !displayTime.isWithinSchedule())) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: exclude geofence=" + geofence.getGeoId());
            }
            return;
        }
        GeoCheckInTable.recordCheckIn(getApplicationContext(), geofenceId);

        if (DensityUtils.isInBackground(getApplicationContext()) && AppPreferences.getInstance(getApplicationContext()).isNotificationUse()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: on background");
            }

            // With the policy preference off, every enter notifies. With it on, only a geofence
            // whose isStarted() is true does.
            if (!AppPreferences.getInstance(getApplicationContext()).isGeoModePolicy() || geofence.isStarted()) {
                if (DensityUtils.isBannerNotificationEnabled(getApplicationContext())) {
                    // Below Lollipop (API 21), the legacy notification is paired with the heads-up
                    // activity. From Lollipop on, the banner notification is shown alone.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: send banner notification (lower than lollipop)");
                        }
                        NotificationHelper.showLegacyNotification(getApplicationContext(), geofenceId, geofence.getMessage());
                        showHeadsUpNotification(geofence);
                    } else {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: send banner notification. fence=" + geofence.getTitle());
                        }
                        NotificationHelper.showBannerNotification(getApplicationContext(), geofenceId, geofence.getMessage());
                    }
                } else {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: send popup notification. fence=" + geofence.getTitle());
                    }
                    // When banner notifications are not enabled, the legacy notification is shown
                    // along with the popup activity.
                    NotificationHelper.showLegacyNotification(getApplicationContext(), geofenceId, geofence.getMessage());
                    showGeoPopup(geofence);
                }

                // Reached after each of the three notification paths, and only when one of them
                // ran.
                GeofenceTable.postponeNotification(getApplicationContext(), geofenceId);
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: notifyOnEnterGeofence: on foreground");
            }
        }

        for (GeofenceListener listener : geofenceListeners) {
            listener.onGeofenceEnter(geofenceId);
        }
        Analytics.sendEventWithLabel("Geo", "Geofence_Enter", geofenceId);
    }

    /**
     * Started from a Service, so FLAG_ACTIVITY_NEW_TASK is needed to launch an activity.
     * MULTIPLE_TASK lets each heads-up open in a task of its own.
     */
    private void showHeadsUpNotification(GeofenceModel geofence) {
        Intent intent = new Intent();
        intent.setClassName("com.alraro.lollicam", "com.alraro.lollicam.activity.PushHeadsUpActivity");
        intent.putExtra("KeyText", geofence.getMessage());
        intent.putExtra("KeyImage", geofence.getThumbnailUrl());
        intent.putExtra("KeyGeofence", geofence.getGeoId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }

    private void showGeoPopup(GeofenceModel geofence) {
        Intent intent = new Intent();
        intent.setClassName("com.alraro.lollicam", "com.alraro.lollicam.activity.GeoPopupActivity");
        intent.putExtra("KeyMessage", geofence.getMessage());
        intent.putExtra("KeyGeofence", geofence.getGeoId());
        // CLEAR_TOP removes any activities stacked above an existing popup in its task, rather
        // than piling up new popups.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A dwell only reaches listeners. It records no check-in, shows no notification and sends no
     * analytics event.
     */
    private void notifyOnDwellGeofence(String geofenceId) {
        for (GeofenceListener listener : geofenceListeners) {
            listener.onGeofenceDwell(geofenceId);
        }
    }

    /**
     * Exits skip the schedule filter and the check-in, telling listeners first and then sending
     * the analytics event.
     */
    private void notifyOnExitGeofence(String geofenceId) {
        for (GeofenceListener listener : geofenceListeners) {
            listener.onGeofenceExit(geofenceId);
        }
        Analytics.sendEventWithLabel("Geo", "Geofence_Exit", geofenceId);
    }

    private void notifyGeofenceSetupRequired() {
        for (GeofenceListener listener : geofenceListeners) {
            listener.onGeofenceSetup();
        }
    }

    /**
     * Returns true only when the client is connected and the request did not throw a
     * SecurityException for missing permission. If the helper holds no location yet, the fused
     * provider's last known fix is fed through onLocationChanged, so callbacks need not wait for
     * the first update.
     */
    public boolean requestGoogleLocationUpdate() {
        if (isGoogleApiConnected()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: requestGoogleLocationUpdate");
            }
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationHelper.createLocationRequest(), this);
                if (locationHelper.getCurrentLocation() == null) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    if (location != null) {
                        SLLog.logDebug("LocationService", "geo-mode: requestGoogleLocationUpdate: getLastLocation=" + location);
                        onLocationChanged(location);
                    }
                }
                return true;
            } catch (SecurityException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("LocationService", "geo-mode: requestGoogleLocationUpdate: SecurityException occurred.");
                }
            }
        }
        return false;
    }

    /**
     * Does nothing once the client has disconnected, which is why onDestroy calls this before
     * disconnect.
     */
    public void removeGoogleLocationUpdate() {
        if (isGoogleApiConnected()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: removeGoogleLocationUpdate");
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void requestAndroidLocationUpdate() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: requestAndroidLocationUpdate");
        }
        removeAndroidLocationUpdate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        androidLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onLocationChanged(native) location=" + location);
                }
                LocationService.this.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onProviderEnabled: provider=" + provider);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: onProviderDisabled: provider=" + provider);
                }
            }
        };
        try {
            boolean inBackground = DensityUtils.isInBackground(getApplicationContext());
            OrientationHolder orientation = locationHelper.getConfig();
            // In LocationManager.requestLocationUpdates the second argument is the minimum time
            // between updates in milliseconds and the third the minimum distance in metres. Here
            // they are getOrientationX and 1.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, orientation.getOrientationX(inBackground), 1, androidLocationListener);
            if (orientation.isMirrored(inBackground)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, orientation.getOrientationX(inBackground), 1, androidLocationListener);
            }
        } catch (SecurityException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("LocationService", "geo-mode: requestAndroidLocationUpdate: SecurityException occurred.");
            }
        } catch (IllegalArgumentException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("LocationService", "geo-mode: requestAndroidLocationUpdate: IllegalArgumentException occurred.");
            }
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void removeAndroidLocationUpdate() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: removeAndroidLocationUpdate");
        }
        try {
            if (locationManager != null) {
                // androidLocationListener is always assigned together with locationManager, so it
                // is set whenever this branch runs.
                locationManager.removeUpdates(androidLocationListener);
            }
        } catch (SecurityException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("LocationService", "geo-mode: removeAndroidLocationUpdate: SecurityException occurred.");
            }
        }
    }

    /**
     * A registration is sent only when the manager returns a request, the client is connected and
     * no earlier request is pending. On success geofenceConnected turns true, which turns off the
     * local transition checks in onLocationChanged.
     */
    public void requestGeofencesSetup() {
        final GeofencingRequest geofences = geofenceManager.getGeofencingRequest();
        if (geofences != null && isGoogleApiConnected() && !geofenceRequesting) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: requestGeofencesSetup: " + geofences);
            }
            geofenceRequesting = true;
            try {
                // add geofences
                LocationServices.GeofencingApi.addGeofences(
                        apiClient,
                        geofences,
                        createGeofencePendingIntent()
                ).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("LocationService", "geo-mode: requestGeofencesSetup: setup successful");
                            }
                            geofenceConnected = true;
                            geofenceRequesting = false;
                        } else {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("LocationService", "geo-mode: requestGeofencesSetup: setup failed");
                            }
                            geofenceRequesting = false;
                        }
                    }
                });

            } catch (SecurityException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("LocationService", "geo-mode: requestGeofenceSetup: SecurityException occurred.");
                }
                geofenceRequesting = false;
            }
        } else if (!(isGoogleApiConnected())) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: requestGeofencesSetup: location service is not connected.");
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: requestGeofencesSetup: already requested.");
            }
        }
    }

    public void removeGeofencesSetup() {
        if (isGoogleApiConnected()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("LocationService", "geo-mode: removeGeofencesSetup");
            }
            // Removing by PendingIntent unregisters every geofence added with that intent. The
            // returned result is not awaited.
            LocationServices.GeofencingApi.removeGeofences(
                    apiClient,
                    createGeofencePendingIntent()
            );
        }
    }

    /**
     * Each call uses the same action and request code 0, so it matches the intent used when
     * adding, which removal depends on. FLAG_UPDATE_CURRENT replaces the extras of any existing
     * match. Transitions then come back through onStartCommand.
     */
    private PendingIntent createGeofencePendingIntent() {
        return PendingIntent.getService(
                this,
                0,
                new Intent("com.alraro.lollicam.ACTION_GEOFENCE_TRANSITION"),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * The given position goes through onLocationChanged. It is dropped only if it is not a mock fix and
     * the mock-only preference is also on.
     */
    public void enableMockLocationOnly(Location mockLocation) {
        // The flag is set before the call, so the mock-only filter already applies to this fix.
        // The filter runs on the background task after this method returns.
        mockLocationOnly = true;
        onLocationChanged(mockLocation);
    }

    public void updateAndRequestGeofenceSetup() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LocationService", "geo-mode: updateAndRequestGeofenceSetup");
        }
        // The list is rebuilt around the helper's current location. When it changes, geofences are
        // registered again through requestGeofencesSetup.
        if (geofenceManager.updateGeofenceList(locationHelper.getCurrentLocation())) {
            requestGeofencesSetup();
        } else {
            // With the list unchanged and empty, there is nothing to watch, so the service stops
            // itself. Unlike onLocationChanged, a successful update here does not call
            // notifyGeofenceSetupRequired.
            if (geofenceManager.getGeofences().isEmpty()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("LocationService", "geo-mode: updateAndRequestGeofenceSetup: empty geofence targets. stop location service.");
                }
                stopSelf();
            }
        }
    }

    /**
     * Called from the background task in onLocationChanged, and once synchronously from
     * addLocationCallback on the caller's thread.
     */
    public interface LocationCallback {
        void onLocationUpdate(Location location);
    }

    /**
     * onApiConnected follows a successful update request or comes at registration while connected.
     * onStatusResolution carries the settings check's "Resolution Required" status.
     * onConnectionResolution carries a resolvable connection failure.
     */
    public interface ConnectionCallback {
        void onApiConnected();
        void onStatusResolution(Status status);
        void onConnectionResolution(ConnectionResult connectionResult);
    }

    /**
     * Enter, dwell and exit come from Play services intents. Enter and exit also come from local
     * checks. Enter arrives only after the schedule filter in notifyOnEnterGeofence passes.
     * onGeofenceSetup follows a list refresh in onLocationChanged.
     */
    public interface GeofenceListener {
        void onGeofenceSetup();
        void onGeofenceEnter(String geofenceId);
        void onGeofenceDwell(String geofenceId);
        void onGeofenceExit(String geofenceId);
    }

    /**
     * Valid only while the service lives. Clients reach this instance directly, so the binder
     * works for callers in the same process.
     */
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
