package com.dradano.orderserv.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PrefManager {

    private static final String PREFS = "app_prefs";
    private static final String DEVICE_ID = "device_id";

    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A random id made on the first call and kept, so every later call returns the same one.
     */
    public String getDeviceId() {
        String id = prefs.getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }
}
