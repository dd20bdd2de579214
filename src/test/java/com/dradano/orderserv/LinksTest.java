/*
 * Robolectric tests of where MainActivity sends incoming links, both at launch and through
 * newIntent while it runs: custom-scheme links, app-host https links, shortcuts, a returnURL
 * extra, dynamic links and Branch links. Each test reads either the WebView's last load or the
 * next activity started outside the app. RecordingWebView is installed as the WebView shadow so
 * tests can count loads. PAGE and QUERY give the expected shape of app-host pages: the path placed
 * under /mobileapp/, followed by the device query string.
 */
package com.dradano.orderserv;

import static com.dradano.orderserv.AppRunner.START;
import static com.dradano.orderserv.AppRunner.idle;
import static com.dradano.orderserv.AppRunner.link;
import static com.dradano.orderserv.AppRunner.loaded;
import static com.dradano.orderserv.AppRunner.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.dradano.orderserv.util.AppDataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LinksTest {

    private static final String PAGE = "https://app-host.example/mobileapp/";
    /**
     * There is no shortcut field, because getQueryString leaves out empty device values.
     */
    private static final String QUERY =
            "platform=android&osVersion=" + Build.VERSION.RELEASE + "&model=" + Build.MODEL;

    @After
    public void clearForcedUpdate() {
        AppDataManager.getInstance(RuntimeEnvironment.getApplication()).setForceUpdateNeeded(false);
    }

    private static String startedOutside(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void customSchemeLoadsAppHostPageAndOpensOtherHostsOutside() {
        // A custom-scheme link to the app host loads as https with the same host and path and no
        // device query.
        assertEquals("https://app-host.example/menu", loaded(open("kfc-nz://app-host.example/menu")));

        MainActivity other = open("kfc-nz://other.example/x");
        assertEquals("https://other.example/x", startedOutside(other));
        // A custom-scheme link to another host opens outside the app, and the WebView records just
        // one load.
        assertEquals(1, AppRunner.web(other).loads.size());
    }

    @Test
    public void eachShortcutOpensTheStartPageCarryingIt() throws Exception {
        ShortcutManager shortcuts = open(null).getSystemService(ShortcutManager.class);
        // Each published shortcut is launched as a new activity. Its intent's data string must
        // come back as the shortcut field in the start page's JSON.
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            String url = loaded(AppRunner.launch(shortcut.getIntent()).get());
            assertEquals(shortcut.getIntent().getDataString(),
                    new JSONObject(AppRunner.startJson(url)).getString("shortcut"));
        }
    }

    @Test
    public void appHostUrlsOpenUnderMobileappWithTheDeviceQuery() {
        // https app-host links move under /mobileapp/ with the device query added. A query already
        // present stays first and the device query follows after '&', as in
        // menu?x=1&platform=android...
        assertEquals(PAGE + "menu?" + QUERY, loaded(open("https://app-host.example/menu")));
        assertEquals(PAGE + "menu?x=1&" + QUERY, loaded(open(PAGE + "menu?x=1")));
    }

    @Test
    public void otherHostsAndPlainHttpOpenOutsideAndTheStartPageLoads() {
        // A link to another host and an app-host link over plain http both open outside the app,
        // and the start page still loads inside it.
        for (String url : new String[]{"https://other.example/menu", "http://app-host.example/menu"}) {
            MainActivity activity = open(url);
            assertEquals(url, startedOutside(activity));
            assertTrue(loaded(activity).startsWith(START));
        }
    }

    @Test
    public void returnUrlExtraWinsOverTheData() {
        // With both a returnURL extra and a data url, the extra's cart page is the one that loads.
        MainActivity activity = AppRunner.launch(link("https://app-host.example/menu")
                .putExtra("returnURL", "https://app-host.example/cart")).get();
        assertEquals(PAGE + "cart?" + QUERY, loaded(activity));
    }

    @Test
    public void linksWhileRunning() throws Exception {
        ActivityController<MainActivity> controller = AppRunner.launch(link(null));
        MainActivity activity = controller.get();

        // A string with no scheme is read as a shortcut name, and the start page reloads carrying
        // it.
        controller.newIntent(link("my-account/edit"));
        idle();
        assertEquals("my-account/edit", new JSONObject(AppRunner.startJson(loaded(activity))).getString("shortcut"));

        controller.newIntent(link("kfc-nz://app-host.example/deals"));
        idle();
        assertEquals("https://app-host.example/deals", loaded(activity));

        // After this custom-scheme link with host "open", the loaded page must still be the deals
        // page.
        controller.newIntent(link("kfc-nz://open?%24canonical_url=https://app-host.example/menu"));
        idle();
        assertEquals("https://app-host.example/deals", loaded(activity));

        // The same canonical url on a links host, with branch_force_new_session set, does load:
        // PAGE plus its path, with no device query.
        controller.newIntent(link("https://links.example/s?%24canonical_url=https://app-host.example/menu")
                .putExtra("branch_force_new_session", true));
        idle();
        assertEquals(PAGE + "menu", loaded(activity));

        // An intent with a notification extra reloads the start page.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("notification", "x"));
        idle();
        String start = loaded(activity);
        assertTrue(start.startsWith(START));

        // While a forced update is marked, a new app-host link must leave the loaded page
        // unchanged.
        AppDataManager.getInstance(activity).setForceUpdateNeeded(true);
        controller.newIntent(link("https://app-host.example/cart"));
        idle();
        assertEquals(start, loaded(activity));
    }

    @Test
    public void dynamicLinksResolveAtLaunchAndWhileRunningAndShortOnesFail() {
        // A dynamic link's link parameter, plain or percent-encoded, opens as an app-host page
        // with the device query, at launch and while running.
        ActivityController<MainActivity> controller =
                AppRunner.launch(link("https://deeplinks.example/?link=https://app-host.example/deals"));
        assertEquals(PAGE + "deals?" + QUERY, loaded(controller.get()));
        controller.newIntent(link("https://deeplinks.example/?link=https%3A%2F%2Fapp-host.example%2Fcart"));
        idle();
        assertEquals(PAGE + "cart?" + QUERY, loaded(controller.get()));

        // A dynamic link with no link parameter falls back to the start page and logs the failure
        // as a warning under the MainActivity tag.
        MainActivity shortLink = open("https://deeplinks.example/abc");
        assertTrue(loaded(shortLink).startsWith(START));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("getDynamicLink:onFailure")));
    }

    @Test
    public void branchSessionOpensTheCanonicalUrl() {
        // A Branch link's canonical url is decoded and opened under PAGE with no device query. On
        // the alternate links host, a canonical url for another host opens outside the app.
        assertEquals(PAGE + "menu",
                loaded(open("https://links.example/a?%24canonical_url=https%3A%2F%2Fapp-host.example%2Fmenu")));
        assertEquals("https://other.example/x", startedOutside(
                open("https://links-alternate.example/a?%24canonical_url=https://other.example/x")));
    }

    @Test
    public void branchSessionWithoutNetworkShowsTheOfflinePage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the Branch link must load HTML data instead of a url and show
        // the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = open("https://links.example/a?%24canonical_url=https://app-host.example/menu");
        assertNotNull(shadowOf(activity.view).getLastLoadDataWithBaseURL());
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void branchErrorAndPlainLaunchLoadNothingMore() {
        // A links-host url with no canonical url gives one load and nothing started outside, and
        // the SDK logs that it needs the Branch service. A plain launch, by contrast, records two
        // loads.
        MainActivity shortLink = open("https://links.example/abc");
        assertEquals(1, AppRunner.web(shortLink).loads.size());
        assertNull(shadowOf(shortLink).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BRANCH SDK").stream()
                .anyMatch(log -> log.msg.contains("needs the Branch service")));

        assertEquals(2, AppRunner.web(open(null)).loads.size());
    }
}
