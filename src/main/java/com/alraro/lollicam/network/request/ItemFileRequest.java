/*
 * Downloads a content item's file as raw bytes and pairs them with a file name guessed from the
 * download address. Instances are built only through the static create factory. getUrl picks the
 * address and, as a side effect, stores the guessed name that parseResponse later puts into the
 * FileDataModel, so getUrl has to run before parseResponse for the name to be set. createRequest
 * sends an appInfo header and sets a 10000 ms retry policy.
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
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FileDataModel;
import com.alraro.lollicam.network.request.BaseRequest;
import com.alraro.lollicam.network.request.base.BinaryRequest;
import com.alraro.lollicam.network.request.base.ByteResponse;
import com.alraro.lollicam.utils.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

public class ItemFileRequest extends BaseRequest<FileDataModel, ByteResponse> {

    private Context context;
    private ContentItem item;
    private String fileUrl;
    private String fileName;

    private ItemFileRequest(Context context, ContentItem item) {
        this.context = context;
        this.item = item;
        // fileUrl holds the item's id. A null item leaves it null, and getUrl then returns null.
        this.fileUrl = (item != null) ? item.id : null;
    }

    public static ItemFileRequest create(Context context, ContentItem item) {
        return new ItemFileRequest(context, item);
    }

    @Override
    protected String getUrl() {

        String url = null;

        // Both a Context and an item id are required. Otherwise the URL stays null and the bad
        // parameters are logged.
        if (context != null && fileUrl != null) {
            if (item != null) {
                // The download address is the item's videoUrl, not its id.
                url = item.videoUrl;
            } else {
                url = NetworkHelper.getZipUrl(context, fileUrl);
                url += SLConfig.getQueryInfo();
            }

            // fileName is derived here from the last part of the URL and kept for parseResponse.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            fileName = URLUtil.guessFileName(url, null, fileExtension);
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("ItemFileRequest", "invalid param " + context + " " + fileUrl);
            }
        }

        return url;
    }

    @Override
    protected Request<ByteResponse> createRequest(String url, Response.Listener<ByteResponse> listener, Response.ErrorListener errorListener) {
        final BinaryRequest request = new BinaryRequest(
                Request.Method.GET,
                url,
                listener,
                errorListener
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Concatenating with an empty string turns whatever getAppInfo returns into text
                // for the header value.
                headers.put("appInfo", "" + SLConfig.getAppInfo(context));
                return headers;
            }
        };

        // Starts at 10000 ms with Volley's default retry count of one. With a multiplier of 1, the
        // retry waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        setTimeout(20000);
        return request;
    }

    @Override
    protected FileDataModel parseResponse(ByteResponse byteResponse) {
        // A null byte response gives a null model. Otherwise the body bytes are paired with the
        // name stored by getUrl.
        return (byteResponse != null) ? new FileDataModel(byteResponse.getData(), fileName) : null;
    }

    @Override
    protected RequestQueue getQueue() {
        return NetworkHelper.getRequestQueue(context);
    }

    @Override
    protected String getTag() {
        return "ItemFileRequest";
    }
}
