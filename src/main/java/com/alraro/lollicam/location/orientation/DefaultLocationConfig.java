package com.alraro.lollicam.location.orientation;

/**
 * The location settings the managers read. The primary snapshot holds the frequent settings, the
 * secondary the relaxed ones:
 * orientationX = update interval (ms), orientationY = fastest interval (ms),
 * zoomLevel = LocationRequest priority (100 high accuracy, 102 balanced power),
 * mirrored = also request the GPS provider, scaleX = geofence search radius (km, the unit of
 * GeofenceTable.getGeofencesWithinDistance), scaleY = distance (m) to move before the geofence
 * list is refreshed.
 */
public class DefaultLocationConfig extends OrientationHolder {

	public DefaultLocationConfig() {
		primarySnapshot.orientationX = 10000;
		primarySnapshot.orientationY = 5000;
		primarySnapshot.zoomLevel = 100;
		primarySnapshot.mirrored = true;
		primarySnapshot.scaleX = 10.0;
		primarySnapshot.scaleY = 1000.0;

		secondarySnapshot.orientationX = 60000;
		secondarySnapshot.orientationY = 30000;
		secondarySnapshot.zoomLevel = 102;
		secondarySnapshot.mirrored = false;
		secondarySnapshot.scaleX = 10.0;
		secondarySnapshot.scaleY = 1000.0;
	}
}
