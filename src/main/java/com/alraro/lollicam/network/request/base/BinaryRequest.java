/*
 * A Volley request that hands the reply body on untouched as a ByteResponse. It keeps the raw
 * NetworkResponse so callers can read the status and headers afterwards.
 */
package com.alraro.lollicam.network.request.base;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public class BinaryRequest extends Request<ByteResponse> {

    private Response.Listener<ByteResponse> listener;
    private NetworkResponse response = null;

    public BinaryRequest(int method, String url, Response.Listener<ByteResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<ByteResponse> parseNetworkResponse(NetworkResponse networkResponse) {
        ByteResponse byteResponse = new ByteResponse(networkResponse.data);
        // Set during Volley's parsing step, so getNetworkResponse returns null until a reply has
        // been parsed.
        response = networkResponse;
        // Passes the request's existing cache entry instead of building one from this reply's
        // headers.
        return Response.success(byteResponse, getCacheEntry());
    }

    @Override
    protected void deliverResponse(ByteResponse byteResponse) {
        listener.onResponse(byteResponse);
    }

    public NetworkResponse getNetworkResponse() {
        return response;
    }
}
