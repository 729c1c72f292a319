/*
 * Tests the JavaScript bridge the app registers on its WebView under the name Android, along with
 * its download listener and the biometric and USB fingerprint helpers. Each test calls them as the
 * page or the system would. It then reads what came back: the last javascript: URL loaded, the
 * Snackbar or Toast text, and the Intents started. The USB tests put a proxy in UsbManager's
 * service field to catch the PendingIntent the app registers, then send it as the permission
 * screen would.
 */
package com.dalvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Pair;
import android.webkit.CookieManager;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BridgeTest extends AppTest {

    private JavaScriptBridge bridge() {
        // The object the app registered under the name Android, cast to its class.
        return (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void downloadsCarryCookiesAndUserAgent() {
        start();
        String url = "https://app-portal.example/files/report.pdf";
        // This cookie must come back as a header on the download request, so the download is made
        // in the page's session.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA",
                "attachment; filename=report.pdf", "application/pdf", 1024);
        // A bridge download takes the file name passed in, rather than one from a
        // Content-Disposition header.
        bridge().downloadFile("https://app-portal.example/files/bill", "bill.pdf");
        idle();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Two requests: first the listener's, then the bridge's.
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest page = shadowOf(downloads.getRequest(0));
        assertEquals(url, page.getUri().toString());
        assertEquals("report.pdf", page.getTitle());
        assertTrue(page.getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        assertTrue(page.getRequestHeaders().contains(
                Pair.create("User-Agent", webView.getSettings().getUserAgentString())));
        // The app adds its own suffix with version 1.0.0 to the WebView's user agent, and
        // downloads send that full string.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" GS_MULTI/1.0.0"));
        assertEquals("bill.pdf", shadowOf(downloads.getRequest(1)).getTitle());
        assertEquals("⬇ Download started...", snack());
    }

    @Test
    public void bridgeUtilities() throws Exception {
        start();
        JavaScriptBridge bridge = bridge();
        bridge.showToast("Hello from the page");
        idle();
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());

        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals("com.dalvavio.app", info.getString("packageName"));
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals("1.0.0", bridge.getAppVersion());

        bridge.vibrate(200);
        idle();
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        bridge.copyToClipboard("UPI-123");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("UPI-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // hasPermission reads the live grant: false before the shadow application grants CAMERA
        // and true after.
        assertFalse(bridge.hasPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(bridge.hasPermission(Manifest.permission.CAMERA));

        bridge.closeApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheChooser() {
        start();
        bridge().shareContent("My order", "https://app-portal.example/myapp/orders/7");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My order\nhttps://app-portal.example/myapp/orders/7", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactsAreAskedForAndThePageTold() {
        start();
        // The app asks with code 3001 at start; answering that request first makes the contacts
        // request the next one to check.
        answerPermission(3001, true);
        bridge().requestContacts();
        idle();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(2001, false);
        // The page learns the outcome through a call of window.onContactsReady with true or false.
        assertTrue(lastUrl().endsWith("window.onContactsReady(false);"));

        bridge().requestContacts();
        idle();
        answerPermission(2001, true);
        assertTrue(lastUrl().endsWith("window.onContactsReady(true);"));
    }

    @Test
    public void biometricOutcomeReachesThePage() {
        start();
        bridge().requestBiometric(); // switched off as shipped
        assertEquals("Biometric authentication not enabled", snack());

        // A helper built directly with biometrics off fails at once, and the page's
        // onBiometricResult gets the reason.
        new BiometricHelper(activity, activity).authenticate();
        assertEquals("javascript:if(typeof window.onBiometricResult==='function')"
                + "window.onBiometricResult({success:false,error:'Biometric disabled in config'});", lastUrl());
        // The activity is passed to the helper and takes its outcomes through onError and
        // onSuccess; each outcome reaches the page as an onBiometricResult call.
        activity.onError(7, "Too many attempts. Try again later.");
        assertTrue(lastUrl().endsWith("({success:false,error:'Too many attempts. Try again later.'});"));
        activity.onSuccess(null);
        assertTrue(lastUrl().endsWith("window.onBiometricResult({success:true});"));
        assertEquals("✓ Authentication successful", snack());
    }

    private static UsbDevice device(int vendorId, String maker, String product) {
        // Builds a UsbDevice without a constructor and sets its fields by reflection. The last
        // digit of the path is vendorId & 7, so 0x0BC3 gives 3.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/00" + (vendorId & 7));
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mManufacturerName", maker);
        ReflectionHelpers.setField(device, "mProductName", product);
        return device;
    }

    /** Plays the USB service: keeps the PendingIntent the app hands to requestPermission. */
    private PendingIntent[] usbService() {
        PendingIntent[] asked = new PendingIntent[1];
        // Replaces the UsbManager's service with a proxy, so requestDevicePermission is caught
        // instead of reaching the system. Its third argument is the PendingIntent the app waits
        // on, and every proxied call returns null.
        ReflectionHelpers.setField(activity.getSystemService(Context.USB_SERVICE), "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IUsbManager.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("requestDevicePermission")) asked[0] = (PendingIntent) args[2];
                            return null;
                        }));
        return asked;
    }

    /** The user answers, and the service sends the app's PendingIntent with the device and the grant. */
    private static void answerUsb(PendingIntent[] asked, UsbDevice device, boolean granted) throws Exception {
        // Idling first lets the app make its request, so asked[0] is filled before it is sent.
        idle();
        asked[0].send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Cleared, so a later answer needs a new request from the app.
        asked[0] = null;
        idle();
    }

    @Test
    public void usbFingerprintDeviceReachesThePage() throws Exception {
        start();
        bridge().captureFingerprint(); // switched off as shipped
        assertEquals("External biometric device not initialized", snack());

        PendingIntent[] asked = usbService();
        UsbDevice morpho = device(0x0BC3, "Morpho", "MSO 1300 E3");
        // Added without permission (false), so the helper created next finds the device and asks
        // for permission.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(morpho, false);
        MorphoDeviceHelper helper = new MorphoDeviceHelper(activity, activity); // plugged in at start
        helper.captureFingerprint();
        idle();
        // Without permission, a capture fails at once with the no-device error.
        assertTrue(lastUrl().contains("onFingerprintCaptured({success:false,error:'No biometric device connected."));
        answerUsb(asked, morpho, false);
        // A denied answer only shows a Snackbar.
        assertEquals("USB device permission denied", snack());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, morpho));
        // The attach broadcast leads to a new permission request. Granting it connects the device,
        // and the page gets its maker and product names.
        answerUsb(asked, morpho, true);
        assertTrue(lastUrl().endsWith("window.onMorphoConnected({device:'Morpho MSO 1300 E3'});"));

        helper.captureFingerprint();
        // Advancing the main looper's clock by 1.5 seconds lets the pending capture result run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(lastUrl().endsWith("window.onFingerprintCaptured("
                + "{template:'ISO_TEMPLATE_BASE64_PLACEHOLDER',quality:'85',success:true});"));

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device(0x1234, "Other", "Keyboard"))); // not a supported device
        idle();
        // Detaching an unsupported device leaves the connection as it was.
        assertTrue(helper.isDeviceConnected());
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, morpho));
        idle();
        assertTrue(lastUrl().endsWith("window.onMorphoDisconnected();"));
        assertEquals("Device disconnected", snack());

        // With no maker or product name, the page gets a generic name with the vendor id in hex.
        UsbDevice nameless = device(0x096E, null, null);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, nameless));
        answerUsb(asked, nameless, true);
        assertTrue(lastUrl().endsWith("window.onMorphoConnected({device:'Biometric Device (VID:0x096E)'});"));
    }
}
