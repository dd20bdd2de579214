/*
 * Hosts a single WebView that shows a remote web app, and routes incoming links into that WebView
 * or into an external app. The links can come from launcher shortcuts, a custom URL scheme,
 * Firebase dynamic links or Branch links. onCreate sets up the WebView, loads a default entry URL
 * and stores the launch link in shortcutURL. The Firebase callback, onNewIntent and reload then
 * call loadScreen, which turns the pending link into a final URL and shows either the online page
 * or a local offline page. Branch results arrive separately in onInitFinished, after onStart
 * begins a session. The activity also links the page to native geolocation prompts, file choosing,
 * Google and Facebook sign-in (whose results are POSTed into the WebView), a rating dialog and a
 * forced-update dialog.
 */
package com.dradano.orderserv;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.dradano.orderserv.models.UserData;
import com.dradano.orderserv.util.AppDataManager;
import com.dradano.orderserv.util.Constants;
import com.dradano.orderserv.util.CustomWebChromeClient;
import com.dradano.orderserv.util.CustomWebViewClient;
import com.dradano.orderserv.util.LocationListener;
import com.dradano.orderserv.util.PrefManager;
import com.dradano.orderserv.util.RatingDialog;
import com.dradano.orderserv.util.UpdateClickListener;
import com.dradano.orderserv.util.UpdateDialog;
import com.dradano.orderserv.util.Utility;
import com.dradano.orderserv.util.WebAppInterface;
import com.dradano.orderserv.util.WebViewClientListener;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.validators.IntegrationValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The activity passes itself as the listener to CustomWebViewClient, CustomWebChromeClient,
 * WebAppInterface, UpdateDialog, the Facebook LoginManager and the Branch session builder, so all
 * of their callbacks run on this one instance.
 */
