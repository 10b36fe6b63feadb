package com.ralranor.crmcalls;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppHost")
public class AppHostPlugin extends Plugin {

    @PluginMethod
    public void getHost(PluginCall call) {
        JSObject result = new JSObject();
        String saved = AppHostStore.get(getContext());
        // A null from the store is sent as an empty string, so the page gets a string in every
        // case.
        result.put("host", saved == null ? "" : saved);
        call.resolve(result);
    }

    // The address is saved only when called from the bundled start page.
    @PluginMethod
    public void setHost(PluginCall call) {
        // A missing host becomes an empty string and goes through the same normalization as any
        // other input.
        String raw = call.getString("host", "");
        // The WebView URL check has to run on the main thread, so the whole step is moved there.
        getBridge().executeOnMainThread(() -> {
            if (!fromBundledPage()) {
                call.reject("Not allowed from this page");
                return;
            }
            // The normalized form is what gets saved and returned, so the page sees the stored
            // value.
            String host = HostRules.normalize(raw);
            if (host == null) {
                call.reject("Enter a valid address, for example name.domain.com");
                return;
            }
            AppHostStore.set(getContext(), host);
            JSObject result = new JSObject();
            result.put("host", host);
            call.resolve(result);
            // Runs after resolve because recreating rebuilds the screen that made the call.
            restartScreen();
        });
    }

    @PluginMethod
    public void clearHost(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            if (!fromBundledPage()) {
                call.reject("Not allowed from this page");
                return;
            }
            AppHostStore.clear(getContext());
            call.resolve();
            restartScreen();
        });
    }

    private boolean fromBundledPage() {
        try {
            String url = getBridge().getWebView().getUrl();
            return url != null
                && (url.equals("https://localhost")
                || url.startsWith("https://localhost/"));
        } catch (Exception e) {
            // Any failure while reading the URL counts as not allowed.
            return false;
        }
    }

    private void restartScreen() {
        Activity activity = getActivity();
        // With no attached activity nothing is recreated; the address is still saved.
        if (activity != null) activity.recreate();
    }
}
