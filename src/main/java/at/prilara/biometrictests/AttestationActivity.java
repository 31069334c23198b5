/*
 * Reads the certificate chain of the key stored under "alias" in the AndroidKeyStore and turns it
 * into text. The text lists the subject of each certificate, then the fields of the key
 * attestation extension, which Bouncy Castle parses from the first certificate. onCreate shows
 * that text in the screen's one text view, or the message of any exception raised on the way.
 * getAttestationString is static and needs no activity, so the tests compare exported text with
 * it.
 */
package at.prilara.biometrictests;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** Shows the key attestation of the key "alias". */
public class AttestationActivity extends AppCompatActivity {
    static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /**
     * Indexed by the enumerated security level: 0 gives Software, 1 TrustedEnvironment and 2
     * StrongBox. securityLevel prints any other value as its number.
     */
    private static final String[] SECURITY_LEVELS = {"Software", "TrustedEnvironment", "StrongBox"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attestation);
        TextView view = findViewById(R.id.tvAttestation);
        try {
            view.setText(getAttestationString());
        } catch (Exception e) {
            // Any failure on the way shows only its message: no key, a certificate that is not
            // X.509, or a malformed extension.
            view.setText(e.getMessage());
        }
    }

    /**
     * The certificate chain of "alias" and, from its first certificate, the KeyDescription of the
     * key attestation extension.
     */
    public static String getAttestationString() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before use, and with null arguments it opens the
        // app's own store.
        keyStore.load(null, null);
        Certificate[] chain = keyStore.getCertificateChain("alias");
        // getCertificateChain gives null when no entry exists. Throwing here makes the screen read
        // "No key with alias ...", which the tests expect.
        if (chain == null) {
            throw new KeyStoreException("No key with alias \"alias\"");
        }

        StringBuilder text = new StringBuilder("Certificates: " + chain.length + "\n");
        for (Certificate certificate : chain) {
            text.append(((X509Certificate) certificate).getSubjectX500Principal().getName()).append('\n');
        }

        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so it
        // is unwrapped once before the KeyDescription sequence is read.
        byte[] extension = ((X509Certificate) chain[0]).getExtensionValue(KEY_DESCRIPTION_OID);
        if (extension == null) {
            // A key generated without an attestation challenge has no such extension, and the
            // subjects listed so far are still returned.
            return text.append("No key attestation extension").toString();
        }
        ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        // KeyDescription positions: 0 is the attestation version, 1 its level, 2 the keymaster
        // version, 3 its level, 4 the challenge, 6 the software-enforced list and 7 the
        // hardware-enforced list. Position 5 is skipped. The challenge bytes are shown as UTF-8
        // text.
        text.append("Attestation version: ").append(description.getObjectAt(0))
                .append("\nAttestation security level: ").append(securityLevel(description.getObjectAt(1)))
                .append("\nKeymaster version: ").append(description.getObjectAt(2))
                .append("\nKeymaster security level: ").append(securityLevel(description.getObjectAt(3)))
                .append("\nAttestation challenge: ")
                .append(new String(ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets(), StandardCharsets.UTF_8))
                .append("\nSoftware enforced:").append(authorizationList(description.getObjectAt(6)))
                .append("\nHardware enforced:").append(authorizationList(description.getObjectAt(7)));
        return text.toString();
    }

    private static String securityLevel(ASN1Encodable level) {
        // intValueExact throws for a value that does not fit an int, and onCreate's catch then
        // shows the message.
        int value = ASN1Enumerated.getInstance(level).intValueExact();
        // For example, 1 gives "TrustedEnvironment" and 5 gives "5".
        return value >= 0 && value < SECURITY_LEVELS.length ? SECURITY_LEVELS[value] : String.valueOf(value);
    }

    private static String authorizationList(ASN1Encodable list) {
        StringBuilder text = new StringBuilder();
        for (ASN1Encodable entry : ASN1Sequence.getInstance(list)) {
            // Each entry is a context-tagged value whose tag number names the authorization, read
            // as explicitly tagged. A tag 3 holding INTEGER 256 prints as "  3: 256".
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(entry);
            text.append("\n  ").append(tagged.getTagNo()).append(": ").append(tagged.getExplicitBaseObject());
        }
        return text.toString();
    }
}
