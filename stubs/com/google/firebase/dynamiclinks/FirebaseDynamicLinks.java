/*
 * Stand-in for Firebase Dynamic Links (no Firebase service is reachable here). A long link on the
 * app's dynamic-link domain resolves to its "link" parameter; a short one, which only the service
 * can resolve, fails; an intent with no dynamic link gives null.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {

    /** The dynamic-link domain set up for the app. */
    public static final String DOMAIN = "deeplinks.example";

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !DOMAIN.equalsIgnoreCase(data.getHost())) {
            return Tasks.forResult(null);
        }
        String link = data.getQueryParameter("link");
        if (link == null) {
            return Tasks.forException(new IllegalStateException(
                    "a short dynamic link needs the Dynamic Links service: " + data));
        }
        return Tasks.forResult(new PendingDynamicLinkData(Uri.parse(link)));
    }
}
