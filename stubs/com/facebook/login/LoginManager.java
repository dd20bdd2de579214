/*
 * Stand-in for the Facebook SDK's LoginManager (no Facebook service is reachable here). Login
 * starts an activity for result with ACTION_LOGIN. Whoever signs in (a run or a test) answers it:
 * RESULT_OK with EXTRA_TOKEN and the profile fields as extras named by their Graph names,
 * EXTRA_ERROR for a failed login, or RESULT_CANCELED.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    public static final String[] PROFILE_FIELDS = {"id", "name", "email", "first_name", "last_name"};
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            String error = data == null ? "no login result" : data.getStringExtra(EXTRA_ERROR);
            if (error == null && token == null) {
                error = "no access token in the login result";
            }
            if (error != null) {
                callback.onError(new FacebookException(error));
                return;
            }
            Map<String, String> profile = new HashMap<>();
            for (String field : PROFILE_FIELDS) {
                if (data.hasExtra(field)) {
                    profile.put(field, data.getStringExtra(field));
                }
            }
            GraphRequest.storeProfile(token, profile);
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        });
    }

    /** Drops the tokens of earlier logins. */
    public void logOut() {
        GraphRequest.clearProfiles();
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
