/*
 * Checks a plain launcher start. The bridge must be registered as "Android", and the start page
 * url must carry Base64 device JSON with platform "android" and an empty shortcut. Exactly four
 * dynamic shortcuts must be published, and the default notification channel must exist.
 */
package com.dradano.orderserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.pm.ShortcutManager;

import com.dradano.orderserv.util.WebAppInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensStartPageWithBridgeShortcutsAndChannel() throws Exception {
        MainActivity activity = AppRunner.open(null);

        assertTrue(Shadows.shadowOf(activity.view).getJavascriptInterface("Android") instanceof WebAppInterface);
        String url = AppRunner.loaded(activity);
        assertTrue(url, url.startsWith(AppRunner.START));
        JSONObject device = new JSONObject(AppRunner.startJson(url));
        assertEquals("android", device.getString("platform"));
        // A launcher start comes from no shortcut, so the device JSON holds an empty string here.
        assertEquals("", device.getString("shortcut"));
        assertEquals(4, activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
    }
}
