/*
 * Tests the social sign-in bridge end to end under Robolectric. A test opens MainActivity, calls a
 * sign-in method through its WebAppInterface, answers the sign-in screen that was started through
 * answer, then reads what RecordingWebView captured. A successful Google or Facebook login must
 * end in a form POST of the same BODY to that provider's login endpoint on the app host. A
 * cancelled or failed login must post nothing.
 */
package com.dradano.orderserv;

import static com.dradano.orderserv.AppRunner.idle;
import static com.dradano.orderserv.AppRunner.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dradano.orderserv.util.WebAppInterface;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInTest {

    private static final String RETURN_URL = "https://app-host.example/cart";
    /**
     * Expected form body: the email's @ becomes %40 and RETURN_URL is fully percent-encoded, so
     * each field must be URL-encoded. Both providers' tests share it, so their differently named
     * extras must map to the same token, id, email and name fields.
     */
    private static final String BODY = "token=tok-1&id=42&email=ann%40mail.example&firstName=Ann"
            + "&lastName=Lee&returnUrl=https%3A%2F%2Fapp-host.example%2Fcart";

    private MainActivity activity;

    /**
     * Sets the activity field as a side effect, so answer and the assertions work only after this
     * has been called.
     */
    private WebAppInterface bridge() {
        activity = open(null);
        return AppRunner.bridge(activity);
    }

    /** Answers the screen that the app started for a result, and runs what follows. */
    private void answer(String action, int resultCode, Intent result) {
        // Idling first lets posted work start the sign-in screen before it is read. The second
        // idle lets the result's follow-up finish before the assertions, such as the profile
        // request that the Facebook stub posts to the main looper.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, result);
        idle();
    }

    @Test
    public void googleAccountIsPostedToTheGoogleLogin() {
        bridge().signInWithGoogle(RETURN_URL);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "tok-1")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@mail.example")
                .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ann").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Lee"));
        RecordingWebView web = AppRunner.web(activity);
        assertEquals("https://app-host.example/api/appsociallogin/googlelogin", web.postedUrl);
        assertEquals(BODY, web.postedBody);
    }

    @Test
    public void cancelledGooglePickerPostsNothing() {
        bridge().signInWithGoogle(RETURN_URL);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertNull(AppRunner.web(activity).postedUrl);
    }

    @Test
    public void facebookProfileIsPostedToTheFacebookLogin() {
        bridge().signInWithFB(RETURN_URL);
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "tok-1").putExtra("id", "42")
                .putExtra("email", "ann@mail.example").putExtra("first_name", "Ann").putExtra("last_name", "Lee"));
        RecordingWebView web = AppRunner.web(activity);
        assertEquals("https://app-host.example/api/appsociallogin/facebooklogin", web.postedUrl);
        assertEquals(BODY, web.postedBody);
    }

    @Test
    public void cancelledOrFailedFacebookLoginPostsNothing() {
        bridge().signInWithFB(RETURN_URL);
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        // Called on the activity directly rather than through bridge, so the same activity and
        // WebView see a second login. That login returns RESULT_OK but carries only an error
        // extra, and it too must post nothing.
        activity.signInWithFB(RETURN_URL);
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "login refused"));
        assertNull(AppRunner.web(activity).postedUrl);
    }
}
