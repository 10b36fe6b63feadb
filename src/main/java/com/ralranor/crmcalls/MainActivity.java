package com.ralranor.crmcalls;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shell Activity hosting the company CRM in the Capacitor WebView.
 *
 * <p>On first run it loads the base host and learns the company host from the
 * first settled company page; later launches are locked to that host. It also
 * handles back navigation, the permission disclosures and the page-load
 * bridges (push + CallLogger.onPageLoaded).
 */
public class MainActivity extends BridgeActivity {

    // Longest time the splash is held while the first page loads.
    private static final long SPLASH_MAX_MS = 3500;

    private volatile boolean keepSplash = true;

    // True while one of our permission requests is on screen; cleared in
    // onRequestPermissionsResult or when the disclosure is declined.
    private boolean askingNow = false;

    private boolean settingsDialogShowing = false;

    // Guards so only one of these dialogs is ever on screen.
    private boolean disclosureShowing = false;     // permission-usage explanation dialogs
    private long callAskStartedAt = 0;       // for detecting "asked but was denied before any prompt"

    private void hideSplash() {
        keepSplash = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> keepSplash);
        // Failsafe: never hold the splash (and a blank screen) longer than a few seconds.
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSplash, SPLASH_MAX_MS);

        // Launched by the "Change company address" action on a fresh start (not a
        // restore): clear the saved company so the first-run flow shows again.
        if (savedInstanceState == null && getIntent() != null &&
                AppHostStore.ACTION_CHANGE_ADDRESS.equals(getIntent().getAction())) {
            // This must happen before AppHostStore.get below, so this launch takes the first-run
            // branch.
            AppHostStore.clear(this);
            // BridgeActivity.load hands getIntent() to onNewIntent: the launch is handled here.
            setIntent(new Intent(Intent.ACTION_MAIN));
        }

        String host = AppHostStore.get(this);
        if (host != null) {
            // Known company: boot straight into the CRM and lock to its host.
            config = new CapConfig.Builder(this)
                    .setServerUrl("https://" + host + "/")
                    .setAllowNavigation(new String[]{host})
                    .setAndroidScheme("https")
                    .setErrorPath("error.html")
                    .setAllowMixedContent(false)
                    .create();
        } else {
            // First run: allow the base host AND its company subdomains so the
            // company page can load; learnCompany then locks to the specific host.
            config = new CapConfig.Builder(this)
                    .setServerUrl("https://" + HostRules.BASE_HOST + "/")
                    .setAllowNavigation(new String[]{HostRules.BASE_HOST, "*." + HostRules.BASE_HOST})
                    .setAndroidScheme("https")
                    .setErrorPath("error.html")
                    .setAllowMixedContent(false)
                    .create();
        }
        // Capacitor needs plugins and config in place before super.onCreate builds the bridge.
        registerPlugin(CallLoggerPlugin.class);
        registerPlugin(AppHostPlugin.class);
        registerPlugin(AppPushPlugin.class);
        registerPlugin(BackgroundTrackerPlugin.class);
        // Make sure the notification channel exists before any push can arrive.
        ReosMessagingService.ensureChannel(this);
        super.onCreate(savedInstanceState);

        // The bridge exists only after super.onCreate.
        getBridge().setWebViewClient(new ResilientWebViewClient(getBridge()));

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                hideSplash();
                learnCompany(webView);
                runPushBridge(webView);
                // Ask for call-log access a moment after load so it lands on the
                // loaded page instead of right on startup.
                new Handler(Looper.getMainLooper()).postDelayed(() -> askCallPermissions(), 1500);
                // Let CallLogger sync calls made while the page was not loaded.
                PluginHandle ch = getBridge().getPlugin("CallLogger");
                // The instanceof check also covers a handle whose instance is null.
                if (ch != null && ch.getInstance() instanceof CallLoggerPlugin) {
                    ((CallLoggerPlugin) ch.getInstance()).onPageLoaded();
                }
            }
        });

        injectLocationState(host);
        askForPermissions(host != null);
        openNotificationPage(getIntent());

        // Back is handled natively: step back through the WebView history,
        // double-press to exit on the dashboard, otherwise close.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity.this.handleBack();
            }
        });
        // Android 13+ back callback — same path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY, this::handleBack);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK as a raw key reaches us before focus/IME/WebView can swallow the
        // event: consume the whole press here and act once on the UP.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // DOWN is consumed as well and super is skipped, so this press never starts the
            // default back handling; handleBack runs once, on a non-cancelled UP.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private long lastBackAt = 0;

    private void handleBack() {
        WebView w = getBridge() != null ? getBridge().getWebView() : null;
        String url = w != null ? w.getUrl() : null;
        boolean isHome = isHomePage(url);

        // The home/boot state never steps back through history, so back from there goes to the
        // exit branches below.
        int steps = (w != null && !isHome) ? stepsBack(w) : 0;
        if (steps > 0) {
            w.goBackOrForward(-steps);
        } else if (isDashboard(url)) {
            // Second back within 2s exits.
            long now = SystemClock.elapsedRealtime();
            // lastBackAt starts at 0, so the first press shows the toast. A second press within
            // 2000 ms of it exits.
            if (now - lastBackAt < 2000) finish();
            else { lastBackAt = now; Toast.makeText(this, "Press back again to close the app", Toast.LENGTH_SHORT).show(); }
        } else {
            // Home / sign-in page or nothing to go back to.
            finish();
        }
    }

    // Number of history steps back to the nearest entry on a different document
    // (ignoring #fragment changes); 0 when every earlier entry is the same document.
    private static int stepsBack(WebView w) {
        WebBackForwardList list = w.copyBackForwardList();
        int idx = list.getCurrentIndex();
        WebHistoryItem cur = list.getCurrentItem();
        // Without a current item the fragments can't be compared, so fall back to a plain single
        // step when one exists.
        if (cur == null) return w.canGoBack() ? 1 : 0;
        String here = stripFragment(cur.getUrl());
        // Walks back past entries that differ only by #fragment. Example: history [A, B, B#x, B#y]
        // at index 3 gives here = B; B#x and B match, A differs, so 3 is returned and the WebView
        // jumps straight to A.
        for (int steps = 1; idx - steps >= 0; steps++) {
            WebHistoryItem item = list.getItemAtIndex(idx - steps);
            // A null history item counts as a different document, so stepping stops there rather
            // than skipping it.
            if (item == null || !stripFragment(item.getUrl()).equals(here)) return steps;
        }
        return 0;
    }

    private static String stripFragment(String url) {
        if (url == null) return "";
        int i = url.indexOf('#');
        // A null URL maps to "" so equals() in stepsBack never sees null.
        return i >= 0 ? url.substring(0, i) : url;
    }

    // true on the CRM dashboard -> double-press-to-exit. Tolerates trailing slashes.
    private static boolean isDashboard(String url) {
        if (url == null) return false;
        try {
            String path = Uri.parse(url).getPath();
            // Example: "/App/Dashboard/" becomes "/app/dashboard" and matches.
            String p = path == null ? "" : path.toLowerCase().replaceAll("/+$", "");
            return p.endsWith("/dashboard") || p.endsWith("/dashboard.php");
        } catch (Exception e) {
            return false;
        }
    }

    // true on the CRM home/boot state -> no history stepping.
    private boolean isHomePage(String url) {
        // Nothing loaded yet counts as home. isDashboard is false for null, so back closes the
        // app.
        if (url == null) return true;             // never loaded anything yet
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (host.equals("localhost")) return true; // bundled local page
            String p = u.getPath() == null ? "" : u.getPath().toLowerCase().replaceAll("/+$", "");
            return p.isEmpty() || p.endsWith("/dashboard") || p.endsWith("/dashboard.php")
                    || p.endsWith("/index") || p.endsWith("/index.php") || p.endsWith("/userlogin");
        } catch (Exception e) {
            // An unparsable URL is not home, so history stepping is still tried.
            return false;
        }
    }

    private String pushBridgeJs = null;

    private void runPushBridge(WebView webView) {
        // Only on the company origin: it links the page's session to this device's token.
        String host = AppHostStore.get(this);
        String url = webView.getUrl();
        // Case-insensitive host match and https only; any other page gets no push bridge.
        if (host == null || url == null
                || !host.equalsIgnoreCase(HostRules.hostOfUrl(url)) || !url.startsWith("https://")) return;
        try {
            // The bridge script is read from assets once and cached.
            if (pushBridgeJs == null) {
                try (InputStream in = getAssets().open("public/push_bridge.js")) {
                    byte[] b = new byte[in.available()];
                    int n = in.read(b);
                    // read returns -1 on an empty stream; Math.max turns that into an empty script
                    // instead of an exception.
                    pushBridgeJs = new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8);
                }
            }
            webView.evaluateJavascript(pushBridgeJs, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * If the activity was launched from a notification tap carrying a "url" extra
     * (absolute, or a path relative to the company host), open it in the WebView
     * shortly after. Anything not on the company host over https is ignored.
     */
    private void openNotificationPage(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(ReosMessagingService.EXTRA_URL);
        String host = AppHostStore.get(this);
        if (url == null || url.trim().isEmpty() || host == null) return;
        url = url.trim();
        // Relative push path -> absolute on the company host; absolute -> host-verify below.
        if (url.startsWith("/")) url = "https://" + host + url;
        if (!url.startsWith("https://") || !host.equalsIgnoreCase(HostRules.hostOfUrl(url))) return;
        // Consumed so a later openNotificationPage(getIntent()), for example after recreate,
        // doesn't open the same page again.
        intent.removeExtra(ReosMessagingService.EXTRA_URL); // consume so it isn't re-opened later
        final String go = url;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().loadUrl(go);
            }
        }, 300);
    }

    /**
     * First-run company discovery: once a company host (per HostRules) has loaded
     * a settled page over https, persist that host and recreate the activity so
     * it boots locked to it.
     */
    private void learnCompany(WebView webView) {
        // Only runs while no company is stored, so a learned host is never overwritten here.
        if (AppHostStore.get(this) != null) return;
        String url = webView == null ? null : webView.getUrl();
        if (url == null || !url.startsWith("https://")) return;
        String h = HostRules.hostOfUrl(url);
        if (!HostRules.isCompanyHost(h)) return;
        String path = "";
        try {
            Uri u = Uri.parse(url);
            path = u.getPath() == null ? "" : u.getPath();
        } catch (Exception ignored) {
        }
        String p = path.toLowerCase().replaceAll("/+$", "");
        // The root and index paths are boot or redirect states, not a settled company page.
        // Example: /index.php is ignored, while /Dashboard/ becomes /dashboard and the host is
        // stored.
        if (p.isEmpty() || p.equals("/index") || p.equals("/index.php")) return; // not a settled page yet
        AppHostStore.set(this, h);
        // The host is stored first, then recreate is posted so it runs after this page-load
        // callback returns. onCreate then takes the known-host branch and locks navigation to h.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isFinishing() && !isDestroyed()) recreate();
        });
    }

    /** True when location permission is currently granted (either flavor is enough). */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationShimInjected = false;

    /**
     * When location is granted, make the page's permissions.query report
     * geolocation as 'granted'. Needs DOCUMENT_START_SCRIPT support; without it
     * nothing is injected.
     */
    private void injectLocationState(String host) {
        // Only installs when location is already granted. A grant that arrives later is handled in
        // onRequestPermissionsResult.
        if (host == null || !hasLocationPermission()) return;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        // Patch permissions.query; other permission names go to the original.
        String js =
                "(function(){try{" +
                "var P=navigator.permissions;if(!P||!P.query)return;" +
                "var q=P.query.bind(P);" +
                "P.query=function(d){if(d&&d.name==='geolocation')" +
                "{return Promise.resolve({state:'granted',name:'geolocation'," +
                "onchange:null,addEventListener:function(){},removeEventListener:function(){}});}" +
                "return q(d);};" +
                "}catch(e){}})();";
        try {
            // Host-scoped so the shim never loads on third-party pages.
            WebViewCompat.addDocumentStartJavaScript(getBridge().getWebView(), js,
                    Collections.singleton("https://" + host));
            locationShimInjected = true;
        } catch (Exception ignored) {
        }
    }

    // Ask for what the app needs, in one batch shortly after start:
    //  - notifications (Android 13+);
    //  - location and call-log/phone-state only when a company is known.
    private void askForPermissions(boolean crmConfigured) {
        List<String> need = new ArrayList<>();

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (crmConfigured && !hasLocationPermission()) {
            // Both flavors are asked for; hasLocationPermission accepts either.
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (crmConfigured && !hasCallPermissions()) {
            need.add(Manifest.permission.READ_CALL_LOG);
            need.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (need.isEmpty()) return;

        // Brief delay so the request doesn't land on the very first frame.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // State is checked again when the delay fires, since a request, finishing or the
            // tracker flow may have started within the 1200 ms.
            if (!isFinishing() && !isDestroyed() && !askingNow && !BackgroundTrackerPlugin.isFlowActive()) {
                // REQ_NOTIFICATIONS tags the whole startup batch, including location and call-log.
                // onRequestPermissionsResult relies on this code to install the location shim.
                requestWithDisclosure(need, REQ_NOTIFICATIONS);
            }
        }, 1200);
    }

    /** True while a permission request, disclosure or settings dialog of ours is showing. */
    boolean permissionUiBusy() {
        return askingNow || disclosureShowing || settingsDialogShowing;
    }

    // ===== call-log launch permissions =====
    /** True when call-log + phone-state are currently granted. */
    private boolean hasCallPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-check call permissions and refresh the page's push switch state.
        new Handler(Looper.getMainLooper()).postDelayed(this::askCallPermissions, 2500);
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshPushSwitch, 1000);
    }

    /** Ask the page to re-read the push notification state. */
    private void refreshPushSwitch() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().evaluateJavascript(
                "window.__reosPushRefresh && window.__reosPushRefresh()", null);
    }

    /** Request the permissions, first explaining call-log / location use in a dialog. */
    private void requestWithDisclosure(List<String> perms, int reqCode) {
        if (isFinishing() || isDestroyed() || askingNow || disclosureShowing) return;
        if (BackgroundTrackerPlugin.isFlowActive()) return;

        boolean hasCall = perms.contains(Manifest.permission.READ_CALL_LOG);
        boolean hasLoc = perms.contains(Manifest.permission.ACCESS_FINE_LOCATION);

        // Notification-only requests skip the disclosure and go straight to the system prompt.
        if (!hasCall && !hasLoc) {
            // Notification only — standard permission prompt is sufficient.
            askingNow = true;
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), reqCode);
            return;
        }

        // At least one of call-log or location — show the data-usage disclosure.
        StringBuilder msg = new StringBuilder();
        if (hasCall && hasLoc) {
            msg.append("REOS CRM requires the following permissions to function:\n\n")
                    .append("• Call Logs & Phone State: Automatically records call times and durations " +
                            "with your assigned leads in the CRM.\n\n")
                    .append("• Location: Records your punch-in location and route between punch-in " +
                            "and punch-out for attendance verification.\n\n")
                    .append("Your data is transmitted securely to your company CRM and is never shared " +
                            "with third parties.");
        } else if (hasCall) {
            msg.append("REOS CRM needs Call Log and Phone access to automatically record business " +
                    "call durations with your assigned leads.\n\n")
                    .append("Your call history is only used for CRM lead tracking and is never " +
                            "shared with third parties.");
        } else {
            msg.append("REOS CRM needs Location access to record your punch-in position and route " +
                    "for employee attendance.\n\n")
                    .append("Your location is only tracked while you are punched in.");
        }

        disclosureShowing = true;
        // Not cancelable: the dialog closes only through a button, so askingNow is always settled
        // by one of the two handlers.
        new AlertDialog.Builder(this)
                .setTitle("Permissions & Data Usage")
                .setMessage(msg.toString())
                .setCancelable(false)
                .setPositiveButton("Continue", (d, w) -> {
                    askingNow = true;
                    // Timing starts here, after the disclosure was accepted, so time spent reading
                    // the dialog doesn't count toward the 600 ms window.
                    if (reqCode == REQ_CALLS) callAskStartedAt = SystemClock.elapsedRealtime();
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), reqCode);
                })
                .setNegativeButton("Not Now", (d, w) -> askingNow = false)
                .setOnDismissListener(d -> disclosureShowing = false)
                .show();
    }

    private long lastCallAskAt = 0;

    /**
     * Request missing call-log / phone-state permissions. Only prompts for the
     * permissions that are actually missing.
     */
    private void askCallPermissions() {
        // Only once a company is configured (address entered).
        if (AppHostStore.get(this) == null) return;
        // Any of our dialogs or requests already on screen blocks this one, so dialogs never
        // stack.
        if (hasCallPermissions() || askingNow || settingsDialogShowing || disclosureShowing
                || BackgroundTrackerPlugin.isFlowActive()) return;
        if (isFinishing() || isDestroyed()) return;

        long now = SystemClock.elapsedRealtime();
        // onPageLoaded (1500 ms) and onResume (2500 ms) can both schedule this method. The 4 s gap
        // collapses them into one prompt.
        if (now - lastCallAskAt < 4000) return; // not more than once per 4s
        lastCallAskAt = now;

        List<String> missing = new ArrayList<>();
        for (String perm : new String[]{
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE
        }) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (missing.isEmpty()) return;
        requestWithDisclosure(missing, REQ_CALLS);
    }

    /**
     * The call-log request was refused without the system showing a prompt;
     * offer to open the app's system settings page instead.
     */
    private void offerCallSettings() {
        // Only one settings offer at a time; the flag is cleared on dismiss.
        if (settingsDialogShowing || isFinishing() || isDestroyed()) return;
        settingsDialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("Allow call logs?")
                .setMessage("REOS needs Call logs and Phone access to show and record your calls with leads.")
                .setPositiveButton("Allow", (d, w) ->
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton("Don't allow", null)
                .setOnDismissListener(d -> settingsDialogShowing = false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared first so the follow-up requests below and later asks are not blocked.
        askingNow = false;

        // A call-permission result that comes back almost immediately without a
        // grant means no prompt was shown: offer the settings page instead.
        if (requestCode == REQ_CALLS && !hasCallPermissions()
                && SystemClock.elapsedRealtime() - callAskStartedAt < 600) {
            offerCallSettings();
        }

        // Reflect the new notification state in the page.
        refreshPushSwitch();

        // Once calls/phone are granted, let CallLogger sync without waiting for another page load.
        if (hasCallPermissions()) {
            PluginHandle ch = getBridge().getPlugin("CallLogger");
            if (ch != null && ch.getInstance() instanceof CallLoggerPlugin) {
                ((CallLoggerPlugin) ch.getInstance()).onPageLoaded();
            }
        }

        // Only the startup batch can carry location, so other results stop here.
        if (requestCode != REQ_NOTIFICATIONS) return;

        // Location newly granted: install the permissions.query shim and reload
        // so the page sees it from document start.
        String host = AppHostStore.get(this);
        // locationShimInjected keeps a later result from injecting the script twice and reloading
        // again.
        if (host == null || !hasLocationPermission() || locationShimInjected) return;
        injectLocationState(host);
        // Document-start scripts only apply to documents loaded after they are added, so the
        // current page is reloaded.
        getBridge().reload();
    }

    // Request codes for the startup batch and the call-log request.
    private static final int REQ_NOTIFICATIONS = 4101;
    private static final int REQ_CALLS = 4102;

    @Override
    protected void onNewIntent(Intent intent) {
        // "Change company address" while the app is already open: reset the
        // company and recreate, which follows the no-host launch path.
        if (intent != null && AppHostStore.ACTION_CHANGE_ADDRESS.equals(intent.getAction())) {
            AppHostStore.clear(this);
            // The replacement intent carries neither CHANGE_ADDRESS nor a url extra, so later
            // reads of getIntent() don't repeat the reset or reopen a page.
            setIntent(new Intent(Intent.ACTION_MAIN));
            recreate();
            return;
        }
        super.onNewIntent(intent);
        openNotificationPage(intent);
    }
}