public class MainActivity extends BaseActivity implements WebViewClientListener,
        LocationListener, UpdateClickListener, FacebookCallback<LoginResult>,
        Branch.BranchReferralInitListener {

    private static final String TAG = "MainActivity";

    /**
     * FILE_CHOOSER_RESULT_CODE ties openImageChooserActivity's startActivityForResult to the
     * branch in onActivityResult. MY_PERMISSIONS_REQUEST_CODE pairs every location permission
     * request with onRequestPermissionsResult.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int MY_PERMISSIONS_REQUEST_CODE = 111;

    /**
     * mCallback and mOrigin are kept from the latest geolocation prompt because the permission
     * answer arrives later, in a dialog button or in onRequestPermissionsResult. Each prompt
     * overwrites them.
     */
    private GeolocationPermissions.Callback mCallback;

    private String mOrigin;
    private RatingDialog ratingDialog;
    private UpdateDialog updateDialog;
    private ProgressBar progressBar;
    /**
     * These are pending file-chooser callbacks. onActivityResult delivers the chosen URIs to
     * whichever one is non-null, preferring the array form, and then sets it to null.
     */
    public ValueCallback<Uri> uploadMessage;
    public ValueCallback<Uri[]> uploadMessageAboveL;
    public WebView view;
    /**
     * This is the pending link still to be opened. onCreate, onNewIntent and the Firebase callback
     * set it, and loadScreen reads it and resets it to "" once it has built a URL from it.
     */
    private String shortcutURL = "";
    public Intent starterIntent;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Facebook login results reach the registered FacebookCallback (this activity) only because
     * onActivityResult forwards every result to this manager.
     */
    private CallbackManager callbackManager;

    private static final String EMAIL = "email";
    private static final String PUBLIC_PROFILE = "public_profile";
    private PrefManager prefManager;
    /**
     * signInWithFB stores the return URL here because the login result arrives later, in
     * onSuccess, which sends it with the user data.
     */
    private String returnUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The callback manager must exist and be registered before any login starts. Otherwise
        // onActivityResult would have nothing to forward the Facebook result to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
        progressBar = findViewById(R.id.progress_circular);

        view = findViewById(R.id.webview);
        // Clearing the cache and history on each creation makes the WebView start without stored
        // pages, and Back cannot return to pages from an earlier instance.
        view.clearCache(true);
        view.clearHistory();
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowContentAccess(true);
        view.getSettings().setLoadsImagesAutomatically(true);
        // Page scripts reach WebAppInterface as the JavaScript object "Android". It receives this
        // activity, so its methods can call back into it.
        view.addJavascriptInterface(new WebAppInterface(this, this), "Android");
        view.getSettings().setGeolocationEnabled(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.setWebViewClient(new CustomWebViewClient(this));
        view.setWebChromeClient(new CustomWebChromeClient(this, this));
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        // This loads the default entry page at once, with an empty link payload, so something is
        // showing while the launch link is resolved. When getDeepLink runs, it calls loadScreen,
        // which loads a second URL over this one.
        view.loadUrl(getLoadingUrl("https://app-host.example/mobileapp", ""));
        AppEventsLogger.augmentWebView(view, this);
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("App starts");
        createShortcuts();
        createNotificationChannel();
        starterIntent = getIntent();
        // This classifies the launch link. Custom-scheme links are handled here directly. Branch
        // short links are left to the Branch session. Anything else stays in shortcutURL, or is
        // replaced by a non-empty "returnURL" extra, for getDeepLink and loadScreen.
        if (starterIntent != null) {
            shortcutURL = starterIntent.getDataString();
            Log.d(TAG, "onCreate open: "+shortcutURL);
            // The Branch domains return early. initBranchSdk in onStart passes
            // getIntent().getData() to Branch, and the result comes back in onInitFinished. The
            // deeplinks domain is excluded because its name contains "links.example", and it must
            // fall through to the Firebase lookup in getDeepLink.
            if(shortcutURL != null &&
                    (shortcutURL.contains("kfc-nz://open") ||
                            (shortcutURL.contains("links.example") && !shortcutURL.contains("deeplinks.example")) ||
                            shortcutURL.contains("links-alternate.example"))) {
                //no need to process this
                return;
            } else if(shortcutURL != null && shortcutURL.contains("kfc-nz://")){
                // Swapping the custom scheme name for "https" turns a scheme link on the app host
                // into a normal page URL, which is loaded in place. Any other http(s) target goes
                // to an external app. Anything else is ignored.
                String urlShortcut = shortcutURL.replace("kfc-nz", "https");
                if (isAppHostUrl(urlShortcut)) {
                    view.loadUrl(urlShortcut);
                } else if (URLUtil.isNetworkUrl(urlShortcut)) {
                    openExternalURL(urlShortcut);
                }
                // Returning here skips getDeepLink, so loadScreen is not called on this path. The
                // initial page stays unless the link pointed at the app host.
                return;
            } else {
                // For launches without a special link, a non-empty "returnURL" extra overrides the
                // data string. An empty or missing extra keeps the data string, which may be null.
                Bundle b = starterIntent.getExtras();
                if (b != null) {
                    String returnURL = b.getString("returnURL");
                    if (returnURL != null && !returnURL.equals("")) {
                        shortcutURL = returnURL;
                    }
                    Log.d(TAG, "onCreate Return URL: " + shortcutURL);
                } else {
                    Log.d(TAG, " onCreate Return URL: null bundle");
                }
            }
        }
        // Every outcome of getDeepLink ends in loadScreen: success, failure or an exception. This
        // is therefore the point where the pending shortcutURL is finally loaded after a normal
        // launch.
        getDeepLink(starterIntent);

    }

    /**
     * Asks Firebase Dynamic Links to resolve the intent. A resolved link replaces shortcutURL, and
     * in all cases loadScreen runs afterwards on this activity's lifecycle-bound listeners.
     */
    private void getDeepLink(Intent starterIntent) {
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(starterIntent)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // Get deep link from result (may be null if no link is found)
                            Log.d(TAG, "getDynamicLink:onSuccess");
                            Uri deepLink = null;
                            // The result object is null when the intent carries no dynamic link,
                            // and then shortcutURL keeps whatever onCreate or onNewIntent set.
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }
                            // Handle the deep link.
                            if (deepLink != null) {
                                shortcutURL = deepLink.toString();
                                Log.d(TAG, "getDynamicLink:onSuccess link > "+shortcutURL);
                            }
                            loadScreen();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "getDynamicLink:onFailure", e);
                            loadScreen();
                        }
                    });
        } catch (Exception e) {
            loadScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // branch session
        Branch.enableLogging();
        // Runs Branch's integration self-check on each start, and its findings go to the log.
        IntegrationValidator.validate(this);
        // prefManager is created lazily, before initBranchSdk, because initBranchSdk reads the
        // device id from it straight away.
        if(prefManager == null) {
            prefManager = new PrefManager(this);
        }
        initBranchSdk();
    }

    /**
     * Starts a Branch session for the data of getIntent(). onNewIntent calls setIntent for Branch
     * links, so this sees the newest link. The result is delivered to onInitFinished, and the
     * stored device id is attached as request metadata.
     */
    public void initBranchSdk() {
        Branch.sessionBuilder(this).withCallback(this).withData(getIntent().getData()).init();
        String clientId = prefManager.getDeviceId();
        Log.d(TAG, "client id: " + clientId);
        Branch.getInstance().setRequestMetadata("$google_analytics_client_id", clientId);
    }


    /**
     * Logs the Base64 SHA-1 digest of each signing certificate. Base64.DEFAULT adds a trailing
     * newline.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info =
                    pContext
                            .getPackageManager()
                            .getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("MainActivity", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "printHashKey()", e);
        }
    }


    /**
     * New links reach a running activity here, including shortcut taps, because their intents use
     * FLAG_ACTIVITY_SINGLE_TOP. The checks run in order: the open link is ignored, custom-scheme
     * links are loaded or opened externally, dynamic links go to Firebase, Branch links go to the
     * session, and anything else goes to loadScreen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            try {
                // While a forced update is pending (set in showUpdatePopup, cleared in onUpdate),
                // incoming links are ignored completely, and shortcutURL is not even updated.
                if (!AppDataManager.getInstance(this).isForceUpdateNeeded()) {
                    shortcutURL = intent.getDataString();
                    if (shortcutURL != null && shortcutURL.contains("kfc-nz://open")) {
                        //no need to process this
                        return;
                    }
                    if (shortcutURL != null && shortcutURL.contains("kfc-nz://")) {
                        String urlShortcut = shortcutURL.replace("kfc-nz", "https");
                        if (isAppHostUrl(urlShortcut)) {
                            view.loadUrl(urlShortcut);
                        } else if (URLUtil.isNetworkUrl(urlShortcut)) {
                            openExternalURL(urlShortcut);
                        }
                        return;
                    }
                    // This test must stay ahead of the Branch test below. "deeplinks.example"
                    // contains "links.example" and would otherwise be sent to Branch instead of
                    // Firebase.
                    if (shortcutURL != null && shortcutURL.contains("deeplinks.example")) {
                        getDeepLink(intent);
                        return;
                    }
                    if (shortcutURL != null && (shortcutURL.contains("links.example") ||
                            shortcutURL.contains("links-alternate.example"))) {
                        // if activity is in foreground (or in back stack)
                        setIntent(intent);

                        // Branch init
                        if(intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false)) {
                            Branch.sessionBuilder(this).withCallback(this).withData(intent.getData()).reInit();
                        }

                        return;
                    }
                    //need to open in webview
                    Log.d(TAG, "Return URL: " + shortcutURL);
                    // Plain paths such as the shortcut data "menu/deals" end up here. loadScreen
                    // turns them into an encoded entry URL.
                    loadScreen();
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * An about:blank page means no real page was loaded, so the pending link or default URL is
     * rebuilt through loadScreen with the spinner shown. Any other page is simply reloaded.
     */
    public void reload() {
        if(view.getUrl() != null && view.getUrl().contains("about:blank")) {
            if(!isFinishing() && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            loadScreen();
        } else {
            view.reload();
        }
    }

    /**
     * Notification channels exist only from API 26. Creating a channel with an ID that already
     * exists does not duplicate it, so calling this on every onCreate is harmless.
     */
    private void createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Publishes four launcher shortcuts that reopen this activity with a relative path as their
     * data, for example "menu/deals". Each uses FLAG_ACTIVITY_SINGLE_TOP, so a running instance
     * gets the path in onNewIntent. Otherwise onCreate receives it.
     */
    private void createShortcuts() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                // The data "menu" fails URLUtil.isValidUrl in loadScreen. It is therefore passed
                // to getLoadingUrl and sent, Base64-encoded, inside the entry URL instead of being
                // loaded as a path.
                ShortcutInfo menu = new ShortcutInfo.Builder(this, "menu")
                        .setShortLabel(getString(R.string.menu))
                        .setLongLabel(getString(R.string.menu))
                        .setIcon(Icon.createWithResource(this, R.drawable.menu))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("menu"),
                                        this,
                                        MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        .build();

                ShortcutInfo deals = new ShortcutInfo.Builder(this, "deals")
                        .setShortLabel(getString(R.string.deals))
                        .setLongLabel(getString(R.string.deals))
                        .setIcon(Icon.createWithResource(this, R.drawable.deals))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("menu/deals"),
                                this,
                                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        .build();

                ShortcutInfo track = new ShortcutInfo.Builder(this, "find_a_KFC")
                        .setShortLabel(getString(R.string.find_KFC))
                        .setLongLabel(getString(R.string.find_KFC))
                        .setIcon(Icon.createWithResource(this, R.drawable.trackicon))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("find-a-kfc"),
                                this,
                                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        .build();

                ShortcutInfo account = new ShortcutInfo.Builder(this, "account")
                        .setShortLabel(getString(R.string.account))
                        .setLongLabel(getString(R.string.account))
                        .setIcon(Icon.createWithResource(this, R.drawable.account))
                        .setIntent(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("my-account/edit"),
                                this,
                                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        .build();

                // The shortcut IDs are fixed, so publishing them again on later launches updates
                // the existing shortcuts instead of adding copies.
                shortcutManager.addDynamicShortcuts(Collections.singletonList(account));
                shortcutManager.addDynamicShortcuts(Collections.singletonList(track));
                shortcutManager.addDynamicShortcuts(Collections.singletonList(deals));
                shortcutManager.addDynamicShortcuts(Collections.singletonList(menu));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Shows the spinner and loads the URL. The spinner is hidden again in pageLoaded when the
     * WebView client reports the page finished.
     */
    public void showOnlineView(String url) {

        // Records that the network is available, as the counterpart of showOfflineView setting it
        // to false.
        AppDataManager.setNetworkAvailable(true);
        // display view
        try {
            if(!isFinishing() && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // reload view
        if(view != null) {
            Log.d(TAG, url);
            view.loadUrl(url);
        }

    }


    /**
     * Makes the WebView visible, shows a toast and replaces the page with a full-screen offline
     * image.
     */
    public void showOfflineView() {
        toggleVisibility();

        // show toast
        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        // The asset base URL makes the relative image source "offlinebg.png" resolve to the app's
        // bundled asset file.
        view.loadDataWithBaseURL( "file:///android_asset/", "<!DOCTYPE html><html><head>" +
                "<meta charset='utf-8' /></head><body style='width:100%;height:100%'><img src='" +
                "offlinebg.png' width='100%' height='100%' style='position:fixed;top:0;left:0'/></body></html>", "text/html", "utf-8", null);
        AppDataManager.setNetworkAvailable(false);
    }

    /**
     * Builds the entry URL. It takes the device data object for the given link (an empty link for
     * the default page), converts it to JSON, Base64-encodes it and appends it as a path segment.
     * For example, a payload encoding to "eyJ..." gives appUrl + "/appurl/eyJ...".
     */
    public String getLoadingUrl(String appUrl, String shortcutURL) {

        Gson gson = new Gson();
        UserData data = Utility.getDeviceData(shortcutURL);
        String jsonString = gson.toJson(data);
        Log.d(TAG, jsonString);
        // NO_WRAP leaves out the line breaks that DEFAULT would insert, which would otherwise end
        // up inside the URL path.
        String encodedString = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
        Log.d(TAG, encodedString);
        return appUrl +"/appurl/"+encodedString;
    }


    private static boolean isAppHostUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "app-host.example".equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Asks ConnectivityManager for the active network. No active network counts as offline.
     */
    public boolean isConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Default back handling followed by finish closes the activity. It is reached only when
     * onKeyDown did not consume the key for WebView history.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Back first steps through WebView history and consumes the key. Only when there is no history
     * does it fall through to the default handling, which ends in onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && view.canGoBack()) {
            view.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The visibility change is posted to the UI thread, so this method can be called from any
     * thread.
     */
    public void toggleVisibility() {
        runOnUiThread(() -> view.setVisibility(View.VISIBLE));
    }

    /**
     * Turns the pending shortcutURL into the URL to load, and then loads it online or shows the
     * offline page. Full app-host URLs get the device query string appended. Other network URLs
     * are opened externally while the default page loads. Non-URL values are encoded through
     * getLoadingUrl. An empty or null value gives the default entry page.
     */
    public void loadScreen() {
        String url;
        try {
            if (shortcutURL != null && !shortcutURL.equals("")) {
                if (URLUtil.isValidUrl(shortcutURL)) {
                    String devDomain = "https://app-host.example/mobileapp";
                    String pageUrl;
                    // Inserts the /mobileapp path segment after the app-host origin. URLs that
                    // already contain it are kept unchanged, and other hosts are not affected
                    // because the replaced text does not occur in them.
                    if(!shortcutURL.contains(devDomain)) {
                        pageUrl = shortcutURL.replace("https://app-host.example", devDomain);
                    } else {
                        pageUrl = shortcutURL;
                    }
                    // A valid URL that is not on the app host is handed to an external app if it
                    // is http(s). The WebView itself falls back to the default entry page.
                    if (!isAppHostUrl(pageUrl)) {
                        if (URLUtil.isNetworkUrl(shortcutURL)) {
                            openExternalURL(shortcutURL);
                        }
                        url = getLoadingUrl("https://app-host.example/mobileapp", "");
                    } else if(pageUrl.contains("?")) {
                        url = pageUrl + "&" +Utility.getDeviceData("").getQueryString();
                    } else {
                        url = pageUrl + "?" +Utility.getDeviceData("").getQueryString();
                    }
                    Log.d(TAG, "query string added: "+url);
                } else {
                    //no need to process this
                    if (shortcutURL.contains("kfc-nz://open")) {
                        return;
                    }
                    url = getLoadingUrl("https://app-host.example/mobileapp", shortcutURL);
                }
                // Clearing the consumed link means later calls, for example through reload, load
                // the default page instead of repeating this link.
                shortcutURL = "";
            } else {
                url = getLoadingUrl("https://app-host.example/mobileapp", "");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            url = getLoadingUrl("https://app-host.example/mobileapp", "");
        }
        // is network connected
        if (isConnected() && Constants.NETWORK_AVAILABLE) {
            showOnlineView(url);
        } else {
            showOfflineView();
        }

    }

    /**
     * Shows the rating dialog unless the "show_never" flag in the "RatingDialog" preferences is
     * true. Both the pass and fail threshold callbacks open the store page and then dismiss the
     * dialog after about one second. Feedback submission only shows a toast.
     */
    public void ratingDialog() {
        SharedPreferences prefs = getSharedPreferences(
                "RatingDialog", Context.MODE_PRIVATE);
        boolean neverShown = prefs.getBoolean("show_never", false);
        Log.d(TAG, "never set rating set to " + neverShown);
        if (neverShown) {
            return;
        }
        // The market: scheme opens this app's listing in the installed store app, using the
        // package name.
        String url = "market://details?id=" + getPackageName();

        ratingDialog = new RatingDialog.Builder(this)
                .title(getResources().getString(R.string.rating_dialog_experience))
                .titleTextColor(R.color.black)
                .positiveButtonTextColor(R.color.accent)
                .negativeButtonTextColor(R.color.grey_500)
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .ratingBarColor(R.color.yellow)
                .playstoreUrl(url)
                .onThresholdCleared((dialog, rating, thresholdCleared) -> {
                    //called if the rating is higher than threshold
                    dialog.openPlaystore(MainActivity.this);
                    // A background thread waits about one second and then dismisses the dialog, so
                    // the store opens before the dialog goes away.
                    new Thread(() -> {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dialog.dismiss();
                        }
                    }).start();
                })
                .onThresholdFailed((dialog, rating, thresholdCleared) -> {
                    //called if the rating is lower than threshold
                    dialog.openPlaystore(MainActivity.this);
                    new Thread(() -> {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dialog.dismiss();
                        }
                    }).start();
                })
                .onRatingChanged((rating, thresholdCleared) -> {
                    //will return the current rating and weather the threshold has been cleared

                })
                .onRatingBarFormSumbit(feedback -> {
                    //Submit feedback
                    Toast.makeText(MainActivity.this, "Feedback submitted", Toast.LENGTH_SHORT)
                            .show();
                }).build();

        ratingDialog.show();
        // Back and outside taps cannot close the dialog. It goes away only through its own buttons
        // or onDestroy.
        ratingDialog.setCancelable(false);
        ratingDialog.setCanceledOnTouchOutside(false);

        // turn off progress bar first
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        // The window exists only after show(), so the full-width layout is applied here, after
        // showing.
        Window dialog_window = ratingDialog.getWindow();
        if (dialog_window != null) {
            // Set up the width and height of the dialog
            dialog_window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. When none is installed, a toast is shown
     * instead of crashing.
     */
    public void openExternalURL(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "No activity found to handle this link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a non-cancelable update dialog for the given store URL and sets the force-update flag.
     * While that flag is set, onNewIntent ignores links. Nothing is shown while the activity is
     * finishing.
     */
    public void showUpdatePopup(String url) {
        try {
            updateDialog = new UpdateDialog(this, url, this);

            if(!isFinishing() && progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if(!isFinishing()) {
                updateDialog.show();
                updateDialog.setCancelable(false);
                // The flag is set only when the dialog is actually shown. onUpdate clears it when
                // the user follows the update link.
                AppDataManager.getInstance(this).setForceUpdateNeeded(true);

                Window dialog_window = updateDialog.getWindow();
                if (dialog_window != null) {
                    // Set up the width and height of the dialog
                    dialog_window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }


    @Override
    public void onPageLoadFinished() {
        pageLoaded();
    }

    private void pageLoaded() {
        try {
            if (!isFinishing() && progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Dismissing the rating and update dialogs here keeps their windows from outliving the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ratingDialog != null) {
            ratingDialog.dismiss();
        }
        if(updateDialog != null) {
            updateDialog.dismiss();
        }
    }

    /**
     * Handles a page's geolocation request. If the fine location permission is already granted,
     * the page is allowed at once. Otherwise a rationale dialog or a system request follows, and
     * the answer is passed to the stored callback later.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        Log.d(TAG, "Location permission need!");
        // callback.invoke(String origin, boolean allow, boolean retain);
        mOrigin = origin;
        mCallback = callback;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Allow \"" + getString(R.string.app_name) + "\" to use your location?");
                builder.setMessage(R.string.explanation_location);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_CODE);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        mCallback.invoke(mOrigin, false, false);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // setCancelable(false) forces a choice, so the stored geolocation callback is
                // always answered by one of the two buttons.
                dialog.setCancelable(false);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_CODE);
            }
        } else {
            // Passing false for retain means the WebView does not remember the grant, so the next
            // request from the origin comes back through this method.
            if (null != mCallback) {
                mCallback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Answers the stored geolocation callback with the system's decision. An empty grantResults
     * array, as happens when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CODE) {
            if (null != mCallback) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCallback.invoke(mOrigin, true, false);
                } else {
                    Log.d("In Else", "onRequestPermissionsResult");
                    mCallback.invoke(mOrigin, false, false);
                }
            }
        }
    }

    /**
     * All results go through the Facebook callback manager first, so login results reach onSuccess
     * or onError. File-chooser results are then delivered to the pending WebView callback. The
     * single-URI callback gets the data URI, or null on cancel or when there is no intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no pending callback there is nothing to deliver the result to, so the result is
            // dropped.
            if (null == this.uploadMessage && null == uploadMessageAboveL) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    /**
     * Collects the chosen URIs for the array callback. Several picks come from ClipData. A single
     * data URI, when present, replaces that list with one element. A cancelled result or no intent
     * passes null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Example: picking two images gives a ClipData with two items, so results has
                // length 2 and holds both URIs in order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Each callback belongs to one chooser request, so it is cleared after one delivery.
        uploadMessageAboveL = null;
    }

    /**
     * Opens a system chooser for images or PDFs. Its result comes back to onActivityResult under
     * FILE_CHOOSER_RESULT_CODE.
     */
    public void openImageChooserActivity() {
        try {
            String[] mimeTypes = {"image/*", "application/pdf"};
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*|application/pdf");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // EXTRA_MIME_TYPES narrows the picker to the two listed types. The type string set
                // above only carries them as one combined value.
                i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            startActivityForResult(Intent.createChooser(i, "Dateiauswahl"), FILE_CHOOSER_RESULT_CODE);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Called from the update dialog with the store URL. It clears the force-update flag first, so
     * links are accepted again, and then opens the URL. A null or empty URL does nothing.
     */
    @Override
    public void onUpdate(String url) {
        if(Utility.isNotNullOrEmpty(url)) {
            AppDataManager.getInstance(this).setForceUpdateNeeded(false);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "No activity found to handle this link.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * FacebookCallback also declares onCancel(), so this single method runs both when the update
     * dialog is cancelled and when a Facebook login is cancelled. In both cases it only dismisses
     * the update dialog if that dialog is showing.
     */
    @Override
    public void onCancel() {
        try {
            if(!isFinishing() && updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Builds the Google sign-in client once, requesting an ID token for the web client ID plus
     * profile and email. It signs out first and then launches the sign-in screen. The account's
     * token and profile are POSTed, with the return URL, to the Google login endpoint inside the
     * WebView.
     */
    public void signInWithGoogle(String returnUrl) {
        try {
            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.web_client_id))
                        .requestProfile()
                        .requestEmail()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            }

            // letting the user to sign in
            mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result launcher is registered inside the completion listener, after
                // onCreate, under a fixed key. Its result callback turns the returned intent into
                // the signed-in account task.
                ActivityResultLauncher<Intent> activityResultLauncher = getActivityResultRegistry().register(
                        "com.google.firebase",
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                            signInTask.addOnCompleteListener(t -> {
                                try {
                                    // getResult throws ApiException when sign-in failed or was
                                    // cancelled. Only a non-null account leads to a POST.
                                    GoogleSignInAccount acct = t.getResult(ApiException.class);
                                    if (acct != null) {
                                        String id = acct.getId();
                                        String idToken = acct.getIdToken();
                                        String email = acct.getEmail();
                                        String givenName = acct.getGivenName();
                                        String familyName = acct.getFamilyName();
                                        UserData data = new UserData(idToken, id, email, givenName, familyName, returnUrl);
                                        String userParams = data.getDetails();
                                        if (view != null) {
                                            String baseUrl = "https://app-host.example/api/appsociallogin/googlelogin";
                                            Log.d(TAG, baseUrl);
                                            // postUrl sends userParams as the request body and
                                            // shows the server's response in the WebView. This is
                                            // how the web app learns about the sign-in.
                                            view.postUrl(baseUrl, userParams.getBytes());
                                        }
                                    }

                                } catch (ApiException e) {
                                    // The ApiException status code indicates the detailed failure reason.
                                    Log.w(TAG, "Google sign in failed", e);
                                }
                            });
                        });
                activityResultLauncher.launch(signInIntent);
            });

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Logs out any previous Facebook session so login always asks again. It then requests email
     * and public profile. The result arrives through onActivityResult and the callback manager, in
     * onSuccess, onCancel or onError.
     */
    public void signInWithFB(String returnUrl) {
        try {
            LoginManager.getInstance().logOut();
            this.returnUrl = returnUrl;
            LoginManager.getInstance()
                    .logInWithReadPermissions(this, Arrays.asList(EMAIL, PUBLIC_PROFILE));
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Takes the access token, then asynchronously fetches the user's id, email and names from the
     * Graph "me" endpoint. In that callback it POSTs them, with the stored returnUrl, to the
     * Facebook login endpoint inside the WebView.
     */
    @Override
    public void onSuccess(LoginResult result) {
        try {
            Log.d(TAG, "fb login success");
            final String accessToken = result.getAccessToken().getToken();
            GraphRequest request = GraphRequest.newMeRequest(
                    result.getAccessToken(),
                    (jsonObject, response) -> {
                        // Application code
                        String id = Utility.getValueForKey(jsonObject, "id");
                        String email = Utility.getValueForKey(jsonObject, "email");
                        String firstName = Utility.getValueForKey(jsonObject, "first_name");
                        String lastName = Utility.getValueForKey(jsonObject, "last_name");

                        UserData data = new UserData(accessToken, id, email, firstName, lastName, returnUrl);
                        String userParams = data.getDetails();
                        if(view != null) {
                            String baseUrl = "https://app-host.example/api/appsociallogin/facebooklogin";
                            view.postUrl(baseUrl, userParams.getBytes());
                        }

                    });

            Bundle parameters = new Bundle();
            // The fields parameter limits the Graph response to these profile values. Missing
            // ones, such as an email the user did not share, are passed as whatever
            // Utility.getValueForKey returns for absent keys.
            parameters.putString("fields", "id, name, email, first_name, last_name");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception e) {
            Log.d(TAG, "fb login exception: " +e.toString());
        }
    }

    @Override
    public void onError(FacebookException error) {
        // Login errors are only logged, so the page gets no signal.
        Log.d(TAG, "fb login exception: " +error.toString());
    }

    /**
     * Receives the Branch session result. The link's "$canonical_url" is normalised to the
     * /mobileapp path. App-host URLs are loaded in the WebView if online, or the offline page is
     * shown. Other http(s) URLs go to an external app, and anything else is ignored.
     */
    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {

        if (error == null) {
            Log.i("BRANCH SDK", referringParams.toString());
            String shortUrl = Utility.getValueForKey(referringParams, "$canonical_url");
            Log.d(TAG, "onInitFinished open deeplink: "+ shortUrl);
            // A session without a canonical URL, such as a plain app open, leaves the current page
            // untouched.
            if(shortUrl == null) {
                return;
            }
            if (!shortUrl.contains("mobileapp")) {
                String devDomain = "https://app-host.example/mobileapp";
                shortUrl = shortUrl.replace("https://app-host.example", devDomain);
                if (!isAppHostUrl(shortUrl)) {
                    if (URLUtil.isNetworkUrl(shortUrl)) {
                        openExternalURL(shortUrl);
                    }
                    return;
                }
                // is network connected
                if (isConnected() && Constants.NETWORK_AVAILABLE) {
                    showOnlineView(shortUrl);
                } else {
                    showOfflineView();
                }
            } else {
                if (!isAppHostUrl(shortUrl)) {
                    if (URLUtil.isNetworkUrl(shortUrl)) {
                        openExternalURL(shortUrl);
                    }
                    return;
                }
                // is network connected
                if (isConnected() && Constants.NETWORK_AVAILABLE) {
                    showOnlineView(shortUrl);
                } else {
                    showOfflineView();
                }
            }
        } else {
            // Branch errors are only logged, and the current page stays as it is.
            Log.i("BRANCH SDK", error.getMessage());
        }

    }
}
