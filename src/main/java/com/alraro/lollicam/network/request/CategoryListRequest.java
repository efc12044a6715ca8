/*
 * Fetches the default API info with a plain GET and, through BaseRequest.execute, parses the JSON
 * text into an ApiInfoModel with Gson. In contents test mode the URL gains a dev query flag.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfoModel;
import com.alraro.lollicam.network.request.base.TextRequest;
import com.alraro.lollicam.utils.NetworkHelper;

import org.json.JSONException;

public class CategoryListRequest extends BaseRequest<ApiInfoModel, String> {

    private Context context;
    private Gson gson;

    public CategoryListRequest(Context context) {
        this.context = context;
        // Date fields in the JSON must match this UTC millisecond pattern for Gson to fill them.
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    }

    @Override
    protected String getUrl() {
        // A null context leaves the URL null, which execute turns into a "making url failed!"
        // NetworkException.
        String url = null;
        if (context != null) {
            url = NetworkHelper.getDefaultApiUrl(context);

            boolean devMode = AppPreferences.getInstance(context).isContentsTestMode();
            if (devMode) {
                url += "?dev=true";
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(getTag(), "invalid context");
            }
        }
        return url;
    }

    @Override
    protected Request<String> createRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) throws JSONException {
        // Each attempt starts with a 5 s socket timeout, with up to two retries and backoff
        // multiplier 1, while execute waits at most 20 s overall; that limit is set here, before
        // the wait starts.
        int timeout = 5 * 1000;
        TextRequest request = new TextRequest(Request.Method.GET, url, listener, errorListener);
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeout, 2, 1f);
        request.setRetryPolicy(policy);

        setTimeout(20 * 1000);

        return request;
    }

    @Override
    protected ApiInfoModel parseResponse(String network) {
        // A null body logs an error and returns null; malformed JSON makes Gson throw, and execute
        // turns that into code 8888.
        ApiInfoModel model = null;
        if (network != null) {
            model = gson.fromJson(network, ApiInfoModel.class);
        }
        if (model == null) {
            SLLog.logErrorMessage(getTag(), "response is null.");
        }
        return model;
    }

    @Override
    protected RequestQueue getQueue() {
        return NetworkHelper.getRequestQueue(context);
    }

    @Override
    protected String getTag() {
        return "CategoryListRequest";
    }
}
