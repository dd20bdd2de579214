/*
 * Receives the web view client's signal that a page has finished loading.
 */
package com.dradano.orderserv.util;

public interface WebViewClientListener {
    void onPageLoadFinished();
}
