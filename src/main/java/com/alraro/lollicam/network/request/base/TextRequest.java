/*
 * A Volley string request that remembers the raw NetworkResponse seen while parsing, so callers
 * can read its status and headers.
 */
package com.alraro.lollicam.network.request.base;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class TextRequest extends StringRequest {

    private NetworkResponse networkResponse = null;
    private String body = null;

    public TextRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // getNetworkResponse stays null until this parsing step has run.
        networkResponse = response;
        return super.parseNetworkResponse(response);
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            return body.getBytes();
        }
        // When no text body is held, the body comes from StringRequest as usual.
        return super.getBody();
    }
}
