/*
 * Process-wide singleton that reads the user profile from the database once, in its constructor,
 * and returns that profile's token from getUrl, or an empty string when no profile or token
 * exists. getInstance keeps the application context of the first caller, and later changes to the
 * stored user are not picked up.
 */
package com.alraro.lollicam.models.contents;

import android.content.Context;

import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.models.UserProfile;

public class UrlProvider {

    private static UrlProvider instance;

    private UserProfile baseUrl;
    private final Context context;

    private UrlProvider(Context context) {
        this.context = context;
        this.baseUrl = PixbeeDatabaseHelper.getInstance(context).getUser(context);
    }

    public synchronized static UrlProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UrlProvider(context.getApplicationContext());
        }

        return instance;
    }

    public String getUrl() {
        if (baseUrl == null || baseUrl.getToken() == null) {
            return "";
        }

        return baseUrl.getToken();
    }
}
