/*
 * Drives MainActivity's WebView handling under Robolectric, with RecordingWebView as the WebView
 * shadow: the offline page and reload, the progress spinner, the back key, location permission
 * prompts, the file chooser and the signing-key log. Each test opens the activity through
 * AppRunner. It then reaches the WebViewClient, WebChromeClient or bridge through Robolectric
 * shadows and checks what the activity did. The allowed list collects, in order, every answer
 * given to the page's geolocation callbacks, across all activities that one test opens.
 */
package com.dradano.orderserv;

import static com.dradano.orderserv.AppRunner.START;
import static com.dradano.orderserv.AppRunner.bridge;
import static com.dradano.orderserv.AppRunner.loaded;
import static com.dradano.orderserv.AppRunner.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebViewTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Starts empty in each test, since JUnit makes a new instance for each test method.
     */
    private final List<Boolean> allowed = new ArrayList<>();

    private static boolean spinnerShows(MainActivity activity) {
        return activity.findViewById(R.id.progress_circular).getVisibility() == View.VISIBLE;
    }

    private void askLocation(MainActivity activity) {
        // Plays the page asking for location. The callback records only the allow flag and ignores
        // origin and retain.
        shadowOf(activity.view).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://app-host.example", (origin, allow, retain) -> allowed.add(allow));
    }

    @Test
    public void offlinePageShowsAndReloadBuildsThePageAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored later, because the reload step needs a network again.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the test makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = open(null);
        // The offline page is loaded as data with the asset base URL, so its offlinebg.png
        // reference resolves against the app's assets. The asset open below throws if that image
        // is not shipped.
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(activity.view).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", offline.baseUrl);
        assertTrue(offline.data.contains("offlinebg.png"));
        activity.getAssets().open("offlinebg.png").close();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After the offline page, the bridge's reload must load START afresh and show the spinner
        // instead of calling WebView.reload. Once a real page is loaded, the second reload must
        // use WebView.reload.
        bridge(activity).reload();
        assertTrue(loaded(activity).startsWith(START));
        assertTrue(spinnerShows(activity));
        assertEquals(0, shadowOf(activity.view).getReloadInvocations());

        bridge(activity).reload();
        assertEquals(1, shadowOf(activity.view).getReloadInvocations());
    }

    @Test
    public void spinnerHidesWhenThePageFinishes() {
        MainActivity activity = open(null);
        assertTrue(spinnerShows(activity));
        // The test fires onPageFinished itself with the loaded URL; that alone must hide the
        // spinner.
        shadowOf(activity.view).getWebViewClient().onPageFinished(activity.view, loaded(activity));
        assertFalse(spinnerShows(activity));
    }

    @Test
    public void backKeyWalksHistoryThenFinishes() {
        MainActivity activity = open(null);
        // With history, back must go back once and be consumed without finishing. Without history,
        // a full down-and-up back press must finish the activity, and goBack must not be called
        // again.
        shadowOf(activity.view).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.view).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.view).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationIsAllowedAtOnceWhenGranted() {
        MainActivity activity = open(null);
        // Granting the permission before the prompt means no request is made and the page gets one
        // immediate true.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        askLocation(activity);
        assertEquals(List.of(true), allowed);
    }

    @Test
    public void locationAnswerReachesThePage() {
        // One result per new activity: granted, denied, and an empty array as for a cancelled
        // request. Only the first may allow, which gives [true, false, false].
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            MainActivity activity = open(null);
            askLocation(activity);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request must carry the activity's own request code, and the result is fed back
            // with it.
            assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CODE, request.requestCode);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
        }
        assertEquals(List.of(true, false, false), allowed);
    }

    @Test
    public void locationRationaleDialogRequestsOrDenies() {
        MainActivity activity = open(null);
        // With a rationale due, the app must show a dialog first. Its positive button requests the
        // permission without answering the page yet; its negative button answers false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        askLocation(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the button click before the checks.
        AppRunner.idle();
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(allowed.isEmpty());

        // Asked again on the same activity; the first prompt is still unanswered, so allowed holds
        // only this answer.
        askLocation(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idle();
        assertEquals(List.of(false), allowed);
    }

    @Test
    public void fileUploadDeliversEachResultOnce() {
        MainActivity activity = open(null);
        WebChromeClient chrome = shadowOf(activity.view).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        ClipData several = ClipData.newRawUri("", one);
        several.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(several);
        // Three rounds: a single data URI, a ClipData of two URIs, and a cancelled pick that must
        // deliver null.
        Intent[] results = {new Intent().setData(one), picked, null};
        for (Intent result : results) {
            // received::add is the file-path callback. Even with null params, the chooser's inner
            // intent must offer image and PDF types.
            chrome.onShowFileChooser(activity.view, received::add, null);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{"image/*", "application/pdf"},
                    content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(activity).receiveResult(chooser,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            // A second result for the same chooser must be dropped, so each pick reaches the page
            // once and received ends with exactly three entries.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(two));
        }
        assertEquals(3, received.size());
        assertArrayEquals(new Uri[]{one}, received.get(0));
        assertArrayEquals(new Uri[]{one, two}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void printHashKeyLogsTheSigningCertificateDigest() throws Exception {
        MainActivity activity = open(null);
        byte[] certificate = {1, 2, 3, 4};
        // Plants a known four-byte signing certificate so that the expected hash can be computed
        // here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
        MainActivity.printHashKey(activity);
        // The expected value is the Base64 of SHA-1 over the certificate bytes. The log message
        // must match exactly, including the trailing newline.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertNotNull(ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("printHashKey() Hash Key: " + digest + "\n")).findFirst().orElse(null));
    }
}
