/*
 * Lets the chrome client pass on a page's geolocation prompt, with its origin and callback.
 */
package com.dradano.orderserv.util;

import android.webkit.GeolocationPermissions;

public interface LocationListener {
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);
}
