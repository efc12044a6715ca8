/*
 * Gson model of a geofence sync reply: the last sync time and a list of GeofenceModel entries.
 * toString logs the count, -1 when null, and then each geofence through its own toString.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeofenceSyncModel {

    /**
     * Long value of last_sync_at; it stays 0 when the key is absent.
     */
    @SerializedName("last_sync_at")
    private long lastSyncAt;

    @SerializedName("geofences")
    private ArrayList<GeofenceModel> geofences;


    public long getLastSyncAt() {
        return lastSyncAt;
    }

    public ArrayList<GeofenceModel> getGeofences() {
        return geofences;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("last_sync_at: ");
        builder.append(lastSyncAt);
        builder.append(", ");
        builder.append("geofences size: ");
        builder.append(geofences != null ? geofences.size() : -1);
        builder.append(", ");
        builder.append("geofences: ");
        builder.append(geofences);
        builder.append("]");
        return builder.toString();
    }
}
