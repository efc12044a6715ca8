/*
 * Converts the app's GeofenceModel list into Play Services Geofence objects, one per model and in
 * the same order. Each one uses the model's id, centre and radius, and watches for both entering
 * and leaving the region.
 */
package com.alraro.lollicam.utils;

import com.google.android.gms.location.Geofence;
import com.alraro.lollicam.models.GeofenceModel;

import java.util.ArrayList;
import java.util.List;

public class GeofenceUtils {

    public static List<Geofence> createGeofences(List<GeofenceModel> geofenceModels) {

        List<Geofence> geofenceList = new ArrayList<Geofence>();

        // An empty list returns an empty list; a null list throws from the loop.
        for (GeofenceModel geofenceModel : geofenceModels) {
            geofenceList.add(new Geofence.Builder()
                    .setRequestId(geofenceModel.getGeoId())
                    .setCircularRegion(geofenceModel.getLatitude(), geofenceModel.getLongitude(), geofenceModel.getRadius())
                    .setExpirationDuration(-1L) //유효기간 무한대.
                    .setTransitionTypes(3)
                    .build());
        }
        return geofenceList;
    }

}
