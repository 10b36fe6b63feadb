/*
 * Overrides getProgress alone; every other WebView behaviour comes from ShadowWebView unchanged.
 */
package com.ralranor.crmcalls;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView, as Robolectric's, with one thing a device's has: progress 100 when a page
 * finishes (Robolectric's reports 0), which Capacitor's client needs before it tells its listeners.
 * Robolectric calls onPageFinished only for loaded pages, so 100 is the only value ever read there.
 */
@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        // Constant whatever the load state, so a read outside onPageFinished also sees 100.
        return 100;
    }
}
