/*
 * Loads every requested URL in the same WebView; returning true tells WebView that the app handled
 * the navigation itself.
 */
package com.cyrevik.androidsdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideClient extends WebViewClient {

    final WebActivity activity;

    UrlOverrideClient(WebActivity webActivity) {

        activity = webActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
