/*
 * Stand-in for the Facebook SDK's GraphRequest (no Facebook service is reachable here). A /me
 * request answers the requested fields of the profile that the login result carried for the
 * token, on the main thread; an unknown token gets a null object and an error response.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, Map<String, String>> PROFILES = new HashMap<>();

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** Keeps the profile that a login result carried, for requests made with its token. */
    public static synchronized void storeProfile(String token, Map<String, String> profile) {
        PROFILES.put(token, profile);
    }

    public static synchronized void clearProfiles() {
        PROFILES.clear();
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Map<String, String> profile;
        synchronized (GraphRequest.class) {
            profile = PROFILES.get(accessToken.getToken());
        }
        JSONObject object = null;
        if (profile != null) {
            Map<String, String> answer = new HashMap<>();
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                String value = profile.get(field.trim());
                if (value != null) {
                    answer.put(field.trim(), value);
                }
            }
            object = new JSONObject(answer);
        }
        GraphResponse response = new GraphResponse(object, profile == null ? "invalid access token" : null);
        JSONObject result = object;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(result, response));
    }
}
