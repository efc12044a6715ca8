/*
 * Provides geometry and speed helpers over android.location.Location. Distance uses the haversine
 * formula on a sphere of radius 6,371 km. The speed methods divide that distance by the absolute
 * time between fixes, in hours. The remaining helpers compare providers and convert to and from
 * LatLng.
 */
package com.alraro.lollicam.utils;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LocationUtils {

    public static boolean isSameProvider(@NonNull  Location prev, @NonNull Location current) {
        // Two null providers count as the same provider; a null previous provider with a non-null
        // current one does not.
        if (prev.getProvider() == null) return current.getProvider() == null;
        return prev.getProvider().equals(current.getProvider());
    }

    public static boolean isWithinDistance(Location location, Location location2, double distance) {
        // The boundary is inclusive here and exclusive in isFartherThan, so exactly one of the two
        // is true for any distance that is not NaN.
        return distanceMeters(location, location2) <= distance;
    }

    public static boolean isFartherThan(Location location, Location location2, double distance) {
        return distanceMeters(location, location2) > distance;
    }

    /**
     * Haversine distance.
     *
     * @param location  One location
     * @param location2 Another
     * @return The distance between them, in meters
     */
    public static double distanceMeters(Location location, Location location2) {
        double lat1 = Math.toRadians(location.getLatitude());
        double lat2 = Math.toRadians(location2.getLatitude());
        double dLat = Math.toRadians(location2.getLatitude() - location.getLatitude());
        double dLon = Math.toRadians(location2.getLongitude() - location.getLongitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1) * Math.cos(lat2) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: one degree of latitude gives dLat 0.017453 rad, a about 7.615e-5, and c about
        // 0.017453, which times the radius is about 111,195 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Earth radius in meters
        return 6.371E06 * c;
    }

    /**
     * Return speed in km/h
     *
     * @param location  One location
     * @param location2 Another
     * @return Km/h
     */
    public static double calculateSpeedKmh(Location location, Location location2) {
        double meters = distanceMeters(location, location2);
        double kms = meters / 1000;

        // Timestamps are in milliseconds; dividing by 3,600,000 turns them into hours, and the
        // sign is dropped so argument order does not matter.
        double time = (location.getTime() - location2.getTime()) / 3600000.0;
        if (time < 0) {
            time *= -1;
        }

        // Example: 1,000 m between fixes 60,000 ms apart is 1 km / (1/60 h) = 60 km/h; equal
        // timestamps divide by zero and give Infinity, or NaN when the distance is also zero.
        double speed = kms / time;
        return speed;
    }

    /**
     * Calculates the average speed for a sequence of points.
     * @return depending on origin, average speed in km/h
     */
    public static double averageSpeed(List<Location> points) {
        double distance = 0, timeGap = 0, speed = 0.0f;

        // Sums each consecutive pair, so the result reflects the path length through every point,
        // not the straight line from first to last.
        for (int i = 0; i < points.size() - 1; i++) {
            Location p = points.get(i);
            distance += LocationUtils.distanceMeters(p, points.get(i + 1));

            double gap = (points.get(i + 1).getTime() - points.get(i).getTime());
            if (gap < 0)
                gap *= -1;
            timeGap += gap;
        }

        // Example: points 1,000 m apart in total with 120,000 ms of gaps give 1 km / (1/30 h) = 30
        // km/h.
        if (timeGap > 0) {
            double s = distance / 1000.0;
            double time = timeGap / 3600000.0;
            speed = s / time;
        } else if (!points.isEmpty()) {
            speed = points.get(0).getSpeed() * 3.6;
        }

        return speed;
    }

    public static Location toLocation(String provider, LatLng latLng) {
        // Only latitude and longitude are set, so time, speed and accuracy keep their defaults and
        // the speed helpers should not be fed these objects.
        Location location = new Location(provider);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static boolean isMockLocation(Location location) {
        // TextUtils.equals accepts a null provider, which yields false.
        return TextUtils.equals(location.getProvider(), "mock_provider");
    }
}
