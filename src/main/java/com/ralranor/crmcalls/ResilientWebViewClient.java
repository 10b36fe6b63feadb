package com.ralranor.crmcalls;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONObject;

/**
 * Shows the bundled error page whenever a main-page load fails, and hands
 * error.html the specifics it needs. Also detects a logout and tells
 * ReosMessagingService.
 */
public class ResilientWebViewClient extends BridgeWebViewClient {

    private static final String CHANGE_ADDRESS_PATH = "/__change_address";

    private final Bridge bridge;
    private String pendingInfo = null;

    /** True from the moment the logout URL starts loading until another,
     *  non-error page finishes loading. */
    private boolean loggedOut = false;

    public ResilientWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only act on the main page; ignore background (image/ajax) failures.
        if (request == null || !request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
            return;
        }
        String errorPage = bridge.getErrorUrl();
        String failing = (request.getUrl() != null) ? request.getUrl().toString() : "";

        // Guard against a loop where the error page itself fails to load.
        if (errorPage == null || failing.startsWith(errorPage)) {
            super.onReceivedError(view, request, error);
            return;
        }

        // With no WebResourceError, the page receives code 0 and an empty description.
        String desc = "";
        int code = 0;
        if (error != null) {
            desc = String.valueOf(error.getDescription());
            code = error.getErrorCode();
        }
        String host = HostRules.hostOfUrl(bridge.getServerUrl());
        // An empty string rather than null, so error.html always gets a string for h.
        if (host == null) host = "";

        // Deliver the details to error.html when it loads (via crmInit).
        try {
            JSONObject info = new JSONObject();
            info.put("u", failing);
            info.put("c", code);
            info.put("d", desc);
            info.put("h", host);
            // Kept until the change-address link clears it, so every later load of the error page
            // receives the same details again.
            pendingInfo = info.toString();
        } catch (Exception ignored) {
            pendingInfo = null;
        }

        view.loadUrl(errorPage);
    }

    /** True if this URL is the CRM's logout endpoint. Any path ending in
     *  /logout or /logout.php, on any host the user typed. */
    private static boolean isLogoutUrl(String url) {
        if (url == null) return false;
        try {
            String path = Uri.parse(url).getPath();
            // The lowercased path must end in /logout or /logout.php, with an optional trailing
            // slash. For example, /app/Logout.php/ matches, while /logouts and /logout.html do
            // not.
            return path != null && path.toLowerCase().matches(".*/logout(\\.php)?/?");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (isLogoutUrl(url)) {
            // Runs on every start of a logout URL; signedOut allows repeated calls.
            loggedOut = true;
            // Wipe the tray, drop the signed-in flag and delete the FCM token.
            ReosMessagingService.signedOut(bridge.getContext());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Any page that finished loading (not the logout one itself, nor the
        // error page) means the user moved on - clear the flag.
        if (loggedOut && url != null && !isLogoutUrl(url)
                && !url.startsWith(String.valueOf(bridge.getErrorUrl()))) {
            loggedOut = false;
        }
        String errorPage = bridge.getErrorUrl();
        if (pendingInfo != null && errorPage != null && url != null && url.startsWith(errorPage)) {
            view.evaluateJavascript("window.crmInit && window.crmInit(" + pendingInfo + ");", null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = (request != null) ? request.getUrl() : null;
        String errorPage = bridge.getErrorUrl();
        if (uri != null && errorPage != null && view.getUrl() != null && view.getUrl().startsWith(errorPage)) {
            // The "change address" link on the error page.
            String base = errorPage.substring(0, errorPage.length() - "/error.html".length());
            if (uri.toString().equals(base + CHANGE_ADDRESS_PATH)) {
                AppHostStore.clear(bridge.getContext());
                pendingInfo = null;
                // Returning true keeps the WebView from requesting this path. recreate restarts
                // the activity after AppHostStore.clear.
                if (bridge.getActivity() != null) bridge.getActivity().recreate();
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors on the main page are not passed on to the bridge.
        if (request != null && request.isForMainFrame()) return;
        super.onReceivedHttpError(view, request, errorResponse);
    }
}
