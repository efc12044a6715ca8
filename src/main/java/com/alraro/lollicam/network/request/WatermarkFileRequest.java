/*
 * Downloads a watermark file from a URL the caller supplies and wraps the bytes and a guessed file
 * name in a FileData. The constructor only stores the URL and Context. getUrl derives the name
 * into fileName, which parseResponse reads, so the name is set only once getUrl has run.
 * createRequest sends an appInfo header and uses the same 10000 ms retry settings as
 * ItemFileRequest.
 */
package com.alraro.lollicam.network.request;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FileData;
import com.alraro.lollicam.network.request.BaseRequest;
import com.alraro.lollicam.network.request.base.BinaryRequest;
import com.alraro.lollicam.network.request.base.ByteResponse;
import com.alraro.lollicam.utils.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

public class WatermarkFileRequest extends BaseRequest<FileData, ByteResponse> {

    private Context context;
    private String url;
    private String fileName;

    public WatermarkFileRequest(Context context, String url) {
        if (SLConfig.isLoggingEnabled()) {
            // getTag returns a constant string, so calling it here works before the fields are
            // assigned.
            SLLog.logDebug(WatermarkFileRequest.this.getTag(), "url=" + url);
        }
        this.url = url;
        this.context = context;
    }

    @Override
    protected String getUrl() {
        // A null URL is returned as it is and leaves fileName null.
        if (url != null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            fileName  = URLUtil.guessFileName(url, null, fileExtension);
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(WatermarkFileRequest.this.getTag(), "invalid url.");
            }
        }
        return url;
    }

    @Override
    protected Request<ByteResponse> createRequest(String url, Response.Listener<ByteResponse> listener, Response.ErrorListener errorListener) {
        final BinaryRequest request = new BinaryRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("appInfo", "" + SLConfig.getAppInfo(context));
                return headers;
            }
        };

        // 10000 ms with Volley's default single retry. The retry waits 20000 ms under a backoff
        // multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        setTimeout(20000);
        return request;
    }

    @Override
    protected FileData parseResponse(ByteResponse byteResponse) {
        // Returns null for a null byte response. Otherwise the name is whatever getUrl stored.
        return (byteResponse != null) ? new FileData(byteResponse.getData(), fileName) : null;
    }

    @Override
    protected RequestQueue getQueue() {
        return NetworkHelper.getRequestQueue(context);
    }

    @Override
    protected String getTag() {
        return "WatermarkFileRequest";
    }
}
