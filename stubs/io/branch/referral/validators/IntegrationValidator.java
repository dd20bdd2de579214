/*
 * Stand-in for the Branch SDK's IntegrationValidator (no Branch service is reachable here): logs
 * whether the manifest routes each short-link host to an activity of the app.
 */
package io.branch.referral.validators;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.branch.referral.Branch;

public final class IntegrationValidator {

    private IntegrationValidator() {
    }

    public static void validate(Context context) {
        for (String host : Branch.LINK_HOSTS) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(context.getPackageName());
            boolean routed = !context.getPackageManager().queryIntentActivities(link, 0).isEmpty();
            Log.d("BranchSDK", host + (routed ? " opens the app" : " is not routed to any activity"));
        }
    }
}
