/*
 * Checks the web screen. Started with a url extra, it loads that page in a JavaScript-enabled
 * WebView. Its cancel button steps back through history while there is any, and finishes the
 * screen when there is none. A load error toasts the network message and finishes, and with no url
 * extra the screen finishes at once.
 */
package com.melnetor.filtercollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** The web page screen. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    static final String PAGE2 = "http://promo.example/active/gift/detail.html";

    @Before
    public void setUp() {
        Host.setUp();
    }

    WebActivity start(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
        // A null url leaves the extra out entirely rather than putting a null value.
        WebActivity a = Robolectric.buildActivity(WebActivity.class, url == null ? i : i.putExtra("url", url)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void showsThePageAndBackWalksHistory() {
        WebActivity a = start(WebActivity.URL);
        WebView web = a.findViewById(R.id.webview);
        assertEquals(WebActivity.URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // the user follows a link on the page
        shadowOf(web).pushEntryToHistory(WebActivity.URL);
        // Two history entries allow one step back: the first click returns to URL, and the second
        // finds no history and finishes.
        shadowOf(web).pushEntryToHistory(PAGE2);
        a.findViewById(R.id.webview_set_button_cancel).performClick();
        assertEquals(WebActivity.URL, web.getUrl());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.webview_set_button_cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadErrorOrNoUrlCloses() {
        WebActivity a = start(PAGE2);
        WebView web = a.findViewById(R.id.webview);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error is fed straight to the screen's own
        // client.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(start(null).isFinishing());
    }
}
