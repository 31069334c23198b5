/*
 * Connects FingerprintManager's authentication callbacks to the small Callback interface.
 * startListening checks for hardware and enrolled fingerprints, then authenticates with a new
 * CancellationSignal, and stopListening cancels it. The cancellationSignal field tells a real
 * error apart from the error that cancelling reports. A finger that is not recognised only changes
 * the status text, while success and real errors go to the Callback.
 */
package at.prilara.biometrictests;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.TextView;

/**
 * Listens on the FingerprintManager while the fingerprint dialog shows, says on the dialog when a
 * finger is not recognised, and hands the outcome to its Callback.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError();
    }

    private final FingerprintManager fingerprintManager;
    private final TextView status;
    private final Callback callback;
    /**
     * Non-null only while an authentication started here is running.
     */
    private CancellationSignal cancellationSignal;

    FingerprintUiHelper(FingerprintManager fingerprintManager, TextView status, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.status = status;
        this.callback = callback;
    }

    void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // A null manager, no sensor or no enrolled finger is reported as an error at once, without
        // authenticating.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            callback.onError();
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Flags 0, and this object receives the callbacks.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    void stopListening() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            // Cleared first: the error that cancelling reports is not a failure of the user's.
            cancellationSignal = null;
            signal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // After stopListening the field is null, so the cancellation error is ignored. Any other
        // error while listening goes to the Callback.
        if (cancellationSignal != null) {
            callback.onError();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // The authentication keeps running after a failed finger, so the dialog stays open for
        // another try.
        status.setText(R.string.fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated(result);
    }
}
