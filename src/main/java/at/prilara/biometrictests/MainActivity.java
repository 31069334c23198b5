/*
 * Runs a test screen for Android biometric and key store features around one EC signing key stored
 * under the fixed alias "alias". One button creates the key with options read from switches and a
 * spinner. Two sign buttons read the key's KeyInfo to choose a route: a fingerprint dialog, the
 * platform BiometricPrompt or the AndroidX prompt, each with a crypto object, or a direct
 * signature that falls back to screen-lock confirmation. Other buttons show the key's properties,
 * export its certificate chain as PEM, and run Protected Confirmation, signing the confirmed
 * bytes. All output goes to one status TextView: showText replaces its text and appendText adds to
 * it, so error handlers call showText first and then append key store code names and stack traces.
 */
package at.prilara.biometrictests;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.security.ConfirmationCallback;
import android.security.ConfirmationPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class MainActivity extends AppCompatActivity {
    /**
     * Tag under which both fingerprint dialogs are shown, the plain one and the one carrying a
     * signature.
     */
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    /**
     * Log tag, used by the Protected Confirmation callback to log the confirmed and the signed
     * bytes.
     */
    static String TAG = "MainActivity";
    /**
     * Request code for the screen-lock confirmation started by signWithCallback; onActivityResult
     * matches on it to retry the signature.
     */
    private static final int RC_SIGNATURE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Handler on the main looper; its post method serves as the Executor for prompt callbacks,
        // so those callbacks run on the UI thread and may update the status view.
        final Handler handler = new Handler(Looper.getMainLooper());

        ((TextView) findViewById(R.id.tvStatus)).setMovementMethod(new ScrollingMovementMethod());

        // Picks the prompt by SDK level, because the platform BiometricPrompt exists only from API
        // 28 and older devices use the AndroidX one. No crypto object is passed, so this tests
        // only the prompt itself.
        findViewById(R.id.btBiometricPrompt).setOnClickListener((e) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                showBiometricPromptAPI28(handler);
            } else {
                showBiometricPromptAndroidX(handler);
            }
        });

        findViewById(R.id.btFingerprintManager).setOnClickListener((e) -> {
            // A null crypto object makes the dialog authenticate without binding any key; success
            // and error only set the status text.
            FingerprintAuthenticationDialogFragment fragment = FingerprintAuthenticationDialogFragment.newInstance("Testing", null, new FingerprintUiHelper.Callback() {
                @Override
                public void onAuthenticated(FingerprintManager.AuthenticationResult authenticationResult) {
                    showText("Fingerprint success");
                }

                @Override
                public void onError() {
                    showText("Fingerprint error");
                }
            });
            fragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
        });

        findViewById(R.id.btSignFingerprint).setOnClickListener((e) -> {
            try {
                // If nothing is stored under the alias, getKey returns null and the next line
                // throws; the catch below reports that as a sign error.
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                // KeyInfo comes from a KeyFactory for the key's own algorithm on the Android key
                // store provider, and it reports the flags set when the key was created.
                KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

                // A validity of -1 means the key needs authentication for every single use. The
                // Signature must therefore be initialized before the prompt and handed over as a
                // crypto object, so that the authentication unlocks exactly this operation.
                if (keyInfo.isUserAuthenticationRequired() && keyInfo.getUserAuthenticationValidityDurationSeconds() == -1) {
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    showFingerprintManager(handler, signature);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && keyInfo.isTrustedUserPresenceRequired()) {
                    // A key that requires trusted user presence goes through the API 28 prompt.
                    // The SDK check comes first in the condition because
                    // isTrustedUserPresenceRequired exists only from API 28.
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    showBiometricPromptAPI28(handler, signature);
                } else {
                    // Keys with a timeout, or without any authentication, are signed directly;
                    // signWithCallback handles an expired unlock by asking for the screen lock.
                    signWithCallback();
                }
            } catch (Exception exception) {
                // The order matters here: showText replaces the status, then a known numeric key
                // store code name and the stack trace are appended to it.
                showText("Error on sign: " + exception.getMessage());
                maybeAppendKeyStoreCode(exception);
                appendStacktrace(exception);
            }
        });

        findViewById(R.id.btCreateKey).setOnClickListener((e) -> {
            try {
                // Collects one note per applied option, joined by commas at the end.
                Collection<String> textToShow = new ArrayList<>();

                KeyGenParameterSpec.Builder keyGenSpec =
                        new KeyGenParameterSpec.Builder(
                                "alias",
                                KeyProperties.PURPOSE_SIGN)
                                .setDigests(KeyProperties.DIGEST_SHA256)
                                .setKeySize(256);

                if (((Switch) findViewById(R.id.swUserAuthentication)).isChecked()) {
                    keyGenSpec.setUserAuthenticationRequired(true);
                    // The spinner holds the Integer values -1 and 5, so their string form parses
                    // back to an int. With -1 every use needs authentication; with 5 one unlock
                    // covers five seconds.
                    int timeout = Integer.parseInt(((Spinner) findViewById(R.id.spAuthTimeout)).getSelectedItem().toString());
                    textToShow.add("Timeout: " + timeout);
                    keyGenSpec.setUserAuthenticationValidityDurationSeconds(timeout);
                }

                if (((Switch) findViewById(R.id.swStrongBox)).isChecked()) {
                    // Each API 28 option is set only where the device supports it; otherwise a
                    // note takes its place in the output and the key is still created without that
                    // option.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setIsStrongBoxBacked(true);
                        textToShow.add("StrongBox: true");
                    } else {
                        textToShow.add("StrongBox can be set in API28 (P)");
                    }
                }

                if (((Switch) findViewById(R.id.swUserPresence)).isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setUserPresenceRequired(true);
                        textToShow.add("TrustedUserPresenceRequired: true");
                    } else {
                        textToShow.add("TrustedUserPresenceRequired can be set in API28 (P)");
                    }
                }

                if (((Switch) findViewById(R.id.swUserConfirmation)).isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setUserConfirmationRequired(true);
                        textToShow.add("UserConfirmationRequired: true");
                    } else {
                        textToShow.add("UserConfirmationRequired can be set in API28 (P)");
                    }
                }

                if(((Switch) findViewById(R.id.swAttestation)).isChecked()) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // A fresh random UUID becomes the attestation challenge, which makes the
                        // key store attach an attestation certificate chain to the new key; the
                        // export button later writes that chain.
                        keyGenSpec.setAttestationChallenge(UUID.randomUUID().toString().getBytes());
                        textToShow.add("KeyAttestation: true");
                    } else {
                        textToShow.add("KeyAttestation can be set in API24 (N)");
                    }
                }

                // The key is generated only after every option is applied. A combination the
                // device cannot meet, such as StrongBox on hardware without it, throws here and is
                // reported by the catch.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                keyPairGenerator.initialize(keyGenSpec.build());
                keyPairGenerator.generateKeyPair();
                textToShow.add("Key created");
                // With authentication on, timeout 5 and StrongBox on, for example, the status
                // reads "Timeout: 5, StrongBox: true, Key created".
                showText(TextUtils.join(", ", textToShow));
            } catch (Exception exception) {
                showText("Error: " + exception.getMessage());
                maybeAppendKeyStoreCode(exception);
                appendStacktrace(exception);
            }
        });

        // Uses the same routing as the fingerprint sign button, except that a per-use key is shown
        // through the platform BiometricPrompt from API 28 and through the AndroidX prompt below
        // it.
        findViewById(R.id.btSignBiometric).setOnClickListener((e) -> {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);

                if (keyInfo.isUserAuthenticationRequired() && keyInfo.getUserAuthenticationValidityDurationSeconds() == -1) {
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        showBiometricPromptAPI28(handler, signature);
                    } else {
                        showBiometricPromptAndroidX(handler, signature);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && keyInfo.isTrustedUserPresenceRequired()) {
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    showBiometricPromptAPI28(handler, signature);
                } else {
                    signWithCallback();
                }
            } catch (Exception exception) {
                showText("Error on sign: " + exception.getMessage());
                maybeAppendKeyStoreCode(exception);
                appendStacktrace(exception);
            }
        });

        ((Spinner) findViewById(R.id.spAuthTimeout)).setAdapter(
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        new Integer[]{-1, 5}));

        // Prints the stored key's properties in one line. Getters added in later APIs are replaced
        // by the name of the API level they need, so older devices still get the line.
        findViewById(R.id.btKeyInfo).setOnClickListener((e) -> {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);
                PrivateKey key = (PrivateKey) keyStore.getKey("alias", null);
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                showText("Auth: " + keyInfo.isUserAuthenticationRequired()
                        + ", AuthEnforcedBySecureHardware:" + keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware()
                        + ", AuthTimeout: " + keyInfo.getUserAuthenticationValidityDurationSeconds()
                        + ", InsideSecureHardware: " + keyInfo.isInsideSecureHardware()
                        + ", InvalidatedByBiometricEnrollment: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? keyInfo.isInvalidatedByBiometricEnrollment() : "API24 (N)")
                        + ", UserAuthenticationValidWhileOnBody: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? keyInfo.isUserAuthenticationValidWhileOnBody() : "API24 (N)")
                        + ", UserConfirmationRequired: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? keyInfo.isUserConfirmationRequired() : "API28 (P)")
                        + ", TrustedUserPresenceRequired: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? keyInfo.isTrustedUserPresenceRequired() : "API28 (P)"));
            } catch (Exception exception) {
                // Unlike the other handlers, this one reports only the message, with no key store
                // code or stack trace.
                showText("Error on info: " + exception.getMessage());
            }
        });

        // Opens the attestation screen; its attestation text is also reused by the export below.
        findViewById(R.id.btAttestation).setOnClickListener((e) -> {
            startActivity(new Intent(MainActivity.this, AttestationActivity.class));
        });

        // The export handler compares the selected item with these same two string resources. The
        // chooser entry leads to a share intent, and the external storage entry only writes files.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{getString(R.string.exportChooser), getString(R.string.externalstorage)});
        ((Spinner) findViewById(R.id.spExportChooser)).setAdapter(adapter);

        // The selection is read when the button is pressed, so changing the spinner between
        // exports changes where the next file goes.
        findViewById(R.id.btExportAttestation).setOnClickListener(v -> {
            String chosenExportMethod = ((Spinner) findViewById(R.id.spExportChooser)).getSelectedItem().toString();

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);

                // The chain stored for the alias is what gets written; for a key created with an
                // attestation challenge, this is the attestation chain.
                Certificate[] certs = keyStore.getCertificateChain("alias");

                File pemFilePath;

                // Any choice other than external storage, including the chooser entry, writes into
                // a backup folder inside the app's private files directory.
                if(!chosenExportMethod.equals(getString(R.string.externalstorage))) {
                    File directory = new File(getFilesDir(), "backup");
                    if (!directory.exists())
                        directory.mkdir();

                    pemFilePath = new File(getFilesDir(), "backup/attestation.pem");
                } else {

                    // Without write permission, the system permission request is started and this
                    // export stops; the user has to press export again after granting it.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1414);
                        showText("Try again after granting permission.");
                        return;
                    }

                    // Storage must be mounted and at least one media directory must exist, because
                    // index 0 is used below.
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || getExternalMediaDirs().length == 0) {
                        showText("External storage not writable.");
                        return;
                    }

                    pemFilePath = new File(getExternalMediaDirs()[0], "attestation.pem");

                    // External export also writes the attestation text next to the PEM file. The
                    // false flag truncates any earlier file instead of appending to it.
                    File attestationFilePath = new File(getExternalMediaDirs()[0], "attestation.txt");

                    try (FileOutputStream out = new FileOutputStream(attestationFilePath, false)) {
                        out.write(AttestationActivity.getAttestationString().getBytes());
                    }
                }

                // Each certificate becomes its own CERTIFICATE block of Base64 DER, in chain
                // order. Try-with-resources closes and flushes the writer, so the file is complete
                // before it is shared.
                try (PemWriter pemWriter = new PemWriter(
                        new OutputStreamWriter(new FileOutputStream(pemFilePath)))) {
                    for (Certificate cert : certs) {
                        pemWriter.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
                    }
                }

                String fileName = String.format("%s_%s_%s_%s_%s_%d_%s",
                        Build.MANUFACTURER,
                        Build.BRAND,
                        Build.MODEL,
                        Build.PRODUCT,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        Build.VERSION.SECURITY_PATCH
                );

                // The share path exposes the PEM file through a content URI and grants the
                // receiving app read access to it; the attestation text goes along as EXTRA_TEXT.
                if(chosenExportMethod.equals(getString(R.string.exportChooser))) {

                    Uri uri = FileProvider.getUriForFile(MainActivity.this, "at.prilara.biometrictests.fileprovider", pemFilePath);

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, AttestationActivity.getAttestationString());
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareIntent = Intent.createChooser(sendIntent, "Save attestation chain");

                    startActivity(shareIntent);
                } else {
                    showText("Attestation exported.");
                }
            } catch (Exception e) {
                showText("Error on export: " + e.getMessage());
            }
        });

        // Protected Confirmation shows a system-controlled prompt. When the user confirms, the
        // returned bytes are signed with the stored key; a key created with user confirmation
        // required accepts only such confirmed data.
        findViewById(R.id.btProtectedConfirmation).setOnClickListener((view) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!ConfirmationPrompt.isSupported(getApplicationContext())) {
                    showText("Protected Confirmation is not supported on this device");
                    return;
                }

                ConfirmationCallback confirmationCallback = new ConfirmationCallback() {
                    @Override
                    public void onConfirmed(byte[] dataThatWasConfirmed) {
                        // The callback runs on whatever thread delivers it, because the executor
                        // is Runnable::run, so every view update is moved onto the UI thread.
                        runOnUiThread(() -> {
                            // The confirmed bytes are shown as lowercase hex and then signed
                            // unchanged, so the signature covers exactly what the prompt returned.
                            String data = Hex.toHexString(dataThatWasConfirmed);
                            Log.d(TAG, "ProtectedConfirmation: " + data);
                            showText("Protected Confirmation data:\n" + data);

                            try {
                                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                keyStore.load(null, null);
                                PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                                Signature signature = Signature.getInstance("SHA256withECDSA");
                                signature.initSign(privateKey);
                                signature.update(dataThatWasConfirmed);
                                byte[] signedData = signature.sign();
                                Log.d(TAG, "ProtectedConfirmation: signed: " + Hex.toHexString(signedData));
                                appendText("\nsigned:\n" + Hex.toHexString(signedData));
                            } catch (Exception exception) {
                                // Failures are appended rather than shown, so the confirmed data
                                // stays visible above the error.
                                appendText("ProtectedConfirmation: Sign failed: " + exception.getMessage());
                                maybeAppendKeyStoreCode(exception);
                                appendStacktrace(exception);
                            }
                        });
                    }

                    @Override
                    public void onDismissed() {
                        runOnUiThread(() -> {
                            showText("Protected Confirmation dismissed");
                        });
                    }

                    @Override
                    public void onCanceled() {
                        runOnUiThread(() -> {
                            showText("Protected Confirmation canceled");
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        runOnUiThread(() -> {
                            showText("Protected Confirmation error: " + e.getMessage());
                        });
                    }
                };

                // A fresh UUID as extra data makes the confirmed bytes differ on each run, even
                // though the prompt text stays the same.
                ConfirmationPrompt confirmationPrompt = new ConfirmationPrompt.Builder(getApplicationContext())
                        .setExtraData(UUID.randomUUID().toString().getBytes())
                        .setPromptText("Please confirm this transaction")
                        .build();

                try {
                    // presentPrompt can throw, for example while another confirmation prompt is
                    // already showing; that case is reported here rather than through onError.
                    confirmationPrompt.presentPrompt(Runnable::run, confirmationCallback);
                } catch (Exception e) {
                    showText("Protected Confirmation error: " + e.getMessage());
                    maybeAppendKeyStoreCode(e);
                    appendStacktrace(e);
                }
            } else {
                showText("Protected Confirmation requires API28 (P)");
            }
        });
    }

    /**
     * Shows the AndroidX prompt without a crypto object. The negative button text is required,
     * because the AndroidX builder rejects a prompt that has neither a negative button nor device
     * credentials allowed.
     */
    private void showBiometricPromptAndroidX(Handler handler) {
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setNegativeButtonText("Cancel")
                .setTitle("Testing (AndroidX)")
                .setSubtitle("Just testing prompt, no crypto")
                .setDescription("Please confirm your biometrics")
                .build();

        // onAuthenticationFailed reports a rejected attempt while the prompt stays open.
        // onAuthenticationError ends the session, and pressing Cancel also arrives there as an
        // error code.
        BiometricPrompt prompt = new BiometricPrompt(this, handler::post, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                showText("Authentication Error: " + errorCode + ", " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                showText("Authentication succeeded");
            }

            @Override
            public void onAuthenticationFailed() {
                showText("Authentication failed");
            }
        });

        prompt.authenticate(info);
    }

    /**
     * In the platform prompt the Cancel button has its own listener, posted through the handler,
     * so a cancel shows "Authentication canceled" and not an error.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void showBiometricPromptAPI28(Handler handler) {
        android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(getApplicationContext())
                .setNegativeButton("Cancel", handler::post, (dialog, which) -> {
                    showText("Authentication canceled");
                })
                .setTitle("Testing (API28)")
                .setSubtitle("Just testing prompt, no crypto")
                .setDescription("Please confirm your biometrics")
                .build();

        // The platform authenticate call requires a non-null CancellationSignal.
        CancellationSignal cancellationSignal = new CancellationSignal();

        prompt.authenticate(cancellationSignal, handler::post, new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                showText("Authentication Error: " + errorCode + ", " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                showText("Authentication succeeded");
            }

            @Override
            public void onAuthenticationFailed() {
                showText("Authentication failed");
            }
        });

    }

    /**
     * Wraps the already initialized signature in a fingerprint crypto object; only after a
     * successful fingerprint can that signature produce output.
     */
    private void showFingerprintManager(Handler handler, Signature signature) {
        FingerprintAuthenticationDialogFragment fragment = FingerprintAuthenticationDialogFragment.newInstance("Testing", new FingerprintManager.CryptoObject(signature), new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated(FingerprintManager.AuthenticationResult authenticationResult) {
                try {
                    // The signature is read back from the result's crypto object, then signs a
                    // random UUID string, so each run signs different input.
                    Signature authenticatedSignature = authenticationResult.getCryptoObject().getSignature();
                    authenticatedSignature.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                    byte[] result = authenticatedSignature.sign();

                    // NO_WRAP keeps the signature on one line.
                    showText("Signature succeeded: " + Base64.encodeToString(result, Base64.NO_WRAP));
                } catch (SignatureException exception) {
                    showText("Error on sign: " + exception.getMessage());
                    maybeAppendKeyStoreCode(exception);
                    appendStacktrace(exception);
                }
            }

            @Override
            public void onError() {
                showText("Fingerprint error");
            }
        });
        fragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    /**
     * Same flow as the fingerprint dialog, but through the AndroidX prompt; the caller must pass a
     * Signature already set up by initSign.
     */
    private void showBiometricPromptAndroidX(Handler handler, Signature signature) {
        BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(signature);

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Testing (AndroidX)")
                .setSubtitle("Executing a signature operation")
                .setDescription("Please confirm your biometrics")
                .setNegativeButtonText("Cancel")
                .build();

        BiometricPrompt prompt = new BiometricPrompt(this, handler::post, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                showText("Authentication Error: " + errorCode + ", " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                try {
                    // The authenticated Signature comes back through the result; signing random
                    // UUID bytes proves that the key is unlocked for this operation.
                    Signature sign = result.getCryptoObject().getSignature();
                    sign.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                    byte[] signatureBytes = sign.sign();
                    showText("Signature succeeded: " + Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
                } catch (SignatureException exception) {
                    showText("Error on sign: " + exception.getMessage());
                    maybeAppendKeyStoreCode(exception);
                    appendStacktrace(exception);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                showText("Authentication failed");
            }
        });

        // Passing the crypto object ties this authentication to the signature, which a per-use key
        // needs in order to sign at all.
        prompt.authenticate(info, cryptoObject);
    }

    /**
     * Platform counterpart of the AndroidX crypto prompt, available from API 28, with a separate
     * listener for the Cancel button.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void showBiometricPromptAPI28(Handler handler, Signature signature) {
        android.hardware.biometrics.BiometricPrompt.CryptoObject cryptoObject = new android.hardware.biometrics.BiometricPrompt.CryptoObject(signature);

        android.hardware.biometrics.BiometricPrompt prompt = new android.hardware.biometrics.BiometricPrompt.Builder(getApplicationContext())
                .setNegativeButton("Cancel", handler::post, (dialog, which) -> {
                    showText("Authentication canceled");
                })
                .setTitle("Testing (API28)")
                .setSubtitle("Executing a signature operation")
                .setDescription("Please confirm your biometrics")
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();

        // The crypto object goes first in this overload, which binds the authentication to the
        // signature; callbacks are posted through the main-looper handler.
        prompt.authenticate(cryptoObject, cancellationSignal, handler::post, new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                showText("Authentication Error: " + errorCode + ", " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                try {
                    // Only after this success callback may the signature be updated and signed; a
                    // failure is reported with its key store code.
                    Signature sign = result.getCryptoObject().getSignature();
                    sign.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                    byte[] signatureBytes = sign.sign();
                    showText("Signature succeeded: " + Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
                } catch (SignatureException exception) {
                    showText("Error on sign: " + exception.getMessage());
                    maybeAppendKeyStoreCode(exception);
                    appendStacktrace(exception);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                showText("Authentication failed");
            }
        });
    }

    /**
     * Walks the exception and then each cause in turn. Where a message is a plain integer such as
     * "-71", the mapped name is appended as " (NO_USER_CONFIRMATION)". Messages that are text or
     * null make parseInt throw NumberFormatException, which is ignored.
     */
    final void maybeAppendKeyStoreCode(Throwable e) {
        try {
            int code = Integer.parseInt(e.getMessage());
            String text = getTextForKeyStoreCode(code);
            if (text != null) {
                appendText(String.format(" (%s)", text));
            }
        } catch (NumberFormatException ignored) {
        }

        if (e.getCause() != null) {
            maybeAppendKeyStoreCode(e.getCause());
        }
    }

    /**
     * Appends the full stack trace, with any causes printStackTrace includes, after whatever
     * status text is already there.
     */
    final void appendStacktrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        appendText(stringWriter.toString());
    }

    /**
     * Only two codes have names here; every other number returns null, so nothing is appended for
     * it.
     */
    private String getTextForKeyStoreCode(int code) {
        switch (code) {
            case -71:
                return "NO_USER_CONFIRMATION";
            case -69:
                return "PROOF_OF_PRESENCE_REQUIRED";
            default:
                return null;
        }
    }

    /**
     * Signs random UUID bytes without showing any prompt. If the key needs authentication and no
     * recent unlock covers it, the key store throws UserNotAuthenticatedException; the screen-lock
     * confirmation then starts, and onActivityResult calls this method again after success. Any
     * other exception goes to the caller.
     */
    private void signWithCallback() throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
            byte[] result = signature.sign();
            showText("Signature succeeded: " + Base64.encodeToString(result, Base64.NO_WRAP));
        } catch (UserNotAuthenticatedException e) {
            showText("User authentication required");
            KeyguardManager mgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The title and description are shown on the system screen-lock confirmation.
            Intent auth = mgr.createConfirmDeviceCredentialIntent("BiometricsTest", "Please confirm your screen lock to allow the crypto operation");
            startActivityForResult(auth, RC_SIGNATURE);
        }
    }

    /**
     * Replaces the whole status text; callers use it for the first line of each result.
     */
    final void showText(String text) {
        ((TextView) findViewById(R.id.tvStatus)).setText(text);
    }

    /**
     * Adds to the status text without any separator, so callers include their own spaces or
     * newlines.
     */
    final void appendText(String text) {
        ((TextView) findViewById(R.id.tvStatus)).append(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for RC_SIGNATURE are handled. After a successful unlock the key is usable
        // within its validity period, so the retry signs directly.
        if (requestCode == RC_SIGNATURE) {
            if (resultCode == RESULT_OK) {
                try {
                    signWithCallback();
                } catch (Exception exception) {
                    showText("Error on sign: " + exception.getMessage());
                    maybeAppendKeyStoreCode(exception);
                    appendStacktrace(exception);
                }
            } else {
                // Any result other than RESULT_OK, for example RESULT_CANCELED with value 0, is
                // shown together with its code.
                showText("User canceled signature: " + resultCode);
            }
        }
        // Other request codes pass through to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
