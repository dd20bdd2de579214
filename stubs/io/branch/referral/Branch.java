/*
 * Stand-in for the Branch SDK (no Branch service is reachable here). A session's referring
 * parameters are the link's query parameters plus "+clicked_branch_link" (whether the link is on
 * one of the app's short-link hosts), delivered on the main thread. A short link with no
 * parameters needs the service to resolve it and ends in a BranchError.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Branch {

    private static final String TAG = "BranchSDK";
    /** The short-link hosts set up for the app. */
    public static final List<String> LINK_HOSTS = Arrays.asList("links.example", "links-alternate.example");

    private static Branch instance;
    private static boolean logging;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static void enableLogging() {
        logging = true;
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    /** With no service to send it to, the metadata is only logged. */
    public void setRequestMetadata(String key, String value) {
        log("request metadata " + key + "=" + value);
    }

    private static void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }

    public static final class InitSessionBuilder {
        private BranchReferralInitListener callback;
        private Uri data;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        public void init() {
            getInstance();
            log("session started with " + data);
            JSONObject params = null;
            BranchError error = null;
            String query = data == null ? null : data.getEncodedQuery();
            boolean branchLink = data != null && LINK_HOSTS.contains(data.getHost());
            if (branchLink && query == null) {
                error = new BranchError("the short link " + data + " needs the Branch service");
            } else {
                Map<String, Object> values = new HashMap<>();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    int eq = pair.indexOf('=');
                    values.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)),
                            eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
                }
                values.put("+clicked_branch_link", branchLink);
                params = new JSONObject(values);
            }
            if (callback != null) {
                JSONObject result = params;
                BranchError failure = error;
                new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(result, failure));
            }
        }

        public void reInit() {
            init();
        }
    }
}
