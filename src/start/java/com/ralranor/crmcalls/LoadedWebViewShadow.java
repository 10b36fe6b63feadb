package com.ralranor.crmcalls;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView, as Robolectric's, with one thing a device's has: a page that has finished
 * loading reports progress 100, which Capacitor's client needs before it tells its listeners.
 */
@Implements(WebView.class)
public class LoadedWebViewShadow extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        return 100;
    }
}
