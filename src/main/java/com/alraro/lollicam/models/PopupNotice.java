/*
 * Read-only popup notice filled by Gson from JSON keys; it has no setters, so values come only
 * from deserialization. isBomb turns the string stored under the isBomb key into a boolean.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

public class PopupNotice {
    @SerializedName("id") private String id;
    @SerializedName("until") private long until;
    @SerializedName("type") private String type;
    @SerializedName("message") private String message;
    @SerializedName("url") private String url;
    @SerializedName("ok_button") private String okButton;
    @SerializedName("no_button") private String noButton;
    @SerializedName("isBomb") private String bomb;

    @Override
    public String toString() {
        // okButton and noButton are not printed.
        return "[id: " + id + ", until: " + until + ", type: " + type + ", message: " + message + ", url: " + url
            + ", isBomb: " + bomb + "]";
    }

    public String getId() {
        return id;
    }

    public long getUntil() {
        return until;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getOkButton() {
        return okButton;
    }

    public String getNoButton() {
        return noButton;
    }

    /**
     * Only the exact, case-sensitive string "YES" gives true; null, "yes" or "NO" all give false.
     */
    public boolean isBomb() {
        return bomb != null && bomb.equals("YES");
    }
}
