package com.dradano.orderserv.util;

import android.os.Build;

import com.dradano.orderserv.models.UserData;

import org.json.JSONObject;

public final class Utility {

    private Utility() {
    }

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The string value of key, or null when the object is null or the key is missing or null.
     */
    public static String getValueForKey(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /**
     * This device's data for the site, with the shortcut the app was opened from ("" for none).
     */
    public static UserData getDeviceData(String shortcut) {
        return new UserData("android", Build.VERSION.RELEASE, Build.MODEL, shortcut);
    }
}
