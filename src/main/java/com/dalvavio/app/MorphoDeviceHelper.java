/*
 * Finds a USB fingerprint reader by vendor ID, asks the user for access, and reports what happens
 * to a MorphoCallback on the main looper. The constructor registers two receivers and then scans
 * the devices already attached. The first matching device gets a permission request, and a newly
 * attached device takes the same path. A granted permission goes to openDevice, which sets
 * morphoDevice and isDeviceConnected. A detach clears both fields. captureFingerprint needs both
 * fields set and posts its result after a delay. cleanup unregisters the receivers and drops any
 * pending posts.
 */
package com.dalvavio.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Objects;

/**
 * Helper class to detect supported USB biometric devices and request access to them.
 * Fingerprint capture is simulated with a fixed delay.
 */
public class MorphoDeviceHelper {

    private static final String TAG = "MorphoDevice";
    /**
     * This action must match both the filter in registerReceivers and the intent built in
     * requestPermission, or grant results never reach usbPermissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.dalvavio.app.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final MorphoCallback callback;
    private final Handler mainHandler;
    /**
     * morphoDevice and isDeviceConnected are set together in openDevice and cleared together on
     * detach and in cleanup, and captureFingerprint checks both.
     */
    private UsbDevice morphoDevice;
    private boolean isDeviceConnected = false;

    public interface MorphoCallback {
        void onDeviceConnected(String deviceName);
        void onDeviceDisconnected();
        void onFingerprintCaptured(String templateBase64, String qualityScore);
        void onCaptureError(String errorMessage);
        void onPermissionDenied();
    }

    public MorphoDeviceHelper(Context context, MorphoCallback callback) {
        this.context = context;
        this.callback = callback;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The receivers are registered before the scan, so a result for a request made during the
        // scan has a receiver waiting for it.
        registerReceivers();
        scanForExistingDevices();
    }

