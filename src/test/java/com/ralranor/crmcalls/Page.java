/*
 * send and reply split a plugin call so a test can act between posting it and reading the answer,
 * such as clicking a dialog; call joins them with a 10 s bound. Callback ids come from one static
 * counter. The helpers advance only the main looper, so work on other threads is reached by
 * polling with real sleeps.
 */
package com.ralranor.crmcalls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Drives the app as its host and its page do: launch, page loads, plugin calls through the JS bridge. */
final class Page {
    /**
     * Only increases, and reply matches on the id, so two calls never share one.
     */
    private static int callbackId = 0;

    private Page() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from MainActivity, with a company saved when host is not null. */
    static ActivityController<MainActivity> launch(String host) throws Exception {
        AppStart.host();
        // Saving before setup is what makes the launch load the company instead of the base host.
        if (host != null) AppHostStore.set(app(), host);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A page that loads and finishes, as the WebView reports it to its client and keeps it in its history. */
    static void load(WebView w, String url) {
        // Sets the shadow to report page started and finished for the next load, so loadUrl below
        // fires the client's callbacks as a device would.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        w.loadUrl(url);
        // Keeps the URL in the WebView's history, which back navigation and getUrl read.
        shadowOf(w).pushEntryToHistory(url);
        idle(0);
    }

    /** What native-bridge.js sends for Capacitor.Plugins[plugin][method](options); returns the reply. */
    static String call(WebView w, String plugin, String method, String options) throws Exception {
        return reply(w, send(w, plugin, method, options), 10_000);
    }

    /** Sends the call without waiting; returns its callback id. */
    static String send(WebView w, String plugin, String method, String options) {
        // Pre-increment makes the first id 1.
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The JS that answered callback id within the bound, or null. */
    static String reply(WebView w, String id, long boundMs) throws InterruptedException {
        long end = System.currentTimeMillis() + boundMs;
        do {
            idle(0);
            String js = shadowOf(w).getLastEvaluatedJavascript();
            // Matching the quoted callbackId field keeps an earlier reply or event from being
            // taken as this one.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            // Sleeping between polls gives plugin work on other threads time to finish; a 10000 ms
            // bound allows roughly 500 polls.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // null once the bound passes, so callers can assert on a missing reply.
        return null;
    }
}
