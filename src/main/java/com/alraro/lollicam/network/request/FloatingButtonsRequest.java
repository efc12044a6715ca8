/*
 * Fetches the floating button configuration with a GET that carries an appInfo header and, through
 * BaseRequest.execute, parses the JSON text into a FloatingButtonConfigResponse. The URL is the
 * floating buttons endpoint followed by the app's query info, the UTC offset and, in contents test
 * mode, a dev mode flag.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FloatingButtonConfigResponse;
import com.alraro.lollicam.network.request.base.TextRequest;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

public class FloatingButtonsRequest extends BaseRequest<FloatingButtonConfigResponse, String> {

    private Context context;
    private Gson gson;
    private boolean devMode;

    public FloatingButtonsRequest(Context context) {
        this.context = context;
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        // Test mode is read once here, so a later preference change affects only request objects
        // created after it.
        this.devMode = AppPreferences.getInstance(context).isContentsTestMode();
    }

    @Override
    protected String getUrl() {
        // Parts are appended in a fixed order; a null context leaves the URL null and execute
        // fails with "making url failed!".
        String url = null;
        if (context != null) {
            url = NetworkHelper.getFloatingButtonsUrl(context);
            url += SLConfig.getQueryInfo();
            url += "&UTC=" + DensityUtils.getUtcOffset();

            if (devMode) {
                url += "&mode=dev_2";
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(getTag(), "invalid context");
            }
        }
        return url;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Request<String> createRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        int timeout = 5 * 1000;
        TextRequest request = new TextRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The returned map holds only the appInfo header, built from SLConfig each time
                // Volley asks for the headers.
                Map<String, String> params = new HashMap<>();
                params.put("appInfo", "" + SLConfig.getAppInfo(context));
                return params;
            }
        };
        // Same retry settings as the category request: 5 s initial timeout, two retries,
        // multiplier 1, under a 20 s overall wait.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, 2, 1f);
        request.setRetryPolicy(policy);

        setTimeout(20 * 1000);

        return request;
    }

    @Override
    protected FloatingButtonConfigResponse parseResponse(String network) {
        // A response whose status is not success is still returned after logging, so callers must
        // check isSuccess themselves; only a null body or a null Gson result gives null.
        FloatingButtonConfigResponse response = null;
        if (network != null) {
            response = gson.fromJson(network, FloatingButtonConfigResponse.class);
        }
        if (response != null) {
            if (response.isSuccess()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(getTag(), "response status is success. msg=" + response.getMessage());
                }

            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(getTag(), "response status is fail. msg=" + response.getMessage());
                }
            }

        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(getTag(), "response is null.");
            }

        }
        return response;
    }

    @Override
    protected RequestQueue getQueue() {
        return NetworkHelper.getRequestQueue(context);
    }

    @Override
    protected String getTag() {
        return "FloatingButtonsRequest";
    }
}
