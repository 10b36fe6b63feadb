package com.ralranor.crmcalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BundledPagesTest {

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
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        shadowOf(w).getWebViewClient().onReceivedError(w, mainFrame("https://acme.tenantgrid.example/Leads/"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        Page.idle(0);
        assertEquals("https://localhost/error.html", shadowOf(w).getLastLoadedUrl());
        assertEquals("window.crmInit && window.crmInit({\"u\":\"https:\\/\\/acme.tenantgrid.example\\/Leads\\/\","
                + "\"c\":-2,\"d\":\"net::ERR_NAME_NOT_RESOLVED\",\"h\":\"acme.tenantgrid.example\"});",
                shadowOf(w).getLastEvaluatedJavascript());
        try (java.io.InputStream in = Page.app().getAssets().open("public/error.html")) {
            assertTrue(new String(in.readAllBytes()).contains("window.crmInit"));
        }
    }

    @Test
    public void pushBridgeRunsOnTheCompanyHostOnly() throws Exception {
        WebView w = Page.launch("acme.tenantgrid.example").get().getBridge().getWebView();
        Page.load(w, "https://other.example/Leads/");
        assertEquals(null, shadowOf(w).getLastEvaluatedJavascript());
        Page.load(w, "https://acme.tenantgrid.example/Leads/");
        String js = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__reosPushRefresh = function"));
    }
}
