package com.dradano.orderserv.util;

import android.content.Context;

/**
 * App state kept for the life of the process.
 */
public final class AppDataManager {

    private static AppDataManager instance;
    private static boolean networkAvailable = true;

    private boolean forceUpdateNeeded;

    private AppDataManager() {
    }

    public static synchronized AppDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public boolean isForceUpdateNeeded() {
        return forceUpdateNeeded;
    }

    public void setForceUpdateNeeded(boolean forceUpdateNeeded) {
        this.forceUpdateNeeded = forceUpdateNeeded;
    }

    /**
     * Records whether the last page shown was online or the offline page.
     */
    public static void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }
}
