/*
 * Keeps trusted certificates as files so that KeyStore instances of the "LocalCertificateStore"
 * type share the same entries. engineLoad must run first, as it resolves the certificates
 * directory under the app's files dir that every other method reads or writes. Setting a
 * certificate writes its DER encoding to a file named by the alias, and derives an alias from a
 * SHA-1 hash when none is given. Reading parses the file back with an X.509 CertificateFactory,
 * and aliases, size, lookup by certificate and creation dates all come from listing that
 * directory.
 */
package org.strongswan.android.security;

import com.eltator.sase.SaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * KeyStore of trusted certificates only, one DER file per alias in the app's
 * files/certificates directory, so every KeyStore instance sees the same entries. Entries
 * stored under a null alias get "local:" and the SHA-1 of the certificate. It holds no keys.
 * The app context is looked up at load time, as the provider is registered before it exists.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {

    /**
     * Put before the 40 hex digits of the hash when an entry is stored without an alias.
     */
    private static final String ALIAS_PREFIX = "local:";

    /**
     * Null until engineLoad has run; every other method builds its file paths from it, so load
     * must come first.
     */
    private File mDir;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        // The stream and password are not read, since entries always come from the directory.
        // Without a context, loading fails with an IOException here instead of failing later in
        // getFilesDir.
        if (SaseApplication.getAppContext() == null) {
            throw new IOException("application context not available yet");
        }
        mDir = new File(SaseApplication.getAppContext().getFilesDir(), "certificates");
        // mkdirs runs only when the directory is missing, and a failed creation aborts loading.
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            throw new IOException("cannot create " + mDir);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // Each setCertificateEntry writes its file at once, so KeyStore.store has nothing to write
        // and throws.
        throw new UnsupportedOperationException("entries are written as they are set");
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // The alias is used directly as the file name inside mDir.
        File file = new File(mDir, alias);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            byte[] encoded = cert.getEncoded();
            // The same certificate always gets the same alias, so storing it twice rewrites one
            // file. %040x pads the unsigned hash to 40 hex digits, so a hash starting with byte
            // 0x0a keeps its leading "0a".
            if (alias == null) {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(encoded);
                alias = ALIAS_PREFIX + String.format("%040x", new BigInteger(1, hash));
            }
            // An existing file with the same alias is overwritten.
            try (OutputStream out = new FileOutputStream(new File(mDir, alias))) {
                out.write(encoded);
            }
        } catch (Exception e) {
            // Covers encoding, hashing and file errors; the alias in the message is still null if
            // getEncoded failed before one was derived.
            throw new KeyStoreException("cannot store certificate " + alias, e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        // Deleting an unknown alias does nothing and raises no error.
        new File(mDir, alias).delete();
    }

    @Override
    public Enumeration<String> engineAliases() {
        // list returns null when the directory can't be read, which gives an empty enumeration.
        String[] names = mDir.list();
        List<String> aliases = new ArrayList<>();
        if (names != null) {
            Collections.addAll(aliases, names);
        }
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return new File(mDir, alias).isFile();
    }

    @Override
    public int engineSize() {
        // Lists the directory again and counts every name in it.
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Every entry is a certificate entry, so this is the same test as engineContainsAlias.
        return engineContainsAlias(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Linear scan that parses each file and compares it with equals, returning the first
        // matching alias.
        for (String alias : Collections.list(engineAliases())) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File file = new File(mDir, alias);
        // The file's modification time stands in for the creation date, so overwriting an entry
        // moves it.
        return file.isFile() ? new Date(file.lastModified()) : null;
    }

    // The store holds no keys: key lookups find nothing and key entries are refused.

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("key entries are not supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("key entries are not supported");
    }
}
