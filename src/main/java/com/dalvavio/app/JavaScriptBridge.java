/*
 * Exposes an object to a WebView page so its scripts can call into the app. Methods that return a
 * value (device info, FCM token, app version, permission check) answer at once on the calling
 * thread. The rest post work to the main thread through one Handler and either do it there (toast,
 * vibration, clipboard, closing) or hand it to the host's BridgeCallback. fcmToken is the only
 * mutable state: Java code stores it with setFCMToken and the page reads it with getFCMToken.
 */
package com.dalvavio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class JavaScriptBridge {

    /**
     * Each method runs on the main thread, because the bridge posts every request through
     * mainHandler. Strings from the page are passed on unchanged.
     */
    public interface BridgeCallback {
        void onMorphoCaptureRequested();
        void onContactsRequested();
        void onBiometricRequested();
        void onShareRequested(String text, String url);
        void onDownloadRequested(String url, String filename);
        void onFCMTokenRequested();
    }

    private final Context context;
    private final BridgeCallback callback;
    private final Handler mainHandler;
    private String fcmToken = "";

    public JavaScriptBridge(Context context, BridgeCallback callback) {
        this.context = context;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ─── General ───────────────────────────────────────────────────

    @JavascriptInterface
    public void showToast(String message) {
        mainHandler.post(() ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        );
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            // Returns JSON text that the page must parse. If building it fails, the page gets {}
            // instead of an exception.
            JSONObject info = new JSONObject();
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("sdkVersion", Build.VERSION.SDK_INT);
            info.put("appVersion", BuildConfig.VERSION_NAME);
            info.put("packageName", context.getPackageName());
            return info.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void requestBiometric() {
        // Returns to the page at once. Any result has to come back later from the host side, not
        // as a return value.
        mainHandler.post(() -> {
            if (callback != null) callback.onBiometricRequested();
        });
    }

    @JavascriptInterface
    public void captureFingerprint() {
        mainHandler.post(() -> {
            if (callback != null) callback.onMorphoCaptureRequested();
        });
    }

    @JavascriptInterface
    public void requestContacts() {
        mainHandler.post(() -> {
            if (callback != null) callback.onContactsRequested();
        });
    }

    @JavascriptInterface
    public void shareContent(String text, String url) {
        mainHandler.post(() -> {
            if (callback != null) callback.onShareRequested(text, url);
        });
    }

    @JavascriptInterface
    public void downloadFile(String url, String filename) {
        mainHandler.post(() -> {
            if (callback != null) callback.onDownloadRequested(url, filename);
        });
    }

    @JavascriptInterface
    public String getFCMToken() {
        // Returns an empty string until setFCMToken has stored a value. requestFCMToken only asks
        // the host, so the page reads this again afterwards.
        return fcmToken;
    }

    @JavascriptInterface
    public void requestFCMToken() {
        mainHandler.post(() -> {
            if (callback != null) callback.onFCMTokenRequested();
        });
    }

    public void setFCMToken(String token) {
        this.fcmToken = token;
    }

    @JavascriptInterface
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public void closeApp() {
        mainHandler.post(() -> {
            // Finishes only when the bridge was built with an Activity. Any other Context makes
            // this call do nothing.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }

    @JavascriptInterface
    public void vibrate(int milliseconds) {
        mainHandler.post(() -> {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // VibrationEffect needs API 26, so older devices use the millisecond overload.
                    // createOneShot rejects zero or negative durations with an exception, which
                    // the catch absorbs so a bad value from the page cannot crash the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(milliseconds);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public void copyToClipboard(String text) {
        mainHandler.post(() -> {
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label Copied is only metadata on the clip. The page's text is copied as it
                // is.
                ClipData clip = ClipData.newPlainText("Copied", text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public boolean hasPermission(String permission) {
        try {
            // Expects a full permission name such as android.permission.CAMERA. Any exception,
            // such as one from a null name, makes the result false.
            int result = ContextCompat.checkSelfPermission(context, permission);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }
}
