/*
 * Passes two WebView chrome callbacks out of the view: geolocation prompts go to the
 * LocationListener, and file inputs store the page's callback in a public field of MainActivity
 * before asking it to open its chooser. The activity then holds that callback and has to answer it
 * later. Which field is set depends on which file-input form the WebView calls.
 */
package com.dradano.orderserv.util;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dradano.orderserv.MainActivity;

/**
 * Hands a page's geolocation prompt to the listener and its file inputs to the activity's chooser.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private final MainActivity activity;
    private final LocationListener locationListener;

    public CustomWebChromeClient(MainActivity activity, LocationListener locationListener) {
        this.activity = activity;
        this.locationListener = locationListener;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        locationListener.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Stored before the chooser opens, so the activity can hand the picked files back.
        // Returning true tells the WebView that this client handles the request.
        activity.uploadMessageAboveL = filePathCallback;
        activity.openImageChooserActivity();
        return true;
    }

    /**
     * The file input form of WebViews before Lollipop.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The older form's single-Uri callback goes into its own field.
        activity.uploadMessage = uploadMsg;
        activity.openImageChooserActivity();
    }
}
