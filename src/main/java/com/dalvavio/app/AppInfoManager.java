/*
 * Fetches app status from an /api/app/info endpoint derived from AppConfig.APP_URL and acts on it.
 * fetchFromServer either answers from the static cache fields or runs one HTTP GET on a single-use
 * background thread. That thread parses the JSON into AppInfo and stores the cache fields, then
 * posts to the main thread. There the maintenance dialog, the force-update dialog or the callback
 * is chosen, in that order. The static getters and getVersionInjectScript read or pass along these
 * values, and the cache fields are shared by every caller in the process.
 */
package com.dalvavio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * AppInfoManager
 *
 * Server (/api/app/info) se app configuration fetch karta hai:
 * ── Maintenance mode  → AlertDialog dikhao
 * ── Force update      → Update dialog dikhao (blocking)
 * ── Version info      → website version
 * ── App name          → Dynamic app name
 * ── Contact info      → Maintenance dialog mein contact dikhao
 *
 * URL: APP_URL ke base se derive hota hai
 */
public class AppInfoManager {

    private static final String TAG = "AppInfoManager";

    // Cached values — baar baar API call na ho
    private static String cachedWebsiteVersion    = "";
    /**
     * These static fields are shared by all callers and are written only after a 200 response.
     * lastFetchTime, in epoch milliseconds, starts the cache window: with CACHE_DURATION_MS at
     * 300000, a call 299 seconds after a fetch is served from cache and a call at 300 seconds
     * fetches again.
     */
    private static String cachedAppName           = "";
    /**
     * Once a response sets isMaintenance or isForceUpdate, that flag stays true and sends every
     * later call to the network until a response clears it.
     */
    private static boolean isMaintenance          = false;
    private static boolean isForceUpdate          = false;
    private static String playStoreUrl            = "";
    private static long   lastFetchTime           = 0;
    private static final long CACHE_DURATION_MS   = 5 * 60 * 1000L; // 5 minutes

    /**
     * For network results exactly one method runs, on the main thread, unless a maintenance or
     * update dialog is shown instead, in which case neither runs. The cached path calls onSuccess
     * directly on the calling thread.
     */
    public interface AppInfoCallback {
        void onSuccess(AppInfo info);
        void onError(String error);
    }

    /**
     * Holder filled from the JSON. Missing keys become empty strings or false, except appName,
     * which defaults to AppConfig.APP_NAME. An AppInfo built from cache carries only
     * websiteVersion, appName and playStoreUrl, so its other strings are null.
     */
    public static class AppInfo {
        public String websiteVersion;
        public String latestAppVersion;
        public String minAppVersion;
        public String appName;
        public String appTagline;
        public String playStoreUrl;
        public boolean maintenanceMode;
        public String  maintenanceMsg;
        public boolean forceUpdate;
        public String  contactEmail;
        public String  contactPhone;
    }

