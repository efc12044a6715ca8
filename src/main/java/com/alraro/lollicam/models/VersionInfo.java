/*
 * Read-only version notice filled by Gson from four JSON keys; UI_LOCK maps to a boolean that
 * stays false when the key is absent, and toString prints all four fields.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("version") private String version;
    @SerializedName("message") private String message;
    @SerializedName("url") private String url;
    @SerializedName("UI_LOCK") private boolean uiLock;

    @Override
    public String toString() {
        return "[version: " + version + ", message: " + message + ", url: " + url + ", UI_LOCK: " + uiLock + "]";
    }

    public String getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUiLock() {
        return uiLock;
    }
}
