package com.dalvavio.app;

import java.net.URL;
import java.util.Locale;

/**
 * ╔══════════════════════════════════════════════════════════╗
 * ║  GS MULTI — Master Config File                          ║
 * ║  ✏️  App ki saari settings yahan hain                   ║
 * ╚══════════════════════════════════════════════════════════╝
 */
public class AppConfig {

    // ════════════════════════════════════════════════════════
    // 🌐 DOMAIN / URL SETTINGS
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ MAIN URL — app ka main page
     */
    public static final String APP_URL          = "https://app-portal.example/myapp";

    /**
     * ✏️ BASE URL — domain ka root
     */
    public static final String APP_URL_BASE     = "https://app-portal.example";

    /**
     * ✏️ FALLBACK URL
     */
    public static final String FALLBACK_URL     = "https://app-portal.example/myapp";

    /**
     * ✏️ ALLOWED DOMAINS — In domains ke links allowed maane jayenge
     */
    public static final String[] ALLOWED_DOMAINS = {
        "app-portal.example",
        "www.app-portal.example",
    };

    // ════════════════════════════════════════════════════════
    // 📱 APP IDENTITY
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ APP NAME
     */
    public static final String APP_NAME         = "GS MULTI";

    // ════════════════════════════════════════════════════════
    // ⚙️ WEBVIEW BEHAVIOR
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ SPLASH DURATION — milliseconds mein
     */
    public static final int    SPLASH_DURATION_MS   = 2500;

    /**
     * ✏️ PROGRESS BAR dikhao jab page load ho
     * true = dikhega | false = chhup jayega
     */
    public static final boolean SHOW_PROGRESS_BAR   = true;

    /**
     * ✏️ PULL-TO-REFRESH — screen swipe karke refresh
     * true = enabled | false = disabled
     */
    public static final boolean ENABLE_PULL_REFRESH = true;

    /**
     * ✏️ ZOOM enable karo — pinch to zoom
     * false = disabled
     */
    public static final boolean ALLOW_ZOOM          = false;

    /**
     * ✏️ OFFLINE PAGE dikhao jab net band ho
     */
    public static final boolean SHOW_OFFLINE_DINO   = true;

    /**
     * ✏️ EXTERNAL LINKS — http/https ke external links
     * Browser mein kholo ya app mein?
     * false = app mein hi kholo
     * true  = Chrome/Browser mein kholo
     */
    public static final boolean OPEN_EXTERNAL_LINKS = false;

    /**
     * ✏️ AUTO RETRY on page error
     * Kitni baar retry karo fail hone par
     */
    public static final int MAX_RETRY_ATTEMPTS = 3;

    /**
     * ✏️ RETRY DELAY — milliseconds mein
     */
    public static final int AUTO_RETRY_DELAY_MS = 3000;

    /**
     * ✏️ PAGE LOAD TIMEOUT — milliseconds mein
     * Iske baad treat karo page load nahi hua
     */
    public static final int PAGE_LOAD_TIMEOUT   = 30000; // 30 seconds

    // ════════════════════════════════════════════════════════
    // 🔐 BIOMETRIC
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ BIOMETRIC AUTH enable karo
     * true = fingerprint / face lock chalega
     */
    public static final boolean ENABLE_BIOMETRIC    = false;

    /**
     * ✏️ BIOMETRIC TITLE — prompt pe dikhega
     */
    public static final String  BIOMETRIC_TITLE     = "Authentication Required";

    /**
     * ✏️ BIOMETRIC SUBTITLE
     */
    public static final String  BIOMETRIC_SUBTITLE  = "Use fingerprint or face to continue";

    /**
     * ✏️ BIOMETRIC NEGATIVE BUTTON text
     */
    public static final String  BIOMETRIC_NEGATIVE  = "Use Password";

    // ════════════════════════════════════════════════════════
    // 📟 MORPHO FINGERPRINT
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ MORPHO enable karo — USB fingerprint devices ke liye
     * true = enabled
     * false = disabled
     */
    public static final boolean ENABLE_MORPHO       = false;

    /**
     * ✏️ MORPHO VENDOR ID — USB device ka vendor
     */
    public static final int MORPHO_VENDOR_ID        = 3011;

    /**
     * ✏️ MORPHO PRODUCT ID — USB device ka product
     */
    public static final int MORPHO_PRODUCT_ID       = 5;

