/*
 * Keeps the process-wide set of nearby geofences and tracks which one the device is currently
 * inside. updateGeofenceList replaces the set with the result of a database query around a
 * location. When the geo-mode policy preference is on, it first drops geofences outside their
 * display schedule, then reports whether the set changed. getGeofencingRequest turns the held set
 * into a Play services request. Entry and exit are recorded through setCurrentGeofence, either
 * from LocationService callbacks by id or from checkGeofenceTransition's own distance test, so
 * both paths share currentGeofence and previousGeofence.
 */
package com.alraro.lollicam.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.DisplayTime;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.GeofenceUtils;
import com.alraro.lollicam.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager implements LocationService.GeofenceListener {
	private static final String TAG = "b";

	private static GeofenceManager instance;
	/**
	 * Set only by the first getInstance call; contexts passed in later calls are ignored.
	 */
	private static Context context;

	/**
	 * Never null: starts empty and is only replaced by a non-empty list from updateGeofenceList.
	 */
	private List<GeofenceModel> geofences = new ArrayList<>();
	private GeofenceModel currentGeofence = null;
	/**
	 * The value currentGeofence held before the latest setCurrentGeofence call; it may be null
	 * after an exit, or equal to the current one if the same geofence was set twice.
	 */
	private GeofenceModel previousGeofence = null;

	/**
	 * Location that produced the last change of the geofence set; it stays unchanged while updates
	 * return the same ids.
	 */
	private Location lastLocation = null;

	private GeofenceManager() {}

	private static GeofenceManager createInstance(Context context) {
		if (instance == null) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logInfo(TAG, "geo-mode: create GeofenceManager instance.");

			instance = new GeofenceManager();
			GeofenceManager.context = context;
		}
		return instance;
	}

	public static GeofenceManager getInstance(Context context) {
		if (instance == null) {
			return createInstance(context);
		}
		return instance;
	}

	public List<GeofenceModel> getGeofences() {
		return geofences;
	}

	public boolean updateGeofenceList(Location location) {
		boolean isHdpi = DensityUtils.isHdpi(context);
		if (SLConfig.isLoggingEnabled())
			SLLog.logInfo(TAG, "geo-mode: updateGeofenceList " + isHdpi);

		// The config's getScaleX value for this screen density is the distance passed to the table
		// query.
		double radius = GeolocationManager.getInstance(context)
				.getConfig()
				.getScaleX(isHdpi);

		List<GeofenceModel> newGeofences = GeofenceTable.getGeofencesWithinDistance(context, location, radius);
		List<GeofenceModel> exceptGeofences = new ArrayList<>();
		if (AppPreferences.getInstance(context).isGeoModePolicy()) {
			// check display time of geofences
			for (GeofenceModel geofence : newGeofences) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug(TAG, "check display time of geofence. id=" + geofence.getGeoId() + ", title=" + geofence.getTitle());

				DisplayTime displayTime = geofence.getDisplayTime();
				if (displayTime != null) {
					boolean withinSchedule = displayTime.isWithinSchedule();
					if (!withinSchedule) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug(TAG, "geo-mode: exclude geofence=" + geofence.getGeoId());
						exceptGeofences.add(geofence);
					}
				}
			}
		}
		// Removing the collected entries after the loop avoids modifying newGeofences while
		// iterating it.
		newGeofences.removeAll(exceptGeofences);

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "geo-mode: updateGeofenceList: newGeofences(size)=" + newGeofences.size() + " currGeofences=" + geofences.size());

		if (newGeofences.isEmpty()) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logDebug(TAG, "geo-mode: updateGeofenceList: new geofence list is empty.");

			// An empty result leaves the previous list, current geofence and lastLocation
			// untouched, so the old set stays in use.
			return false;
		}

		boolean geofenceChanged = false;
		if (geofences.isEmpty()) {
			geofences = newGeofences;
			geofenceChanged = true;

		} else {
			// Sets count as equal when they have the same size and every held id is found among
			// the new ids: {A,B} against {B,A} is unchanged, while {A,B} against {A,C} or {A} is a
			// change. Order and other fields are not compared.
			boolean differ = false;
			if (geofences.size() == newGeofences.size()) {
				for (GeofenceModel geofence : geofences) {
					boolean exists = false;
					for (GeofenceModel newGeofence : newGeofences) {
						String id1 = newGeofence.getGeoId();
						String id2 = geofence.getGeoId();
						if (TextUtils.equals(id1, id2)) {
							exists = true;
						}
					}

					if (!exists) {
						differ = true;
						break;
					}
				}
			} else {
				differ = true;
			}

			if (differ) {
				this.geofences = newGeofences;
				geofenceChanged = true;
			}
		}

		if (geofenceChanged) {
			this.lastLocation = location;
		}

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "geo-mode: updateGeofenceList: geofenceChanged=" + geofenceChanged);

		return geofenceChanged;
	}

	public GeofencingRequest getGeofencingRequest() {
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "geo-mode: getGeofencingRequest");

		// Returns null rather than a request for an empty set, so callers must check for null
		// before registering.
		if (geofences == null || geofences.isEmpty()) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logDebug(TAG, "geo-mode: getGeofencingRequest: list=" + geofences);
			return null;
		}

		List<Geofence> newGeofences = GeofenceUtils.createGeofences(geofences);

		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// INITIAL_TRIGGER_ENTER makes Play services report an entry right away for geofences the
		// device is already inside when they are added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(newGeofences);

		return builder.build();
	}

	/**
	 * Searches only the held set by exact id; geoId must not be null, and an id not in the current
	 * set yields null.
	 */
	public GeofenceModel findGeofence(String geoId) {
		for (GeofenceModel geofence : geofences) {
			if (geoId.equals(geofence.getGeoId())) {
				return geofence;
			}
		}
		return null;
	}

	/**
	 * Always shifts the old current value into previous, even when the new value is the same
	 * geofence or null.
	 */
	public void setCurrentGeofence(GeofenceModel geofence) {
		this.previousGeofence = this.currentGeofence;
		this.currentGeofence = geofence;
	}

	public boolean hasCurrentGeofence() {
		return (this.currentGeofence != null);
	}

	public GeofenceModel getCurrentGeofence() {
		return currentGeofence;
	}

	public GeofenceModel getPreviousGeofence() {
		return previousGeofence;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	@Override
	public void onGeofenceSetup() {
	}

	@Override
	public void onGeofenceEnter(String geoId) {
		// An enter for an id no longer in the held set is ignored and leaves the current geofence
		// as it was.
		GeofenceModel geofence = findGeofence(geoId);
		if (geofence != null) {
			this.setCurrentGeofence(geofence);
		}
	}

	@Override
	public void onGeofenceExit(String geoId) {
		// Clears the current geofence whatever id is reported, so an exit from any geofence ends
		// the current one.
		this.setCurrentGeofence(null);
	}

	@Override
	public void onGeofenceDwell(String geoId) {
	}

	/**
	 * Distance-based alternative to the platform callbacks: returns true only when the location
	 * enters a geofence different from the current one. Staying inside or exiting returns false,
	 * though an exit still clears currentGeofence.
	 */
	public boolean checkGeofenceTransition(Location newLocation) {
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug(TAG, "geo-mode: checkGeofenceTransition");

		boolean networkGeoEvent = false;
		boolean stillInside = false;
		if (!geofences.isEmpty()) {
			// The first geofence in list order that contains the location decides. If an
			// earlier-listed geofence overlaps the current one, the device switches to it even
			// while still inside the current one.
			for (GeofenceModel geofence : geofences) {
				Location center = geofence.getLocation();
				double radius = geofence.getRadius();
				boolean within = LocationUtils.isWithinDistance(newLocation, center, radius);
				if (within) {
					// user has entered geofence
					if (currentGeofence == null || !TextUtils.equals(currentGeofence.getGeoId(), geofence.getGeoId())) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug(TAG, "geo-mode: checkGeofenceTransition: enter=" + geofence.getGeoId());

						setCurrentGeofence(geofence);
						networkGeoEvent = true;
						break;
					} else {
						// still inside the current geofence: no transition
						stillInside = true;
						break;
					}
				}
			}
		}

		// Both flags stay false when no held geofence contains the location, including when the
		// list is empty, so the current geofence is cleared.
		if (!networkGeoEvent && !stillInside) {
			// user might have exited the geofence
			if (currentGeofence != null) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug(TAG, "geo-mode: checkGeofenceTransition: exit=" + currentGeofence.getGeoId());

				setCurrentGeofence(null);
			}
		}

		return networkGeoEvent;
	}
}
