package com.dradano.orderserv.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.dradano.orderserv.MainActivity;

/**
 * The page's bridge, registered as "Android". Page scripts call it off the UI thread, so each
 * method hands on to the activity on the UI thread.
 */
public class WebAppInterface {

    private final MainActivity activity;

    public WebAppInterface(Context context, MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void signInWithGoogle(String returnUrl) {
        activity.runOnUiThread(() -> activity.signInWithGoogle(returnUrl));
    }

    @JavascriptInterface
    public void signInWithFB(String returnUrl) {
        activity.runOnUiThread(() -> activity.signInWithFB(returnUrl));
    }

    @JavascriptInterface
    public void ratingDialog() {
        activity.runOnUiThread(activity::ratingDialog);
    }

    @JavascriptInterface
    public void showUpdatePopup(String url) {
        activity.runOnUiThread(() -> activity.showUpdatePopup(url));
    }

    @JavascriptInterface
    public void reload() {
        activity.runOnUiThread(activity::reload);
    }
}
