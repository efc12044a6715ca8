/*
 * Answers whether the device has a usable network connection. A network type counts only when its
 * NetworkInfo exists, is available and is connected or connecting. isAnyNetworkAvailable accepts
 * Wi-Fi, mobile or WiMAX, while isWifiAvailable checks Wi-Fi alone.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isAnyNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for a type the device lacks, such as WiMAX on most phones,
        // so each result is checked before use.
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(connectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(connectivityManager.TYPE_WIFI);
        NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(connectivityManager.TYPE_WIMAX);

        boolean isMobileAvailable = false;
        boolean isMobileConnected = false;

        if (mobileInfo != null) {
            isMobileAvailable = mobileInfo.isAvailable();
            isMobileConnected = mobileInfo.isConnectedOrConnecting();
        } else {
            isMobileAvailable = false;
            isMobileConnected = false;
        }

        boolean isWifiAvailable = false;
        boolean isWifiConnected = false;

        if (wifiInfo != null) {
            isWifiAvailable = wifiInfo.isAvailable();
            isWifiConnected = wifiInfo.isConnectedOrConnecting();
        } else {
            isWifiAvailable = false;
            isWifiConnected = false;
        }

        boolean isWimaxAvailable = false;
        boolean isWimaxConnected = false;

        if (wimaxInfo != null) {
            isWimaxAvailable = wimaxInfo.isAvailable();
            isWimaxConnected = wimaxInfo.isConnectedOrConnecting();
        } else {
            isWimaxAvailable = false;
            isWimaxConnected = false;
        }

        // A type that is available but only disconnected does not count; for example, Wi-Fi
        // switched on but not joined to any network returns false for that branch.
        return (isWifiAvailable && isWifiConnected) || (isMobileAvailable && isMobileConnected) ||
                (isWimaxAvailable && isWimaxConnected);

    }

    public static boolean isWifiAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(connectivityManager.TYPE_WIFI);
        boolean isWifiAvailable = false;
        boolean isWifiConnected = false;

        if (wifiInfo != null) {
            isWifiAvailable = wifiInfo.isAvailable();
            isWifiConnected = wifiInfo.isConnectedOrConnecting();
        } else {
            isWifiAvailable = false;
            isWifiConnected = false;
        }

        // Same rule as in isAnyNetworkAvailable, so a missing Wi-Fi type returns false rather than
        // throwing.
        return isWifiAvailable && isWifiConnected ? true : false;
    }
}
