/*
 * Builds the app's network access: one shared Volley RequestQueue over an HttpURLConnection stack
 * with a TLS socket factory, plus helpers that resolve endpoint URLs. Every URL helper uses the
 * same priority. When developer custom URLs are enabled in AppPreferences and the matching dev
 * hostname is non-empty, that hostname plus a fixed path wins. Otherwise the zip and thumbnail
 * helpers try a CDN base URL from preferences, and fall back to a string resource when that base
 * is empty. The other endpoints go straight to a string resource.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NetworkHelper {
    private final static String TAG = "o";

    /**
     * Created lazily on the first getRequestQueue call and returned on every later call, so all
     * requests share one queue and one socket factory.
     */
    private static RequestQueue requestQueue;
    private static RequestQueue fallbackRequestQueue;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Preferences are re-read on every URL call, but this queue and its socket stack are
            // built once and never rebuilt.
            requestQueue = Volley.newRequestQueue(context, new HurlStack(null, createSslSocketFactory()));
        }
        return requestQueue;
    }

    private static SSLSocketFactory createSslSocketFactory() {
        // Use the platform's default trust managers so server certificates are validated
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // If either exception below is thrown, the method logs it and returns null instead of
            // propagating it.
            sslContext.init(null, null, new java.security.SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "", e);
        } catch (KeyManagementException e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    public static String getZipBaseUrl(Context context) {
        return AppPreferences.getInstance(context).getApiUrlCdnZipFile();
    }

    public static String getThumbnailBaseUrl(Context context) {
        return AppPreferences.getInstance(context).getApiUrlCdnThumbnail();
    }

    public static String getFloatingButtonsUrl(Context context) {
        String url;
        AppPreferences pref = AppPreferences.getInstance(context);

        // Both conditions are needed: dev mode with an empty static hostname falls through to the
        // resource URL rather than producing a bare path like "/api/v1/floatingButtons".
        if (pref.isDevModeUrlCustomEnable() && !pref.getDevHostnameStatic().isEmpty()) {
            url = AppPreferences.getInstance(context).getDevHostnameStatic() + "/api/v1/floatingButtons";
        } else {
            url = context.getString(R.string.api_get_floatingbuttons);
        }

        return url;
    }

    public static String getZipUrl(Context context, String category) {
        String url;
        AppPreferences pref = AppPreferences.getInstance(context);

        if (pref.isDevModeUrlCustomEnable() && !pref.getDevHostnameContentsZipfile().isEmpty()) {
            // Example: dev zip hostname H and category "beauty" give H/beauty_android_enc.zip.
            url = AppPreferences.getInstance(context).getDevHostnameContentsZipfile() + "/" + category + "_android_enc.zip";
        } else {
            String baseUrl = getZipBaseUrl(context);
            // An empty CDN base means no CDN is configured, so the resource template receives the
            // category as its only format argument.
            if (baseUrl.isEmpty()) {
                url = context.getString(R.string.api_get_zip_file, category);
            } else {
                url = baseUrl + "/" + category + "_android_enc.zip";
            }
        }

        return url;
    }

    public static String getThumbnailUrl(Context context, String imageName, String category) {
        String url;
        AppPreferences pref = AppPreferences.getInstance(context);

        if (pref.isDevModeUrlCustomEnable() && !pref.getDevHostnameContentsThumbnail().isEmpty()) {
            // Thumbnails are grouped per category: hostname H, category "c" and image "x.png" give
            // H/c/x.png, and the CDN branch below builds the same shape.
            url = AppPreferences.getInstance(context).getDevHostnameContentsThumbnail() + "/" + category + "/" + imageName;
        } else {
            String baseUrl = getThumbnailBaseUrl(context);
            if (baseUrl.isEmpty()) {
                // The template is formatted with category first and image name second, in the same
                // order as the path built in the other branches.
                url = context.getString(R.string.api_get_thumbnail, category, imageName);
            } else {
                url = baseUrl + "/" + category + "/" + imageName;
            }
        }

        return url;
    }

    public static String getGeofenceUrl(Context context) {
        String url;
        AppPreferences pref = AppPreferences.getInstance(context);
        // Shares the static dev hostname with getFloatingButtonsUrl, so that one preference
        // redirects both endpoints.
        if (pref.isDevModeUrlCustomEnable() && !pref.getDevHostnameStatic().isEmpty()) {
            url = AppPreferences.getInstance(context).getDevHostnameStatic() + "/api/geo";
        } else {
            url = context.getString(R.string.api_get_geofence_list);
        }

        return url;
    }

    public static String getDefaultApiUrl(Context context) {
        AppPreferences pref = AppPreferences.getInstance(context);
        // Like the other URLs, an enabled dev mode with a dynamic hostname wins; otherwise the
        // fixed string is returned.
        if (pref.isDevModeUrlCustomEnable() && !pref.getDevHostnamesDynamic().isEmpty()) {
            return pref.getDevHostnamesDynamic() + "/api/v3/categories";
        }
        return "https://api.argear.io/api/v3/YOUR_API_KEY";
    }
}
