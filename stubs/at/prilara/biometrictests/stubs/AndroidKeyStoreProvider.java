/*
 * Stand-in for the device's key store (its daemon and secure hardware), for running the app under
 * Robolectric: a JCA provider named "AndroidKeyStore" that keeps real EC keys for the process.
 * It has no secure hardware and no StrongBox; each key gets a self-signed certificate, with a
 * software-level key attestation extension when the spec has an attestation challenge.
 */
package at.prilara.biometrictests.stubs;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.security.keystore.UserNotAuthenticatedException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyFactorySpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();
    private static long screenLockConfirmedAt = -1;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
        put("Signature.SHA256withECDSA", Signer.class.getName());
        put("Signature.SHA256withECDSA SupportedKeyClasses", StoredKey.class.getName());
    }

    /** Installs a new, empty key store, as the platform does when the app's process starts. */
    public static void install() {
        KEYS.clear();
        screenLockConfirmedAt = -1;
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
    }

    /** Records that the user confirmed the screen lock now: what the device's lock screen does. */
    public static void confirmScreenLock() {
        screenLockConfirmedAt = SystemClock.elapsedRealtime();
    }

    /** The app's handle on a key of this store; only this provider signs with it. */
    public static final class StoredKey implements PrivateKey {
        final KeyGenParameterSpec spec;
        final PrivateKey privateKey;
        final Certificate certificate;

        StoredKey(KeyGenParameterSpec spec, PrivateKey privateKey, Certificate certificate) {
            this.spec = spec;
            this.privateKey = privateKey;
            this.certificate = certificate;
        }

        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            // Any StrongBox request fails here, as on a device without one; a device that has a
            // StrongBox generates the key there.
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("No StrongBox on this device");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(spec.getKeySize());
                KeyPair pair = generator.generateKeyPair();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                        spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                        spec.getCertificateSubject(), pair.getPublic());
                if (spec.getAttestationChallenge() != null) {
                    builder.addExtension(new ASN1ObjectIdentifier(KEY_DESCRIPTION_OID), false, keyDescription(spec));
                }
                Certificate certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(pair.getPrivate())));
                StoredKey key = new StoredKey(spec, pair.getPrivate(), certificate);
                KEYS.put(spec.getKeystoreAlias(), key);
                return new KeyPair(pair.getPublic(), key);
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    /** The KeyDescription of the attestation extension: Keymaster 4 at security level software. */
    private static DERSequence keyDescription(KeyGenParameterSpec spec) {
        ASN1EncodableVector list = new ASN1EncodableVector();
        if ((spec.getPurposes() & KeyProperties.PURPOSE_SIGN) != 0) {
            list.add(new DERTaggedObject(1, new DERSet(new ASN1Integer(2))));
        }
        list.add(new DERTaggedObject(2, new ASN1Integer(3)));
        list.add(new DERTaggedObject(3, new ASN1Integer(spec.getKeySize())));
        if (Arrays.asList(spec.getDigests()).contains(KeyProperties.DIGEST_SHA256)) {
            list.add(new DERTaggedObject(5, new DERSet(new ASN1Integer(4))));
        }
        if (!spec.isUserAuthenticationRequired()) {
            list.add(new DERTaggedObject(503, DERNull.INSTANCE));
        } else if (spec.getUserAuthenticationValidityDurationSeconds() > 0) {
            list.add(new DERTaggedObject(505, new ASN1Integer(spec.getUserAuthenticationValidityDurationSeconds())));
        }
        if (spec.isUserPresenceRequired()) {
            list.add(new DERTaggedObject(507, DERNull.INSTANCE));
        }
        if (spec.isUserConfirmationRequired()) {
            list.add(new DERTaggedObject(508, DERNull.INSTANCE));
        }
        // Versions and levels are fixed at attestation 3, Keymaster 4 and software, and the
        // hardware list is always empty. The certificate is signed by the key itself. A device
        // reports its own versions and levels and signs with an attestation key.
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4),
                new ASN1Enumerated(0), new DEROctetString(spec.getAttestationChallenge()),
                new DEROctetString(new byte[0]), new DERSequence(list), new DERSequence()});
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            // The chain is only the key's self-signed certificate, even with attestation; a device
            // gives an attested key a chain of several certificates up to a root.
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredKey key = KEYS.get(alias);
            return key == null ? null : key.certificate;
        }

        /**
         * Always null here, while the platform's store gives the date the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // The platform's store accepts key and certificate entries set this way; this stub
            // only makes keys by generating them.
            throw new KeyStoreException("Keys are made with KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made with KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Keys are made with KeyPairGenerator");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof StoredKey) || keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("Only KeyInfo of keys of this store");
            }
            KeyGenParameterSpec spec = ((StoredKey) key).spec;
            // A key that needs authentication for every use is reported with -1, as a device does.
            int timeout = spec.getUserAuthenticationValidityDurationSeconds();
            // Always reports no secure hardware and software level, whatever the spec asks. A
            // device reports where the key really lives.
            return keySpec.cast(new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                    spec.getKeySize(), spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                    spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
                    spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                    spec.isUserAuthenticationRequired(), timeout > 0 ? timeout : -1, spec.getUserAuthenticationType(),
                    false, spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                    spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.getMaxUsageCount()));
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made with KeyPairGenerator");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made with KeyPairGenerator");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are made with KeyPairGenerator");
        }
    }

    /** SHA256withECDSA with a stored key, refused while the key's screen lock timeout has run out. */
    public static final class Signer extends SignatureSpi {
        private final Signature signature;

        public Signer() throws Exception {
            signature = Signature.getInstance("SHA256withECDSA", BC);
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("Not a key of this store");
            }
            StoredKey stored = (StoredKey) key;
            int timeout = stored.spec.getUserAuthenticationValidityDurationSeconds();
            // Only a key with a timeout is checked. A key needing authentication for every use,
            // user presence or user confirmation signs here with no check, while a device refuses
            // to sign until the user has given what the key demands.
            if (stored.spec.isUserAuthenticationRequired() && timeout > 0 && (screenLockConfirmedAt < 0
                    || SystemClock.elapsedRealtime() - screenLockConfirmedAt > timeout * 1000L)) {
                throw new UserNotAuthenticatedException("User not authenticated");
            }
            signature.initSign(stored.privateKey);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("The key store only signs");
        }

        @Override protected void engineUpdate(byte b) throws SignatureException { signature.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { signature.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return signature.sign(); }
        @Override protected boolean engineVerify(byte[] sigBytes) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetParameter(String param, Object value) { throw new UnsupportedOperationException(); }
        @Override protected Object engineGetParameter(String param) { throw new UnsupportedOperationException(); }
    }
}
