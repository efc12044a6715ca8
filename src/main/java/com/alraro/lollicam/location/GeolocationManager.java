/*
 * Owns the process-wide current location. Raw fixes go through updateCurrentLocation, which
 * accepts them only if the inner validator approves or force is set. Accepted fixes are smoothed
 * by a Kalman filter and the result is stored as currentLocation and in a five-entry history. The
 * validator compares each new fix against that filtered currentLocation, using thresholds from the
 * density-dependent OrientationHolder config. The same config supplies the location request
 * settings and, through getConfig, GeofenceManager's search radius; the speed getters derive km/h
 * from the history.
 */
package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.filter.KalmanLocationFilter;
import com.alraro.lollicam.location.orientation.DefaultLocationConfig;
import com.alraro.lollicam.location.orientation.OrientationHolder;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class GeolocationManager {
	private static GeolocationManager instance;
	/**
	 * Captured by the first getInstance call only; the validator and createLocationRequest read it
	 * for the density check.
	 */
	private static Context appContext;

	private Location currentLocation = null;
	private OrientationHolder config = new DefaultLocationConfig();

	private LocationValidator validator;
	private KalmanLocationFilter kalmanFilter;

	private List<GeolocationListener> listeners;
	/**
	 * Filtered locations, oldest first, never more than five; the speed getters read it.
	 */
	private ArrayList<Location> recentLocations = new ArrayList<>();

	public interface GeolocationListener {
	}

	private GeolocationManager() {
		this.listeners = new ArrayList<>();
		this.kalmanFilter = new KalmanLocationFilter();
		this.validator = new LocationValidator();
	}

	private static GeolocationManager createInstance(Context context) {
		if (instance == null) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("GeolocationManager", "geo-mode: create GeolocationManager instance.");

			instance = new GeolocationManager();
			appContext = context;
		}
		return instance;
	}

	public static GeolocationManager getInstance(Context context) {
		if (instance == null) {
			return createInstance(context);
		}
		return instance;
	}

	public boolean addListener(GeolocationListener listener) {
		return this.listeners.add(listener);
	}

	public Location getCurrentLocation() {
		return this.currentLocation;
	}

	public OrientationHolder getConfig() {
		return this.config;
	}

	private class LocationValidator {
		public LocationValidator() {
		}

		/**
		 * Checks run in a fixed order and the first decisive one wins: zero coordinates, no
		 * current location, movement under one meter, large time gap, implied speed, then
		 * accuracy.
		 */
		public boolean isValidLocation(Location newLocation) {
			boolean isHdpi = DensityUtils.isHdpi(appContext);

			// A fix at exactly 0,0 is rejected even as the very first fix, because this check
			// comes before the empty-current case that accepts anything.
			if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
				// ignore zero-coordinates
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: location lat=0, lng=0");
				return false;
			}

			if (currentLocation == null) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: current location is empty");
				return true;
			}

			double distance = LocationUtils.distanceMeters(newLocation, currentLocation);
			// Under a meter of movement is rejected before time or accuracy are considered.
			if (distance < 1) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: distance of locations is less than a meter.");
				return false;
			}

			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: distance=" + distance + "(m)");

			long timeDelta = newLocation.getTime() - currentLocation.getTime();
			// getOrientationX is also the request interval in createLocationRequest, which Play
			// services reads in milliseconds, so the window is ten intervals. With 5000, a fix
			// more than 50000 ms newer is accepted outright and one more than 50000 ms older is
			// rejected.
			boolean isSignificantlyNewer = timeDelta > config.getOrientationX(isHdpi) * 10;
			boolean isSignificantlyOlder = timeDelta < config.getOrientationX(isHdpi) * -10;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: new location is significantly newer." + timeDelta);

				return true;
			} else if (isSignificantlyOlder) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: new location is significantly older." + timeDelta);

				return false;
			}

			// Speed implied by the jump from the stored filtered location; above 100 km/h the fix
			// is rejected even though its time gap was inside the window.
			double instantaneousSpeed = LocationUtils.calculateSpeedKmh(currentLocation, newLocation);
			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: location speed=" + newLocation.getSpeed() + "(km/h)");

			if (instantaneousSpeed > 100) { // move more than 100 km/h
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: instantaneous speed is significantly faster. (" + instantaneousSpeed + " km/h)");

				return false;
			} else {
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: valid instantaneous speed=" + instantaneousSpeed + "(km/h)");
			}

			// Accuracy is a radius, so a negative delta means the new fix is tighter. The cast
			// truncates toward zero: 20.0 against 19.4 gives 0, which counts as neither more nor
			// less accurate.
			int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > config.getZoomFactor(isHdpi) * 100.0F;
			boolean isFromSameProvider = LocationUtils.isSameProvider(newLocation, currentLocation);

			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo("GeolocationManager", "geo-mode: isValidLocation: accuracyDelta=" + accuracyDelta);

			// With current accuracy 20 m, a new 12 m fix gives -8 and is accepted. A new 30 m fix
			// gives 10 and is accepted only if newer, no more than getZoomFactor times 100 worse,
			// and from the same provider. An equal-accuracy fix must be newer.
			if (isMoreAccurate) {
				return true;
			}
			else if (isNewer && !isLessAccurate) {
				return true;
			}
			else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				return true;
			}
			return false;
		}
	}

	public boolean updateCurrentLocation(Location newLocation, boolean force) {
		// The validator is evaluated even when force is set; force then overrides a rejection, so
		// a forced fix at 0,0 is still stored.
		if (validator.isValidLocation(newLocation) || force) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logDebug("GeolocationManager", "geo-mode: updateCurrentLocation: update location. (valid) location=" + newLocation +
						", speed=" + Math.round(newLocation.getSpeed() * 100) / 100.0);

			// The filter keeps state across calls, so each accepted fix shifts later estimates;
			// the raw fix itself is never stored.
			kalmanFilter.filter(newLocation);
			// 칼만 필터링한 경도/위도 사용
			Location filteredLocation = kalmanFilter.getFilteredLocation();
			if (SLConfig.isLoggingEnabled())
				SLLog.logDebug("GeolocationManager", "geo-mode: updateCurrentLocation: kalman filtered location=" + filteredLocation);

			// Later validation compares against this smoothed location rather than the last raw
			// fix.
			currentLocation = filteredLocation;

			// keep at most the five most recent locations
			if (recentLocations.size() >= 5) {
				recentLocations.remove(0);
			}
			recentLocations.add(filteredLocation);
			return true;
		}

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("GeolocationManager", "geo-mode: do not update location. (not valid)");

		return false;
	}

	public LocationRequest createLocationRequest() {
		boolean isHdpi = DensityUtils.isHdpi(appContext);

		LocationRequest locationRequest = new LocationRequest();
		// Interval, fastest interval and priority all come from the same density-dependent config.
		locationRequest.setInterval(config.getOrientationX(isHdpi));
		locationRequest.setFastestInterval(config.getOrientationY(isHdpi));
		locationRequest.setPriority(config.getZoomLevel(isHdpi));

		return locationRequest;
	}

	public double getInstantaneousSpeed() {
		double speed = 0;
		int size = recentLocations.size();
		if (size > 1) {
			// Uses only the last two filtered fixes, passing the newest first.
			speed = LocationUtils.calculateSpeedKmh(recentLocations.get(size - 1) , recentLocations.get(size - 2));
		} else if (size == 1) {
			// With one stored fix, the device-reported speed in meters per second is converted to
			// km/h by 3.6, so 10 m/s gives 36; with none the result is 0.
			speed = currentLocation.getSpeed() * 3.6;
		}
		return speed;
	}

	public double getAverageSpeed() {
		double averageSpeed = 0;

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("GeolocationManager", "getAverageSpeed: receivedLocations size=" + recentLocations.size());

		int size = recentLocations.size();
		if (size > 1) {
			// Averages over up to five stored fixes; the single-fix and empty cases fall back as
			// in getInstantaneousSpeed.
			averageSpeed = LocationUtils.averageSpeed(recentLocations);
		} else if (size == 1) {
			averageSpeed = currentLocation.getSpeed() * 3.6;
		}
		return averageSpeed;
	}
}
