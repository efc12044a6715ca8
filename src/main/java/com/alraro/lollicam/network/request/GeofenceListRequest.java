/*
 * Fetches the geofence list from the server through Volley and turns the JSON reply into a
 * GeofenceSyncModel. getUrl builds a GET address from the configured geofence endpoint, the shared
 * query string and a reverseGeocode country. createRequest adds the device's current latitude and
 * longitude as headers and sets the retry policy. parseResponse maps the JSON through Gson into a
 * GeofenceListResponse and returns its content only when the status reports success. Every hook
 * uses the Context given at construction, including getQueue for the shared request queue.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;
import android.location.Location;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.location.GeofenceDeserializer;
import com.alraro.lollicam.location.GeolocationManager;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.GeofenceSyncModel;
import com.alraro.lollicam.network.request.BaseRequest;
import com.alraro.lollicam.network.request.base.JsonObjectRequest;
import com.alraro.lollicam.network.response.GeofenceListResponse;
import com.alraro.lollicam.utils.NetworkHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GeofenceListRequest extends BaseRequest<GeofenceSyncModel, JSONObject> {

    private Context context;
    private Gson gson;
    private String countryCode;

    public GeofenceListRequest(Context context, String countryCode) {
        this.context = context;
        // One Gson instance is built per request. The date format matches timestamps with
        // milliseconds and a literal Z suffix, and GeofenceDeserializer reads Geometry values
        // instead of Gson's reflection.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceDeserializer())
                .create();
        this.countryCode = countryCode;
    }

    @Override
    protected String getUrl() {
        // Stays null when there is no Context, so the caller then gets a null URL.
        String append = null;
        if (context != null) {
            // The locale country is only used when no usable countryCode was passed in.
            String iso = Locale.getDefault().getCountry().toUpperCase();

            // Fall back to the device locale's country when no country code was given
            String reverseGeocode = (countryCode != null && !countryCode.isEmpty()) ? countryCode : iso;

            StringBuilder builder = new StringBuilder();
            // Example: a countryCode of KR gives the geofence URL, then the query info, then
            // &reverseGeocode=KR. A null or empty countryCode puts the upper-cased locale country
            // there instead.
            append = builder.append(NetworkHelper.getGeofenceUrl(context))
                    .append(SLConfig.getQueryInfo())
                    .append("&reverseGeocode=")
                    .append(reverseGeocode)
                    .toString();
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("GeofenceListRequest", "invalid context");
            }
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("GeofenceListRequest", "url=" + append);
        }

        return append;
    }

    @Override
    protected Request<JSONObject> createRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The location is read inside getHeaders, when Volley asks for the headers, not
                // when the request is created.
                Location location = GeolocationManager.getInstance(context).getCurrentLocation();

                headers.put("lol-latitude", String.valueOf(location.getLatitude()));
                headers.put("lol-longitude", String.valueOf(location.getLongitude()));

                return headers;
            }
        };

        // Volley waits 5000 ms and retries up to 2 times. With the default backoff multiplier of
        // 1, each retry adds the current timeout to itself, so the attempts wait 5000, 10000 and
        // 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        setTimeout(20000);

        return request;
    }

    @Override
    protected GeofenceSyncModel parseResponse(JSONObject jsonObject) {
        // A null JSON object, a missing status or a status code below zero each end in a null
        // result, logged only when logging is enabled.
        GeofenceListResponse response = null;

        if (jsonObject != null) {
            // The JSONObject is turned back into text so that Gson, with the adapters registered
            // above, can map it onto GeofenceListResponse.
            response = gson.fromJson(jsonObject.toString(), GeofenceListResponse.class);
        }

        GeofenceSyncModel geofenceSyncModel = null;

        if (response != null) {
            if (response.isSuccess()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(GeofenceListRequest.this.getTag(), "geo-mode: response status is success. msg=" + response.getMessage());
                }

                geofenceSyncModel = response.getContent();
            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(GeofenceListRequest.this.getTag(), "geo-mode: response status is fail. msg=" + response.getMessage());
                }
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(GeofenceListRequest.this.getTag(), "geo-mode: response is null.");
            }
        }

        return geofenceSyncModel;
    }

    @Override
    protected com.android.volley.RequestQueue getQueue() {
        return NetworkHelper.getRequestQueue(context);
    }

    @Override
    protected String getTag() {
        return "GeofenceListRequest";
    }
}
