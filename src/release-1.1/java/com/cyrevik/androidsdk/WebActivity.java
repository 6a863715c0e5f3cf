/*
 * Shows the page from the "url" extra in a JavaScript-enabled WebView; BeaconService opens this
 * screen for notification targets that start with http. Back first moves through the WebView's
 * history. At the first page it starts the app's launch activity and then finishes, so leaving the
 * page lands in the app. The close image and the home menu item finish the activity directly.
 */
package com.cyrevik.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.webView);
        findViewById(R.id.imageView).setOnClickListener(new CloseClickListener(this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.loadUrl(getIntent().getStringExtra("url"));

        webView.setWebViewClient(new UrlOverrideClient(this));

    }

    /**
     * Event handling for the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here only while history exists; otherwise default key handling leads to
        // onBackPressed, which starts the launch activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            goHome();
            super.onBackPressed();
        }
    }

    /**
     * Starts the launch intent of the app's own package on top of this activity.
     */
    final void goHome() {
        startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
    }

    private WebView webView;

}
