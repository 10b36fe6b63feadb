/*
 * Tests the bundled local pages against MainActivity's WebView client. A failed main-frame load of
 * the company page must switch to the bundled error page and pass it the failure details. Its
 * change-address link must clear the saved company and relaunch on the base host. The push bridge
 * script must be injected only on the company host. Requests and errors are built by hand and fed
 * straight to the client, so no network is involved.
 */
package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BundledPagesTest {

    /**
     * Always a main-frame GET with no headers, redirect or gesture, so the client treats it as the
     * top-level page.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aFailedCompanyPageShowsErrorHtmlWithItsDetails() throws Exception {
        ActivityController<MainActivity> c = Page.launch("acme.tenantgrid.example");
        WebView w = c.get().getBridge().getWebView();
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        shadowOf(w).getWebViewClient().onReceivedError(w, mainFrame("https://acme.tenantgrid.example/Leads/"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        // Runs whatever the client posted to the main looper before the checks read the WebView.
        Page.idle(0);
        assertEquals("https://localhost/error.html", shadowOf(w).getLastLoadedUrl());
        // The script passes the failed URL, the error code, its description and the company host;
        // the guard lets a page without crmInit ignore it.
        assertEquals("window.crmInit && window.crmInit({\"u\":\"https:\\/\\/acme.tenantgrid.example\\/Leads\\/\","
                + "\"c\":-2,\"d\":\"net::ERR_NAME_NOT_RESOLVED\",\"h\":\"acme.tenantgrid.example\"});",
                shadowOf(w).getLastEvaluatedJavascript());
        // The bundled asset itself is read to prove it defines the hook and links to the address
        // the client intercepts next.
        String page;
        try (java.io.InputStream in = Page.app().getAssets().open("public/error.html")) {
            page = new String(in.readAllBytes());
        }
        assertTrue(page.contains("window.crmInit") && page.contains("href=\"https://localhost/__change_address\""));
        // its change-address link clears the company and relaunches on the base host
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, mainFrame("https://localhost/__change_address")));
        Page.idle(0);
        assertNull(AppHostStore.get(Page.app()));
        // The WebView is fetched from the bridge again because the relaunch can replace the one
        // held in w.
        assertEquals("https://tenantgrid.example/", shadowOf(c.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pushBridgeRunsOnTheCompanyHostOnly() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        Page.load(w, "https://other.example/Leads/");
        // A page on another host gets no injected script at all, so the last evaluated script
        // stays null.
        assertNull(shadowOf(w).getLastEvaluatedJavascript());
        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        String js = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__reosPushRefresh = function"));
    }
}
