/*
 * Robolectric helpers that build MainActivity from a launcher or link intent, drain the main
 * looper so posted work finishes, and read the WebView's state through its shadows. START is the
 * prefix the tests expect on the start page url; the rest of that url is Base64-encoded device
 * JSON.
 */
package com.dradano.orderserv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.dradano.orderserv.util.WebAppInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity as the launcher or a tapped link does, and reads what it loaded. */
final class AppRunner {

    static final String START = "https://app-host.example/mobileapp/appurl/";

    private AppRunner() {
    }

    /**
     * A null link gives a launcher intent. Any other string becomes the data of a VIEW intent,
     * even a string with no scheme.
     */
    static Intent link(String link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume; idle then runs whatever was
        // posted during those steps.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity open(String link) {
        return launch(link(link)).get();
    }

    static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) shadowOf(activity.view).getJavascriptInterface("Android");
    }

    /**
     * Works only in tests that run with RecordingWebView installed as a shadow, as LinksTest does;
     * otherwise the result is not that type.
     */
    static RecordingWebView web(MainActivity activity) {
        return Shadow.extract(activity.view);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.view).getLastLoadedUrl();
    }

    /** The device JSON that a start URL carries. */
    static String startJson(String url) {
        // Decodes whatever follows START with NO_WRAP, so the url must begin with START.
        return new String(Base64.decode(url.substring(START.length()), Base64.NO_WRAP));
    }
}
