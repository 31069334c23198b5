/*
 * A dialog that wraps a FingerprintUiHelper. newInstance stores the title, CryptoObject and outer
 * callback in fields, and onCreateDialog builds an AlertDialog around a status text and creates
 * the helper. onResume starts listening and onPause cancels it, so the sensor is used only while
 * the dialog is in the foreground. The helper reports to this fragment, which dismisses itself
 * before passing each outcome to the outer callback.
 */
package at.prilara.biometrictests;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a fingerprint. While it shows, a FingerprintUiHelper listens with the CryptoObject it
 * was handed; a recognised finger or an error closes it and reaches the callback.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {
    private String title;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiHelper.Callback callback;
    private FingerprintUiHelper fingerprintUiHelper;

    public static FingerprintAuthenticationDialogFragment newInstance(String title, FingerprintManager.CryptoObject cryptoObject, FingerprintUiHelper.Callback callback) {
        FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
        fragment.title = title;
        fragment.cryptoObject = cryptoObject;
        fragment.callback = callback;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView status = new TextView(requireContext());
        status.setText(R.string.fingerprint_hint);
        status.setPadding(48, 32, 48, 0);
        // The helper gets the status view so it can say "not recognised" there. onCreateDialog
        // runs before onResume, so the helper exists when listening starts.
        fingerprintUiHelper = new FingerprintUiHelper(requireContext().getSystemService(FingerprintManager.class), status, this);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(status)
                .setNegativeButton("Cancel", null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh authentication with the same CryptoObject, which the pause
        // before it has cancelled.
        fingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
        // dismissAllowingStateLoss does not throw when the activity has already saved its state,
        // which a late sensor result can meet.
        dismissAllowingStateLoss();
        callback.onAuthenticated(result);
    }

    @Override
    public void onError() {
        // This is also reached straight from onResume when there is no sensor or no enrolled
        // finger, so the dialog closes at once and the caller sees an error.
        dismissAllowingStateLoss();
        callback.onError();
    }
}
