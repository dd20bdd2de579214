/*
 * Shadows WebView for Robolectric tests: each loadUrl is kept in order in loads, and postUrl only
 * stores its URL and body as text. getUrl reports "about:blank" after loadDataWithBaseURL ran with
 * no history URL, until the next loadUrl clears that flag.
 */
package com.dradano.orderserv;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, recording every loadUrl and postUrl, and answering getUrl with
 * "about:blank" after data loaded with no history URL, as a WebView does.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> loads = new ArrayList<>();
    String postedUrl;
    String postedBody;
    private boolean blank;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loads.add(url);
        blank = false;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // A null history URL makes getUrl answer about:blank; a non-null one falls back to what
        // the parent shadow reports.
        blank = historyUrl == null;
    }

    @Implementation
    @Override
    protected String getUrl() {
        return blank ? "about:blank" : super.getUrl();
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // Decoded with the platform default charset; the tests compare it with an ASCII form body.
        postedBody = new String(postData);
    }
}
