/*
 * Wraps the AndroidX biometric prompt for one FragmentActivity. The constructor builds the prompt
 * and its texts from AppConfig once. authenticate then checks the config switch, then device
 * support, and only then shows the prompt. Each outcome is forwarded to a BiometricCallback.
 */
package com.dalvavio.app;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricHelper {

    /**
     * onFailed means one rejected attempt while the prompt stays open. onError is final and also
     * covers the user tapping the negative button or dismissing the prompt. onNotAvailable comes
     * only from authenticate, before any prompt is shown.
     */
    public interface BiometricCallback {
        void onSuccess(BiometricPrompt.AuthenticationResult result);
        void onError(int errorCode, CharSequence errString);
        void onFailed();
        void onNotAvailable(String reason);
    }

    private final FragmentActivity activity;
    private final BiometricCallback callback;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public BiometricHelper(FragmentActivity activity, BiometricCallback callback) {
        this.activity = activity;
        this.callback = callback;
        setupBiometricPrompt();
    }

    private void setupBiometricPrompt() {
        // The main executor makes every AuthenticationCallback method run on the UI thread, so
        // BiometricCallback implementations may update views directly.
        Executor executor = ContextCompat.getMainExecutor(activity);

        biometricPrompt = new BiometricPrompt(activity, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        if (callback != null) {
                            callback.onError(errorCode, errString);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });

        // A negative button text is required because device credentials are not allowed as a
        // fallback. Tapping that button arrives as onError with ERROR_NEGATIVE_BUTTON, not as a
        // separate event.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(AppConfig.BIOMETRIC_TITLE)
                .setSubtitle(AppConfig.BIOMETRIC_SUBTITLE)
                .setNegativeButtonText(AppConfig.BIOMETRIC_NEGATIVE)
                .build();
    }

    /**
     * Check karo ki device pe biometric available hai ya nahi
     */
    public boolean isBiometricAvailable() {
        BiometricManager biometricManager = BiometricManager.from(activity);
        // Strong and weak biometrics both count, so a device whose only sensor is weak class still
        // passes.
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG |
                BiometricManager.Authenticators.BIOMETRIC_WEAK
        );

        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Get detailed reason why biometric isn't available
     */
    public String getBiometricUnavailableReason() {
        BiometricManager biometricManager = BiometricManager.from(activity);
        int canAuthenticate = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG |
                BiometricManager.Authenticators.BIOMETRIC_WEAK
        );

        // Repeats the same capability check and maps its code to text. BIOMETRIC_SUCCESS and any
        // code not listed fall through to the generic message.
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "No biometric hardware found on this device";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "Biometric hardware is currently unavailable";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "No biometric credentials enrolled. Please set up fingerprint in Settings.";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "Security update required for biometric authentication";
            default:
                return "Biometric authentication not available";
        }
    }

    /**
     * Biometric authentication shuru karo
     */
    public void authenticate() {
        // The config switch is checked before the hardware. With ENABLE_BIOMETRIC false, as it is
        // now configured, callers always get onNotAvailable and the device is never queried.
        if (!AppConfig.ENABLE_BIOMETRIC) {
            if (callback != null) {
                callback.onNotAvailable("Biometric disabled in config");
            }
            return;
        }

        if (!isBiometricAvailable()) {
            if (callback != null) {
                callback.onNotAvailable(getBiometricUnavailableReason());
            }
            return;
        }

        // Returns at once. The outcome arrives later through the callbacks built in
        // setupBiometricPrompt.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Cancel ongoing authentication
     */
    public void cancelAuthentication() {
        // Dismisses any prompt that is currently showing.
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }
}