    // ════════════════════════════════════════════════════════
    // 🔔 NOTIFICATIONS
    // ════════════════════════════════════════════════════════

    /**
     * ✏️ Push notifications enable karo
     */
    public static final boolean ENABLE_NOTIFICATIONS = true;

    /**
     * ✏️ DEFAULT NOTIFICATION CHANNEL name
     */
    public static final String  NOTIFICATION_CHANNEL = "dalvavio_default";

    // ════════════════════════════════════════════════════════
    // 🚦 EXTERNAL URL SCHEMES
    // ════════════════════════════════════════════════════════

    public static final String[] EXTERNAL_SCHEMES = {
        "tel:",          // Phone calls
        "mailto:",       // Email
        "sms:",          // SMS
        "upi:",          // UPI payments
        "intent:",       // Android intents
        "whatsapp:",     // WhatsApp deep link
        "paytmmp:",      // Paytm
        "phonepe:",      // PhonePe
        "gpay:",         // Google Pay
    };

    // ════════════════════════════════════════════════════════
    // 🌍 DETECTION HELPERS
    // ════════════════════════════════════════════════════════

    /**
     * Check karo ki URL allowed domain ka hai ya nahi
     */
    public static boolean isAllowedDomain(String url) {
        // True when the URL parses, has a non-empty host, and that host matches the app host
        // (either one equal to the other or ending in "." plus the other) or exactly equals an
        // ALLOWED_DOMAINS entry. Null, unparsable or hostless input gives false.
        if (url == null) return false;

        String urlHost;
        try {
            // Relative URLs and unknown schemes throw here and are rejected.
            urlHost = new URL(url).getHost();
        } catch (Exception e) {
            return false;
        }
        if (urlHost == null || urlHost.isEmpty()) return false;
        // Lowercased with Locale.ROOT so the result does not depend on the device language. The
        // app host below gets the same treatment.
        urlHost = urlHost.toLowerCase(Locale.ROOT);
        
        // Host check against APP_URL's host
        try {
            // APP_URL is parsed again on every call. If that parse fails, only the static list
            // below is checked.
            String appHost = new URL(APP_URL).getHost().toLowerCase(Locale.ROOT);
            // Match if either host is the other or a subdomain of it
            if (isSameOrSubdomain(urlHost, appHost) || isSameOrSubdomain(appHost, urlHost)) {
                return true;
            }
        } catch (Exception ignored) {}
        
        // Fallback to static array
        for (String domain : ALLOWED_DOMAINS) {
            // Exact match only, ignoring case. "m.app-portal.example" passes only through the
            // app-host check above.
            if (urlHost.equalsIgnoreCase(domain)) return true;
        }
        return false;
    }

    /**
     * Returns true when host equals domain or ends with "." + domain. Example:
     * "a.app-portal.example" matches "app-portal.example", but "xapp-portal.example" does not. An
     * empty argument never matches.
     */
    private static boolean isSameOrSubdomain(String host, String domain) {
        if (host.isEmpty() || domain.isEmpty()) return false;
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Check karo ki URL root domain ka hai (koi path nahi)
     * e.g. https://app-portal.example ya https://app-portal.example/
     */
    public static boolean isRootDomainOnly(String url) {
        if (url == null) return false;
        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            return (path == null || path.isEmpty() || path.equals("/"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check karo ki URL external scheme hai ya nahi
     */
    public static boolean isExternalScheme(String url) {
        // Case-sensitive prefix test, so "TEL:123" does not match "tel:". Order in
        // EXTERNAL_SCHEMES does not matter because any hit returns true.
        if (url == null) return false;
        for (String scheme : EXTERNAL_SCHEMES) {
            if (url.startsWith(scheme)) return true;
        }
        return false;
    }

    /**
     * Check karo ki URL mein path hai ya nahi (root se deep)
     */
    public static boolean hasSubpath(String url) {
        // Exact inverse of isRootDomainOnly for parsable URLs. Both return false for null or
        // unparsable input.
        if (url == null) return false;
        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            return (path != null && !path.isEmpty() && !path.equals("/"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check karo ki current URL main app page hai ya nahi
     */
    public static boolean isAppPage(String url) {
        // Substring test on the whole URL, so "/myapp" in a query string or fragment also matches.
        if (url == null) return false;
        return url.contains("/myapp") || url.contains("/public/myapp");
    }
}
