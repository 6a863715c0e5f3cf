/*
 * Shows the URL from the url extra in a WebView with JavaScript enabled. Links ending in .pdf open
 * in an external viewer through ACTION_VIEW, and all other links load in the same view. The back
 * key steps through web history first. Leaving through the image view or a final back starts the
 * host app's launch activity.
 */
package com.cyrevik.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bi_activity_web);

        webView = findViewById(R.id.biWebView);

        findViewById(R.id.biImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHostApp();
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The .pdf test is case-sensitive and applies to the whole URL, so a query string
                // after the extension makes the link load in the WebView instead.
                if (url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    view.loadUrl(url);

                    //url link is handled
                    return true;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // Only when there is no history left does back start the host app's launch activity before
        // the activity closes.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            launchHostApp();
            super.onBackPressed();
        }
    }

    private void launchHostApp() {
        startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
    }
}
