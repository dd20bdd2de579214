package com.dradano.orderserv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        MainActivity activity = AppRunner.open(link.isEmpty() ? null : link);
        System.out.println("WebView loaded: " + AppRunner.loaded(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started activity: " + (started == null ? "none" : started.toUri(0)));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
