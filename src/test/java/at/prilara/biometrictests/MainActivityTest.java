/*
 * Robolectric tests that drive MainActivity through its buttons, switches and spinners and read
 * each result from the status text view. They cover key creation and key info, signing with screen
 * lock, the fingerprint dialog and BiometricPrompt, attestation, export and protected
 * confirmation. The key store, BiometricPrompt and ConfirmationPrompt come from the stubs package,
 * and the tests steer them directly; fingerprints go through Robolectric's
 * ShadowFingerprintManager. The helpers at the end click, run the main looper until idle, then
 * return the status, so each assertion sees the activity after all posted work. Several tests
 * expect no key before they create one, so each test must start with an empty key store.
 */
package at.prilara.biometrictests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.prilara.biometrictests.stubs.AndroidKeyStoreProvider;
import at.prilara.biometrictests.stubs.BiometricPromptStandIn;
import at.prilara.biometrictests.stubs.ConfirmationPromptStandIn;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set anew before every test.
     */
    private MainActivity activity;

    /** Starts the app as the launcher does: the manifest's launcher entry, under Robolectric. */
    @Before
    public void startFromLauncher() throws Exception {
        // A throwaway Activity supplies a PackageManager to read the launch intent declared in the
        // manifest.
        Intent launch = Robolectric.setupActivity(Activity.class).getPackageManager()
                .getLaunchIntentForPackage("at.prilara.biometrictests");
        // The class named by the launch intent is built and cast to MainActivity. The test fails
        // if the launcher entry points anywhere else.
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void mainScreenOffersTimeoutsAndExportChoices() {
        Spinner timeouts = activity.findViewById(R.id.spAuthTimeout);
        // Position 0 holds -1, which the key tests below treat as authentication for every use.
        // Position 1 holds a timeout of 5 seconds.
        assertEquals(-1, timeouts.getItemAtPosition(0));
        assertEquals(5, timeouts.getItemAtPosition(1));
        Spinner exports = activity.findViewById(R.id.spExportChooser);
        assertEquals(2, exports.getCount());
        assertEquals(activity.getString(R.string.exportChooser), exports.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.externalstorage), exports.getItemAtPosition(1));
    }

    @Test
    public void biometricPromptReportsEachOutcome() {
        // One click opens the prompt. Each call on BiometricPromptStandIn then delivers one
        // outcome, and the status text is replaced each time.
        click(R.id.btBiometricPrompt);
        BiometricPromptStandIn.fail();
        assertEquals("Authentication failed", status());
        BiometricPromptStandIn.error(7, "Too many attempts");
        assertEquals("Authentication Error: 7, Too many attempts", status());
        BiometricPromptStandIn.pressNegativeButton();
        assertEquals("Authentication canceled", status());
        BiometricPromptStandIn.succeed();
        assertEquals("Authentication succeeded", status());
    }

    @Test
    public void fingerprintCheckSucceedsOnceRecognisedAndFailsWithoutEnrolment() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        click(R.id.btFingerprintManager);
        // A finger that is not recognised only changes the dialog's text, so the dialog must still
        // show.
        sensor.authenticationFails();
        idle();
        assertTrue("a finger not recognised leaves the dialog open", fingerprintDialogShows());
        sensor.authenticationSucceeds();
        assertEquals("Fingerprint success", status());
        assertFalse(fingerprintDialogShows());

        // With no enrolled finger, the helper reports an error as soon as listening starts. The
        // dialog closes at once and the status reads "Fingerprint error".
        sensor.setHasEnrolledFingerprints(false);
        assertEquals("Fingerprint error", click(R.id.btFingerprintManager));
        assertFalse(fingerprintDialogShows());
    }

    @Test
    public void createKeyAndKeyInfoFollowTheSwitches() {
        // No key exists yet, so the KeyInfo lookup fails.
        assertTrue(click(R.id.btKeyInfo).startsWith("Error on info: "));

        assertEquals("Key created", click(R.id.btCreateKey));
        // Default switches give a key with no authentication, and the key store reports no secure
        // hardware.
        assertTrue(click(R.id.btKeyInfo).startsWith("Auth: false, AuthEnforcedBySecureHardware:false, AuthTimeout: -1, InsideSecureHardware: false"));

        check(R.id.swUserAuthentication);
        ((Spinner) activity.findViewById(R.id.spAuthTimeout)).setSelection(1);
        // Authentication on with spinner position 1 gives a 5-second timeout, which the status
        // names before "Key created".
        assertEquals("Timeout: 5, Key created", click(R.id.btCreateKey));
        assertTrue(click(R.id.btKeyInfo).startsWith("Auth: true, AuthEnforcedBySecureHardware:false, AuthTimeout: 5,"));

        ((Spinner) activity.findViewById(R.id.spAuthTimeout)).setSelection(0);
        check(R.id.swUserPresence, R.id.swUserConfirmation, R.id.swAttestation);
        // Spinner position 0 puts the timeout back to -1. Presence, confirmation and attestation
        // each add a part to the status in this order.
        assertEquals("Timeout: -1, TrustedUserPresenceRequired: true, UserConfirmationRequired: true, KeyAttestation: true, Key created",
                click(R.id.btCreateKey));
        assertTrue(click(R.id.btKeyInfo).endsWith("AuthTimeout: -1, InsideSecureHardware: false, InvalidatedByBiometricEnrollment: true, "
                + "UserAuthenticationValidWhileOnBody: false, UserConfirmationRequired: true, TrustedUserPresenceRequired: true"));

        check(R.id.swStrongBox);
        // Any StrongBox request fails, and the exception message reaches the status.
        assertTrue(click(R.id.btCreateKey).startsWith("Error: No StrongBox on this device"));
    }

    @Test
    public void signWithoutAuthenticationSignsDirectly() {
        // Without a key both sign buttons fail.
        assertTrue(click(R.id.btSignFingerprint).startsWith("Error on sign: "));
        assertTrue(click(R.id.btSignBiometric).startsWith("Error on sign: "));
        click(R.id.btCreateKey);
        // A key without authentication signs at once from either button, with no dialog or prompt.
        assertSigned(click(R.id.btSignFingerprint));
        assertSigned(click(R.id.btSignBiometric));
    }

    @Test
    public void timedKeySignsWithinTheTimeoutAfterTheScreenLock() {
        // A secure device lets the app send the user to the screen lock.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        check(R.id.swUserAuthentication);
        ((Spinner) activity.findViewById(R.id.spAuthTimeout)).setSelection(1);
        click(R.id.btCreateKey);

        // The 5-second key is refused until the lock is confirmed, so the app starts the
        // confirm-credential activity.
        assertEquals("User authentication required", click(R.id.btSignFingerprint));
        Intent lockScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, lockScreen.getAction());
        // confirmScreenLock must run before the result is delivered, because the retried signature
        // checks the time recorded here.
        AndroidKeyStoreProvider.confirmScreenLock();
        shadowOf(activity).receiveResult(lockScreen, Activity.RESULT_OK, null);
        assertSigned(status());
        // Still within 5 seconds, so the other button signs without asking again.
        assertSigned(click(R.id.btSignBiometric));

        // After 6 seconds, 6000 ms exceeds the 5000 ms allowed and signing is refused again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertEquals("User authentication required", click(R.id.btSignBiometric));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the lock screen reports the result code, 0 for RESULT_CANCELED.
        assertEquals("User canceled signature: 0", status());
    }

    @Test
    public void perUseKeySignsThroughTheFingerprintDialogOrThePrompt() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        check(R.id.swUserAuthentication);
        click(R.id.btCreateKey);
        // A key with authentication but no timeout needs approval for each use, so the fingerprint
        // button opens the dialog and signs once the sensor succeeds.
        click(R.id.btSignFingerprint);
        sensor.authenticationSucceeds();
        assertSigned(status());

        click(R.id.btSignBiometric);
        BiometricPromptStandIn.succeed();
        assertSigned(status());
    }

    @Test
    public void presenceKeySignsThroughThePrompt() {
        check(R.id.swUserPresence);
        click(R.id.btCreateKey);
        // A key that requires user presence goes through BiometricPrompt, even from the
        // fingerprint button.
        click(R.id.btSignFingerprint);
        BiometricPromptStandIn.succeed();
        assertSigned(status());
    }

    @Test
    public void attestationScreenShowsTheKeyAttestation() {
        // Before any key exists, the screen shows the KeyStoreException message.
        assertTrue(attestationScreen().startsWith("No key"));
        click(R.id.btCreateKey);
        // Without the attestation switch the certificate has no extension, and the screen ends
        // with that notice.
        assertTrue(attestationScreen().endsWith("No key attestation extension"));
        check(R.id.swAttestation);
        click(R.id.btCreateKey);
        String text = attestationScreen();
        // The pattern expects one certificate at software level and a 36-character challenge of
        // hex digits and dashes. The software list holds tags 1, 2, 3 (256 bits), 5 and 503, the
        // last because no authentication is required. The hardware list is empty.
        assertTrue(text, text.matches("(?s)Certificates: 1\n.*Attestation security level: Software\n.*"
                + "Attestation challenge: [0-9a-f-]{36}\nSoftware enforced:\n  1: \\[2]\n  2: 3\n  3: 256\n  5: \\[4]\n  503: NULL\nHardware enforced:"));
    }

    @Test
    public void exportSharesThePemChainThroughTheChooser() throws Exception {
        check(R.id.swAttestation);
        click(R.id.btCreateKey);
        click(R.id.btExportAttestation);

        // The export writes the PEM under the app's files directory, in the backup folder that the
        // content URI below maps to.
        String pem = new String(Files.readAllBytes(new File(activity.getFilesDir(), "backup/attestation.pem").toPath()));
        // Hyphens cannot appear between the markers, so the PEM must hold exactly one certificate.
        assertTrue(pem.matches("(?s)-----BEGIN CERTIFICATE-----\n[^-]+-----END CERTIFICATE-----\n"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://at.prilara.biometrictests.fileprovider/backup/attestation.pem", uri.toString());
        // The shared text equals the attestation screen's text, and the receiver gets read access
        // to the URI.
        assertEquals(AttestationActivity.getAttestationString(), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void exportToExternalStorageAsksForPermissionFirst() throws Exception {
        ((Spinner) activity.findViewById(R.id.spExportChooser)).setSelection(1);
        // Without the permission nothing is written, and the app requests it and asks the user to
        // retry.
        assertEquals("Try again after granting permission.", click(R.id.btExportAttestation));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("media");
        // Storage is now ready but no key exists, so the export still fails.
        assertTrue(click(R.id.btExportAttestation).startsWith("Error on export: "));

        check(R.id.swAttestation);
        click(R.id.btCreateKey);
        assertEquals("Attestation exported.", click(R.id.btExportAttestation));
        // Both files go to the first external media directory.
        File directory = activity.getExternalMediaDirs()[0];
        assertTrue(new String(Files.readAllBytes(new File(directory, "attestation.pem").toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(AttestationActivity.getAttestationString(), new String(Files.readAllBytes(new File(directory, "attestation.txt").toPath())));
    }

    @Test
    public void protectedConfirmationSignsTheConfirmedData() throws Exception {
        check(R.id.swUserConfirmation);
        click(R.id.btCreateKey);
        click(R.id.btProtectedConfirmation);
        // confirm returns the bytes handed to the app as confirmed, and idle lets the signing
        // finish.
        byte[] confirmed = ConfirmationPromptStandIn.confirm();
        idle();

        // The status has four lines: a header, the data in hex, "signed:", and the signature in
        // hex.
        String[] lines = status().split("\n");
        assertEquals("Protected Confirmation data:", lines[0]);
        assertEquals(Hex.toHexString(confirmed), lines[1]);
        assertEquals("signed:", lines[2]);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null, null);
        // Without a named provider, the provider is chosen at initVerify. The store's signer is
        // declared only for its own key class, so another provider verifies the public key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyStore.getCertificate("alias").getPublicKey());
        verifier.update(confirmed);
        assertTrue(verifier.verify(Hex.decode(lines[3])));
    }

    @Test
    public void protectedConfirmationNeedsSupport() {
        ConfirmationPromptStandIn.setSupported(false);
        assertEquals("Protected Confirmation is not supported on this device", click(R.id.btProtectedConfirmation));
    }

    @Test
    public void keyStoreCodesGetTheirLabelFromAnyLevelOfTheCauseChain() {
        // The code -71 sits one level down, on the cause, and is still labelled.
        activity.maybeAppendKeyStoreCode(new Exception("outer", new KeyStoreException("-71")));
        assertEquals(" (NO_USER_CONFIRMATION)", status());
        activity.showText("");
        // When both levels hold numbers, the outer one gives the label.
        activity.maybeAppendKeyStoreCode(new KeyStoreException("-69", new Exception("-1")));
        assertEquals(" (PROOF_OF_PRESENCE_REQUIRED)", status());
        activity.showText("");
        // A number without a label and a null message both append nothing.
        activity.maybeAppendKeyStoreCode(new Exception("-1", new Exception((String) null)));
        assertEquals("", status());
    }

    /**
     * Returns the status after the click and everything it posted have run.
     */
    private String click(int id) {
        activity.findViewById(id).performClick();
        idle();
        return status();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        // Idles first, so updates posted to the main looper appear.
        idle();
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    private void check(int... switches) {
        for (int id : switches) {
            ((Switch) activity.findViewById(id)).setChecked(true);
        }
    }

    private ShadowFingerprintManager fingerprintSensor() {
        // The same manager the app gets. Marking a sensor as present and enrolled makes the helper
        // authenticate instead of reporting an error.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        return sensor;
    }

    private boolean fingerprintDialogShows() {
        // "myFragment" is the tag the dialog is expected under. A dismissed dialog gives null or
        // one that is not showing.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("myFragment");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private String attestationScreen() {
        click(R.id.btAttestation);
        // The button only records the start of the activity, so the screen is built here from that
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AttestationActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(R.id.tvAttestation)).getText().toString();
    }

    private static void assertSigned(String status) {
        assertTrue(status, status.startsWith("Signature succeeded: "));
        byte[] signature = Base64.getDecoder().decode(status.substring("Signature succeeded: ".length()));
        // A DER-encoded ECDSA signature starts with the SEQUENCE tag 0x30.
        assertEquals("a DER ECDSA signature", 0x30, signature[0]);
    }
}
