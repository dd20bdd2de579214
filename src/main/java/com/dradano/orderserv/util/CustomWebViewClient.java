package com.dradano.orderserv.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the listener when a page has finished loading, so that it can hide the spinner.
 */
public class CustomWebViewClient extends WebViewClient {

    private final WebViewClientListener listener;

    public CustomWebViewClient(WebViewClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageLoadFinished();
    }
}
