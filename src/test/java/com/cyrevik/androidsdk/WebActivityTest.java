package com.cyrevik.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.cyrevik.example.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends SdkTestBase {
    private WebActivity activity;
    private ShadowWebView web;

    @Before
    public void open() {
        // The activity takes the page to load from the "url" extra.
        Intent intent = new Intent(host.app, WebActivity.class).putExtra("url", "https://shop.example/offer");
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.biWebView));
    }

    @Test
    public void loadsTheUrlAndOpensPdfLinksOutside() {
        assertEquals("https://shop.example/offer", web.getLastLoadedUrl());

        WebView view = activity.findViewById(R.id.biWebView);
        // True means the WebView does not load the link itself; PDFs go to an ACTION_VIEW intent
        // instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/terms.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(Uri.parse("https://shop.example/terms.pdf"), pdf.getData());

        // Other links also return true, but they are loaded in the same WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/more"));
        assertEquals("https://shop.example/more", web.getLastLoadedUrl());
    }

    @Test
    public void closeOpensTheAppAndFinishes() {
        // The close image opens the launcher activity and then finishes.
        activity.findViewById(R.id.biImageView).performClick();

        assertEquals(AndroidHost.LAUNCHER, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryFirstAndUpFinishes() {
        web.setCanGoBack(true);
        // The key press and onBackPressed each go back once, which makes the 2 below.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // With no history left, back acts like close.
        activity.onBackPressed();
        assertEquals(AndroidHost.LAUNCHER, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upFinishes() {
        // Up finishes without checking history.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
