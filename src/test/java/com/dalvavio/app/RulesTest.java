/*
 * Checks the URL predicates of AppConfig with direct calls that need no activity, and one path in
 * the started activity that writes device values into a JavaScript call.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on: domains, root pages, external schemes, app pages, escaping. */
public class RulesTest extends AppTest {

    @Test
    public void allowedDomains() {
        // Matching is by host and ignores case, and it accepts the domain itself or any subdomain;
        // input without a host, such as plain text, a tel: URL or null, gives false.
        assertTrue(AppConfig.isAllowedDomain("https://app-portal.example/myapp"));
        assertTrue(AppConfig.isAllowedDomain("https://APP-PORTAL.example/x"));
        assertTrue(AppConfig.isAllowedDomain("https://cdn.app-portal.example/a.js"));
        assertTrue(AppConfig.isAllowedDomain("http://www.app-portal.example"));
        // Here app-portal.example is at the start of the host, not the end, so it is no subdomain;
        // evilapp-portal.example ends with the domain text but not at a dot boundary.
        assertFalse(AppConfig.isAllowedDomain("https://app-portal.example.evil.example/"));
        assertFalse(AppConfig.isAllowedDomain("https://evilapp-portal.example/"));
        assertFalse(AppConfig.isAllowedDomain("not a url"));
        assertFalse(AppConfig.isAllowedDomain("tel:+911234567890"));
        assertFalse(AppConfig.isAllowedDomain(null));
    }

    @Test
    public void rootPagesAndAppPages() {
        // A root page has an empty or single-slash path, with any query allowed; an unparseable
        // string such as :: gives false rather than an error.
        assertTrue(AppConfig.isRootDomainOnly("https://app-portal.example"));
        assertTrue(AppConfig.isRootDomainOnly("https://app-portal.example/"));
        assertTrue(AppConfig.isRootDomainOnly("https://app-portal.example/?ref=push"));
        assertFalse(AppConfig.isRootDomainOnly("https://app-portal.example/login"));
        assertFalse(AppConfig.isRootDomainOnly("::"));

        // An app page is matched by a myapp path segment even when that segment is not first, as
        // in /public/myapp/home; null gives false.
        assertTrue(AppConfig.isAppPage("https://app-portal.example/myapp"));
        assertTrue(AppConfig.isAppPage("https://app-portal.example/public/myapp/home"));
        assertFalse(AppConfig.isAppPage("https://app-portal.example/login"));
        assertFalse(AppConfig.isAppPage(null));
    }

    @Test
    public void externalSchemes() {
        for (String url : new String[]{"tel:1", "mailto:a@b.example", "sms:1", "upi://pay?pa=x@upi",
                "intent://x#Intent;end", "whatsapp://send?text=hi", "paytmmp://pay", "phonepe://pay", "gpay://upi"}) {
            assertTrue(url, AppConfig.isExternalScheme(url));
        }
        // The scheme must belong to the URL itself, so tel: inside an https path does not count;
        // javascript: is not among the external schemes.
        assertFalse(AppConfig.isExternalScheme("https://app-portal.example/tel:1"));
        assertFalse(AppConfig.isExternalScheme("javascript:void(0)"));
        assertFalse(AppConfig.isExternalScheme(null));
    }

    @Test
    public void valuesSentToThePageAreEscaped() {
        start();
        // Single quote, backslash, newline and carriage return are each escaped with a backslash,
        // so the value stays one single-quoted JavaScript string: O'Neil becomes O\'Neil, and a
        // lone backslash becomes two.
        activity.onDeviceConnected("O'Neil \\ Morpho\nMSO\r1300");
        assertTrue(lastUrl().endsWith("window.onMorphoConnected({device:'O\\'Neil \\\\ Morpho\\nMSO\\r1300'});"));
        // A null error is written as the text null in both the page call and the snackbar, rather
        // than being dropped.
        activity.onCaptureError(null);
        assertTrue(lastUrl().endsWith("window.onFingerprintCaptured({success:false,error:'null'});"));
        assertEquals("Capture failed: null", snack());
    }
}
