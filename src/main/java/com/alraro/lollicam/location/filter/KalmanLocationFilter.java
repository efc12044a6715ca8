package com.alraro.lollicam.location.filter;

import android.location.Location;

/**
 * Keeps one scalar filter each for latitude, longitude and altitude. Each filter is created on the
 * first location that feeds it, starting from that value with a rate of zero.
 */
public class KalmanLocationFilter {
	private Location filteredLocation;

	private ScalarKalmanFilter latFilter;
	private ScalarKalmanFilter lngFilter;
	private ScalarKalmanFilter altFilter;

	/**
	 * Feeds a location estimate into separate Kalman filters for latitude,
	 * longitude and altitude, weighting it by the location's accuracy.
	 */
	public void filter(Location location) {
		double accuracyMeters = location.getAccuracy();
		// accuracy converted from meters to degrees (1 meter = 1 / 111225 degrees)
		double accuracyDegrees = accuracyMeters * 8.99078444594291e-06;

		// After reset, a single predict step runs before the first update, so the first update
		// starts from the predicted covariance.
		if (latFilter == null) {
			// acceleration noise of 4 meters/second^2, in degrees
			latFilter = new ScalarKalmanFilter(1f, 3.596313778377164e-05);

			latFilter.reset(location.getLatitude(), 0, accuracyDegrees);

			latFilter.predict(0);
		}

		latFilter.update(location.getLatitude(), accuracyDegrees);

		double accuracy = 8.99078444594291e-06 *
				(accuracyMeters / Math.cos(Math.toRadians(location.getLatitude())));

		if (lngFilter == null) {
			lngFilter = new ScalarKalmanFilter(1f, 3.596313778377164e-05);

			lngFilter.reset(location.getLongitude(), 0, accuracy);

			lngFilter.predict(0);
		}

		lngFilter.update(location.getLongitude(), accuracy);

		// altFilter exists only once a location with altitude has arrived. getFilteredLocation
		// reads it only when the latest copy has altitude, so it is never null there.
		if (location.hasAltitude()) {
			if (altFilter == null) {
				// altitude is filtered in meters with an acceleration noise of 10
				altFilter = new ScalarKalmanFilter(1f, 10);
				altFilter.reset(location.getAltitude(), 0, accuracyMeters);
				altFilter.predict(0);
			}

			altFilter.update(location.getAltitude(), accuracyMeters);
		}

		// This is a raw copy. The filtered coordinates are written in getFilteredLocation.
		filteredLocation = new Location(location);
	}

	/**
	 * Retrieves the filtered location estimate.
	 *
	 * @return such location, else null if never filtered
	 */
	public Location getFilteredLocation() {
		// Each call runs predict(0) on every filter. Repeated calls without a new filter() move
		// the estimate by its rate and grow the uncertainty. The accuracy comes from the latitude
		// filter only.
		if (filteredLocation != null) {
			latFilter.predict(0);
			filteredLocation.setLatitude(latFilter.getEstimate());
			lngFilter.predict(0);
			filteredLocation.setLongitude(lngFilter.getEstimate());
			if (filteredLocation.hasAltitude()) {
				altFilter.predict(0);
				filteredLocation.setAltitude(altFilter.getEstimate());
			}

			// degrees back to meters
			filteredLocation.setAccuracy((float)(latFilter.getUncertainty() * 111225.0));
		}

		return filteredLocation;
	}
}
