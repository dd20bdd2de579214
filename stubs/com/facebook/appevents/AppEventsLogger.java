/*
 * Stand-in for the Facebook SDK's AppEventsLogger (no Facebook service is reachable here): events
 * go to the log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public final class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static void augmentWebView(WebView webView, Context context) {
        Log.d(TAG, "pixel events of " + webView.getClass().getSimpleName() + " joined for "
                + context.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, packageName + ": " + eventName);
    }
}