    /**
     * Server se app info fetch karo.
     */
    public static void fetchFromServer(Activity activity, AppInfoCallback callback) {

        // Cache check — 5 min mein ek baar fetch karo; maintenance ya force update har baar check ho
        if (!cachedWebsiteVersion.isEmpty() && !isMaintenance && !isForceUpdate
                && System.currentTimeMillis() - lastFetchTime < CACHE_DURATION_MS) {
            // Cache is used only when a non-empty websiteVersion was stored, neither flag is set
            // and the window has not run out. A server that sends no website_version is therefore
            // asked again on every call.
            Log.d(TAG, "Using cached app info");
            AppInfo info = new AppInfo();
            info.websiteVersion = cachedWebsiteVersion;
            info.appName        = cachedAppName;
            info.playStoreUrl   = playStoreUrl;
            if (callback != null) callback.onSuccess(info);
            return;
        }

        // A new single-thread executor is made for each call. Calling shutdown right after execute
        // lets the submitted task finish and then ends the thread. The main-looper Handler carries
        // results back, because dialogs and callbacks touch the UI.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler uiHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // APP_URL ke protocol, host aur port se API base banao
                URL parsed = new URL(AppConfig.APP_URL);
                String base = parsed.getProtocol() + "://" + parsed.getHost();
                if (parsed.getPort() > 0 && parsed.getPort() != 80 && parsed.getPort() != 443) {
                    base += ":" + parsed.getPort();
                }
                String apiUrl = base + "/api/app/info";
                Log.d(TAG, "Fetching app info from: " + apiUrl);

                URL url = new URL(apiUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                // Connect and read each give up after 8 seconds, and a timeout throws into the
                // catch, which reports onError.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                int responseCode = conn.getResponseCode();

                // Any other status, such as 500, is reported as onError with text like HTTP 500
                // and leaves the cache untouched.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    // Lines are joined without separators, which does no harm to JSON. A body that
                    // is not a JSON object throws and goes to onError.
                    JSONObject json = new JSONObject(sb.toString());

                    // Parse response
                    AppInfo info = new AppInfo();
                    info.websiteVersion    = json.optString("website_version", "");
                    info.latestAppVersion  = json.optString("latest_app_version", "");
                    info.minAppVersion     = json.optString("min_app_version", "");
                    info.appName           = json.optString("app_name", AppConfig.APP_NAME);
                    info.appTagline        = json.optString("app_tagline", "");
                    info.playStoreUrl      = json.optString("play_store_url", "");
                    info.maintenanceMode   = json.optBoolean("maintenance_mode", false);
                    info.maintenanceMsg    = json.optString("maintenance_msg", "");
                    info.forceUpdate       = json.optBoolean("force_update", false);
                    info.contactEmail      = json.optString("contact_email", "");
                    info.contactPhone      = json.optString("contact_phone", "");

                    // Cache mein save karo
                    cachedWebsiteVersion = info.websiteVersion;
                    cachedAppName        = info.appName;
                    isMaintenance        = info.maintenanceMode;
                    isForceUpdate        = info.forceUpdate;
                    playStoreUrl         = info.playStoreUrl;
                    // The fetch time is stamped even when maintenance or force update is set,
                    // because those flags alone keep the cache from being used.
                    lastFetchTime        = System.currentTimeMillis();

                    uiHandler.post(() -> {
                        // Checks in priority order
                        if (info.maintenanceMode) {
                            // Maintenance takes priority over force update. Showing either dialog
                            // takes the place of the callback.
                            showMaintenanceDialog(activity, info.maintenanceMsg, info.contactPhone);
                        } else if (info.forceUpdate && !info.playStoreUrl.isEmpty()) {
                            // Force update acts only when a store URL was sent and the installed
                            // version is below min_app_version. Otherwise the result goes to
                            // onSuccess as usual.
                            String currentVersion = getCurrentAppVersion(activity);
                            if (isVersionOutdated(currentVersion, info.minAppVersion)) {
                                showForceUpdateDialog(activity, info.latestAppVersion, info.playStoreUrl);
                            } else {
                                if (callback != null) callback.onSuccess(info);
                            }
                        } else {
                            if (callback != null) callback.onSuccess(info);
                        }
                    });

                } else {
                    uiHandler.post(() -> {
                        if (callback != null) callback.onError("HTTP " + responseCode);
                    });
                }

            } catch (Exception e) {
                // Network, timeout and parse errors end up here. e.getMessage() may be null, and
                // that null is passed to onError as it is.
                Log.w(TAG, "Could not fetch app info: " + e.getMessage());
                uiHandler.post(() -> {
                    if (callback != null) callback.onError(e.getMessage());
                });
            } finally {
                // Runs on both success and failure, so the connection is released either way.
                if (conn != null) conn.disconnect();
            }
        });
        executor.shutdown();
    }

    // ── Getters ───────────────────────────────────────────────

    public static String getWebsiteVersion() {
        // Returns an en dash until a response with a non-empty website_version has been cached.
        return cachedWebsiteVersion.isEmpty() ? "–" : cachedWebsiteVersion;
    }

    public static String getCurrentAppVersion(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package lookup throws, the compiled VERSION_NAME, 1.0.0, is used instead.
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * JavaScript inject karo jo website ko version info de
     * Website ke liye: window.androidAppVersion, window.websiteVersion
     */
    public static String getVersionInjectScript(String websiteVersion, String appVersion) {
        // Builds a javascript: URL to load into a WebView. Both values pass through escapeJs so
        // they stay inside their single-quoted literals. The page gets two window globals, new
        // text in the element with id version-badge and in .app-version and .website-version
        // elements, and an appVersionReady event whose detail holds both versions. The inner
        // try/catch keeps page errors from surfacing.
        return "javascript:(function() {" +
               "  try {" +
               "    window.androidAppVersion = '" + escapeJs(appVersion) + "';" +
               "    window.websiteVersion = '" + escapeJs(websiteVersion) + "';" +
               // Website ke version badge update karo
               "    var vBadge = document.getElementById('version-badge');" +
               "    if (vBadge) vBadge.textContent = 'v' + window.websiteVersion;" +
               // Version elements update karo
               "    var vBadges = document.querySelectorAll('.app-version, .website-version');" +
               "    vBadges.forEach(function(el){ el.textContent = 'v' + window.websiteVersion; });" +
               // Custom event dispatch karo
               "    window.dispatchEvent(new CustomEvent('appVersionReady', {" +
               "      detail: { appVersion: window.androidAppVersion, websiteVersion: window.websiteVersion }" +
               "    }));" +
               "  } catch(e) {}" +
               "})();";
    }

    // Escape a value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        // A null value becomes the text null inside the quotes, not a JavaScript null.
        if (value == null) return "null";
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again. For example, it's becomes it\'s and a newline becomes \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    // ── Private Dialogs ───────────────────────────────────────

    private static void showMaintenanceDialog(Activity activity, String message, String phone) {
        // Skips the dialog when the activity is finishing or destroyed. No callback runs in that
        // case either, so the fetch ends silently.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The dialog cannot be cancelled, so back or outside taps do not dismiss it. Check Again
        // recreates the activity, and because the maintenance flag is still cached, the next fetch
        // goes to the server.
        new AlertDialog.Builder(activity)
                .setTitle("🔧 Under Maintenance")
                .setMessage(message.isEmpty()
                        ? "We're updating our systems to serve you better.\nPlease try again in a few minutes."
                        : message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("Check Again", (d, w) -> activity.recreate())
                .setNegativeButton(phone.isEmpty() ? null : "Contact Support", (d, w) -> {
                    // For an empty phone the negative label is null, which leaves the Contact
                    // Support button out. ACTION_DIAL only opens the dialer with the number filled
                    // in and places no call.
                    if (!phone.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    private static void showForceUpdateDialog(Activity activity, String newVersion, String storeUrl) {
        // Same guard as the maintenance dialog: nothing is shown and no callback runs for a
        // finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The dialog cannot be cancelled, so the user must pick a button. Update Now opens
        // storeUrl with ACTION_VIEW, and Exit calls finishAffinity, which finishes this activity
        // and those below it in the same task.
        new AlertDialog.Builder(activity)
                .setTitle("🚀 Update Required")
                .setMessage("A new version (v" + newVersion + ") is available.\n\n" +
                            "Please update the app from Play Store to continue using all features.")
                .setIcon(android.R.drawable.ic_menu_upload)
                .setCancelable(false)
                .setPositiveButton("Update Now", (d, w) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(storeUrl));
                    activity.startActivity(intent);
                })
                .setNegativeButton("Exit", (d, w) -> activity.finishAffinity())
                .show();
    }

    /**
     * Compares dotted numeric versions part by part, padding the shorter one with zeros. For 1.2
     * against 1.10, 1 equals 1 and then 2 is below 10, so the result is true; 1.0.0 against 1.0
     * ends equal and returns false. A non-numeric or empty part, including an empty
     * min_app_version, throws and yields false, so no update is forced.
     */
    private static boolean isVersionOutdated(String current, String minimum) {
        try {
            String[] cur = current.split("\\.");
            String[] min = minimum.split("\\.");
            int len = Math.max(cur.length, min.length);
            for (int i = 0; i < len; i++) {
                int c = i < cur.length ? Integer.parseInt(cur[i]) : 0;
                int m = i < min.length ? Integer.parseInt(min[i]) : 0;
                if (c < m) return true;
                if (c > m) return false;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
