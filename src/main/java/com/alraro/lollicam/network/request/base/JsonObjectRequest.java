/*
 * Volley's JSON object request with a fixed null request body, which also remembers the raw
 * NetworkResponse so callers can read its status and headers after parsing.
 */
package com.alraro.lollicam.network.request.base;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONObject;

public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    private NetworkResponse networkResponse = null;

    public JsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The null argument is the JSON request body, so no body is sent.
        super(method, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Stored before Volley parses the JSON, so the raw response is kept even when parsing
        // fails.
        networkResponse = response;
        return super.parseNetworkResponse(response);
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }
}
