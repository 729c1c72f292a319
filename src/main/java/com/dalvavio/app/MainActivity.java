/*
 * Hosts a single WebView as the whole app screen and turns events from the page loader, the
 * network monitor, the JavaScript bridge, the biometric prompt and the USB fingerprint device into
 * one of four visible states: the page, the offline panel, the error panel or the loading overlay.
 * onCreate must run its setup in order: views first, then helpers (the network monitor that
 * loadUrl checks), then the WebView and swipe refresh, then the first load of either a vetted
 * notification URL or APP_URL. Results go back to the page as javascript: URLs that call optional
 * window functions only if the page defines them. The flags isPageLoaded and wasOffline, the retry
 * counter and the back-press time are shared across these callbacks.
 */
package com.dalvavio.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * GS_MULTI Main Activity
 * Features:
 * - WebView with full JS support
 * - Offline/Error screens with animations
 * - Pull-to-refresh
 * - Network-aware auto-reload
 * - Deep link / notification handling
 * - Biometric + fingerprint support
 * - SSL error handling
 * - Download manager integration
 */
public class MainActivity extends AppCompatActivity implements
        NetworkMonitor.NetworkCallback,
        WebAppClient.WebClientCallback,
        WebChromeClientImpl.ChromeCallback,
        JavaScriptBridge.BridgeCallback,
        MorphoDeviceHelper.MorphoCallback,
        BiometricHelper.BiometricCallback {

    // ─── Member Variables ───────────────────────────────────────────
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private LinearLayout offlineLayout;
    private LinearLayout errorLayout;
    private TextView errorCodeText;
    private TextView errorMessageText;
    private TextView errorDescText;
    private TextView errorTechnicalText;
    private MaterialButton retryButton;
    private View loadingOverlay;
    private TextView connectionTypeText;

    private NetworkMonitor networkMonitor;
    private WebChromeClientImpl chromeClient;
    private JavaScriptBridge jsBridge;
    private BiometricHelper biometricHelper;
    private MorphoDeviceHelper morphoHelper;

    /**
     * Set to true only in onPageFinished after a non-redirected load, and never reset in this
     * class; it decides whether a lost connection replaces the page with the offline panel or only
     * shows a snackbar.
     */
    private boolean isPageLoaded = false;
    /**
     * Set by onNetworkLost and cleared by onNetworkAvailable, so the automatic reload after
     * reconnecting happens only once a loss has actually been seen.
     */
    private boolean wasOffline = false;
    /**
     * Counts manual retries from the retry buttons; it is reset to zero by a finished page load,
     * by pull-to-refresh and after the max-retry error is shown.
     */
    private int retryCount = 0;
    /**
     * Time in milliseconds of the last first back press; the starting value 0 makes the first
     * press always show the exit hint.
     */
    private long backPressedTime = 0;

    /**
     * Bound to the main looper so delayed reloads run on the UI thread; onDestroy drops all of its
     * pending callbacks.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private Runnable retryRunnable;

    // ─── Activity Lifecycle ──────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole startup is wrapped in a catch of Throwable, so even an Error during inflation
        // or WebView creation produces a visible message instead of an immediate crash.
        try {
            super.onCreate(savedInstanceState);

            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );

            setContentView(R.layout.activity_main);

            // Order matters: initViews fills the fields the other steps use, initHelpers creates
            // networkMonitor, which loadUrl and the refresh listener query, and setupSwipeRefresh
            // attaches a scroll listener to the webView that initViews found.
            initViews();
            initHelpers();
            setupWebView();
            setupSwipeRefresh();
            checkPermissions();
            
            createNotificationChannels();

            // Both callbacks only log; nothing in this class stores the fetched info from this
            // call, so a failure here does not block the page load that follows.
            AppInfoManager.fetchFromServer(this, new AppInfoManager.AppInfoCallback() {
                @Override
                public void onSuccess(AppInfoManager.AppInfo info) {
                    android.util.Log.d("AppInfo",
                            "Website v" + info.websiteVersion +
                                    " | App v" + AppInfoManager.getCurrentAppVersion(MainActivity.this));
                }
                @Override
                public void onError(String error) {
                    android.util.Log.w("AppInfo", "Could not fetch app info: " + error);
                }
            });

            // A launch from a notification can carry a target URL; it is loaded only if it passes
            // isLoadableNotificationUrl, otherwise the default app URL is used.
            String notifUrl = getIntent().getStringExtra("notification_url");
            if (isLoadableNotificationUrl(notifUrl)) {
                loadUrl(notifUrl);
            } else {
                loadUrl(AppConfig.APP_URL);
            }

        } catch (Throwable t) {
            android.util.Log.e("MainActivity", "CRITICAL STARTUP ERROR", t);
            
            // UI fallback
            try {
                // Shows the full stack trace and offers only a close button; because the dialog is
                // not cancelable, the user cannot dismiss it and use a half-built screen.
                new android.app.AlertDialog.Builder(MainActivity.this)
                    .setTitle("App Launch Error")
                    .setMessage(android.util.Log.getStackTraceString(t))
                    .setPositiveButton("Close App", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            } catch (Exception e) {
                // Last resort if even the dialog cannot be built; any failure of the toast is
                // swallowed so the catch block itself never throws.
                try { Toast.makeText(this, "Launch Error: " + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
            }
        }
    }

    // ─── Initialization ──────────────────────────────────────────────

    private void initViews() {
        // Every id must exist in activity_main; only connectionTypeText is null-checked later, so
        // a missing view elsewhere would fail with a NullPointerException at first use.
        webView = findViewById(R.id.web_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        progressBar = findViewById(R.id.progress_bar);
        offlineLayout = findViewById(R.id.layout_offline);
        errorLayout = findViewById(R.id.layout_error);
        errorCodeText = findViewById(R.id.tv_error_code);
        errorMessageText = findViewById(R.id.tv_error_message);
        errorDescText = findViewById(R.id.tv_error_desc);
        errorTechnicalText = findViewById(R.id.tv_error_technical);
        retryButton = findViewById(R.id.btn_retry);
        loadingOverlay = findViewById(R.id.loading_overlay);
        connectionTypeText = findViewById(R.id.tv_connection_type);

        // Both retry buttons share retryLoading and therefore the same retry counter.
        retryButton.setOnClickListener(v -> retryLoading());

        findViewById(R.id.btn_retry_offline).setOnClickListener(v -> retryLoading());
        findViewById(R.id.btn_open_settings).setOnClickListener(v -> openNetworkSettings());
    }

    /**
     * The biometric and Morpho helpers exist only when their config flags are on; otherwise the
     * fields stay null and the bridge callbacks answer with a snackbar instead.
     */
    private void initHelpers() {
        networkMonitor = new NetworkMonitor(this, this);
        networkMonitor.startMonitoring();

        if (AppConfig.ENABLE_BIOMETRIC) {
            biometricHelper = new BiometricHelper(this, this);
        }
        if (AppConfig.ENABLE_MORPHO) {
            morphoHelper = new MorphoDeviceHelper(this, this);
        }
    }

    /**
     * Configures the WebView and wires this activity in as the callback for the page client, the
     * chrome client, the JavaScript bridge and downloads.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // Core WebView settings
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets page audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // An HTTPS page will not load any HTTP subresource; such requests are blocked by the
        // WebView rather than reported to this activity.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Zoom settings
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // File access
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // User agent — append GS_MULTI tag
        String ua = settings.getUserAgentString();
        // The suffix on the default user agent lets the server tell requests from this app apart
        // from those of an ordinary browser.
        settings.setUserAgentString(ua + " GS_MULTI/1.0.0");

        // Viewport
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Cookie settings
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this call needs the webView instance,
        // unlike the global setAcceptCookie.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Set WebClient
        WebAppClient webClient = new WebAppClient(this, this);
        webView.setWebViewClient(webClient);

        // Set ChromeClient
        chromeClient = new WebChromeClientImpl(this, this);
        webView.setWebChromeClient(chromeClient);

        // JavaScript Bridge
        jsBridge = new JavaScriptBridge(this, this);
        // The page reaches the bridge through the global JavaScript name Android; its requests
        // come back here as the BridgeCallback methods.
        webView.addJavascriptInterface(jsBridge, "Android");

        // Download listener
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Only the URL, content disposition and MIME type are used; the user agent comes from
            // the WebView settings instead and the length is ignored.
            handleDownload(url, contentDisposition, mimetype);
        });

        // Focus
        webView.requestFocus(View.FOCUS_DOWN);
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(
                R.color.primary, R.color.secondary, R.color.accent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.surface);
        // A pull resets the retry counter and reloads the current page; when offline the spinner
        // is stopped at once and the offline panel shown.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            retryCount = 0;
            if (networkMonitor.isInternetAvailable()) {
                webView.reload();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                showOfflineScreen();
            }
        });

        // Only enable swipe refresh when at top of page
        webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Pull-to-refresh is enabled only at the very top of the page, so a downward swipe
            // inside a scrolled page scrolls it instead of reloading.
            swipeRefreshLayout.setEnabled(scrollY == 0);
        });
    }

    // ─── URL Loading ─────────────────────────────────────────────────

    private void loadUrl(String url) {
        // Offline requests never reach the WebView; the offline panel is shown instead and the URL
        // is not remembered.
        if (!networkMonitor.isInternetAvailable()) {
            showOfflineScreen();
            return;
        }

        // hideAllErrors makes the webView visible again before the load, and the overlay stays up
        // until onPageFinished or an error callback hides it.
        hideAllErrors();
        showLoadingOverlay(true);
        webView.loadUrl(url);
    }

    private boolean isLoadableNotificationUrl(String url) {
        // Requires a non-empty http or https URL on an allowed domain; for example a file: or
        // javascript: URL is rejected even if its text mentions the domain.
        return url != null && !url.isEmpty()
                && URLUtil.isNetworkUrl(url)
                && AppConfig.isAllowedDomain(url);
    }

    /**
     * Each retry always reloads APP_URL, not the page that failed. With a limit of N, presses 1 to
     * N show the overlay and reload after 500 ms; press N+1 shows the max-retry error and resets
     * the counter, so the next press starts again at 1.
     */
    private void retryLoading() {
        retryCount++;
        if (retryCount <= AppConfig.MAX_RETRY_ATTEMPTS) {
            showLoadingRetry(retryCount);
            retryHandler.postDelayed(() -> loadUrl(AppConfig.APP_URL), 500);
        } else {
            showMaxRetryError();
            retryCount = 0;
        }
    }

    // ─── WebAppClient Callbacks ──────────────────────────────────────

    @Override
    public void onPageStarted(String url) {
        // runOnUiThread runs the block at once when already on the main thread and otherwise posts
        // it, so the views are only touched on the UI thread.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        });
    }

    @Override
    public void onPageFinished(String url) {
        runOnUiThread(() -> {

            // ── Root URL force-redirect ──────────────────────────────
            // Agar allowed domain ka root page aaya toh turant /myapp me bhej do
            if (AppConfig.isAllowedDomain(url)
                    && !AppConfig.isAppPage(url)
                    && AppConfig.isRootDomainOnly(url)) {

                android.util.Log.d("MainActivity",
                        "Root page finished → force redirect to APP_URL");
                webView.loadUrl(AppConfig.APP_URL);
                return; // baaki sab skip
            }
            // ─────────────────────────────────────────────────────────

            isPageLoaded = true;
            retryCount = 0;
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            showLoadingOverlay(false);
            hideAllErrors();

            // ── App version → website me inject karo ─────────────────
            String websiteVer = AppInfoManager.getWebsiteVersion();
            String appVer = AppInfoManager.getCurrentAppVersion(this);

            // getWebsiteVersion must not return null, since isEmpty is called on it; the empty
            // string and the dash placeholder both mean no version is known, and then nothing is
            // injected.
            if (!websiteVer.isEmpty() && !websiteVer.equals("–")) {
                // The script from getVersionInjectScript is passed to loadUrl after each completed
                // page load, so it runs again on every navigation.
                webView.loadUrl(AppInfoManager.getVersionInjectScript(websiteVer, appVer));
            }
        });
    }

    @Override
    public void onNetworkError() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            showLoadingOverlay(false);

            // Connectivity is checked again to tell a dropped connection, which shows the offline
            // panel, from an unreachable server, which shows the error panel without a code.
            if (!networkMonitor.isInternetAvailable()) {
                showOfflineScreen();
            } else {
                showErrorScreen(0, "Connection Failed",
                        "Unable to connect to the server.\nThe website may be temporarily down.",
                        "ERR_CONNECTION");
            }
        });
    }

    @Override
    public void onHttpError(int statusCode, String url) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            showLoadingOverlay(false);

            String message, desc;
            // Five status codes get their own texts; any other, for example 502, gets the generic
            // message but still shows 502 as the code and HTTP_502 as the technical text.
            switch (statusCode) {
                case 404:
                    message = "Page Not Found";
                    desc = "The requested page could not be found on the server.\nIt may have been moved or deleted.";
                    break;
                case 403:
                    message = "Access Denied";
                    desc = "You don't have permission to access this page.\nPlease contact support if you believe this is an error.";
                    break;
                case 500:
                    message = "Server Error";
                    desc = "The server encountered an internal error.\nOur team has been notified. Please try again later.";
                    break;
                case 503:
                    message = "Service Unavailable";
                    desc = "The server is temporarily unavailable due to maintenance.\nPlease try again in a few minutes.";
                    break;
                case 408:
                    message = "Request Timeout";
                    desc = "The server took too long to respond.\nPlease check your internet speed and try again.";
                    break;
                default:
                    message = "Something Went Wrong";
                    desc = "An unexpected error occurred while loading the page.\nPlease try again or contact support.";
                    break;
            }

            showErrorScreen(statusCode, message, desc, "HTTP_" + statusCode);
        });
    }

    @Override
    public void onSSLError() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            showLoadingOverlay(false);
            // Code 0 hides the numeric code field; the page is replaced by the error panel and is
            // not shown.
            showErrorScreen(0, "Security Certificate Error",
                    "This website's security certificate is invalid or expired.\n" +
                            "Your connection may not be secure.",
                    "SSL_ERROR");
        });
    }

    @Override
    public void onProgressChanged(int progress) {
        runOnUiThread(() -> {
            progressBar.setProgress(progress);
            // At 100 the bar and the refresh spinner are hidden here as well as in onPageFinished,
            // whichever arrives first.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void requestPermission(String[] permissions, int requestCode) {
        // Results arrive in onRequestPermissionsResult, which dispatches on the request code the
        // chrome client passed in.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    // ─── Network Callbacks ───────────────────────────────────────────

    @Override
    public void onNetworkAvailable() {
        // Acts only after a recorded loss; after one second it always loads APP_URL, not the page
        // that was open before the drop.
        runOnUiThread(() -> {
            if (wasOffline) {
                wasOffline = false;
                hideAllErrors();
                showSnack("✓ Internet connected — reloading...", false);
                // Auto reload after reconnection
                retryHandler.postDelayed(() -> loadUrl(AppConfig.APP_URL), 1000);
            }
        });
    }

    @Override
    public void onNetworkLost() {
        runOnUiThread(() -> {
            wasOffline = true;
            // Before any page has loaded there is nothing to keep on screen, so the full offline
            // panel is shown; afterwards the page stays and only a snackbar warns.
            if (!isPageLoaded) {
                showOfflineScreen();
            } else {
                showSnack("⚠ No internet connection", true);
            }
        });
    }

    // ─── JavaScript Bridge Callbacks ─────────────────────────────────

    @Override
    public void onBiometricRequested() {
        if (biometricHelper != null) {
            biometricHelper.authenticate();
        } else {
            showSnack("Biometric authentication not enabled", true);
        }
    }

    @Override
    public void onMorphoCaptureRequested() {
        if (morphoHelper != null) {
            morphoHelper.captureFingerprint();
        } else {
            showSnack("External biometric device not initialized", true);
        }
    }

    @Override
    public void onContactsRequested() {
        // Request code 2001 is matched in onRequestPermissionsResult, which tells the page the
        // answer; if access is already granted the page is told true at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS}, 2001);
        } else {
            // The typeof guard means a page without onContactsReady simply ignores the call.
            webView.loadUrl("javascript:if(typeof window.onContactsReady==='function')window.onContactsReady(true);");
        }
    }

    @Override
    public void onShareRequested(String text, String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Text and URL are joined by a newline; a null argument becomes the text null through
        // string concatenation.
        shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public void onDownloadRequested(String url, String filename) {
        // A Content-Disposition string is built so that URLUtil.guessFileName can take the file
        // name from it; the wildcard MIME type leaves the type open.
        handleDownload(url, "attachment; filename=" + filename, "*/*");
    }

    @Override
    public void onFCMTokenRequested() {
    }

    // ─── Morpho Device Callbacks ─────────────────────────────────────

    @Override
    public void onDeviceConnected(String deviceName) {
        showSnack("🖨 Device connected: " + deviceName, false);
        // Notify JavaScript
        String js = "javascript:if(typeof window.onMorphoConnected==='function')" +
                "window.onMorphoConnected({device:'" + escapeJs(deviceName) + "'});";
        webView.loadUrl(js);
    }

    @Override
    public void onDeviceDisconnected() {
        showSnack("Device disconnected", true);
        webView.loadUrl("javascript:if(typeof window.onMorphoDisconnected==='function')" +
                "window.onMorphoDisconnected();");
    }

    @Override
    public void onFingerprintCaptured(String base64Template, String quality) {
        // The template and quality are escaped into single-quoted literals; success:true lets the
        // page handle success and failure with the same handler as onCaptureError.
        String js = "javascript:if(typeof window.onFingerprintCaptured==='function')" +
                "window.onFingerprintCaptured({template:'" + escapeJs(base64Template) +
                "',quality:'" + escapeJs(quality) + "',success:true});";
        webView.loadUrl(js);
        showSnack("✓ Fingerprint captured (Quality: " + quality + "%)", false);
    }

    @Override
    public void onCaptureError(String error) {
        String js = "javascript:if(typeof window.onFingerprintCaptured==='function')" +
                "window.onFingerprintCaptured({success:false,error:'" + escapeJs(error) + "'});";
        webView.loadUrl(js);
        showSnack("Capture failed: " + error, true);
    }

    @Override
    public void onPermissionDenied() {
        showSnack("USB device permission denied", true);
    }

    // ─── Biometric Callbacks ─────────────────────────────────────────

    @Override
    public void onSuccess(BiometricPrompt.AuthenticationResult result) {
        sendBiometricResult(true, null);
        showSnack("✓ Authentication successful", false);
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        // errString may be null; String.valueOf then gives the text null, which escapeJs passes
        // through.
        sendBiometricResult(false, String.valueOf(errString));
        showSnack("Authentication error: " + errString, true);
    }

    @Override
    public void onFailed() {
        sendBiometricResult(false, "Authentication failed");
        showSnack("Authentication failed", true);
    }

    @Override
    public void onNotAvailable(String reason) {
        sendBiometricResult(false, reason);
        showSnack(reason, true);
    }

    /**
     * Builds the result object for the page; for example sendBiometricResult(false,
     * "Authentication failed") produces a call with success:false,error:'Authentication failed',
     * while success with a null error leaves out the error key entirely.
     */
    private void sendBiometricResult(boolean success, String error) {
        String js = "javascript:if(typeof window.onBiometricResult==='function')" +
                "window.onBiometricResult({success:" + success +
                (error == null ? "" : ",error:'" + escapeJs(error) + "'") + "});";
        webView.loadUrl(js);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private String escapeJs(String value) {
        // A null input yields the four letters null as text. Backslashes are doubled first so the
        // backslashes added for quotes and line breaks are not doubled again; for example it's
        // becomes it\'s.
        if (value == null) return "null";
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // ─── Permissions ─────────────────────────────────────────────────

    private void checkPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; no case in
        // onRequestPermissionsResult handles code 3001, so the user's answer has no further effect
        // in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3001);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted only if there is at least one result and every entry is granted; an empty result
        // array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
        }

        // Codes the switch does not list fall through with no action.
        switch (requestCode) {
            case WebChromeClientImpl.CAMERA_PERMISSION_REQUEST:
                chromeClient.onCameraPermissionResult(granted);
                break;
            case WebChromeClientImpl.LOCATION_PERMISSION_REQUEST:
                chromeClient.onLocationPermissionResult(granted);
                break;
            case WebChromeClientImpl.STORAGE_PERMISSION_REQUEST:
                // Storage permission granted — user can now retry upload
                if (granted) {
                    showSnack("Storage permission granted. Please try uploading again.", false);
                }
                break;
            case 2001: // Contacts
                // The page is told the outcome whether or not access was granted.
                String jsContacts = "javascript:if(typeof window.onContactsReady==='function')" +
                        "window.onContactsReady(" + granted + ");";
                webView.loadUrl(jsContacts);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the file chooser result is forwarded; the chrome client uses it to answer the
        // page's pending file input.
        if (requestCode == WebChromeClientImpl.FILE_CHOOSER_REQUEST) {
            chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ─── Download Handler ────────────────────────────────────────────

    private void handleDownload(String url, String contentDisposition, String mimetype) {
        try {
            // DownloadManager.Request throws IllegalArgumentException for a URI that is not http
            // or https; the catch below turns that and any other failure into an error snackbar.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);

            // Pass cookies for authenticated downloads
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
            request.setDescription("Downloading file...");
            // The same three arguments are used for the title and the file name, so both get the
            // same guessed name.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype));

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the download service is missing, nothing is enqueued and no message is shown.
            if (dm != null) {
                dm.enqueue(request);
                showSnack("⬇ Download started...", false);
            }
        } catch (Exception e) {
            showSnack("Download failed: " + e.getMessage(), true);
        }
    }

    // ─── FCM Setup ───────────────────────────────────────────────────

    private void setupFCM() {
    }

    private void initFCMTokenManager() {
    }

    // ─── UI State Management ─────────────────────────────────────────

    private void showOfflineScreen() {
        // Hides the page, the error panel and every loading indicator, so only the offline panel
        // remains; it fades in from fully transparent over 300 ms.
        webView.setVisibility(View.GONE);
        offlineLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingOverlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        // Get connection type for info
        String connType = networkMonitor.getConnectionType();
        if (connectionTypeText != null) {
            connectionTypeText.setText("Connection: " + connType);
        }

        // Animate in
        offlineLayout.setAlpha(0f);
        offlineLayout.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * A code above zero is shown as a number; 0 hides the code field. The technical text is the
     * short error tag passed by the caller, such as SSL_ERROR or HTTP_404.
     */
    private void showErrorScreen(int code, String message, String desc, String errorType) {
        webView.setVisibility(View.GONE);
        offlineLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.GONE);

        if (code > 0) {
            errorCodeText.setText(String.valueOf(code));
            errorCodeText.setVisibility(View.VISIBLE);
        } else {
            errorCodeText.setVisibility(View.GONE);
        }

        errorMessageText.setText(message);
        errorDescText.setText(desc);
        errorTechnicalText.setText(errorType);

        // Animate in
        errorLayout.setAlpha(0f);
        errorLayout.animate().alpha(1f).setDuration(300).start();
    }

    private void hideAllErrors() {
        // The loading overlay is left as it is; callers set it separately.
        offlineLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // is allowed, so this runs on every onCreate; the system keeps the importance the channel
        // already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel channel = new NotificationChannel(
                        AppConfig.NOTIFICATION_CHANNEL,
                        "General Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("General app notifications");

                NotificationChannel highChannel = new NotificationChannel(
                        "dalvavio_alerts",
                        "Alerts & Updates",
                        NotificationManager.IMPORTANCE_HIGH);
                highChannel.setDescription("Important alerts and updates");
                highChannel.enableVibration(true);
                highChannel.enableLights(true);

                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(highChannel);
            }
        }
    }

    private void showLoadingOverlay(boolean show) {
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showLoadingRetry(int attempt) {
        showLoadingOverlay(true);
    }

    private void showMaxRetryError() {
        showErrorScreen(0, "Cannot Connect",
                "We've tried 3 times but couldn't load the page.\n\n" +
                        "Please check your internet connection or try again later.",
                "MAX_RETRY");
    }

    private void showSnack(String message, boolean isError) {
        // The snackbar is attached to the activity's content view; errors stay longer and use the
        // error color, confirmations use the success color and a short duration.
        View rootView = findViewById(android.R.id.content);
        Snackbar snack = Snackbar.make(rootView, message,
                isError ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        if (isError) {
            snack.setBackgroundTint(getResources().getColor(R.color.error, null));
        } else {
            snack.setBackgroundTint(getResources().getColor(R.color.success, null));
        }
        snack.show();
    }

    private void openNetworkSettings() {
        // Opens the system wireless settings screen from the offline panel.
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    // ─── Back Button ─────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // If error/offline screen showing, exit app on double press
        if (offlineLayout.getVisibility() == View.VISIBLE ||
                errorLayout.getVisibility() == View.VISIBLE) {
            // With the webView hidden by an error or offline panel, back never navigates the
            // hidden history; it goes straight to the exit check.
            exitOnDoublePress();
            return;
        }

        // Normal webview navigation
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            exitOnDoublePress();
        }
    }

    private void exitOnDoublePress() {
        // Two presses within 2000 ms exit. For example a first press at 10000 ms stores that time;
        // a second at 11500 is before 12000 and finishes, while one at 12500 shows the hint again
        // and restarts the window.
        if (backPressedTime + 2000L > System.currentTimeMillis()) {
            finish();
        } else {
            backPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    // ─── Lifecycle ───────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause pair up; pauseTimers and resumeTimers affect the JavaScript timers
        // of every WebView in the process, not only this one.
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed reloads are dropped first so none runs against the WebView after
        // destroy; the clients are detached before destroy so no late callback reaches this
        // finishing activity.
        retryHandler.removeCallbacksAndMessages(null);
        networkMonitor.stopMonitoring();
        if (morphoHelper != null) morphoHelper.cleanup();
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tap while the activity is open loads the vetted URL in place; an invalid
        // or missing URL leaves the current page as it is.
        super.onNewIntent(intent);
        // Handle notification tap while app is open
        String notifUrl = intent.getStringExtra("notification_url");
        if (isLoadableNotificationUrl(notifUrl)) {
            hideAllErrors();
            loadUrl(notifUrl);
        }
    }
}