    private void registerReceivers() {
        IntentFilter permFilter = new IntentFilter(ACTION_USB_PERMISSION);
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        stateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13, a dynamically registered receiver must say whether it is exported.
        // System USB attach and detach broadcasts still arrive at a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbPermissionReceiver, permFilter, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(usbStateReceiver, stateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, permFilter);
            context.registerReceiver(usbStateReceiver, stateFilter);
        }
    }

    private void scanForExistingDevices() {
        if (usbManager == null) return;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Only the first match gets a request, because of the break. HashMap order is unspecified,
        // so with two readers attached, which one is chosen is not fixed.
        for (UsbDevice device : deviceList.values()) {
            if (isMorphoDevice(device)) {
                Log.d(TAG, "Found existing Morpho device: " + device.getDeviceName());
                requestPermission(device);
                break;
            }
        }
    }

    /**
     * A device counts as supported only by vendor ID.
     */
    private boolean isMorphoDevice(UsbDevice device) {
        // Only the vendor ID is compared and the product ID is ignored, so any device whose VID
        // matches one of these four values is accepted.
        int vid = device.getVendorId();
        if (vid == AppConfig.MORPHO_VENDOR_ID) return true;
        if (vid == 0x1162) return true;
        if (vid == 0x096E) return true;
        if (vid == 0x08FF) return true;
        return false;
    }

    /**
     * Request code 0 and an intent with no extras mean every request shares one PendingIntent, and
     * the receiver learns the device from the extras the system adds. Only a mutable PendingIntent
     * lets those extras through, and Android 14 allows that only for an intent naming its package.
     */
    private void requestPermission(UsbDevice device) {
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
            context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
            PendingIntent.FLAG_MUTABLE
        );
        // The system grants or asks the user, then sends ACTION_USB_PERMISSION with EXTRA_DEVICE
        // and EXTRA_PERMISSION_GRANTED filled in.
        usbManager.requestPermission(device, permissionIntent);
    }

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra defaults to false, so it is treated as a denial. A
                    // grant with a null device is dropped, and no callback fires for it.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) openDevice(device);
                    } else {
                        Log.d(TAG, "USB permission denied");
                        if (callback != null) callback.onPermissionDenied();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reader plugged in after construction goes through the same permission request as
            // one found by the scan.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && isMorphoDevice(device)) {
                    Log.d(TAG, "Morpho device attached: " + device.getDeviceName());
                    requestPermission(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && isMorphoDevice(device)) {
                    Log.d(TAG, "Morpho device detached");
                    // The fields are cleared before the callback is posted, so a listener calling
                    // isDeviceConnected() sees false.
                    morphoDevice = null;
                    isDeviceConnected = false;
                    mainHandler.post(() -> {
                        if (callback != null) callback.onDeviceDisconnected();
                    });
                }
            }
        }
    };

    /**
     * Records the granted device as the current one and reports a display name for it. No USB
     * connection is opened here.
     */
    private void openDevice(UsbDevice device) {
        try {
            morphoDevice = device;
            isDeviceConnected = true;
            // A missing name counts as blank, so a reader with neither name falls back to its
            // vendor ID, e.g. VID 0x096E shows as "Biometric Device (VID:0x096E)".
            String deviceName = (Objects.toString(device.getManufacturerName(), "") + " "
                + Objects.toString(device.getProductName(), "")).trim();
            if (deviceName.isEmpty()) {
                deviceName = "Biometric Device (VID:" + String.format("0x%04X", device.getVendorId()) + ")";
            }
            // deviceName is reassigned above, so the lambda needs this effectively final copy.
            final String name = deviceName;
            mainHandler.post(() -> {
                if (callback != null) callback.onDeviceConnected(name);
            });
            Log.d(TAG, "Device opened: " + deviceName);
        } catch (Exception e) {
            Log.e(TAG, "Error opening device: " + e.getMessage());
            // The interface has no open-failure callback, so a failure here is reported through
            // onCaptureError.
            mainHandler.post(() -> {
                if (callback != null) callback.onCaptureError("Failed to open device: " + e.getMessage());
            });
        }
    }

    /**
     * Trigger fingerprint capture.
     * The capture is simulated and returns a placeholder template after a short delay.
     */
    public void captureFingerprint() {
        if (!isDeviceConnected || morphoDevice == null) {
            mainHandler.post(() -> {
                if (callback != null) callback.onCaptureError(
                    "No biometric device connected. Please connect Mantra Morpho or compatible device via USB OTG."
                );
            });
            return;
        }
        // Simulated capture delay
        mainHandler.postDelayed(() -> {
            String demoTemplate = "ISO_TEMPLATE_BASE64_PLACEHOLDER";
            String quality = "85";
            if (callback != null) callback.onFingerprintCaptured(demoTemplate, quality);
        }, 1500);
    }

    public boolean isDeviceConnected() { return isDeviceConnected; }

    public String getDeviceInfo() {
        // The names are not trimmed here, unlike in openDevice. With both names null and, say, PID
        // 0x0001, the result is "  (VID:0x096E PID:0x0001)", with two leading spaces.
        if (morphoDevice == null) return "No device connected";
        return Objects.toString(morphoDevice.getManufacturerName(), "") + " "
            + Objects.toString(morphoDevice.getProductName(), "")
            + " (VID:" + String.format("0x%04X", morphoDevice.getVendorId())
            + " PID:" + String.format("0x%04X", morphoDevice.getProductId()) + ")";
    }

    public void cleanup() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a second cleanup call ends up in the catch.
            context.unregisterReceiver(usbPermissionReceiver);
            context.unregisterReceiver(usbStateReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        // A null token removes every pending message on this handler, including a scheduled
        // capture result and queued connect or disconnect notices.
        mainHandler.removeCallbacksAndMessages(null);
        morphoDevice = null;
        isDeviceConnected = false;
    }
}
