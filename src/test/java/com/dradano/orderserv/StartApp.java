package com.dradano.orderserv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher, or a tapped link (-Dlink=...), would and prints what it shows:
 * mvn -q test -Dtest=StartApp [-Dlink=LINK]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity activity = controller.get();
            System.out.println("WebView loaded: " + shadowOf(activity.view).getLastLoadedUrl());
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started activity: " + (started == null ? "none" : started.toUri(0)));
            System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
