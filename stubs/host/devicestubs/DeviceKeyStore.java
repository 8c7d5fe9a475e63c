package devicestubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's hardware-backed Android keystore (the "AndroidKeyStore" JCA provider
 * that Android registers at start-up and the host JVM lacks). Used only by the host side, the
 * tests and the start, never by main code: they call {@link #install()} before the app opens
 * EncryptedSharedPreferences/MasterKey or CryptoManager reads the master key.
 * <p>
 * Only what androidx.security:security-crypto, Tink's Android keystore client and CryptoManager
 * call: KeyStore "AndroidKeyStore" (load, containsAlias, getKey, getEntry, deleteEntry) holding
 * secret keys in memory for the life of the JVM, as a device keeps them across app restarts; and
 * KeyGenerator "AES" initialised with an android.security.keystore.KeyGenParameterSpec, whose
 * key is stored under the spec's alias. Unlike the device, the key material is exportable
 * (plain AES keys, so the JVM's own AES/GCM cipher uses them); it holds no certificates.
 */
public final class DeviceKeyStore extends Provider {
    /** Name of the provider, as Android registers it. */
    public static final String NAME = "AndroidKeyStore";

    /** The keys by alias; shared by every Store instance, like the one device keystore. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super(NAME, "1.0", "In-memory stand-in for the device's Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** Adds the provider to the JVM once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    /** The key store: secret-key entries only, kept in {@link #KEYS}. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the keys live in memory.
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        /** As on the device, a secret key is given out without a password. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException("not used by the app");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by KeyGenerator only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by KeyGenerator only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("not used by the app");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("not used by the app");
        }
    }

    /**
     * KeyGenerator "AES": init with a KeyGenParameterSpec, then generateKey() makes a random key of
     * the spec's size and stores it under the spec's alias (replacing any key there).
     */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySizeBits;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // Read by name: under Robolectric each sandbox loads its own KeyGenParameterSpec class,
            // while this provider, once installed, serves the whole JVM.
            if (params == null || !params.getClass().getName()
                    .equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                keySizeBits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (keySizeBits != 128 && keySizeBits != 192 && keySizeBits != 256) {
                throw new InvalidAlgorithmParameterException("AES key size " + keySizeBits);
            }
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] bytes = new byte[keySizeBits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
