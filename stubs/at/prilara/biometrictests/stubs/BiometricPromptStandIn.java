/*
 * Stand-in for the device's biometric prompt (android.hardware.biometrics.BiometricPrompt), a
 * Robolectric shadow: it keeps what authenticate was given, and its static calls play the user.
 * A success hands back the CryptoObject that authenticate was given, as a device does.
 */
package at.prilara.biometrictests.stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class BiometricPromptStandIn {
    private static BiometricPrompt prompt;
    private static BiometricPrompt.CryptoObject cryptoObject;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @RealObject
    private BiometricPrompt realPrompt;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /**
     * Shows no dialog and ignores the CancellationSignal, unlike the platform, and leaves a null
     * crypto, executor or callback unchecked, where the platform throws IllegalArgumentException.
     */
    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        prompt = realPrompt;
        cryptoObject = crypto;
        BiometricPromptStandIn.executor = executor;
        BiometricPromptStandIn.callback = callback;
    }

    public static void succeed() {
        executor.execute(() -> callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    public static void fail() {
        executor.execute(() -> callback.onAuthenticationFailed());
    }

    public static void error(int code, String text) {
        executor.execute(() -> callback.onAuthenticationError(code, text));
    }

    /** Presses the button that setNegativeButton gave. */
    public static void pressNegativeButton() {
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }
}
